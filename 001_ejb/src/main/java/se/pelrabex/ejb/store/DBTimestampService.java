/*
 * Lists, saves and removes timestamp records that belong to repositories. Reads run named queries
 * and copy each row into a full TimestampEntity ValueMap through createTimestamp. Writes check the
 * inherited getPrivileges for the affected repository and treat a null result as no access. After
 * each change they stamp the repository's last-modified date.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.persistence.Query;

import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.TimestampEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;

/*
 * Implements the Timestamp API.
 *
 */

public class DBTimestampService extends AbstractDBService implements TimestampService {

    public DBTimestampService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * A null type lists every timestamp of the repository; otherwise only those of that type are
     * listed.
     */
    @Override
    public List<ValueMap> getTimestamps(long repositoryID, String type) {
        List<ValueMap> valueMaps = new ArrayList<>();

        Query query = null;
        if (type == null) {
            query = em.createNamedQuery("TimestampService.listAll").setParameter("repositoryID", repositoryID);
        } else {
            query = em.createNamedQuery("TimestampService.listByType").setParameter("repositoryID", repositoryID).setParameter("type", type);
        }

        JPQLResultSet rs = new JPQLResultSet(query.getResultList());
        while (rs.nextRow()) {
            ValueMap vm = createTimestamp(rs);
            valueMaps.add(vm);
        }

        return valueMaps;
    }

    /**
     * Loads timestamps through TimestampService.listByIds, one full map per returned row.
     */
    @Override
    public List<ValueMap> getTimestampsByIDs(List<Long> idList) {
        List<ValueMap> valueMaps = new ArrayList<>();

        Query query = em.createNamedQuery("TimestampService.listByIds").setParameter("idList", idList);
        JPQLResultSet rs = new JPQLResultSet(query.getResultList());
        while (rs.nextRow()) {
            ValueMap vm = createTimestamp(rs);
            valueMaps.add(vm);
        }

        return valueMaps;
    }

    /**
     * Returns a map holding the saved timestamp's id and time.
     */
    @Override
    public Map saveTimestamp(ValueMap vm) {

        if (vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }

        if (!"TimestampEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a timestamp value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }

        long repositoryID = vm.getLong("repositoryID");

        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot create timestamps in this repository");
        }

        TimestampEntity ts = null;

        // A nonzero id that finds a row edits that row, after checking access to the row's own
        // repository. Id 0, or an id with no row, creates a new timestamp.
        long tsID = vm.getLong("id");
        if (tsID != 0) {
            ts = em.find(TimestampEntity.class, tsID);
            if (ts != null && getPrivileges(ts.getRepositoryID()) == null) {
                throw new AccessDeniedException("User cannot modify timestamps in this repository");
            }
        }

        // The new entity is persisted at once with repository id and uuid, so the optional field
        // updates below apply to a managed entity.
        if (ts == null) {
            ts = new TimestampEntity();
            ts.setRepositoryID(vm.getLong("repositoryID"));
            ts.setUuid(vm.getString("uuid"));
            em.persist(ts);
        }

        // Only keys present in the map are changed; absent keys leave the stored values as they
        // are.
        if (vm.containsKey("title")) {
            ts.setTitle(vm.getString("title"));
        }
        if (vm.containsKey("type")) {
            ts.setType(vm.getString("type"));
        }
        if (vm.containsKey("overrideTime")) {
            ts.setTime(vm.getDate("overrideTime"));
        }

        Map map = new HashMap();
        map.put("id", ts.getId());
        map.put("time", ts.getTime());

        // Touches the last-modified date of the repository named in the map.
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        rep.setLastModifiedDate(new Date());

        return map;
    }

    /**
     * Ids with no row are skipped. Each existing timestamp is checked before removal, and the
     * first denied one stops the loop with AccessDeniedException.
     */
    @Override
    public void removeTimestamps(List<Long> idList) {
        for (long id : idList) {
            TimestampEntity timestamp = em.find(TimestampEntity.class, id);

            if (timestamp != null) {

                if (getPrivileges(timestamp.getRepositoryID()) == null) {
                    throw new AccessDeniedException("User cannot remove timestamps in this repository");
                }

                em.remove(timestamp);

                // The removed entity still holds its repository id, which is used here to stamp
                // that repository's last-modified date.
                RepositoryEntity rep = em.find(RepositoryEntity.class, timestamp.getRepositoryID());
                rep.setLastModifiedDate(new Date());
            }

        }
    }

    /**
     * Reads id, uuid, type, title, time and repository id, in that column order, into a full map.
     */
    private ValueMap createTimestamp(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.FULL, "TimestampEntity");

        long timestampID = rs.nextLong();
        map.putLong("id", timestampID);
        map.putString("uuid", rs.nextStringNotNull());
        map.putString("type", rs.nextStringNotNull());
        map.putString("title", rs.nextStringNotNull());
        map.putDate("time", rs.nextDate());
        map.putLong("repositoryID", rs.nextLong());

        return map;
    }
}
