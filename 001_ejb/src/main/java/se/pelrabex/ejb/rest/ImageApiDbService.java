/*
 * Loads one image by repository id and uuid and returns its id, uuid, name and picture bytes as a
 * base64 data URL.
 */
package se.pelrabex.ejb.rest;

import java.util.Base64;
import java.util.List;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.store.JPQLResultSet;
import se.pelrabex.mt.rest.ImageApiService;
import se.pelrabex.mt.rest.JsonData;

public class ImageApiDbService extends AbstractApiDbService implements ImageApiService
{
	private final static String EXPANSIONS = "";
	
	public ImageApiDbService(SessionContext ctx) {
		super(ctx);
	}
	
	
	@Override
	public JsonData getImage(long repositoryId, String uuid) {
		List<Object[]> resultList = em.createNamedQuery("api.image.findSingle")
				.setParameter(1, repositoryId).setParameter(2, uuid).getResultList();
		
		// Zero rows or more than one row both give null, so the loop in buildImage runs exactly
		// once.
		if (resultList.size() == 1) {
			JsonData image = buildImage(new JPQLResultSet(resultList));
			image.put("expand", EXPANSIONS);
			return image;
		}
		
		return null;
	}
	

	private JsonData buildImage(JPQLResultSet rs) {
		JsonData result = new JsonData();
		
		while( rs.nextRow() ) {
			long id = rs.nextLong();
			result.put("id", id);
			result.put("uuid", rs.nextString());
			result.put("imageName", rs.nextString());
			// The data URL always declares image/png; the bytes are base64 encoded as stored.
			String imageData = "data:image/png;base64," + Base64.getEncoder().encodeToString(rs.nextByteArray());
			result.put("image",imageData);
		}
		return result;
	}

}
