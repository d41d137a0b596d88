/*
 * Stateless EJB that stores repositories and their access rows through JPA. createRepository
 * builds a repository with a default snapshot, default languages and an owner access row.
 * copyRepository hands the copy to templateBean and copyBean and reports to a ClientCall. Reads
 * turn entities into Repository, Language and RepositoryUser objects; getRepositoryForUser checks
 * access by user id or by group membership. Adding an access row updates both the repository's and
 * the user's collections in memory, and every method needs role USER or ADMIN, with
 * getRepositoryForAdmin needing ADMIN.
 */
package se.pelrabex.ejb.store;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import se.pelrabex.ejb.entities.LanguageEntity;
import se.pelrabex.ejb.entities.RepositoryAccessEntity;
import se.pelrabex.ejb.entities.RepositoryEntity;
import se.pelrabex.ejb.entities.SnapshotEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.pojos.FlagLocale;
import se.pelrabex.ejb.pojos.Language;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.pojos.User;

@Stateless
@DeclareRoles({"USER","ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class MTRepositoryBean implements MTRepositoryLocal {
       
    
    @Resource
    private SessionContext ctx;
   
    @EJB MTTemplateBean     templateBean;
    
    @EJB MTMailLocal        mailBean;
    
    // copyRepository uses templateBean to create the repository row and this bean to fill it from
    // the template; deleteRepository hands all deletion work to this bean.
    @EJB CopyRepositoryBean copyBean;
    
    @PersistenceContext(unitName="modeling-tool-PU")    
    private EntityManager em;
    
    // Builds a new repository owned by owner and returns its id; the snapshot, languages and owner
    // access row are all linked to the same entity before returning.
    @Override
    public long createRepository(Repository repository, User owner) {
        RepositoryEntity rep = new RepositoryEntity();
        
        // A random UUID string never equals "removed", so the repository is not excluded by the
        // removedUUID filter used in the read queries.
        rep.setUuid(UUID.randomUUID().toString());
        
        rep.setName(repository.getName());
                      
        // One Date instance is used for both timestamps, so a new repository starts with creation
        // and last-modified dates equal.
        Date date = new Date();
        
        rep.setCreationDate(date);
        
        rep.setLastModifiedDate(date);        
                        
        UserEntity ownerEntity = em.find(UserEntity.class, owner.getUserId());
        
        rep.setOwner(ownerEntity);
        
        // default snapshot 
        SnapshotEntity snapshot = new SnapshotEntity("Default");        
        // The configuration supplied by the caller is kept on the snapshot named "Default", not on
        // the repository itself.
        snapshot.setConfig(repository.getRepositoryConfiguration());
        snapshot.setRepository(rep);
        rep.getSnapshots().add(snapshot);
        
        // color scheme if set
        Long colorSchemeID = repository.getColorSchemeId();
        // When no color scheme id is given, the entity keeps whatever default it has.
        if (colorSchemeID != null) {
            rep.setColorSchemeID(colorSchemeID);
        }
        
        // The repository is persisted before the language and access entities, which refer to it.
        em.persist(rep);
        
        repository.getLanguages()
                  .stream()                        
                  .map( (Language language) -> {
                      // The language's locale string is converted through FlagLocale, and only its
                      // flag name is stored on the LanguageEntity.
                      FlagLocale locale = FlagLocale.valueOfISOCode(language.getLocale());
                      LanguageEntity defLang = new LanguageEntity(language.getName(), locale.getFlagName(), null);
                      defLang.setRepositoryEntity(rep);
                      // Every language passed in at creation is marked as a default language.
                      defLang.setDefaultLanguage(true);
                      em.persist(defLang);

                      return defLang;

                  })
                  .forEach( rep.getLanguages()::add );
          
        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(ownerEntity,rep);
        // The owner gets the privilege value 96, the same value addUser gives when no privileges
        // are supplied.
        userAccess.setPrivilege(96L);
        em.persist(userAccess);
        // Both sides of the access link are updated so rep.getUsers() and the owner's repositories
        // include the new row within this persistence context.
        rep.getUsers().add(userAccess);
        ownerEntity.getRepositories().add(userAccess);
        
        
        return rep.getId();
    }

    
    // Creates the repository through templateBean, tells the client it was created, then has
    // copyBean copy the template content into it; the returned id is the one templateBean
    // produced.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public long copyRepository(Repository template, User owner, long defaultLanguageId, String mail, ClientCall clientCall) {
        
        long repositoryId = templateBean.copyRepository(template.getName(),
                                                        template.getDirectoryId(),
                                                        template.getTemplateId(),
                                                        owner.getUserId(),
                                                        clientCall
                                                       );
        
        // The entity is loaded only to read its status for the client message.
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        
        if (clientCall != null) {
        
             // The message carries the id as a string, so a repository with id 42 is sent as type
             // "created", id "42" and the entity's status name.
             Map<String,Object> result = new HashMap<>();
                    
             result.put("type", "created");
                    
             result.put("id", Long.toString(repositoryId));
             
             result.put("status", repositoryEntity.getStatus().name());
             
             // A failed send is logged and not rethrown, so the template copy below still runs.
             try {
                 clientCall.send(result);
             }
             catch (Exception ex) {
                 Logger.getLogger(MTTemplateBean.class.getName()).log(Level.SEVERE, null, ex);                 
             }
             
        }
        else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "ClientCall = NULL");
        }
        
        // Runs after the client has been notified, with the same ClientCall, so further progress
        // can go to the same client.
        copyBean.copyFromTemplate(template, template.getDirectoryId(), repositoryId, defaultLanguageId, owner, mail, clientCall);
     
        return repositoryId;
                
    }
    
    @Override
    public boolean exists(long repositoryId) {
        return (em.find(RepositoryEntity.class, repositoryId) != null);
    }
    
    // True only when exactly one access row matches; no row or several rows both give false,
    // because getRepositoryAccess returns null in both cases.
    @Override
    public boolean userExists(long repositoryId, String userId) {
        return (getRepositoryAccess(repositoryId, userId) != null);
    }
    
    @Override
    public void updateRepository(long repositoryId, Repository updated) {
        
        RepositoryEntity repo = em.find(RepositoryEntity.class, repositoryId);        

            // Only the name is updated, and only when it is non-blank; a name of "  " trims to
            // empty and leaves the old name, while a kept name is stored untrimmed.
            if (updated.getName() != null && !updated.getName().trim().isEmpty()) {
                repo.setName(updated.getName());
            }

    }
    
        
    @Override
    public void deleteRepository(long repositoryId) {

        copyBean.deleteRepository(repositoryId);   

    }
    
         
    // Looks the repository up by id alone, without the access, removed-uuid or draft checks that
    // getRepositoryForUser applies; returns null when no entity has that id.
    @Override   
    @RolesAllowed("ADMIN")
    public Repository getRepositoryForAdmin(long repositoryId) {
       
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        
        if (repositoryEntity != null) {
           return new Repository(repositoryEntity);
        }
        
        return null;          
    }
    
    // Returns the languages as the Repository object built from the entity lists them, or null
    // when no entity has that id.
    @Override   
    public Collection<Language> getLanguages(long repositoryId) {
       
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        
        if (repositoryEntity != null) {
           
           Repository repo = new Repository(repositoryEntity);
           
           return repo.getLanguages();
        }
        
        return null;          
    }
    
    
    // Returns the repository only if the user can reach it directly or through one of their
    // groups, it is not marked removed and it is not a draft; otherwise null.
    @Override
    @RolesAllowed({"USER", "ADMIN"})
    public Repository getRepositoryForUser(long repositoryId, String userId) {
        
        // The user's groups are held as one comma-separated string of group uuids; collecting into
        // a set drops duplicates before they are turned into ids.
        UserEntity user = em.find(UserEntity.class, userId);
        
        // group uuids
        Collection<String> groupUuids = Arrays.stream(user.getGroups().split(","))
                                              .collect(Collectors.toSet());
                                            
        /* get group ids */        
        Collection<Long> groupIds = em.createQuery("select g.id from GroupEntity g where g.uuid in :uuids")
                                      .setParameter("uuids", groupUuids)
                                      .getResultList();
        
        // if no groups
        if (groupIds.isEmpty()) { // never empty, add a non existing group id
            // Keeps the IN parameter non-empty; -1 matches no group, so only the direct userID
            // condition can grant access.
            groupIds = Set.of(-1L);
        }
        
        try {
        
            // A user with both direct and group access joins to several access rows;
            // setMaxResults(1) keeps one, so such a user still gets the repository instead of a
            // NonUniqueResultException.
            RepositoryEntity repositoryEntity = em.createQuery("SELECT rep " 
                                                       +
                                                      "FROM        RepositoryEntity rep, RepositoryAccessEntity priv"
                                                       +
                                                      " WHERE       rep.id = :repoId AND" 
                                                       +
                                                      "             priv.repositoryEntity = rep AND"
                                                       +
                                                      "             (priv.userID = :userID OR priv.groupID IN :groups) AND"
                                                       +
                                                      "             rep.uuid <> :removedUUID AND"
                                                       +
                                                      "             rep.draft = false",
                                                       RepositoryEntity.class
                                             )        .setParameter("repoId", repositoryId)
                                             .setParameter("removedUUID", "removed")
                                             .setParameter("userID", userId)
                                             .setParameter("groups", groupIds)
                                             .setMaxResults(1)
                                             .getSingleResult();
                      
                      
            return new Repository(repositoryEntity);
               

        } 
        catch (NoResultException | NonUniqueResultException ex) {
                return null;             
        }
        
    }
    
        
    // Non-template repositories; getTemplates asks the same helper for templates.
    @Override
    public List<Repository> getRepositories() {
        
        return getRepositories(false);             
    }
    
    
    @Override
    public List<Repository> getTemplates() {
        
        return getRepositories(true);             
    }
    
    
    @Override
    public List<RepositoryUser> getUsers(long repositoryId) {
                
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
            
        // Access rows without a user entity are skipped, so only users with direct access are
        // listed, not rows that grant access through a group.
        return repositoryEntity.getUsers()
                               .stream()
                               .filter(access -> access.getUserEntity() != null)
                               .map( userRepPriv -> new RepositoryUser(userRepPriv)
                                   )
                               .collect(Collectors.toList());
        
    }
 
    
    @Override
    public RepositoryUser getUser(long repositoryId, String userId) {
        
        // Wraps the single access row for this user and repository, found the same way userExists
        // finds it.
        return new RepositoryUser(getRepositoryAccess(repositoryId, userId));
    }
    
        
    // Creates a new access row between the user and the repository; each privilege left empty in
    // the request gets a fixed default.
    @Override
    public void addUser(long repositoryId, RepositoryUser user) {
                
        RepositoryEntity repositoryEntity = em.find(RepositoryEntity.class, repositoryId);
        
        UserEntity userEntity = em.find(UserEntity.class, user.getUserId());
        
        RepositoryAccessEntity userAccess = new RepositoryAccessEntity(userEntity, repositoryEntity);
        
         if (user.getPrivileges() != null) {
         
           // Defaults when a flag is absent: exportData, lockPrefix, manageFields, manageLayers,
           // manageLists and publish are granted; languageEdit, manageUsers, snapshotCreate,
           // snapshotLock and throwOut are not.
           userAccess.setExportData(user.getPrivileges().isExportData().orElse(true));
           userAccess.setLanguageEdit(user.getPrivileges().isLanguageEdit().orElse(false));
           userAccess.setLockPrefix(user.getPrivileges().isLockPrefix().orElse(true));
           userAccess.setManageFields(user.getPrivileges().isManageFields().orElse(true));
           userAccess.setManageLayers(user.getPrivileges().isManageLayers().orElse(true));
           userAccess.setManageLists(user.getPrivileges().isManageLists().orElse(true));
           userAccess.setManageUsers(user.getPrivileges().isManageUsers().orElse(false));
           userAccess.setPublish(user.getPrivileges().isPublish().orElse(true));
           userAccess.setSnapshotCreate(user.getPrivileges().isSnapshotCreate().orElse(false));
           userAccess.setSnaptshotLock(user.getPrivileges().isSnapshotLock().orElse(false));
           userAccess.setThrowOut(user.getPrivileges().isThrowOut().orElse(false));

        }        
        else {
            // Without any privileges object, the whole privilege value is set to 96 instead of
            // setting single flags.
            userAccess.setPrivilege(96L);
        }
        
        em.persist(userAccess);
        
        // Both collections are updated, as in createRepository, so the new row is visible from
        // either side at once.
        repositoryEntity.getUsers().add(userAccess);
        
        userEntity.getRepositories().add(userAccess);

    }
    
        
    // Works as a partial update: each flag left empty in the request keeps its current value, and
    // a missing access row or a null privileges object changes nothing.
    @Override
    public void updateUser(long repositoryId, String userId, RepositoryUser user) {
                           
        RepositoryAccessEntity userAccess = getRepositoryAccess(repositoryId, userId);
        
        if (userAccess != null) {
        
            if (user.getPrivileges() != null) {

                userAccess.setExportData( user.getPrivileges()
                                              .isExportData()
                                              .orElse(userAccess.isExportData())
                                        );

                userAccess.setLanguageEdit( user.getPrivileges()
                                                .isLanguageEdit()
                                                .orElse(userAccess.isLanguageEdit())
                                          );

                userAccess.setLockPrefix( user.getPrivileges()
                                              .isLockPrefix()
                                              .orElse(userAccess.isLockPrefix())
                                        );

                userAccess.setManageFields( user.getPrivileges()
                                                .isManageFields()
                                                .orElse(userAccess.isManageFields())
                                          );

                userAccess.setManageLayers( user.getPrivileges()
                                                .isManageLayers()
                                                .orElse(userAccess.isManageLayers())
                                          );

                userAccess.setManageLists( user.getPrivileges()
                                               .isManageLists()
                                               .orElse(userAccess.isManageLists())
                                         );

                userAccess.setManageUsers( user.getPrivileges()
                                               .isManageUsers()
                                               .orElse(userAccess.isManageUsers())
                                         );

                userAccess.setPublish( user.getPrivileges()
                                           .isPublish()
                                           .orElse(userAccess.isPublish())
                                     );

                userAccess.setSnapshotCreate( user.getPrivileges()
                                                  .isSnapshotCreate()
                                                  .orElse(userAccess.isSnapshotCreate())
                                            );

                userAccess.setSnaptshotLock( user.getPrivileges()
                                                 .isSnapshotLock()
                                                 .orElse(userAccess.isSnaptshotLock())
                                           );

                userAccess.setThrowOut(user.getPrivileges()
                                           .isThrowOut()
                                           .orElse(userAccess.isThrowOut())
                                      );

           }
        
        }
         
    }
    
    
    // Removes the single access row for this user and repository, found by getRepositoryAccess.
    @Override
    public void deleteUser(long repositoryId, String userId) {
        
        em.remove(getRepositoryAccess(repositoryId, userId));
    }
    
        
    // Runs the named query with the template flag and the "removed" uuid bound and turns every
    // entity it returns into a Repository.
    private List<Repository> getRepositories(boolean template) {
        
        TypedQuery<RepositoryEntity> query = em.createNamedQuery("MTRepositoryBean.listRepositories",
                                                                 RepositoryEntity.class
                                             )
                                               .setParameter("template", template)
                                               .setParameter("removedUUID", "removed");
        
        return query.getResultList()
                    .stream()                        
                    .map( rep -> new Repository(rep))
                    .collect(Collectors.toList());             
    }
  
    
    // Finds the access row for one repository and user id; returns null when there is none or when
    // more than one matches.
    private RepositoryAccessEntity getRepositoryAccess(long repositoryId, String userId) {
        
        try {
        
             return em.createQuery("select ra from RepositoryAccessEntity ra where ra.repositoryID = :repo and ra.userID = :user",
                                   RepositoryAccessEntity.class
                                  ) 
                                  .setParameter("repo", repositoryId)
                                  .setParameter("user", userId)
                                  .getSingleResult();
         }
         catch (NoResultException | NonUniqueResultException ex) {
               return null;
         }
    }       
}
