/*
 * Declares server-wide store operations: server identity and version, mail and repository template
 * switches, user checks by username, the database version and log, SQL execution, and publish
 * templates by type. Creating a publish template returns a long.
 */
package se.pelrabex.mt.server;

import java.util.List;

/**
 * The store service for server settings and publish templates.
 */
public interface StoreService {

    /**
     * The version of this server; its text is stored as the "server.version" setting.
     */
    String SERVER_VERSION = "5.5.1";

    String getServerID();

    String getServerDomain();

    ValueMap getVersion();

    boolean isMailEnabled();

    boolean isUserDisabled(String username);

    boolean isUserAdmin(String username);

    /**
     * Returns the privileges as a long value per username.
     */
    long getServerPrivileges(String username);

    ValueMap getCurrentUser();

    ValueMap getDefaultColorScheme();

    boolean isRepositoryTemplatesEnabled();

    void setRepositoryTemplates(boolean enable);

    int getDatabaseVersion();

    String getServerLog();

    List runSQL(String sql);

    ValueMap getDefaultPublishTemplate(String type);

    List<ValueMap> getPublishTemplates(List<Long> idList);

    List<ValueMap> getPublishTemplatesHeader(String type);

    /**
     * The template configuration is raw bytes.
     */
    long createPublishTemplate(String title, String type, byte[] config, boolean isDefault);

    void saveDefaultPublishTemplate(long templateID, boolean isDefault);

    /**
     * Returns a boolean, so callers learn whether the template was removed.
     */
    boolean removePublishTemplate(long templateID);

    long savePublishTemplate(ValueMap vm);
}
