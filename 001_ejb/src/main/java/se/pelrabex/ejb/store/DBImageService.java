/*
 * Reads, saves and removes user images that belong to a repository. Read methods turn query rows
 * into FULL "UserImageEntity" value maps through createImage. saveImage and removeImages first
 * require getPrivileges to return non-null for the repository involved, and then update that
 * repository's last-modified date.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.UserImageEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.ValueMap;

public class DBImageService extends AbstractDBService implements ImageService {

	public DBImageService(SessionContext ctx) {
		super(ctx);
	}

	@Override
	public List<String> getImageUUIDs(long repositoryID) {
		// Returns the query's result list directly, without converting its element type.
		return em.createNamedQuery("ImageService.uuidsInRepository")
				.setParameter("repositoryID", repositoryID).getResultList();
	}

	@Override
	public List<ValueMap> getImagesByIDs(List<Long> idList) {
		List<ValueMap> valueMaps = new ArrayList<>();
		// An empty id list returns an empty result without running the query. getImagesByUUIDs has
		// no such guard.
		if (!idList.isEmpty()) {
			JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ImageService.listByIds")
					.setParameter("idList", idList).getResultList());
			while (rs.nextRow()) {
				ValueMap vm = createImage(rs);
				valueMaps.add(vm);
			}
		}
		return valueMaps;
	}

	@Override
	public List<ValueMap> getImagesByUUIDs(long repositoryID, List<String> uuidList) {
		List<ValueMap> valueMaps = new ArrayList<>();
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("ImageService.listByUuids")
				.setParameter("repositoryID", repositoryID)
				.setParameter("uuidList", uuidList).getResultList());
		while (rs.nextRow()) {
			ValueMap vm = createImage(rs);
			valueMaps.add(vm);
		}
		return valueMaps;
	}

	/**
	 * An id of 0, or an id that matches no image, creates a new image. Privileges are checked on
	 * the target repository and, for an existing image, also on its current repository, so moving
	 * an image to another repository needs access to both.
	 */
	@Override
	public long saveImage(ValueMap vm) {
		if (vm.getType() == ValueMap.Type.HEADER) {
			throw new IllegalArgumentException("Cannot save a header value map");
		}
		if (!"UserImageEntity".equals(vm.getEntityTypeName())) {
			throw new IllegalArgumentException("Not an image value map, type is: \"" + vm.getEntityTypeName() + "\"" );
		}

		long repositoryID = vm.getLong("repositoryID");
		if (getPrivileges(repositoryID) == null) {
			throw new AccessDeniedException("User cannot create images in this repository");
		}
		
		UserImageEntity image = null;
		long imageID = vm.getLong("id");
		if (imageID != 0) {
			image = em.find(UserImageEntity.class, imageID);
		}
		if (image != null && getPrivileges(image.getRepositoryEntity().getId()) == null) {
			throw new AccessDeniedException("User cannot modify images in this repository");
		}
		if (image == null) {
			image = new UserImageEntity();
		}
		RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
		image.setRepositoryEntity(rep);
		image.setUuid(vm.getString("uuid"));
		image.setImageName(vm.getString("name"));
		image.setImageData(vm.getByteArray("imageData"));
		// A found image is already managed and is written at flush. Only a new instance needs
		// persist.
		if (!em.contains(image)) {
			em.persist(image);
		}
		rep.setLastModifiedDate(new Date());
		return image.getId();
	}

	@Override
	public void removeImages(Collection<Long> idList) {
		// Throws at the first image the user may not remove. Images earlier in the loop have
		// already been passed to em.remove by then, and ids that are not found are skipped.
		for (long id : idList) {
 			UserImageEntity image = em.find(UserImageEntity.class, id);
			if (image != null) {
				if (getPrivileges(image.getRepositoryEntity().getId()) == null) {
					throw new AccessDeniedException("User cannot remove images in this repository");
				}
				em.remove(image);
				image.getRepositoryEntity().setLastModifiedDate(new Date());
			}
		}
	}

	/**
	 * Reads columns by position, so both list queries must select id, uuid, name, image data and
	 * repository id in that order.
	 */
	private ValueMap createImage(JPQLResultSet rs) {
		ValueMap map = new ValueMap(ValueMap.Type.FULL, "UserImageEntity");
		long imageID = rs.nextLong();
		map.putLong("id", imageID);
		map.putString("uuid", rs.nextStringNotNull());
		map.putString("name", rs.nextStringNotNull());
		map.putByteArray("imageData", rs.nextByteArray());
		map.putLong("repositoryID", rs.nextLong());
		return map;
	}
}
