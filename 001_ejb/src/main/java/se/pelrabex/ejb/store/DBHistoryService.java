/*
 * Records history paths on several entity types, keeps removal histories for models and snapshots,
 * and restores removed models and symbols into a snapshot. A snapshot's removal history (entity
 * UUID to path) drives getRemovedModels and getRemovedSymbols: they keep only candidate rows whose
 * path matches that history, and the highest revision per UUID. restoreModel reuses a same-UUID
 * symbol already in the snapshot or restores the old one through restoreSymbol. It may create a
 * new revision of a revision-locked model, then adds the model to the snapshot, drops its removal
 * history and has DBRevisionService recheck missing symbols. All persistence goes through the
 * inherited entity manager em.
 */
package se.pelrabex.ejb.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.ChartModelEntity;
import se.pelrabex.ejb.entities.DescriptionTypeEntity;
import se.pelrabex.ejb.entities.DocumentTypeEntity;
import se.pelrabex.ejb.entities.EdgeEntity;
import se.pelrabex.ejb.entities.ExternalDocEntity;
import se.pelrabex.ejb.entities.HistoryEnabled;
import se.pelrabex.ejb.entities.ListEntity;
import se.pelrabex.ejb.entities.ModelRemovalHistoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.SnapshotRemovalHistoryEntity;
import se.pelrabex.ejb.entities.SymbolEntity;
import se.pelrabex.ejb.entities.VariableEntity;
import se.pelrabex.ejb.entities.VertexEntity;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.ValueMap;

public class DBHistoryService extends AbstractDBService implements HistoryService {

	public DBHistoryService(SessionContext ctx) {
		super(ctx);
	}

	/**
	 * Looks up each entity through findEntity and sets its history path and edited flag on the
	 * managed instance, without calling persist. Maps with an unknown entityType, or whose entity
	 * is not found, are skipped.
	 */
	@Override
	public void updateHistories(Collection<ValueMap> histories) {
		for (ValueMap vm : histories) {
			HistoryEnabled e = findEntity(vm.getString("entityType"),vm.getLong("entityID"));
			if (e != null) {
				e.setHistoryPath(vm.getString("path"));
				e.setHistoryEdited(vm.getBoolean("edited"));
			} 
		}
	}

	@Override
	public List<ValueMap> getRemovalHistoryForModels(List<Long> modelIDList) {
		// The cursor reads columns by position, so the named query must select model id, entity
		// UUID and path in that order.
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.modelRemovalHistories")
				.setParameter("idList", modelIDList).getResultList());
		
		List<ValueMap> result = new ArrayList<>();
		
		while (rs.nextRow()) {
			ValueMap vm = new ValueMap(ValueMap.Type.OTHER,"RemovalHistory");
			vm.putLong("modelID", rs.nextLong());
			vm.putString("entityUUID", rs.nextString());
			vm.putString("path", rs.nextString());
			result.add(vm);
		}
		
		return result;
	}
	
	/**
	 * Creates or updates one record per (modelID, entityUUID) key. Entries with a null or empty
	 * path are ignored, so this method never clears an existing path.
	 */
	@Override
 	public void saveRemovalHistoryForModels(List<ValueMap> removed) {
		for (ValueMap vm : removed) {
			long modelID = vm.getLong("modelID");
			String entityUUID = vm.getString("entityUUID");
			String path = vm.getString("path");
			if (path != null && !path.isEmpty()) {
				ModelRemovalHistoryEntity.ModelRemovalHistoryID pk = new ModelRemovalHistoryEntity.ModelRemovalHistoryID(modelID, entityUUID);
				ModelRemovalHistoryEntity r = em.find(ModelRemovalHistoryEntity.class, pk);
				if (r == null) {
					r = new ModelRemovalHistoryEntity(modelID, entityUUID, path);
					em.persist(r);;
				}
				else {
					r.setHistoryPath(path);
				}
			}
		}
	}

	@Override
	public List<ValueMap> getRemovalHistoryForSnapshots(List<Long> snapshotIDList) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.snapshotRemovalHistories")
				.setParameter("idList", snapshotIDList).getResultList());
		
		List<ValueMap> result = new ArrayList<>();
		
		while (rs.nextRow()) {
			ValueMap vm = new ValueMap(ValueMap.Type.OTHER,"RemovalHistory");
			vm.putLong("snapshotID", rs.nextLong());
			vm.putString("entityUUID", rs.nextString());
			vm.putString("path", rs.nextString());
			result.add(vm);
		}
		
		return result;
	}

	/**
	 * Same create-or-update as the model variant, keyed by (snapshotID, entityUUID), but with no
	 * path check: a null or empty path is stored as given.
	 */
	@Override
	public void saveRemovalHistoryForSnapshots(List<ValueMap> removed) {
		for (ValueMap vm : removed) {
			long snapshotID = vm.getLong("snapshotID");
			String entityUUID = vm.getString("entityUUID");
			String path = vm.getString("path");
			SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(snapshotID, entityUUID);
			SnapshotRemovalHistoryEntity r = em.find(SnapshotRemovalHistoryEntity.class, pk);
			if (r == null) {
				r = new SnapshotRemovalHistoryEntity(snapshotID, entityUUID, path);
				em.persist(r);;
			}
			else {
				r.setHistoryPath(path);
			}
		}
	}

	/**
	 * Example: the snapshot history holds UUID A with path "p", and the query returns (10, A, rev
	 * 1, "p"), (11, A, rev 2, "p") and (12, A, rev 3, "q"). Row 12 is dropped because its path
	 * differs, and row 11 replaces row 10 because 2 > 1, so the result is [11]. The result order
	 * follows HashMap iteration and is not sorted.
	 */
	@Override
	public List<Long> getRemovedModels(long snapshotId) {
		final Map<String, String> historyMap = new HashMap<>();
		
		getRemovalHistoryForSnapshots(Arrays.asList(snapshotId)).stream()
		.forEach(vm -> historyMap.put(vm.getString("entityUUID"), vm.getString("path")));

		List<Long> result = new ArrayList<>();
		
		if (!historyMap.isEmpty()) {
			// in can handle some maximum, 1000 is fixed in ORACLE 
			final int max = 500;
			
			// For each UUID, holds the highest revision kept so far and its model id. It is
			// declared outside the lambda so it persists across every batch that subLists passes
			// in.
			final Map<String, Map.Entry<Integer, Long>> revMap = new HashMap<>();
			
			subLists(historyMap.keySet(), max, uuids -> {
				JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.removedModels")
						.setParameter("uuidList", uuids).getResultList());

				while (rs.nextRow()) {
					long modelId = rs.nextLong();
					String modelUUID = rs.nextString();
					int rev = rs.nextInteger();
					String path = rs.nextString();
					
					// filter out histories that differ from the history we've found in the removal history for the models.
					if (Objects.equals(path, historyMap.get(modelUUID))) {
						Map.Entry<Integer,Long> entry = revMap.get(modelUUID);
						// Ties are not replaced, so among rows with equal revisions the first one
						// read is kept.
						if (entry != null && rev <= entry.getKey()) {
							continue;
						}
						
						revMap.put(modelUUID, new AbstractMap.SimpleEntry<>(rev, modelId));
					}
				}
			});
			
			// dedupe and make sure we get latest revisions
			revMap.values().stream().map(Map.Entry::getValue)
			.forEach(result::add);
		}
		
		return result;
	}

	/**
	 * Same batching, path filter and highest-revision selection as getRemovedModels, applied to
	 * symbol rows from the removedSymbols query.
	 */
	@Override
	public List<Long> getRemovedSymbols(long snapshotId) {
		final Map<String, String> historyMap = new HashMap<>();
		
		getRemovalHistoryForSnapshots(Arrays.asList(snapshotId)).stream()
		.forEach(vm -> historyMap.put(vm.getString("entityUUID"), vm.getString("path")));

		List<Long> result = new ArrayList<>();
		
		if (!historyMap.isEmpty()) {
			// in can handle some maximum, 1000 is fixed in ORACLE 
			final int max = 500;
			
			final Map<String, Map.Entry<Integer, Long>> revMap = new HashMap<>();
			
			subLists(historyMap.keySet(), max, uuids -> {
				JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.removedSymbols")
						.setParameter("uuidList", uuids).getResultList());

				while (rs.nextRow()) {
					long symbolId = rs.nextLong();
					String symbolUUID = rs.nextString();
					int rev = rs.nextInteger();
					String path = rs.nextString();

					// filter out histories that differ from the history we've found in the removal history for the symbols.
					if (Objects.equals(path, historyMap.get(symbolUUID))) {
						Map.Entry<Integer, Long> entry = revMap.get(symbolUUID);
						if (entry != null && rev <= entry.getKey()) {
							continue;
						}

						revMap.put(symbolUUID, new AbstractMap.SimpleEntry<>(rev, symbolId));
					}
				}
			});

			// dedupe and make sure we get latest revisions
			revMap.values().stream()
			.map(entry -> entry.getValue())
			.forEach(result::add);
		}
		
		return result;
	}
	
	/**
	 * Returns null if the snapshot or model is missing, the model belongs to another repository,
	 * or a model with the same UUID is already in the snapshot. Otherwise it returns the id of the
	 * model now in the snapshot, which is a new revision's id when one was created.
	 */
	@Override
	public Long restoreModel(long snapshotId, long modelId) {
		SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
		if (snapshot == null) {
			return null;
		}
		
		ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
		if (model == null || model.getRepositoryEntity().getId() != snapshot.getRepository().getId()) {
			return null;
		}

		/*
		 * check that model not exists in snapshot
		 */
		if (modelInSnapshot(snapshotId, model.getUuid()) != null) {
			return null;
		}
		
		/*
		 * replace symbols
		 */
		Map<String, Long> vertexSymbolMap = new HashMap<>();
		// symbolRestoreMap maps an old symbol id to its replacement, so each distinct symbol is
		// resolved once even when many vertices share it. vertexSymbolMap maps a vertex UUID to
		// the symbol id that vertex must point to.
		Map<Long, Long> symbolRestoreMap = new HashMap<>();
		model.getVertexEntities().stream().forEach(e  -> {
			long currentSymbolId = e.getSymbolEntity().getId();
			if (symbolRestoreMap.containsKey(currentSymbolId)) {
				vertexSymbolMap.put(e.getUuid(), symbolRestoreMap.get(currentSymbolId));
			} else {
				// A same-UUID symbol already in the snapshot is preferred. Otherwise the old
				// symbol itself is restored. If restoreSymbol returns null, the vertex gets no
				// entry and keeps its current symbol.
				Long newSymbolId = symbolInSnapshot(snapshotId, e.getSymbolEntity().getUuid());
				if (newSymbolId != null) {
					symbolRestoreMap.put(currentSymbolId, newSymbolId);
					vertexSymbolMap.put(e.getUuid(), newSymbolId);
				} else {
					newSymbolId = restoreSymbol(snapshotId, currentSymbolId);
					if (newSymbolId != null) {
						symbolRestoreMap.put(currentSymbolId, newSymbolId);
						vertexSymbolMap.put(e.getUuid(), newSymbolId);
					}
				}
			}
			
			// Drops vertices whose target is the symbol they already use, so only real swaps
			// remain. Example: vertex V uses symbol 7 and the snapshot has no symbol with 7's
			// UUID, so restoreSymbol returns 7 and V is removed. If the snapshot held same-UUID
			// symbol 9, the entry V→9 would stay.
			if (Objects.equals(e.getSymbolEntity().getId(), vertexSymbolMap.get(e.getUuid()))) {
				vertexSymbolMap.remove(e.getUuid());
			}
		});
		
		boolean addedToSnapshot = false;
		if (!vertexSymbolMap.isEmpty()) {
			// The comment states the new revision is created in the snapshot, which is why
			// addedToSnapshot skips the explicit add below. Vertices are then matched on the new
			// model by UUID, which is why the map is keyed by vertex UUID and not by id.
			if (model.isRevisionLocked()) {
				// the new revision is created in the snapshot
				model = createService(DBRevisionService.class)
						.createModelRevision(snapshotId, model.getId());
				addedToSnapshot = true;
			}
			
			model.getVertexEntities().stream().forEach(vertex -> {
				if (vertexSymbolMap.containsKey(vertex.getUuid())) {
					vertex.setSymbolEntity(em.find(SymbolEntity.class, vertexSymbolMap.get(vertex.getUuid())));
				}
			});
		}
		
		// Positional parameters are snapshot id, model id and model UUID, in that order.
		if (!addedToSnapshot) {
			em.createNamedQuery("HistoryService.addModelToSnapshot")
			.setParameter(1, snapshotId)
			.setParameter(2, model.getId())
			.setParameter(3, model.getUuid())
			.executeUpdate();
		}
		
		// Removing the snapshot's removal-history row for this UUID keeps getRemovedModels from
		// listing the model again.
		deleteRemovalHistory(snapshotId, model.getUuid());
		
		// update missing symbols
		createService(DBRevisionService.class).checkMissingSymbolInSnapshot(snapshotId);
		
		return model.getId();
	}


	/**
	 * Applies the same checks as restoreModel and returns the given symbolId unchanged on success,
	 * or null otherwise. Each successful call runs checkMissingSymbolInSnapshot, including calls
	 * made from restoreModel.
	 */
	@Override
	public Long restoreSymbol(long snapshotId, long symbolId) {
		SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotId);
		if (snapshot == null) {
			return null;
		}
		
		SymbolEntity symbol = em.find(SymbolEntity.class, symbolId);
		if (symbol == null || symbol.getRepositoryEntity().getId() != snapshot.getRepository().getId()) {
			return null;
		}

		/*
		 * check that symbol not exists in snapshot
		 */
		if (symbolInSnapshot(snapshotId, symbol.getUuid()) != null) {
			return null;
		}
		
		em.createNamedQuery("HistoryService.addSymbolToSnapshot")
		.setParameter(1, snapshotId)
		.setParameter(2, symbolId)
		.setParameter(3, symbol.getUuid())
		.executeUpdate();
		
		deleteRemovalHistory(snapshotId, symbol.getUuid());
		
		// update missing symbols
		createService(DBRevisionService.class).checkMissingSymbolInSnapshot(snapshotId);
		
		return symbolId;
	}

	
	
	/**
	 * Returns the id from the first row, or null when the snapshot holds no symbol with this UUID.
	 * modelInSnapshot below works the same way for models.
	 */
	private Long symbolInSnapshot(long snapshotId, String uuid) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.symbolInSnapshot")
				.setParameter(1, snapshotId)
				.setParameter(2, uuid)
				.getResultList());
		
		return rs.nextRow() ? rs.nextLong() : null;
	}

	private Long modelInSnapshot(long snapshotId, String uuid) {
		JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("HistoryService.modelInSnapshot")
				.setParameter(1, snapshotId)
				.setParameter(2, uuid)
				.getResultList());
		
		return rs.nextRow() ? rs.nextLong() : null;
	}

	/*
	 * not in public API, only thru restoreXXX
	 */
	private void deleteRemovalHistory(long snapshotID, String entityUUID) {
		SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID pk = new SnapshotRemovalHistoryEntity.SnapshotRemovalHistoryID(snapshotID, entityUUID);
		SnapshotRemovalHistoryEntity history = em.find(SnapshotRemovalHistoryEntity.class, pk);
		if (history != null) {
			em.remove(history);
		}
	}
	
	
	
	/**
	 * Maps a simple entity class name to its entity class and loads the entity by id. It returns
	 * null for any other name, and callers treat that like an entity that was not found.
	 */
	private HistoryEnabled findEntity(String entityType, Long entityID) {
		if ("SymbolEntity".equals(entityType)) {
			return em.find(SymbolEntity.class, entityID);
		}
		if ("ChartModelEntity".equals(entityType)) {
			return em.find(ChartModelEntity.class, entityID);
		}
		if ("VariableEntity".equals(entityType)) {
			return em.find(VariableEntity.class, entityID);
		}
		if ("DescriptionTypeEntity".equals(entityType)) {
			return em.find(DescriptionTypeEntity.class, entityID);
		}
		if ("ListEntity".equals(entityType)) {
			return em.find(ListEntity.class, entityID);
		}
		if ("ExternalDocEntity".equals(entityType)) {
			return em.find(ExternalDocEntity.class, entityID);
		}
		if ("DocumentTypeEntity".equals(entityType)) {
			return em.find(DocumentTypeEntity.class, entityID);
		}
		if ("VertexEntity".equals(entityType)) {
			return em.find(VertexEntity.class, entityID);
		}
		if ("EdgeEntity".equals(entityType)) {
			return em.find(EdgeEntity.class, entityID);
		}
		
		return null;
	}
}
