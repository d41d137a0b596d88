/*
 * Creates, reads, lists and deletes model contexts, each a stored set of chart model ids. Creation
 * passes the requested ids through filterReadable for the repository, persists the context, then
 * adds each remaining id with a named update query. Reads fetch the ids back with another named
 * query.
 */
package se.pelrabex.ejb.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.ModelContextEntity;
import se.pelrabex.mt.rest.ContextApiService;
import se.pelrabex.mt.rest.JsonData;

public class ContextApiDbService extends AbstractApiDbService implements ContextApiService {

    public ContextApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData createModelContext(long repositoryId, Set<Long> models) {
        ModelContextEntity ctx = new ModelContextEntity();

        // filterReadable works on a mutable copy, leaving the caller's set unchanged.
        List<Long> modelIDs = new ArrayList<>(models);
        filterReadable(ChartModelEntity.class, repositoryId, modelIDs);

        // flush writes the context row before the insert statements that use ctx.getId() run.
        em.persist(ctx);
        em.flush();

        // One update runs per model, so an empty list leaves the context with no models.
        modelIDs.forEach((model) ->
                em.createNamedQuery("api.context.addModelToContext").
                        setParameter(1, ctx.getId()).
                        setParameter(2, model).
                        executeUpdate()
        );

        return buildModelContext(ctx, new ArrayList<>(modelIDs));
    }

    @Override
    public boolean deleteModelContext(long contextId) {
        ModelContextEntity context = em.find(ModelContextEntity.class, contextId);
        // Returns false only when no context has that id.
        if(context == null) {
            return false;
        }
        em.remove(context);
        return true;
    }

    @Override
    public JsonData getModelContext(long contextId) {
        ModelContextEntity context = em.find(ModelContextEntity.class, contextId);
        if(context == null) {
            return null;
        }

        List<Long> modelIds = em.createNamedQuery("api.context.contextModels").setParameter(1, contextId).getResultList();
        return buildModelContext(context, modelIds);
    }

    @Override
    public JsonData getModelContexts() {
        // Lists ids only: total equals their count, and there is no paging.
        List<Long> contextIds = em.createNamedQuery("api.context.contexts").getResultList();
        JsonData result = new JsonData();
        result.put("total", contextIds.size());
        result.put("contexts", contextIds);
        return result;
    }

    private JsonData buildModelContext(ModelContextEntity ctx, List<Long> models) {
        JsonData result = new JsonData();
        result.put("id", ctx.getId());
        result.put("models", models);
        return result;
    }
}
