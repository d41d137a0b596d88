/*
 * Holds an error reply made of a numeric code and a readable text, in a form JAXB can write as
 * XML. Callers pick an ErrorCode constant and pass the values its text expects. The constructor
 * fills those values in with String.format once, so the stored text never changes afterwards.
 * Field access is switched off, so only the two annotated getters decide which elements are
 * written.
 */
package se.pelrabex.ejb.pojos;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class ErrorMessage implements Serializable {

    /**
     * Each constant pairs a fixed number, which is what clients see, with a format template whose
     * %s and %d slots are filled by ErrorMessage's constructor. The number goes out rather than
     * the ordinal, so reordering constants leaves replies unchanged.
     */
    public enum ErrorCode {
        UNAUTHORIZED                                     (1,  "Unauthorized user"),
        USER_DOES_NOT_EXIST                              (2,  "No user (username='%s') found"),
        REPOSITORY_NAME_NOT_SUPPLIED                     (3,  "Missing field 'name'"),
        REPOSITORY_OWNER_NOT_SUPPLIED                    (4,  "Missing field 'owner'"),
        REPOSITORY_LANGUAGES_NOT_SUPPLIED                (5,  "Missing field 'languages'"),
        REPOSITORY_INVALID_TEMPLATE_ID                   (6,  "Repository (id='%d') is not a template"),
        REPOSITORY_INVALID_DEFAULT_LANGUAGE              (7,  "The default language from the template repository is included and cannot be overridden"),
        REPOSITORY_MULTIPLE_DEFAULT_LANGUAGES            (8,  "Cannot have two or more default languages"),
        REPOSITORY_REPOSITORY_DOES_NOT_EXIST             (9,  "No repository (id='%d') found"),
        REPOSITORY_COLOR_SCHEME_DOES_NOT_EXIST           (10, "No color scheme (id='%d') found"),
        REPOSITORY_LANGUAGE_DOES_NOT_EXIST               (11, "No language (id='%d') found"),
        USER_USERNAME_NOT_SUPPLIED                       (12, "Missing field 'username'"),
        USER_PASSWORD_NOT_SUPPLIED                       (13, "Missing field 'password'"),
        USER_CANNOT_UPDATE_USER_ID                       (14, "Cannot update field 'userId'"),
        USER_ALREADY_EXISTS                              (15, "User (username='%s') already exists"),
        REPOSITORY_USER_USER_ALREADY_EXIST               (16, "User (username='%s') already exists in repository (id='%d')"),
        REPOSITORY_USER_USER_DOES_NOT_EXIST              (17, "No user (username='%s') found in repository (id='%d')"),
        PROFILE_NAME_NOT_SUPPLIED                        (19, "Missing field 'name'"),
        PROFILE_NO_PATH                                  (20, "Missing field 'path'"),
        PROFILE_NO_HOST                                  (21, "Missing field 'host'"),
        PROFILE_NO_PROTOCOL                              (22, "Missing field 'protocol'"),
        PROFILE_INVALID_PROTOCOL                         (23, "protocol must be one of (FTP, SFTP)"),
        PROFILE_NO_PORT                                  (24, "Missing field 'port'"),
        PROFILE_NO_LOGON_TYPE                            (25, "Missing field 'logon-type'"),
        PROFILE_INVALID_LOGON_TYPE                       (26, "logon-type must be one of (NORMAL, ANONYMOUS, ASK_FOR_PASSWORD)"),
        PROFILE_NO_USER                                  (27, "Missing field 'user'"),
        PROFILE_NO_PASSWORD                              (28, "Missing field 'password'"),
        PROFILE_NO_REPOSITORY                            (29, "Missing field 'repository'"),
        PROFILE_DOES_NOT_EXIST                           (30, "No profile (id='%d') found in repository (id='%d')"),
        DOCUMENT_DOES_NOT_EXIST                          (31, "No document (id='%d') found");

        private final long errorCode;
        private String description;

        ErrorCode(final long errorCode, final String description) {
            this.errorCode = errorCode;
            this.description = description;
        }

        /**
         * Yields the number rather than the constant name, so USER_DOES_NOT_EXIST becomes "2" in
         * string concatenation or logging.
         */
        @Override
        public String toString() {
            return Long.toString(this.errorCode);
        }
    }

    private final ErrorCode errorCode;
    private final String description;

    /**
     * The args must match the template in count, order and type. For example,
     * (PROFILE_DOES_NOT_EXIST, 4L, 9L) gives "No profile (id='4') found in repository (id='9')". A
     * String passed for %d, or too few args, makes String.format throw; surplus args are ignored,
     * and templates without slots ignore args entirely.
     */
    public ErrorMessage(final ErrorCode errorCode, final Object... args) {
        this.errorCode = errorCode;
        this.description = String.format(errorCode.description, args);
    }

    /**
     * No-argument constructor for JAXB, which needs one to create instances; being private, it
     * stops other code from building a message without a code.
     */
    private ErrorMessage() {
        this.errorCode = null;
        this.description = null;
    }

    /**
     * Written as the error-code element, holding the constant's own number rather than its
     * ordinal.
     */
    @XmlElement(name = "error-code")
    public long getErrorCode() {
        return this.errorCode.errorCode;
    }

    /**
     * Written as the description element, already formatted by the constructor.
     */
    @XmlElement(name = "description")
    public String getDescription() {
        return this.description;
    }
}
