/*
 * Serializable JSON bean that reports a server's id, software and database versions, activation
 * state, counts of active users and repositories, registration and identity-provider host. It
 * holds only fields with getters and setters, and each JSON key matches its field name.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * NON_NULL can drop only the String fields; dbVersion, activated, activeUsers and repositories are
 * primitives, so they are always written, as 0 or false when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo implements Serializable {

    @JsonProperty("serverId") private String serverId;
    @JsonProperty("version") private String version;
    /**
     * dbVersion is numeric, while version is free text.
     */
    @JsonProperty("dbVersion") private int dbVersion;
    @JsonProperty("activated") private boolean activated;
    @JsonProperty("activeUsers") private long activeUsers;
    @JsonProperty("repositories") private long repositories;
    @JsonProperty("registration") private String registration;
    @JsonProperty("idpHost") private String idpHost;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public long getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(long activeUsers) {
        this.activeUsers = activeUsers;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public long getRepositories() {
        return repositories;
    }

    public void setRepositories(long repositories) {
        this.repositories = repositories;
    }

    public String getIdpHost() {
        return idpHost;
    }

    public void setIdpHost(String idpHost) {
        this.idpHost = idpHost;
    }

}
