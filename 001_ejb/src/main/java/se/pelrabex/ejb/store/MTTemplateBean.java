/*
 * Clones a template repository into a new, separately owned repository, one entity at a time, and
 * reports the repository's status to a client callback. Nearly every copy follows one pattern: the
 * child collections are kept in locals, the template entity is detached, its id is set to 0 and it
 * is pointed at the target repository, and then it is persisted so that a new row is inserted.
 * After that, each kept child is copied the same way. References to other entities are rebuilt by
 * named queries that match the target repository id with a uuid, and sometimes a revision, so the
 * referenced entities must already exist in the target. Shared maps carry state between calls:
 * languages is keyed by language uuid, and snapshots, modelIdMap and symbolIdMap are keyed by
 * template ids. Plugin data, per-object properties and snapshot membership are copied through
 * helper queries, some of them native SQL.
 */
package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DescriptionEntity;
import se.pelrabex.ejb.entities.DescriptionLanguageEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntryEntity;
import se.pelrabex.ejb.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.ejb.entities.DocumentTypeEntity;
import se.pelrabex.ejb.entities.DocumentTypeLanguageEntity;
import se.pelrabex.ejb.entities.EdgeEntity;
import se.pelrabex.ejb.entities.EdgeLanguageEntity;
import se.pelrabex.ejb.entities.EdgeUserDataEntity;
import se.pelrabex.ejb.entities.ExtensionDocumentEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.ExternalDocLanguageEntity;
import se.pelrabex.ejb.entities.ExternalDocLinkEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.LanguageLayerEntity;
import se.pelrabex.ejb.entities.LayerEntity;
import se.pelrabex.ejb.entities.LayerTypeEntity;
import se.pelrabex.ejb.entities.ListEntity;
import se.pelrabex.ejb.entities.ListLanguageEntity;
import se.pelrabex.ejb.entities.ModelLanguageEntity;
import se.pelrabex.ejb.entities.PluginDataEntity;
import se.pelrabex.ejb.entities.PluginRelationEntity;
import se.pelrabex.ejb.entities.PublishProfileEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.RevisionLogEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SwimlaneModelEntity;
import se.pelrabex.ejb.entities.SwimlaneRelationEntity;
import se.pelrabex.ejb.entities.SwimlaneSettingsEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.SymbolLanguageEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.VariableEntity;
import se.pelrabex.ejb.entities.VariableLanguageEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.mt.server.RepositoryStatus;

/**
 * Stateless bean that USER and ADMIN callers may call. Each public copy method is REQUIRES_NEW, so
 * through the container view each copied entity commits or rolls back on its own, and a failed
 * copy leaves the entities copied earlier in place.
 */
@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class MTTemplateBean {
	// Container-managed persistence context for the modeling-tool unit. Every lookup, detach and
	// persist in the bean goes through it.
	@PersistenceContext(unitName = "modeling-tool-PU")
	private EntityManager em;
	
	// Marks the repository as CLONING in its own transaction, so the status commits when this
	// method returns, before any copying work. It then pushes an update message with the id as a
	// string and the status name to the client, if one was given.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void initializeRepository(Long repositoryId, ClientCall clientCall) {
		RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
		// The entity is managed here, so this setter alone is enough to write the change at
		// commit; no explicit merge is needed.
		repositoryEntity.setStatus(RepositoryStatus.CLONING);
		if (clientCall != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("type", "update");
			result.put("id", Long.toString(repositoryEntity.getId()));
			result.put("status", repositoryEntity.getStatus().name());
			// A send failure is logged and swallowed, so the status change still commits even if
			// the client cannot be reached.
			try {
				clientCall.send(result);
			} catch (Exception ex) {
				Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
		}
	}
	
	// Ends a clone by setting the status to ONLINE when success is true and to FAILED otherwise.
	// The change commits in a new transaction, and the client gets the same kind of update message
	// as from initializeRepository.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void finalizeRepository(Long repositoryId, boolean success, ClientCall clientCall) {
		RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
		if (success) {
			repositoryEntity.setStatus(RepositoryStatus.ONLINE);
		} else {
			repositoryEntity.setStatus(RepositoryStatus.FAILED);
		}
		if (clientCall != null) {
			Map<String, Object> result = new HashMap<>();
			result.put("type", "update");
			result.put("id", Long.toString(repositoryEntity.getId()));
			result.put("status", repositoryEntity.getStatus().name());
			try {
				clientCall.send(result);
			} catch (Exception ex) {
				Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
		}		
	}
	
	// Creates the new repository row from the template's own entity and returns its generated id,
	// which later copy calls use to resolve the repository. The new row starts as QUEUED, under
	// the given name and directory, owned by the named user, and not marked as a template. If
	// templateId matches no row, find returns null and the getName call in the log line throws.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public long copyRepository(String name, Long parentId, long templateId, String username, ClientCall clientCall) {
		RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, templateId);
		Logger.getLogger(getClass().getName()).log(Level.INFO, String.format("Clone template from '%s' to '%s': added to queue.", repositoryEntity.getName(), name));

		UserEntity owner = em.find(UserEntity.class, username);

		// Detaching first keeps the template row untouched by the setters below. With id 0,
		// persist then inserts a fresh row instead of updating the template.
		em.detach(repositoryEntity);
		repositoryEntity.setId(0);
		repositoryEntity.setUuid(UUID.randomUUID().toString());
		repositoryEntity.setStatus(RepositoryStatus.QUEUED);
		repositoryEntity.setName(name);
		Date date = new Date();
		repositoryEntity.setCreationDate(date);
		repositoryEntity.setLastModifiedDate(date);
		repositoryEntity.setOwner(owner);
		repositoryEntity.setTemplate(false);
		repositoryEntity.setDirectoryID(parentId);
		// Snapshots and user access are not inherited from the template. Snapshots are copied
		// separately by copySnapshot, and the only access entry is the owner's, added below.
		repositoryEntity.setSnapshots(new ArrayList<>());
		repositoryEntity.setUsers(new ArrayList<>());

		em.persist(repositoryEntity);

		RepositoryAccessEntity accessEntity = new RepositoryAccessEntity(owner, repositoryEntity);
		// Grants the owner the fixed privilege value stored for each new repository's creator.
		accessEntity.setPrivilege(0x7FL);
		em.persist(accessEntity);

		// Both ends of the access association are updated in memory, so that entities already
		// loaded in this context see the new entry without reloading.
		repositoryEntity.getUsers().add(accessEntity);
		owner.getRepositories().add(accessEntity);
		
		return repositoryEntity.getId();
	}

	// Copies the plugin data rows that the named query finds for the template repository id, and
	// sets each copy's repository id to the target repository's id.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyRepositoryPluginData(long templateId, RepositoryEntity repository) {
		copyPluginData("TemplateService.listRepositoryPluginDataIds", "repositoryID", templateId, pluginData -> pluginData.setRepositoryID(repository.getId()));
	}

	// Copies a description type into the target repository together with its entries and with
	// those language rows whose language exists in the target. The languages map is keyed by
	// template language uuid, and its values are the copied LanguageEntity objects.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyDescriptionType(DescriptionTypeEntity descriptionType, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		// Kept before the setters below replace both collections with empty lists; the originals
		// are what the loops copy.
		Collection<DescriptionTypeLanguageEntity > descriptionTypeLanguages = descriptionType.getLanguages();
		Collection<DescriptionTypeEntryEntity> entries = descriptionType.getEntries();
		
		em.detach(descriptionType);
		descriptionType.setId(0);
		descriptionType.setRepositoryEntity(repository);
		descriptionType.setLanguages(new ArrayList<>());
		descriptionType.setEntries(new ArrayList<>());
		em.persist(descriptionType);
		
		// A language row is copied only if its language uuid is in the languages map; rows for
		// languages missing from the target are dropped. A kept row is pointed at the target
		// repository's language entity.
		descriptionTypeLanguages.forEach(descriptionTypeLanguage -> {
			if (languages.containsKey(descriptionTypeLanguage.getLanguageEntity().getUuid())) {
				em.detach(descriptionTypeLanguage);
				descriptionTypeLanguage.setId(0);
				descriptionTypeLanguage.setLanguageEntity(languages.get(descriptionTypeLanguage.getLanguageEntity().getUuid()));
				em.persist(descriptionTypeLanguage);
			}
		});

		entries.forEach(descriptionTypeEntry -> {
			em.detach(descriptionTypeEntry);
			descriptionTypeEntry.setId(0);
			em.persist(descriptionTypeEntry);
		});
	}

	// Copies a description and re-links its description type, model and symbol to the copies in
	// the target repository that have the same uuid, and the same revision for the model and
	// symbol. Those targets must be copied before this call, because getSingleResult throws when
	// no row matches. A reference that is null in the template stays null.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyDescription(DescriptionEntity description, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		Collection<DescriptionLanguageEntity> descriptionLanguages = description.getLanguages();
		
		em.detach(description);
		
		description.setId(0);
		description.setLanguages(new ArrayList<>());
		description.setRepositoryEntity(repository);
		DescriptionTypeEntity descriptionType = null;
		if (description.getDescriptionTypeEntity() != null) {
			// Looks the type up by repository id and uuid, because the template's
			// DescriptionTypeEntity belongs to the template repository, not the target.
			descriptionType = em.createNamedQuery("TemplateService.findDescriptionType", DescriptionTypeEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("uuid", description.getDescriptionTypeEntity().getUuid())
					.getSingleResult();
		}
		description.setDescriptionTypeEntity(descriptionType);
		
		ChartModelEntity model = null;
		if (description.getModelEntity() != null) {
			model = em.createNamedQuery("TemplateService.findModel", ChartModelEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", description.getModelEntity().getRevision())
					.setParameter("uuid", description.getModelEntity().getUuid())
					.getSingleResult();
		}
		description.setModelEntity(model);
		
		SymbolEntity symbol = null;
		if (description.getSymbolEntity() != null) {
			symbol = em.createNamedQuery("TemplateService.findSymbol", SymbolEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", description.getSymbolEntity().getRevision())
					.setParameter("uuid", description.getSymbolEntity().getUuid())
					.getSingleResult();
		}
		description.setSymbolEntity(symbol);
		em.persist(description);

		descriptionLanguages.forEach(descriptionLanguage -> {
			if (languages.containsKey(descriptionLanguage.getLanguageEntity().getUuid())) {
				em.detach(descriptionLanguage);
				descriptionLanguage.setId(0);
				descriptionLanguage.setLanguageEntity(languages.get(descriptionLanguage.getLanguageEntity().getUuid()));
				em.persist(descriptionLanguage);
			}
		});
	}

	// Copies a document type into the target repository and keeps only the language rows whose
	// language uuid is in the languages map, re-pointed at the target's LanguageEntity.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyDocumentType(DocumentTypeEntity documentType, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		Collection<DocumentTypeLanguageEntity> documentTypelanguages = documentType.getLanguages();
		
		em.detach(documentType);

		documentType.setId(0);
		documentType.setLanguages(new ArrayList<>());
		documentType.setRepositoryEntity(repository);
		em.persist(documentType);

		documentTypelanguages.forEach(documentTypeLanguage -> {
			if (languages.containsKey(documentTypeLanguage.getLanguageEntity().getUuid())) {
				em.detach(documentTypeLanguage);
				documentTypeLanguage.setId(0);
				documentTypeLanguage.setLanguageEntity(languages.get(documentTypeLanguage.getLanguageEntity().getUuid()));
				em.persist(documentTypeLanguage);
			}
		});
	}
	
	// Copies an edge at most once per uuid, using edgeMap, which is keyed by edge uuid and holds
	// copies already made. The first time, the edge and its user data, bounds and language rows
	// are cloned under the given model, and vertexSetter is applied before persist. Later calls
	// for the same uuid only apply vertexSetter to the existing copy. This method is called
	// directly within the bean, so its transaction attribute has no effect and it runs in the
	// caller's transaction.
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void copyEdge(EdgeEntity edge, ChartModelEntity model, Map<String, EdgeEntity> edgeMap, Map<String, LanguageEntity> languages, Consumer<EdgeEntity> vertexSetter) {
		// A repeated uuid reuses the existing copy, so an edge reached from both of its vertices
		// is inserted only once.
		if (edgeMap.containsKey(edge.getUuid())) {
			EdgeEntity e = edgeMap.get(edge.getUuid());
			vertexSetter.accept(e);
		} else {
			List<EdgeUserDataEntity> userDataEntities = edge.getUserDataEntities();
			Collection<BoundsEntity> boundsEntitites = edge.getBoundsEntitites();
			Collection<EdgeLanguageEntity> edgeLanguages = edge.getLanguages();
			
			em.detach(edge);
			
			edge.setId(0);
			edge.setModelEntity(model);
			edge.setUserDataEntities(new ArrayList<>());
			edge.setBoundsEntitites(new ArrayList<>());
			edge.setLanguages(new ArrayList<>());
			vertexSetter.accept(edge);
			em.persist(edge);
			
			userDataEntities.forEach(edgeUserData -> {
				em.detach(edgeUserData);
				edgeUserData.setId(0);
				edgeUserData.setEdgeEntity(edge);
				em.persist(edgeUserData);
			});
			
			boundsEntitites.forEach(bounds -> {
				em.detach(bounds);
				bounds.setId(0);
				bounds.setEdgeEntity(edge);
				bounds.setLanguageEntity(languages.get(bounds.getLanguageEntity().getUuid()));
				em.persist(bounds);
			});			
			
			edgeLanguages.forEach(language -> {
				em.detach(language);
				language.setId(0);
				language.setEdgeEntity(edge);
				em.persist(language);
			});

			// Registered only after persist, so the map holds the copied entity with its new id.
			edgeMap.put(edge.getUuid(), edge);
		}
	}
	
	// Copies an extension document into the target repository, with its model and symbol resolved
	// there by revision and uuid. Those entities must already be copied, or getSingleResult
	// throws; null references stay null.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyExtensionDocument(ExtensionDocumentEntity extensionDocument, RepositoryEntity repository) {
		em.detach(extensionDocument);

		extensionDocument.setId(0);
		extensionDocument.setRepository(repository);

		ChartModelEntity model = null;
		if (extensionDocument.getModel() != null) {
			model = em.createNamedQuery("TemplateService.findModel", ChartModelEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", extensionDocument.getModel().getRevision())
					.setParameter("uuid", extensionDocument.getModel().getUuid())
					.getSingleResult();
		}
		extensionDocument.setModel(model);

		SymbolEntity symbol = null;
		if (extensionDocument.getSymbol() != null) {
			symbol = em.createNamedQuery("TemplateService.findSymbol", SymbolEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", extensionDocument.getSymbol().getRevision())
					.setParameter("uuid", extensionDocument.getSymbol().getUuid())
					.getSingleResult();
		}
		extensionDocument.setSymbol(symbol);

		em.persist(extensionDocument);
	}
	
	// Copies an external document, re-links its responsible symbol and document types into the
	// target repository, then copies its plugin data and the language rows whose language uuid is
	// in the languages map. The responsible symbol and every document type must already exist in
	// the target.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyExternalDocument(ExternalDocEntity externalDocument, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		Collection<ExternalDocLanguageEntity> externalDocumentlanguages = externalDocument.getLanguages();
		
		// The responsible symbol is resolved while the document is still managed, so its revision
		// and uuid are read from the template's symbol.
		SymbolEntity responsible = null;
		if (externalDocument.getResponsible() != null) {
			responsible = em.createNamedQuery("TemplateService.findSymbol", SymbolEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", externalDocument.getResponsible().getRevision())
					.setParameter("uuid", externalDocument.getResponsible().getUuid())
					.getSingleResult();
		}

		// The template id is saved before it is reset to 0, because the plugin data query below
		// looks rows up by the template document's id.
		long templateDocumentId = externalDocument.getId();

		em.detach(externalDocument);
		externalDocument.setId(0);
		externalDocument.setLanguages(new ArrayList<>());
		externalDocument.setRepositoryEntity(repository);
		externalDocument.setResponsible(responsible);

		// Each template document type is replaced by the target type with the same uuid, one query
		// per type.
		List<DocumentTypeEntity> documentTypes = externalDocument.getDocumentTypeEntities().stream()
				.map(documentType -> em.createNamedQuery("TemplateService.findDocumentType", DocumentTypeEntity.class).setParameter("repositoryID", repository.getId()).setParameter("uuid", documentType.getUuid()).getSingleResult())
				.collect(Collectors.toList());
		externalDocument.setDocumentTypeEntities(documentTypes);

		em.persist(externalDocument);

		// Runs after persist, so externalDocument.getId() in the callback is the new document's
		// id.
		copyPluginData("TemplateService.listDocumentPluginDataIds", "documentID", templateDocumentId, pluginData -> pluginData.setDocumentID(externalDocument.getId()));

		externalDocumentlanguages.forEach(externalDocLanguage -> {
			if (languages.containsKey(externalDocLanguage.getLanguageEntity().getUuid())) {
				em.detach(externalDocLanguage);
				externalDocLanguage.setId(0);
				externalDocLanguage.setLanguageEntity(languages.get(externalDocLanguage.getLanguageEntity().getUuid()));
				em.persist(externalDocLanguage);
			}
		});
	}

	// Copies a document-to-model link and re-targets it through modelIdMap, which maps template
	// model ids to new model ids, for example the values copyModel returns. For instance, if
	// template model 10 was copied as 42, a link to 10 ends up linked to model 42. A template id
	// missing from the map passes null to find, and JPA rejects a null primary key with
	// IllegalArgumentException.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyModelDocumentLink(ExternalDocLinkEntity link, RepositoryEntity repository, Map<Long, Long> modelIdMap) {
		em.detach(link);

		link.setId(0);
		long oldModelId = link.getModelEntity().getId();

		// find returns the managed target model, so the link refers to an entity in this
		// persistence context.
		link.setModelEntity(em.find(ChartModelEntity.class, modelIdMap.get(oldModelId)));

		em.persist(link);
	}
	
	// Same as copyModelDocumentLink, but re-targets the link's symbol through symbolIdMap, which
	// maps template symbol ids to the ids copySymbol returns.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copySymbolDocumentLink(ExternalDocLinkEntity link, RepositoryEntity repository, Map<Long, Long> symbolIdMap) {
		em.detach(link);

		link.setId(0);
		long oldSymbolId = link.getSymbolEntity().getId();

		link.setSymbolEntity(em.find(SymbolEntity.class, symbolIdMap.get(oldSymbolId)));

		em.persist(link);
	}

	// Copies a language into the target repository and sets whether it is the default language
	// from isDefault instead of from the template.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyLanguage(LanguageEntity language, RepositoryEntity repository, boolean isDefault) {
		em.detach(language);
		language.setId(0);
		language.setRepositoryEntity(repository);
		language.setDefaultLanguage(isDefault);
		em.persist(language);
	}

	// Copies a layer type by repository id, plus the language rows whose language uuid is in the
	// languages map. Models refer to layer types by uuid, so this must run before copyModel.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyLayerType(LayerTypeEntity layerType, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		Collection<LanguageLayerEntity> layerLanguages = layerType.getLanguages();
		
		em.detach(layerType);
		
		layerType.setId(0);
		layerType.setRepositoryID(repository.getId());
		layerType.setLanguages(new ArrayList<>());
		em.persist(layerType);
		
		layerLanguages.forEach(languageLayer -> {
			if (languages.containsKey(languageLayer.getLanguage().getUuid())) {
				em.detach(languageLayer);
				languageLayer.setId(0);
				languageLayer.setLanguage(languages.get(languageLayer.getLanguage().getUuid()));
				em.persist(languageLayer);
			}
		});
	}

	// Copies a list by repository id, plus its language rows, keeping only those whose language
	// uuid is in the languages map.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyList(ListEntity list, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		List<ListLanguageEntity> listLanguages = list.getLangs();
		
		em.detach(list);
		
		list.setId(0);
		list.setRepositoryID(repository.getId());
		list.setLangs(new ArrayList<>());
		em.persist(list);
		
		listLanguages.forEach(listLanguage -> {
			if (languages.containsKey(listLanguage.getLanguageEntity().getUuid())) {
				em.detach(listLanguage);
				listLanguage.setId(0);
				listLanguage.setLanguageEntity(languages.get(listLanguage.getLanguageEntity().getUuid()));
				em.persist(listLanguage);
			}
		});
	}

	// Copies a model with its swimlane settings, snapshot membership, language rows, layers,
	// vertices, edges, revision logs, properties and plugin data, and returns the new model id.
	// Every snapshot, symbol and layer type the model refers to must already be copied into the
	// target: snapshots are read from the snapshots map, and symbols and layer types are read by
	// named queries that throw when nothing matches.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public long copyModel(ChartModelEntity model, RepositoryEntity repository, Map<String, LanguageEntity> languages, Map<Long, SnapshotEntity> snapshots) {
		List<VertexEntity> vertices = model.getVertexEntities();
		List<EdgeEntity> edges = model.getEdgeEntities();
		Collection<ModelLanguageEntity> modelLanguages = model.getLanguages();
		Collection<RevisionLogEntity> revisionLogs = model.getRevisionLog();
		// Only swimlane models have settings; any other model gets an empty list, so the later
		// loop can run unconditionally.
		Collection<SwimlaneSettingsEntity> swimlaneSettings = model instanceof SwimlaneModelEntity ? ((SwimlaneModelEntity) model).getSwimlaneSettings() : new ArrayList<>();

		// Kept for the property and plugin data copies, which read rows by the template model's id
		// after it has been reset.
		long templateModelId = model.getId();

		em.detach(model);

		model.setId(0);
		model.setRepositoryEntity(repository);
		model.setOwner(repository.getOwner());
		model.setVertexEntities(new ArrayList<>());
		model.setEdgeEntities(new ArrayList<>());
		model.setBrokenDownFromEntities(new ArrayList<>());
		model.setLanguages(new ArrayList<>());
		model.setRevisionLog(new ArrayList<>());
		if (model instanceof SwimlaneModelEntity) {
			((SwimlaneModelEntity) model).setSwimlaneSettings(new ArrayList<>());
		}
		// Persisted before any child is copied, so model.getId() is the new id for the snapshot
		// rows, the layer lookups and the property copy.
		em.persist(model);

		if (model instanceof SwimlaneModelEntity) {
			// Each setting is copied along with its swimlane relations, which are kept before the
			// setting's list is emptied.
			swimlaneSettings.forEach(swimlaneSetting -> {
				Collection<SwimlaneRelationEntity> swimlaneRelations = swimlaneSetting.getSwimlaneRelations();

				em.detach(swimlaneSetting);
				swimlaneSetting.setId(0);
				swimlaneSetting.setSwimlaneRelations(new ArrayList<>());
				em.persist(swimlaneSetting);
				
				swimlaneRelations.forEach(swimlaneRelation -> {
					em.detach(swimlaneRelation);
					swimlaneRelation.setId(0);
					em.persist(swimlaneRelation);
				});
			});
		}

		// getSnapshots was not reset, so it still lists the template's snapshots. Each template
		// snapshot id is mapped to the copied snapshot, whose getId() is now the new id, and a
		// join row is inserted for it. A template snapshot missing from the map throws
		// NullPointerException.
		model.getSnapshots().forEach(snapshot -> addModelToSnapshot(snapshots.get(snapshot.getId()).getId(), model.getId(), model.getUuid()));

		modelLanguages.forEach(modelLanguage -> {
			if (languages.containsKey(modelLanguage.getLanguageEntity().getUuid())) {
				em.detach(modelLanguage);
				modelLanguage.setId(0);
				modelLanguage.setLanguageEntity(languages.get(modelLanguage.getLanguageEntity().getUuid()));
				em.persist(modelLanguage);
			}
		});

		// Layers are copied before vertices because the vertex loop finds each vertex's layer by
		// the new model id and the layer uuid. Each layer's type is swapped for the target
		// repository's layer type with the same uuid.
		model.getLayers().forEach(layer -> {
			LayerTypeEntity layerType = em.createNamedQuery("TemplateService.findLayerType", LayerTypeEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("uuid", layer.getLayerType().getUuid())
					.getSingleResult();

			em.detach(layer);

			layer.setId(0);
			layer.setLayerType(layerType);
			em.persist(layer);
		});

		// Each vertex gets the target symbol with the same revision and uuid, and its layer if it
		// has one. The template vertex id is saved so that its properties can be copied once the
		// vertex has a new id.
		vertices.forEach(vertex -> {
			SymbolEntity symbol = em.createNamedQuery("TemplateService.findSymbol", SymbolEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", vertex.getSymbolEntity().getRevision())
					.setParameter("uuid", vertex.getSymbolEntity().getUuid())
					.getSingleResult();
			
			LayerEntity layer = null;
			if (vertex.getLayer() != null) {
				layer = em.createNamedQuery("TemplateService.findLayer", LayerEntity.class)
						.setParameter("modelID", model.getId())
						.setParameter("uuid", vertex.getLayer().getUuid())
						.getSingleResult();
			}
			
			long templateVertexId = vertex.getId();
			Collection<BoundsEntity> boundsEntitites = vertex.getBoundsEntitites();
			
			em.detach(vertex);
			
			vertex.setId(0);
			vertex.setSymbolEntity(symbol);
			vertex.setLayer(layer);
			vertex.setBoundsEntitites(new ArrayList<>());
			
			em.persist(vertex);

			// Needs both ids, so it runs only after persist has assigned the new vertex id.
			copyVertexProperties(templateVertexId, vertex.getId());
			
			// Only bounds whose language exists in the target are copied, and each is re-pointed
			// at the target language entity.
			boundsEntitites.forEach(bounds -> {
				if (languages.containsKey(bounds.getLanguageEntity().getUuid())) {
					em.detach(bounds);
					bounds.setId(0);
					bounds.setLanguageEntity(languages.get(bounds.getLanguageEntity().getUuid()));
					em.persist(bounds);
				}
			});
		});

		// Edges are cloned with their user data, plus the bounds and language rows whose language
		// uuid is in the languages map. Unlike copyEdge, this loop does no uuid de-duplication.
		edges.stream()
				.forEach(edge -> {
					List<EdgeUserDataEntity> userDataEntities = edge.getUserDataEntities();
					Collection<BoundsEntity> boundsEntitites = edge.getBoundsEntitites();
					Collection<EdgeLanguageEntity> edgeLanguages = edge.getLanguages();
					
					em.detach(edge);
					
					edge.setId(0);
					edge.setUserDataEntities(new ArrayList<>());
					edge.setBoundsEntitites(new ArrayList<>());
					edge.setLanguages(new ArrayList<>());

					em.persist(edge);
					
					userDataEntities.forEach(edgeUserData -> {
						em.detach(edgeUserData);
						edgeUserData.setId(0);
						em.persist(edgeUserData);
					});
					
					boundsEntitites.forEach(bounds -> {
						if (languages.containsKey(bounds.getLanguageEntity().getUuid())) {
							em.detach(bounds);
							bounds.setId(0);
							bounds.setLanguageEntity(languages.get(bounds.getLanguageEntity().getUuid()));
							em.persist(bounds);
						}
					});
					
					edgeLanguages.forEach(language -> {
						if (languages.containsKey(language.getLanguageEntity().getUuid())) {
							em.detach(language);
							language.setId(0);
							language.setLanguageEntity(languages.get(language.getLanguageEntity().getUuid()));
							em.persist(language);
						}
					});					
				});

		// Revision logs can point at another log as their trigger. The template ids are recorded
		// here before the ids are reset, so each trigger can still be found. For example, if log 5
		// was triggered by log 3, triggerIdMap holds 5 to 3, and copying log 5 sets its trigger to
		// the object stored under 3, which is that log's copy.
		Map<Long, RevisionLogEntity> revisionLogMap = new HashMap<>();
		
		Map<Long, Long> triggerIdMap = new HashMap<>();
		
		revisionLogs.forEach(revisionLog -> {
			revisionLogMap.put(revisionLog.getId(), revisionLog);
			if (revisionLog.getTrigger() != null) {
				triggerIdMap.put(revisionLog.getId(), revisionLog.getTrigger().getId());
			}
		});
		
		// The map holds the very objects being detached and persisted, so a trigger always points
		// at the copy, not at the template row.
		revisionLogs.forEach(revisionLog -> {
			long templateRevisionLogId = revisionLog.getId();
			em.detach(revisionLog);
			revisionLog.setId(0);
			if (revisionLog.getTrigger() != null) {
				revisionLog.setTrigger(revisionLogMap.get(triggerIdMap.get(templateRevisionLogId)));
			}
			em.persist(revisionLog);
		});
		
		// Copies the rows of model_property from the template model id to the new one.
		copyModelProperties(templateModelId, model.getId());
		
		copyPluginData("TemplateService.listModelPluginDataIds", "modelID", templateModelId, pluginData -> pluginData.setModelID(model.getId()));
		
		return model.getId();
	}

	// Copies each breakdown of the given model into the target repository. The owning model is
	// found again by the model's revision and uuid, along with the symbol, and the edge through
	// its own model. All of these must already be copied, or getSingleResult throws.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyBreakdowns(ChartModelEntity model, RepositoryEntity repository) {
		model.getBrokenDownFromEntities().forEach(breakDown -> {
			// The lookup depends only on the outer model, so every breakdown of that model
			// resolves to the same target model.
			ChartModelEntity m = em.createNamedQuery("TemplateService.findModel", ChartModelEntity.class)
					.setParameter("repositoryID", repository.getId())
					.setParameter("revision", model.getRevision())
					.setParameter("uuid", model.getUuid())
					.getSingleResult();
			
			em.detach(breakDown);
			breakDown.setId(0);
			breakDown.setModelEntity(m);

			SymbolEntity symbol = null;
			if (breakDown.getSymbolEntity() != null) {
				symbol = em.createNamedQuery("TemplateService.findSymbol", SymbolEntity.class)
						.setParameter("repositoryID", repository.getId())
						.setParameter("revision", breakDown.getSymbolEntity().getRevision())
						.setParameter("uuid", breakDown.getSymbolEntity().getUuid())
						.getSingleResult();
			}
			
			breakDown.setSymbolEntity(symbol);
			
			EdgeEntity edge = null;
			if (breakDown.getEdgeEntity() != null) {
				// An edge is identified only within its model, so the edge's model is resolved in
				// the target repository first, and the edge is then found by that model's new id
				// and the edge uuid.
				ChartModelEntity breakDownModel = em.createNamedQuery("TemplateService.findModel", ChartModelEntity.class)
						.setParameter("repositoryID", repository.getId())
						.setParameter("revision", breakDown.getEdgeEntity().getModelEntity().getRevision())
						.setParameter("uuid", breakDown.getEdgeEntity().getModelEntity().getUuid())
						.getSingleResult();

				edge = em.createNamedQuery("TemplateService.findEdge", EdgeEntity.class)
						.setParameter("modelID", breakDownModel.getId())
						.setParameter("uuid", breakDown.getEdgeEntity().getUuid())
						.getSingleResult();
			}
			
			breakDown.setEdgeEntity(edge);
			
			em.persist(breakDown);
		});
	}
	
	// Copies the plugin data found by the named query, then re-links the plugin relations to the new ids
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void copyPluginData(String query, String parameter, long parameterId, Consumer<PluginDataEntity> c) {
		// Maps each template plugin data id to its copy's id, so that relations can be re-pointed
		// afterwards. This method is called directly within the bean, so it runs in the calling
		// method's transaction.
		Map<Long, Long> pluginDataMap = new HashMap<>();
		
		// The named query returns only ids. Each entity is then loaded with find, detached and
		// reset, and c sets the new owner's id before persist.
		List<Long> ids = em.createNamedQuery(query, Long.class).setParameter(parameter, parameterId).getResultList();

		ids.stream()
				.map(id -> em.find(PluginDataEntity.class, id))
				.forEachOrdered(pluginData -> {
					long templatePluginDataId = pluginData.getId();
					em.detach(pluginData);
					pluginData.setId(0);
					c.accept(pluginData);
					em.persist(pluginData);
					pluginDataMap.put(templatePluginDataId, pluginData.getId());
				});
	
		// The second pass runs only after all copies exist, so every child id in the map already
		// has its new value. For example, with 7 copied as 31 and 8 copied as 32, a relation from
		// 7 to 8 becomes a relation from 31 to 32.
		pluginDataMap.entrySet().forEach(entry -> {
			long templatePluginDataId = entry.getKey();
			long repositoryPluginDataId = entry.getValue();
			
			List<PluginRelationEntity> pluginRelations = em.createNamedQuery("TemplateService.listPluginRelations", PluginRelationEntity.class).setParameter("pluginDataID", templatePluginDataId).getResultList();
	
			pluginRelations.forEach(pluginRelation -> {
				em.detach(pluginRelation);
				pluginRelation.setParent(repositoryPluginDataId);
				// The child is remapped only through this call's map, so it is resolved among the
				// plugin data rows copied in this same call.
				pluginRelation.setChild(pluginDataMap.get(pluginRelation.getChild()));
				em.persist(pluginRelation);
			});
		});
	}

	// Copies a publish profile into the target repository by repository id.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyPublishProfile(PublishProfileEntity publishProfile, RepositoryEntity repository) {
		em.detach(publishProfile);
		publishProfile.setId(0);
		publishProfile.setRepositoryID(repository.getId());
		em.persist(publishProfile);
	}

	// Copies a snapshot and records it in the snapshots map under its template id, then copies its
	// plugin data. The map entry is the same object that persist gives the new id, so copyModel
	// and copySymbol can turn a template snapshot id into the new one with
	// snapshots.get(oldId).getId().
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copySnapshot(SnapshotEntity snapshot, RepositoryEntity repository, Map<Long, SnapshotEntity> snapshots) {
		long templateSnapshotId = snapshot.getId();

		em.detach(snapshot);
		// Placed in the map after detach but before setId(0), so the key is still the template id.
		snapshots.put(snapshot.getId(), snapshot);
		snapshot.setId(0);
		snapshot.setRepository(repository);
		snapshot.setModels(new ArrayList<>());
		snapshot.setSymbols(new ArrayList<>());

		em.persist(snapshot);
		
		copyPluginData("TemplateService.listSnapshotPluginDataIds", "snapshotID", templateSnapshotId, pluginData -> pluginData.setSnapshotID(snapshot.getId()));
	}

	// Copies a symbol with its properties, plugin data, snapshot membership, revision logs and
	// language rows, and returns the new symbol id for use in symbolIdMap. Each snapshot the
	// symbol belongs to must already be in the snapshots map.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public long copySymbol(SymbolEntity symbol, RepositoryEntity repository, Map<String, LanguageEntity> languages, Map<Long, SnapshotEntity> snapshots) {
		Collection<SymbolLanguageEntity> symbolLanguages = symbol.getLanguages();
		Collection<RevisionLogEntity> revisionLogs = symbol.getRevisionLog();
		
		long templateSymbolId = symbol.getId();

		em.detach(symbol);
		symbol.setId(0);
		symbol.setRepositoryEntity(repository);
		symbol.setOwner(repository.getOwner());
		symbol.setLanguages(new ArrayList<>());
		symbol.setRevisionLog(new ArrayList<>());
		em.persist(symbol);
		
		// Runs after persist so the new symbol id exists. It copies the symbol_property rows from
		// the template id.
		copySymbolProperties(templateSymbolId, symbol.getId());
		
		copyPluginData("TemplateService.listSymbolPluginDataIds", "symbolID", templateSymbolId, pluginData -> pluginData.setSymbolID(symbol.getId()));
		
		// getSnapshots still lists the template's snapshots. Each one is mapped to its copy, and a
		// snapshot_symbol row is inserted with the new symbol id and uuid.
		symbol.getSnapshots().forEach(snapshot -> addSymbolToSnapshot(snapshots.get(snapshot.getId()).getId(), symbol.getId(), symbol.getUuid()));

		Map<Long, RevisionLogEntity> revisionLogMap = new HashMap<>();
		
		Map<Long, Long> triggerIdMap = new HashMap<>();
		
		// As in copyModel, the trigger ids are captured while the template ids are still set. When
		// a log is copied, its trigger is replaced by the copy of the log it pointed to.
		revisionLogs.forEach(revisionLogEntity -> {
			revisionLogMap.put(revisionLogEntity.getId(), revisionLogEntity);
			if (revisionLogEntity.getTrigger() != null) {
				triggerIdMap.put(revisionLogEntity.getId(), revisionLogEntity.getTrigger().getId());
			}
		});
		
		revisionLogs.forEach(revisionLogEntity -> {
			long templateRevisionLogId = revisionLogEntity.getId();
			em.detach(revisionLogEntity);
			revisionLogEntity.setId(0);
			if (revisionLogEntity.getTrigger() != null) {
				revisionLogEntity.setTrigger(revisionLogMap.get(triggerIdMap.get(templateRevisionLogId)));
			}
			em.persist(revisionLogEntity);
		});	

		// Only language rows whose language uuid exists in the target are copied.
		symbolLanguages.forEach(symbolLanguage -> {
			if (languages.containsKey(symbolLanguage.getLanguageEntity().getUuid())) {
				em.detach(symbolLanguage);
				symbolLanguage.setId(0);
				symbolLanguage.setLanguageEntity(languages.get(symbolLanguage.getLanguageEntity().getUuid()));
				em.persist(symbolLanguage);
			}
		});		
	
		return symbol.getId();
	}

	// Copies a variable by repository id. Its language rows store a language id rather than an
	// entity, so each id is turned into a uuid through the template language and then into the
	// target language's id.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void copyVariable(VariableEntity variable, RepositoryEntity repository, Map<String, LanguageEntity> languages) {
		Collection<VariableLanguageEntity> variableLanguages = variable.getLanguages();
		
		em.detach(variable);
		
		variable.setId(0);
		variable.setLanguages(new ArrayList<>());
		variable.setRepositoryID(repository.getId());
		em.persist(variable);
		
		variableLanguages.forEach(variableLanguage -> {
			// For example, a row with language id 4 whose language has uuid U becomes a row with
			// the id of languages.get(U). A row whose uuid is not in the map is dropped.
			LanguageEntity language = em.find(LanguageEntity.class, variableLanguage.getLanguageID());
			if (languages.containsKey(language.getUuid())) {
				em.detach(variableLanguage);
				variableLanguage.setId(0);
				variableLanguage.setLanguageID(languages.get(language.getUuid()).getId());
				em.persist(variableLanguage);
			}
		});
	}

	// Reads every row of model_property for the old model id, then inserts each row again with the
	// new model id and the same plugin uuid, name and value.
	private void copyModelProperties(long oldModelId, long newModelId) {
		// The id is a long, so the SQL text built here can only contain digits and a minus sign.
		String sql = "SELECT plugin_uuid, property_name, property_value FROM model_property WHERE fk_model = " + oldModelId;
		JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
		List<String []> rows = new ArrayList<>();
		while (rs.nextRow()) {
			rows.add(new String [] {rs.nextString(), rs.nextString(), rs.nextString()});
		}
		// When there are no rows, no insert statement is created.
		if (!rows.isEmpty()) {
			// The insert has no column list, so the four values must follow the table's column
			// order: the owner id, then plugin uuid, property name and value. One query object is
			// reused, and its parameters are rebound for each row.
			Query query = em.createNativeQuery("INSERT INTO model_property VALUES (?, ?, ?, ?)");
			rows.forEach(row -> {
				query.setParameter(1, newModelId);
				query.setParameter(2, row[0]);
				query.setParameter(3, row[1]);
				query.setParameter(4, row[2]);
				query.executeUpdate();
			});
		}
	}
	
	// Same copy as copyModelProperties, for symbol_property rows keyed by fk_symbol. The insert
	// again relies on the table's column order.
	private void copySymbolProperties(long oldSymbolId, long newSymbolId) {
		String sql = "SELECT plugin_uuid, property_name, property_value FROM symbol_property WHERE fk_symbol = " + oldSymbolId;
		JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
		List<String []> rows = new ArrayList<>();
		while (rs.nextRow()) {
			rows.add(new String [] {rs.nextString(), rs.nextString(), rs.nextString()});
		}
		if (!rows.isEmpty()) {
			Query query = em.createNativeQuery("INSERT INTO symbol_property VALUES (?, ?, ?, ?)");
			rows.forEach(row -> {
				query.setParameter(1, newSymbolId);
				query.setParameter(2, row[0]);
				query.setParameter(3, row[1]);
				query.setParameter(4, row[2]);
				query.executeUpdate();
			});
		}		
	}

	// Same copy as copyModelProperties, for vertex_property rows keyed by fk_vertex. copyModel
	// calls it once for each vertex.
	private void copyVertexProperties(long oldVertexId, long newVertexId) {
		String sql = "SELECT plugin_uuid, property_name, property_value FROM vertex_property WHERE fk_vertex = " + oldVertexId;
		JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql).getResultList());
		List<String []> rows = new ArrayList<>();
		while (rs.nextRow()) {
			rows.add(new String [] {rs.nextString(), rs.nextString(), rs.nextString()});
		}
		if (!rows.isEmpty()) {
			Query query = em.createNativeQuery("INSERT INTO vertex_property VALUES (?, ?, ?, ?)");
			rows.forEach(row -> {
				query.setParameter(1, newVertexId);
				query.setParameter(2, row[0]);
				query.setParameter(3, row[1]);
				query.setParameter(4, row[2]);
				query.executeUpdate();
			});
		}		
	}

	// Inserts one snapshot_symbol row holding the snapshot id, the symbol id and the symbol uuid,
	// in the table's column order.
	private void addSymbolToSnapshot(long snapshotId, long symbolId, String uuid) {
		Query query = em.createNativeQuery("INSERT INTO snapshot_symbol VALUES (?, ?, ?)");
		query.setParameter(1, snapshotId);
		query.setParameter(2, symbolId);
		query.setParameter(3, uuid);
		query.executeUpdate();
	}

	// Inserts one snapshot_model row holding the snapshot id, the model id and the model uuid, in
	// the table's column order.
	private void addModelToSnapshot(long snapshotId, long modelId, String uuid) {
		Query query = em.createNativeQuery("INSERT INTO snapshot_model VALUES (?, ?, ?)");
		query.setParameter(1, snapshotId);
		query.setParameter(2, modelId);
		query.setParameter(3, uuid);
		query.executeUpdate();
	}
}
