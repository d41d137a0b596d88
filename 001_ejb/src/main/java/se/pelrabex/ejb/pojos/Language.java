/*
 * Plain data holder for one language, mapped to JSON by Jackson. Fields that are null are left out
 * of the output, and @JsonProperty on the fields themselves lets uuid and default-language be
 * serialized even though they have only setters.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Language implements Serializable {

    @JsonProperty("id")
    private Long id;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("name")
    private String name;

    @JsonProperty("locale")
    private String locale;

    /**
     * JSON name is hyphenated, unlike the Java field; a Boolean so it can stay null and be
     * omitted.
     */
    @JsonProperty("default-language")
    private Boolean defaultLanguage;

    public Language() {
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public void setDefaultLanguage(final Boolean defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }
}
