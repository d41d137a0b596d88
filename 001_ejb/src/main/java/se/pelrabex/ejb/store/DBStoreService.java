/*
 * Serves server-wide store queries and updates: server identity and version, user flags, the
 * repository-templates setting, the server log, ad-hoc SQL, color schemes and publish templates.
 * Most reads run named JPA queries on the inherited entity manager. Tabular results are wrapped in
 * JPQLResultSet and copied row by row into ValueMap objects by the private create*ValueMap
 * helpers. Settings are read and written through getSetting and setSetting, both keyed on the
 * StoreService.getSettingsValue query. Ad-hoc SQL skips JPA and runs on a fresh JDBC connection
 * from the inherited data source. setMailBean must inject the mail bean before isMailEnabled is
 * called.
 */
package se.pelrabex.ejb.store;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.NoResultException;

import se.pelrabex.ejb.entities.PublishTemplateEntity;
import se.pelrabex.ejb.entities.ServerSettingEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;

/*
 * Implements the StoreService methods.
 *
 */
public class DBStoreService extends AbstractDBService implements StoreService {

    /**
     * Key of the server setting row that holds the repository-templates flag as the text true or
     * false.
     */
    private static final String SETTING_REPOSITORY_TEMPLATES = "repository.templates";

    /**
     * Set only through setMailBean; isMailEnabled dereferences it, so it has to be injected first.
     */
    private MTMailLocal mailBean;
    /**
     * Native SQL whose first column of the first row getDatabaseVersion reads as an integer.
     */
    private static final String SQL_DB_VERSION = "SELECT "
            + "   database_version "
            + "FROM "
            + "   version";

    /**
     * Passes a null session context to the inherited constructor.
     */
    public DBStoreService() {
        this(null);
    }

    public DBStoreService(SessionContext ctx) {
        super(ctx);
    }

    public void setMailBean(MTMailLocal mailBean) {
        this.mailBean = mailBean;
    }

    /**
     * Reads the auth.server-id setting; a missing row gives null rather than an exception.
     */
    @Override
    public String getServerID() {
        try {
            return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                    .setParameter("key", "auth.server-id")
                    .getSingleResult().getValue();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Looks up the JNDI name approveHost in a new InitialContext and casts it to String; any
     * naming failure yields null.
     */
    @Override
    public String getServerDomain() {
        String domain;
        try {
            domain = (String) new InitialContext().lookup("approveHost");
        } catch (NamingException e) {
            domain = null;
        }
        return domain;
    }

    /**
     * Built from constants, not from the database: version 5.5.1 with beta and rc both 0.
     */
    @Override
    public ValueMap getVersion() {
        ValueMap vm;

        vm = new ValueMap(ValueMap.Type.OTHER, "VersionEntity");
        vm.putInteger("major", 5);
        vm.putInteger("minor", 5);
        vm.putInteger("update", 1);
        vm.putInteger("beta", 0);
        vm.putInteger("rc", 0);

        return vm;
    }

    @Override
    public boolean isMailEnabled() {
        return mailBean.isMailEnabled();
    }

    /**
     * An unknown user name counts as disabled, so callers deny by default.
     */
    @Override
    public boolean isUserDisabled(String username) {
        UserEntity user = em.find(UserEntity.class, username);
        return user == null ? true : user.isDisabled();
    }

    /**
     * Unknown users are never administrators.
     */
    @Override
    public boolean isUserAdmin(String username) {
        UserEntity user = em.find(UserEntity.class, username);
        return user == null ? false : user.isAdministrator();
    }

    /**
     * Unknown users get a privilege mask of 0.
     */
    @Override
    public long getServerPrivileges(String username) {
        UserEntity user = em.find(UserEntity.class, username);
        return user == null ? 0 : user.getPrivilege();
    }

    /**
     * Loads the current user's record through a DBUserService and attaches that service's user
     * settings under the key settings. If the lookup returns no row, the result is null and no
     * settings are loaded.
     */
    @Override
    public ValueMap getCurrentUser() {
        DBUserService svc = createService(DBUserService.class);

        // getUsers receives a one-element modifiable list holding the current user's id.
        List<ValueMap> vmList = svc.getUsers(new ArrayList<>(Arrays.asList(getUserId())));
        ValueMap vm = vmList.isEmpty() ? null : vmList.get(0);

        if (vm != null) {
            vm.putMap("settings", svc.getUserSettings());
        }

        return vm;
    }

    /**
     * Returns the first row of StoreService.getDefaultColorScheme as a full map including data, or
     * null when the query returns no rows.
     */
    @Override
    public ValueMap getDefaultColorScheme() {
        ValueMap vm = null;
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("StoreService.getDefaultColorScheme").getResultList());
        if (rs.nextRow()) {
            vm = createColorSchemeValueMap(rs, true);
        }

        return vm;
    }

    /**
     * A missing setting counts as false; Boolean.parseBoolean also gives false for any text other
     * than true, ignoring case.
     */
    @Override
    public boolean isRepositoryTemplatesEnabled() {
        return Boolean.parseBoolean(getSetting(SETTING_REPOSITORY_TEMPLATES).orElse("false"));
    }

    /**
     * Stores the flag as the text true or false, creating the setting row if it does not exist
     * yet.
     */
    @Override
    public void setRepositoryTemplates(boolean enable) {
        setSetting(SETTING_REPOSITORY_TEMPLATES, Boolean.toString(enable));
    }

    /**
     * Reads the first column of the first row of the version table as the database version.
     */
    @Override
    public int getDatabaseVersion() {
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(SQL_DB_VERSION).getResultList());
        rs.nextRow();
        return rs.nextInteger();
    }

    /**
     * Finds logs/server.log under the directory named by the com.sun.aas.instanceRoot system
     * property and returns its tail as one string. A missing property, a missing file or a read
     * error each yields a message instead of an exception.
     */
    @Override
    public String getServerLog() {
        String instanceRoot = System.getProperty("com.sun.aas.instanceRoot");
        if (instanceRoot != null) {
            File logFile = new File(instanceRoot, "logs/server.log");
            if (logFile.exists()) {
                StringBuilder sb = new StringBuilder();
                try {
                    // The whole file is read into memory before the tail is cut. With 1200 lines
                    // the next step keeps subList(700, 1200); with 300 lines Math.max gives 0 and
                    // all lines are kept.
                    List<String> lines = Files.readAllLines(logFile.toPath());
                    // Only the last 500 lines are returned
                    lines = lines.subList(Math.max(0, lines.size() - 500), lines.size());
                    // Each kept line, the last one included, is followed by the platform line
                    // separator.
                    lines.forEach(line -> {
                        sb.append(line);
                        sb.append(System.getProperty("line.separator"));
                    });
                } catch (IOException ex) {
                    // A read failure is reported in the returned text instead of being thrown.
                    sb.append("FAILED TO READ LOG FILE: ").append(ex.getMessage());
                }
                return sb.toString();
            } else {
                return "No log file available at: " + logFile.getAbsolutePath();
            }
        } else {
            return "No log file found: com.sun.aas.instanceRoot is not set";
        }
    }

    /**
     * Runs one raw SQL statement on its own JDBC connection, which try-with-resources closes, and
     * returns the list built by runSQLImpl.
     */
    @Override
    public List runSQL(String sql) {
        // Statements touching the server settings table are not executed
        if (sql.contains("server_settings")) {
            // The check is a case-sensitive substring match anywhere in the text. The caller
            // receives [0], as if no rows were affected.
            return new ArrayList<>(Arrays.asList(0));
        }

        try {
            try (Connection conn = dataSource.getConnection()) {
                return runSQLImpl(conn, sql);
            }
        } catch (Throwable t) {
            // Any failure, including an Error, is logged at WARNING and rethrown as a
            // RuntimeException whose message is the SQL text.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
            throw new RuntimeException(sql, t);
        }
    }

    /**
     * Routes by the statement's leading keyword. delete, insert, update, alter and create go to
     * executeUpdate and return a one-element list with the affected-row count. The two exact
     * trace-level commands return a confirmation text. Everything else runs as a query and returns
     * a table from createResultSetData. The prefix test ignores case but not leading whitespace,
     * so " update t" takes the query path.
     */
    private List runSQLImpl(Connection conn, String query) {
        try {
            if (query.toLowerCase().startsWith("delete") || query.toLowerCase().startsWith("insert")
                    || query.toLowerCase().startsWith("update") || query.toLowerCase().startsWith("alter")
                    || query.toLowerCase().startsWith("create")) {
                try (Statement stat = conn.createStatement()) {
                    int result = stat.executeUpdate(query);
                    List resultList = new ArrayList();
                    resultList.add(result);
                    return resultList;
                }
            }
            // Must match the whole text apart from case, so a trailing semicolon or extra spaces
            // fall through to the query path.
            if (query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 3")) {
                try (Statement stat = conn.createStatement()) {
                    stat.executeUpdate("SET TRACE_LEVEL_SYSTEM_OUT 3");
                    return Arrays.asList("Trace level set to DEBUG");
                }
            }
            if (query.toUpperCase().equals("SET TRACE_LEVEL_SYSTEM_OUT 1")) {
                try (Statement stat = conn.createStatement()) {
                    stat.executeUpdate("SET TRACE_LEVEL_SYSTEM_OUT 1");
                    return Arrays.asList("Trace level set to ERROR");
                }
            }
            // try-with-resources closes the statement and result set after the rows have been
            // copied.
            try (PreparedStatement stat = conn.prepareStatement(query);
                    ResultSet rs = stat.executeQuery()) {
                return createResultSetData(rs);
            }
        } catch (SQLException ex) {
            // SQL failures are logged and wrapped with the statement text; runSQL logs them once
            // more when it catches the wrapper.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            throw new RuntimeException(query, ex);
        }
    }

    /**
     * Returns the value of the first row matching key, or empty when none exists. Using
     * getResultList means a missing key raises no NoResultException.
     */
    private Optional<String> getSetting(String key) {
        return em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                .setParameter("key", key)
                .getResultList().stream().findFirst()
                .map(setting -> setting.getValue());
    }

    /**
     * Updates an existing setting row or creates one. A fetched row is managed by the entity
     * manager, so setValue alone is written at flush. A new entity, recognised by id 0, needs
     * persist.
     */
    private void setSetting(String key, String value) {
        ServerSettingEntity serverSetting = em.createNamedQuery("StoreService.getSettingsValue", ServerSettingEntity.class)
                .setParameter("key", key)
                .getResultList().stream().findFirst()
                .orElse(new ServerSettingEntity(key, value));

        if (serverSetting.getId() == 0) {
            serverSetting.setValue(value);
            em.persist(serverSetting);
        } else {
            serverSetting.setValue(value);
        }
    }

    /**
     * Builds a list whose first element is the list of column names, followed by one value list
     * per row in column order. Example: a query over columns id and name with two rows gives
     * [[column names], [1, a], [2, b]].
     */
    private List createResultSetData(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int colCount = md.getColumnCount();
        List columnNames = new ArrayList();

        for (int i = 1; i <= colCount; i++) {
            columnNames.add(md.getColumnName(i));
        }

        List rowList = new ArrayList();
        rowList.add(columnNames);

        while (rs.next()) {
            List data = new ArrayList();
            for (int i = 1; i <= colCount; i++) {
                Object o = getValue(rs, md, i);
                // wasNull turns the 0 or false that getInt, getLong or getBoolean return for SQL
                // NULL back into null.
                data.add(rs.wasNull() ? null : o);
            }
            rowList.add(data);
        }

        return rowList;
    }

    /**
     * Picks a typed JDBC getter from the column's java.sql.Types code. Binary columns are replaced
     * by the text <binary data>, and unlisted types fall back to getObject.
     */
    private Object getValue(ResultSet rs, ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                return rs.getString(column);
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return rs.getInt(column);
            case Types.BIGINT:
                return rs.getLong(column);
            case Types.BINARY:
            case Types.BLOB:
                return "<binary data>";
            case Types.NULL:
                return null;
            case Types.FLOAT:
                return rs.getFloat(column);
            case Types.DOUBLE:
                return rs.getDouble(column);
            case Types.BOOLEAN:
                return rs.getBoolean(column);
            case Types.DATE:
                return rs.getDate(column);
            case Types.TIMESTAMP:
                return rs.getTimestamp(column);
            default:
                return rs.getObject(column);
        }
    }

    /**
     * Fills id, name and defaultColorScheme in that order, plus data for a full map. Each next
     * call reads the following column of the current row, so the order must match the query's
     * select list.
     */
    private ValueMap createColorSchemeValueMap(JPQLResultSet rs, boolean isFull) {
        ValueMap map = new ValueMap(isFull ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "ColorSchemeEntity");

        map.putLong("id", rs.nextLong());
        map.putString("name", rs.nextStringNotNull());
        map.putBoolean("defaultColorScheme", rs.nextBoolean());

        if (isFull) {
            map.putString("data", rs.nextStringNotNull());
        }

        return map;
    }

    /**
     * Reads id, type, name and the default flag, then the template bytes only when isFull; header
     * maps leave data out.
     */
    private ValueMap createTemplateValueMap(JPQLResultSet rs, boolean isFull) {
        ValueMap map = new ValueMap(isFull ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "PublishTemplateEntity");

        long templateID = rs.nextLong();
        map.putLong("id", templateID);
        map.putString("type", rs.nextStringNotNull());
        map.putString("name", rs.nextStringNotNull());
        map.putBoolean("defaultPublishTemplate", rs.nextBoolean());
        if (isFull) {
            map.putByteArray("data", rs.nextByteArray());
        }

        return map;
    }

    /**
     * Returns the first row of StoreService.getDefaultPublishTemplate for the given type as a full
     * map, or null when none matches.
     */
    @Override
    public ValueMap getDefaultPublishTemplate(String type) {
        ValueMap vm = null;
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("StoreService.getDefaultPublishTemplate").setParameter("type", type).getResultList());
        if (rs.nextRow()) {
            vm = createTemplateValueMap(rs, true);
        }

        return vm;
    }

    @Override
    public List<ValueMap> getPublishTemplates(List<Long> idList) {
        List<ValueMap> list = new ArrayList<>();

        // An empty id list returns an empty result without querying.
        if (!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("StoreService.listPublishTemplates").setParameter("idList", idList).getResultList());
            while (rs.nextRow()) {
                list.add(createTemplateValueMap(rs, true));
            }
            // Query rows come back in database order; sortValueMaps receives the id key and idList
            // to rearrange them.
            sortValueMaps(list, "id", idList);
        }

        return list;
    }

    /**
     * Lists header maps, without template data, for the given type.
     */
    @Override
    public List<ValueMap> getPublishTemplatesHeader(String type) {
        List<ValueMap> result = new ArrayList<>();

        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("StoreService.listPublishTemplateHeaders").setParameter("type", type).getResultList());
        while (rs.nextRow()) {
            result.add(createTemplateValueMap(rs, false));
        }

        return result;
    }

    /**
     * Persists a new template and returns the id read from the entity after persist.
     */
    @Override
    public long createPublishTemplate(String title, String type, byte[] config, boolean isDefault) {
        PublishTemplateEntity template = new PublishTemplateEntity();

        template.setType(type);
        template.setTitle(title);
        template.setTemplateData(config);
        template.setDefaultPublishTemplate(isDefault);

        em.persist(template);

        return template.getId();
    }

    /**
     * Changes only the default flag of one template through a bulk update query.
     */
    @Override
    public void saveDefaultPublishTemplate(long templateID, boolean isDefault) {
        em.createNamedQuery("StoreService.updateTemplate")
                .setParameter("id", templateID)
                .setParameter("defaultPublishTemplate", isDefault).executeUpdate();
    }

    /**
     * True when the delete query removed at least one row, false for an unknown id.
     */
    @Override
    public boolean removePublishTemplate(long templateID) {
        int count = em.createNamedQuery("StoreService.deleteTemplate").setParameter("id", templateID)
                .executeUpdate();
        return count > 0;
    }

    /**
     * Rejects header maps and maps of other entity types. Id 0 creates a new template whose type
     * comes from the map. For an existing id the type is kept, and name, default flag and data are
     * overwritten. Only a new entity is persisted, after its fields are set; an existing one is
     * managed and written at flush.
     */
    @Override
    public long savePublishTemplate(ValueMap vm) {
        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!"PublishTemplateEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a publish template value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long templateID = vm.getLong("id");
        PublishTemplateEntity publishTemplate;
        if (templateID == 0) {
            publishTemplate = new PublishTemplateEntity();
            publishTemplate.setType(vm.getString("type"));
        } else {
            publishTemplate = em.find(PublishTemplateEntity.class, templateID);
        }

        publishTemplate.setTitle(vm.getString("name"));
        publishTemplate.setDefaultPublishTemplate(vm.getBoolean("defaultPublishTemplate"));
        publishTemplate.setTemplateData(vm.getByteArray("data"));

        if (templateID == 0) {
            em.persist(publishTemplate);
        }

        return publishTemplate.getId();
    }
}
