/*
 * Runs in the background as a container-managed singleton, copying a template repository's content
 * into an already created repository and deleting repositories. copyFromTemplate wraps
 * copyRepository, which sums the template's row counts into total and then copies each kind of
 * entity in a fixed order through copy and copyEntities. Those helpers load each id, hand the
 * entity to the matching templateBean method, clear the persistence context from time to time and
 * report progress over clientCall. The progress and total fields are shared between calls. After
 * the copy, the outcome is logged and, if mail is enabled, mailed.
 */
package se.pelrabex.ejb.store;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.AccessTimeout;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DescriptionEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntity;
import se.pelrabex.ejb.entities.DocumentTypeEntity;
import se.pelrabex.ejb.entities.ExtensionDocumentEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.ExternalDocLinkEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.LayerTypeEntity;
import se.pelrabex.ejb.entities.ListEntity;
import se.pelrabex.ejb.entities.PublishProfileEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.VariableEntity;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.User;

@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@Singleton
public class CopyRepositoryBean {

    /**
     * Progress values that are multiples of 100 clear the persistence context, and multiples of 30
     * send a progress update.
     */
    private static final int FLUSH_THRESHOLD = 100;
    private static final int PROGRESS_THRESHOLD = 30;

    /**
     * Count of copied entities and the expected total for the copy now running. The write locks on
     * the public methods let only one of them run at a time, which these shared fields rely on.
     */
    private long progress = 0;
    private long total = 0;

    @EJB
    MTTemplateBean templateBean;

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    @EJB
    MTMailLocal mailBean;


    /**
     * Write lock with an access timeout of -1: a second copy or delete waits without limit until
     * the running one ends, instead of timing out.
     */
    @Asynchronous
    @Lock(LockType.WRITE)
    @AccessTimeout(value = -1)
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Future<Boolean> copyFromTemplate(final Repository template,
                                            final Long parentId,
                                            final long repositoryId,
                                            final long defaultLanguageId,
                                            final User owner,
                                            final String mail,
                                            final ClientCall clientCall) {

        long startTime = System.currentTimeMillis();

        Logger.getLogger(getClass().getName()).log(Level.INFO,
            String.format("Clone template to '%s': started.", template.getName()));

        boolean success;
        try {
            // Any exception from the copy is caught here. The context is cleared, and the
            // repository is finalized with false so the failure is recorded before the result and
            // mail are produced.
            success = copyRepository(template, repositoryId, owner, defaultLanguageId, clientCall);
        } catch (Exception ex) {
            success = false;
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to copy repository from template.", ex);
            flush();
            templateBean.finalizeRepository(repositoryId, false, clientCall);
        }

        // Example: 125000 ms gives 2 minutes, and 125 - 120 = 5 seconds, logged as "02 min, 05
        // sec".
        long elapsedTime = System.currentTimeMillis() - startTime;
        Logger.getLogger(MTRepositoryBean.class.getName()).log(Level.INFO,
            String.format("%02d min, %02d sec elapsed.",
                TimeUnit.MILLISECONDS.toMinutes(elapsedTime),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime))));

        // The explicit address wins when it is non-empty; otherwise the owner's global id is used
        // as the recipient, and no mail is sent if that is also null or empty.
        String m = (mail != null) && !mail.isEmpty() ? mail : owner.getGlobalId();
        if (mailBean.isMailEnabled() && (m != null) && (!m.isEmpty())) {
            try {
                if (success) {
                    mailBean.sendMail(m,
                        String.format("Repository '%s' is ready!", template.getName()),
                        String.format("Hello,\n\n" +
                                "your repository '%s' is now ready to use.",
                            template.getName()));
                } else {
                    mailBean.sendMail(m,
                        String.format("Creating repository '%s' failed!", template.getName()),
                        String.format("Hello,\n\n" +
                                "Something went wrong when creating the repository '%s'. " +
                                "Please contact your administrator for further assistance.",
                            template.getName()));
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to send mail about created repository.", ex);
            }
        }

        if (success) {
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                String.format("Clone template to '%s': completed successfully.", template.getName()));
        } else {
            Logger.getLogger(getClass().getName()).log(Level.INFO,
                String.format("Clone template to '%s': completed with errors.", template.getName()));
        }

        // Looked up again after finalization to log the status that finalizeRepository left on the
        // repository.
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        Logger.getLogger(getClass().getName()).log(Level.INFO,
            String.format("Repository status is now: %s", repositoryEntity.getStatus().toString()));

        return new AsyncResult<>(success);
    }


    /**
     * REQUIRES_NEW runs the delete in its own transaction, apart from any caller's. Only
     * SQLException is turned into a false result; other exceptions propagate.
     */
    @Asynchronous
    @Lock(LockType.WRITE)
    @AccessTimeout(value = -1)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Future<Boolean> deleteRepository(final long repositoryId) {

        try {

            Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting deletion of repository: " + repositoryId);
            new RepositoryDeleter(repositoryId, em).deleteAll();
            Logger.getLogger(getClass().getName()).log(Level.INFO, "Deleted repository: " + repositoryId);

            return new AsyncResult<>(true);

        } catch (SQLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to remove repository with id {0}", repositoryId);
            return new AsyncResult<>(false);
        }
    }

    private boolean copyRepository(final Repository template,
                                   final long repositoryId,
                                   User owner,
                                   final long defaultLanguageId,
                                   final ClientCall clientCall) {

        // Template content is found through the template id, which every named query below takes
        // as its repositoryID parameter.
        long templateID = template.getTemplateId();

        final Map<String, LanguageEntity> languages = new HashMap<>();
        final Map<Long, SnapshotEntity> snapshots = new HashMap<>();
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);

        progress = 0;

        // The total is the sum of fourteen count queries over the template. Languages and
        // breakdowns have no count query here, which matches their consumers below not advancing
        // progress.
        total = Arrays.asList(
            "TemplateService.listSnapshotCount",
            "TemplateService.listVariableCount",
            "TemplateService.listLayerTypeCount",
            "TemplateService.listDescriptionTypeCount",
            "TemplateService.listDocumentTypeCount",
            "TemplateService.listDescriptionCount",
            "TemplateService.listExtensionDocumentCount",
            "TemplateService.listListCount",
            "TemplateService.listPublishProfileCount",
            "TemplateService.listModelCount",
            "TemplateService.listSymbolCount",
            "TemplateService.listExternalDocumentCount",
            "TemplateService.listModelLinkCount",
            "TemplateService.listSymbolLinkCount")
            .stream()
            .map((query) -> getCount(query, templateID))
            .mapToLong(Long::longValue)
            .sum();

        // Sends progress as a fraction string such as "0.5" for 50 of 100 entities. It does
        // nothing when there is no client, and send errors are only logged so the copy goes on.
        Runnable progressInformer = () -> {

            if (clientCall != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("type", "progress");
                result.put("id", Long.toString(repositoryId));
                result.put("progress", Double.toString(((double) progress / total)));

                try {
                    clientCall.send(result);
                } catch (Exception ex) {
                    Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };

        Logger.getLogger(getClass().getName()).log(Level.INFO,
            String.format("Starting copy of template to repository '%s'", template.getName()));

        // Initialization and plugin data come before any entity copy; the entity copies below all
        // write into this repository entity.
        templateBean.initializeRepository(repositoryEntity.getId(), clientCall);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of repository plugin data");
        templateBean.copyRepositoryPluginData(templateID, repositoryEntity);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of snapshots");
        // Snapshots go first because symbol and model copies look up their copies in the snapshots
        // map that this step fills.
        copy("TemplateService.listSnapshotIds", templateID, SnapshotEntity.class, (snapshot) -> {
            templateBean.copySnapshot(snapshot, repositoryEntity, snapshots);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of languages");
        Consumer<LanguageEntity> c = (language) -> {
            // An explicit default language id other than -1 picks the default by id; with -1, the
            // template language's own default flag decides.
            boolean isDefault = (defaultLanguageId != -1)
                ? (language.getId() == defaultLanguageId)
                : language.isDefaultLanguage();
            templateBean.copyLanguage(language, repositoryEntity, isDefault);
            languages.put(language.getUuid(), language);
        };

        // A non-empty language list on the template limits the copy to those language ids.
        // Otherwise all of the template's languages are copied through the named query.
        if ((template.getLanguages() != null) && !template.getLanguages().isEmpty()) {
            Set<Long> ids = template.getLanguages().stream().map((l) -> l.getId()).collect(Collectors.toSet());
            copyEntities(ids, LanguageEntity.class, c, progressInformer);
        } else {
            copy("TemplateService.listLanguageIds", templateID, LanguageEntity.class, c, progressInformer);
        }

        // Variables, types, descriptions, external documents and lists all receive the languages
        // map, so the language step must come before them.
        copy("TemplateService.listVariableIds", templateID, VariableEntity.class, (variable) -> {
            templateBean.copyVariable(variable, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of layer types");
        copy("TemplateService.listLayerTypeIds", templateID, LayerTypeEntity.class, (layerType) -> {
            templateBean.copyLayerType(layerType, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of description types");
        copy("TemplateService.listDescriptionTypeIds", templateID, DescriptionTypeEntity.class, (descriptionType) -> {
            templateBean.copyDescriptionType(descriptionType, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of document types");
        copy("TemplateService.listDocumentTypeIds", templateID, DocumentTypeEntity.class, (documentType) -> {
            templateBean.copyDocumentType(documentType, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of symbols");
        // Records each template symbol id and the id of its copy. The symbol document link step
        // uses this map later to point links at the copies.
        final Map<Long, Long> symbolIdMap = new HashMap<>();
        copy("TemplateService.listSymbolIds", templateID, SymbolEntity.class, (symbol) -> {
            long oldId = symbol.getId();
            long newId = templateBean.copySymbol(symbol, repositoryEntity, languages, snapshots);
            symbolIdMap.put(oldId, newId);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of models");
        final Map<Long, Long> modelIdMap = new HashMap<>();
        copy("TemplateService.listModelIds", templateID, ChartModelEntity.class, (model) -> {
            long oldId = model.getId();
            long newId = templateBean.copyModel(model, repositoryEntity, languages, snapshots);
            modelIdMap.put(oldId, newId);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of breakdowns");
        // A second pass over the models, run after every model has been copied. It copies
        // breakdowns and does not advance progress.
        copy("TemplateService.listModelIds", templateID, ChartModelEntity.class, (model) -> {
            templateBean.copyBreakdowns(model, repositoryEntity);
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of descriptions");
        copy("TemplateService.listDescriptionIds", templateID, DescriptionEntity.class, (description) -> {
            templateBean.copyDescription(description, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of external documents");
        copy("TemplateService.listExternalDocumentIds", templateID, ExternalDocEntity.class, (externalDocument) -> {
            templateBean.copyExternalDocument(externalDocument, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of model documents");
        // Model and symbol links run after both id maps are complete, so each link can be matched
        // to the copied model or symbol.
        copy("TemplateService.listModelLinkIds", templateID, ExternalDocLinkEntity.class, (link) -> {
            templateBean.copyModelDocumentLink(link, repositoryEntity, modelIdMap);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of symbol documents");
        copy("TemplateService.listSymbolLinkIds", templateID, ExternalDocLinkEntity.class, (link) -> {
            templateBean.copySymbolDocumentLink(link, repositoryEntity, symbolIdMap);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of external extension documents");
        copy("TemplateService.listExtensionDocumentIds", templateID, ExtensionDocumentEntity.class, (extensionDocument) -> {
            templateBean.copyExtensionDocument(extensionDocument, repositoryEntity);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of lists");
        copy("TemplateService.listListIds", templateID, ListEntity.class, (list) -> {
            templateBean.copyList(list, repositoryEntity, languages);
            progress++;
        }, progressInformer);

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Starting copy of publish profiles");
        copy("TemplateService.listPublishProfileIds", templateID, PublishProfileEntity.class,
            (publishProfile) -> {
                templateBean.copyPublishProfile(publishProfile, repositoryEntity);
                progress++;
            }, progressInformer);

        // Sends a final update after all copies. It shows 100% only when every counted entity
        // advanced progress.
        progressInformer.run();  // send 100%


        flush();

        Logger.getLogger(getClass().getName()).log(Level.INFO, "Finalizing repository");
        // Finalization with true marks the success path. The context is cleared both before and
        // after it.
        templateBean.finalizeRepository(repositoryEntity.getId(), true, clientCall);

        flush();

        return true;
    }

    private Long getCount(String query, long templateID) {
        return em.createNamedQuery(query, Long.class)
            .setParameter("repositoryID", templateID)
            .getSingleResult();
    }

    /**
     * Runs the named id query for the template and copies the ids in the order the query returns
     * them.
     */
    private <T> void copy(String query, long templateID, Class<T> resultClass, Consumer<T> c,
                          Runnable progressInformer) {
        List<Long> ids = em.createNamedQuery(query, Long.class)
            .setParameter("repositoryID", templateID)
            .getResultList();
        copyEntities(ids, resultClass, c, progressInformer);
    }

    private <T> void copyEntities(Collection<Long> ids, Class<T> resultClass, Consumer<T> c,
                                  Runnable progressInformer) {
        // Each id is loaded with find and passed to the consumer one at a time. The thresholds are
        // checked against progress after the consumer has run, so they fire whenever the running
        // count lands on a multiple.
        ids.stream()
            .map((id) -> em.find(resultClass, id))
            .forEachOrdered((entity) -> {
                c.accept(entity);
                if (progress % FLUSH_THRESHOLD == 0) {
                    flush();
                }
                if (progress % PROGRESS_THRESHOLD == 0) {
                    progressInformer.run();
                }
            });
        // A clear at the end of every step means the next step starts with an empty persistence
        // context.
        flush();
    }

    /**
     * Calls clear, which detaches every managed entity so the context does not keep growing during
     * a large copy. Entities read before this call are detached afterwards.
     */
    private void flush() {
        em.clear();
    }
}
