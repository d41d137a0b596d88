/*
 * Store contract for category data fetched by id list, and for the category ids tied to given
 * model or symbol ids.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Map;

/**
 * The store service for categories.
 */
public interface CategoryService {

    List<ValueMap> getCategoriesByIDs(List<Long> idList);

    Map<Long, List<Long>> getModelCategories(List<Long> modelIDs);

    Map<Long, List<Long>> getSymbolCategories(List<Long> symbolIDs);
}
