package se.pelrabex.ejb.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.SessionContext;

import se.pelrabex.ejb.entities.BoundsEntity;
import se.pelrabex.ejb.entities.DescriptionLanguageEntity;
import se.pelrabex.ejb.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.ejb.entities.DocumentTypeLanguageEntity;
import se.pelrabex.ejb.entities.EdgeLanguageEntity;
import se.pelrabex.ejb.entities.ExternalDocLanguageEntity;
import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.LanguageLayerEntity;
import se.pelrabex.ejb.entities.ListLanguageEntity;
import se.pelrabex.ejb.entities.ModelLanguageEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SymbolLanguageEntity;
import se.pelrabex.ejb.entities.VariableLanguageEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Database-backed LanguageService. Each language belongs to one repository, and each kind of
 * translatable item keeps its per-language text in its own entity type, so most methods branch on
 * EntryType.
 */
public class DBLanguageService extends AbstractDBService implements LanguageService {
   
   public DBLanguageService(SessionContext ctx) {
      super(ctx);
   }
   
   @Override
   public List<ValueMap> getLanguageHeaders(long repositoryID) {
      List<ValueMap> result = new ArrayList<ValueMap>();
      JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("LanguageService.listLanguagesInRepository").setParameter("repositoryID", repositoryID).getResultList());
      while(rs.nextRow()) {
         result.add(createLanguageHeader(rs));
      }
      return result;
   }
   
   @Override
   public List<ValueMap> getLanguages(long repositoryID) {
      // Full maps reuse the header query and only change the type, so they carry exactly the
      // header keys.
      List<ValueMap> result = getLanguageHeaders(repositoryID);
      for(ValueMap vm : result) {
         vm.setType(ValueMap.Type.FULL);
      }
      return result;
   }
   
   @Override
   public long saveLanguage(ValueMap vm) {
      // Only FULL maps are saved. Headers are rejected even though they carry the same keys.
      if(vm.getType() == ValueMap.Type.HEADER)        throw new IllegalArgumentException("Cannot save a header value map");
      if(!"LanguageEntity".equals(vm.getEntityTypeName())) throw new IllegalArgumentException("Not a language value map, type is: \"" + vm.getEntityTypeName() + "\"");
      long repositoryID = vm.getLong("repositoryID");
      if(getPrivileges(repositoryID) == null) {
         throw new AccessDeniedException("User cannot save languages in this repository");
      }
      LanguageEntity lang = em.find(LanguageEntity.class, vm.getLong("id"));
      RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
      // A privilege check on repositoryID alone is not enough. A language id from another
      // repository would otherwise be edited under this repository's privileges, so an existing
      // language must already belong to the repository named in the map.
      if (lang != null && lang.getRepositoryEntity() != repository) {
         throw new AccessDeniedException("User cannot save languages in this repository");
      }
      // The repository is touched on both create and update.
      repository.setLastModifiedDate(new Date());
      if (lang == null) {
         lang = new LanguageEntity();
         lang.setRepositoryEntity(repository);
         lang.setUuid(vm.getString("uuid"));
         // Persist happens before the default update below, which addresses this language by
         // lang.getId().
         em.persist(lang);
      }
      lang.setName(vm.getString("title"));
      lang.setLocale(vm.getString("locale"));
      lang.setHyphenationDictionary(vm.getString("hyphenationDictionary"));
      Boolean setAsDefault = vm.getBoolean("setAsDefault");
      // A false or missing setAsDefault leaves the current default unchanged, so a default can
      // only move to another language, never be unset here.
      if (Boolean.TRUE.equals(setAsDefault)) {
         // Clearing every default in the repository must come before marking this language. In the
         // reverse order the bulk update would clear the new default too. Together the two updates
         // leave exactly this language as the default.
         em.createNamedQuery("LanguageService.setAllDefault").setParameter("defaultLanguage", false).setParameter("repositoryID", repositoryID).executeUpdate();
         // These are bulk JPQL updates and bypass the persistence context. The managed lang object
         // keeps its previous default flag for the rest of this transaction.
         em.createNamedQuery("LanguageService.setLanguageDefault").setParameter("defaultLanguage", true).setParameter("languageID", lang.getId()).executeUpdate();
      }
      return lang.getId();
   }
   
   @Override
   public Set<Long> getEntryIDs(EntryType type, long languageID) {
      // A set, so an id returned more than once by a query is kept once. A type without a case
      // yields an empty set.
      Set<Long> result = new HashSet<Long>();
      
      switch (type) {
         case DESCRIPTION:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.descriptionEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case DESCRIPTION_TYPE:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.descriptionTypeEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case DOCUMENT:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.documentEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case DOCUMENT_TYPE:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.documentTypeEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case EDGE:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.edgeEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case LABEL_BOUNDS:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.labelBoundsEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case LAYER_TYPE:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.layerTypeEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case LIST:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.listEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case MODEL:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.modelEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case SYMBOL:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.symbolEntryIds").setParameter("languageID", languageID).getResultList());
            break;
         case VARIABLE:
            result.addAll((List<Long>) em.createNamedQuery("LanguageService.variableEntryIds").setParameter("languageID", languageID).getResultList());
            break;
      }
      
      return result;
   }
   
   
   @Override
   public void createEntries(EntryType type, long languageID, Set<Long> entryIDs) {
      // An empty set returns before the language lookup and keeps an empty collection out of the
      // idList parameter of the copy queries.
      if(entryIDs.isEmpty()) {
         return;
      }
      LanguageEntity language = em.find(LanguageEntity.class, languageID);
      switch (type) {
         case DESCRIPTION:
            createDescriptionEntries(language, entryIDs);
            break;
         case DESCRIPTION_TYPE:
            createDescriptionTypeEntries(language, entryIDs);
            break;
         case DOCUMENT:
            createDocumentEntries(language, entryIDs);
            break;
         case DOCUMENT_TYPE:
            createDocumentTypeEntries(language, entryIDs);
            break;
         case EDGE:
            createEdgeEntries(language, entryIDs);
            break;
         case LABEL_BOUNDS:
            createLabelBoundsEntries(language, entryIDs);
            break;
         case LAYER_TYPE:
            createLayerTypeEntries(language, entryIDs);
            break;
         case LIST:
            createListEntries(language, entryIDs);
            break;
         case MODEL:
            createModelEntries(language, entryIDs);
            break;
         case SYMBOL:
            createSymbolEntries(language, entryIDs);
            break;
         case VARIABLE:
            createVariableEntries(language, entryIDs);
            break;
      }
   }
   
   @Override
   public void removeLanguage(long languageID) {
      LanguageEntity language = em.find(LanguageEntity.class, languageID);
      // The privilege check runs against the language's own repository, not a caller-supplied one.
      if(getPrivileges(language.getRepositoryEntity().getId()) == null) {
         throw new AccessDeniedException("User cannot remove languages in this repository");
      }
      // The default language is never removed. Another language must be made default through
      // saveLanguage first.
      if (language.isDefaultLanguage()) {
         throw new IllegalStateException("Cannot remove default language");
      }
      // The repository's modified date is set before the removal, within the same transaction.
      language.getRepositoryEntity().setLastModifiedDate(new Date());
      em.remove(language);
   }
   
   private ValueMap createLanguageHeader(JPQLResultSet rs) {
      // The nextX calls read columns positionally. Their order must match the select list of
      // LanguageService.listLanguagesInRepository, and a reordered query shifts every key.
      ValueMap vm = new ValueMap(ValueMap.Type.HEADER, "LanguageEntity");
      vm.putLong("id", rs.nextLong());
      vm.putString("uuid", rs.nextString());
      vm.putString("title", rs.nextString());
      vm.putString("locale", rs.nextString());
      vm.putString("iso", rs.nextString());
      vm.putBoolean("isDefault", rs.nextBoolean());
      vm.putLong("repositoryID", rs.nextLong());
      vm.putString("hyphenationDictionary", rs.nextString());
      return vm;
   }
   
   /**
    * The private copy methods below share one pattern. Each loads the rows selected by entityIDs
    * and persists a new row per match for the given language. The new row points at the same
    * owning object with the texts copied verbatim, so a new language starts with the source
    * wording. Ids with no matching row are skipped.
    */
   private void createModelEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<ModelLanguageEntity> existing = em.createNamedQuery("LanguageService.modelEntries").setParameter("idList", entityIDs).getResultList();
      for (ModelLanguageEntity entry : existing) {
         ModelLanguageEntity newEntry = new ModelLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setModelEntity(entry.getModelEntity());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   private void createLayerTypeEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<LanguageLayerEntity> existing = em.createNamedQuery("LanguageService.layerTypeEntries").setParameter("idList", entityIDs).getResultList();
      for (LanguageLayerEntity entry : existing) {
         LanguageLayerEntity newEntry = new LanguageLayerEntity();
         newEntry.setLanguage(language);
         newEntry.setLayerType(entry.getLayerType());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   private void createSymbolEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<SymbolLanguageEntity> existing = em.createNamedQuery("LanguageService.symbolEntries").setParameter("idList", entityIDs).getResultList();
      for (SymbolLanguageEntity entry : existing) {
         SymbolLanguageEntity newEntry = new SymbolLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setSymbolEntity(entry.getSymbolEntity());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   private void createEdgeEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<EdgeLanguageEntity> existing = em.createNamedQuery("LanguageService.edgeEntries").setParameter("idList", entityIDs).getResultList();
      for (EdgeLanguageEntity entry : existing) {
         EdgeLanguageEntity newEntry = new EdgeLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setEdgeEntity(entry.getEdgeEntity());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   /**
    * A bounds row may refer to a vertex or an edge, so both references are copied as they are.
    */
   private void createLabelBoundsEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<BoundsEntity> existing = em.createNamedQuery("LanguageService.labelBoundsEntries").setParameter("idList", entityIDs).getResultList();
      for (BoundsEntity entry : existing) {
         BoundsEntity newEntry = new BoundsEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setVertexEntity(entry.getVertexEntity());
         newEntry.setEdgeEntity(entry.getEdgeEntity());
         newEntry.setBounds(entry.getBounds());
         em.persist(newEntry);
      }
   }
   
   private void createDocumentTypeEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<DocumentTypeLanguageEntity> existing = em.createNamedQuery("LanguageService.documentTypeEntries").setParameter("idList", entityIDs).getResultList();
      for (DocumentTypeLanguageEntity entry : existing) {
         DocumentTypeLanguageEntity newEntry = new DocumentTypeLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setDocumentTypeEntity(entry.getDocumentTypeEntity());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   /**
    * Document entries also carry XML data, which is copied alongside the title.
    */
   private void createDocumentEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<ExternalDocLanguageEntity> existing = em.createNamedQuery("LanguageService.documentEntries").setParameter("idList", entityIDs).getResultList();
      for (ExternalDocLanguageEntity entry : existing) {
         ExternalDocLanguageEntity newEntry = new ExternalDocLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setExternalDocEntity(entry.getExternalDocEntity());
         newEntry.setTitle(entry.getTitle());
         newEntry.setXmlData(entry.getXmlData());
         em.persist(newEntry);
      }
   }
   
   /**
    * Summary and refinement are copied along with the title.
    */
   private void createDescriptionTypeEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<DescriptionTypeLanguageEntity> existing = em.createNamedQuery("LanguageService.descriptionTypeEntries").setParameter("idList", entityIDs).getResultList();
      for (DescriptionTypeLanguageEntity entry : existing) {
         DescriptionTypeLanguageEntity newEntry = new DescriptionTypeLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setDescriptionTypeEntity(entry.getDescriptionTypeEntity());
         newEntry.setTitle(entry.getTitle());
         newEntry.setSummary(entry.getSummary());
         newEntry.setRefinement(entry.getRefinement());
         em.persist(newEntry);
      }
   }
   
   private void createDescriptionEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<DescriptionLanguageEntity> existing = em.createNamedQuery("LanguageService.descriptionEntries").setParameter("idList", entityIDs).getResultList();
      for (DescriptionLanguageEntity entry : existing) {
         DescriptionLanguageEntity newEntry = new DescriptionLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setDescriptionEntity(entry.getDescriptionEntity());
         newEntry.setText(entry.getText());
         em.persist(newEntry);
      }
   }
   
   private void createListEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<ListLanguageEntity> existing = em.createNamedQuery("LanguageService.listEntries").setParameter("idList", entityIDs).getResultList();
      for (ListLanguageEntity entry : existing) {
         ListLanguageEntity newEntry = new ListLanguageEntity();
         newEntry.setLanguageEntity(language);
         newEntry.setListEntity(entry.getListEntity());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
   private void createVariableEntries(LanguageEntity language, Set<Long> entityIDs) {
      List<VariableLanguageEntity> existing = em.createNamedQuery("LanguageService.variableEntries").setParameter("idList", entityIDs).getResultList();
      for (VariableLanguageEntity entry : existing) {
         VariableLanguageEntity newEntry = new VariableLanguageEntity();
         // Unlike the other copies, this row is linked by the language id, not by the entity
         // reference.
         newEntry.setLanguageID(language.getId());
         newEntry.setVariable(entry.getVariable());
         newEntry.setTitle(entry.getTitle());
         em.persist(newEntry);
      }
   }
   
}
