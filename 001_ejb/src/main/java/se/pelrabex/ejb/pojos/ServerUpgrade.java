/*
 * Immutable record of one upgrade step, built once through the constructor and exposed only
 * through getters for JSON output. NON_NULL drops only updatedTime or message when they are null;
 * the ints and the boolean always serialize.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One entry of the server's upgrade history: a database update from one version to another.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerUpgrade implements Serializable {

    @JsonProperty("fromVersion") private int fromVersion;
    @JsonProperty("toVersion") private int toVersion;
    /**
     * Kept as a preformatted string, so it is written to JSON exactly as the caller formatted it.
     */
    @JsonProperty("updatedTime") private String updatedTime;
    @JsonProperty("message") private String message;
    @JsonProperty("success") private boolean success;

    public ServerUpgrade(int fromVersion, int toVersion, String updatedTime, String message, boolean success) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.updatedTime = updatedTime;
        this.message = message;
        this.success = success;
    }

    public int getFromVersion() {
        return fromVersion;
    }

    public int getToVersion() {
        return toVersion;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

}
