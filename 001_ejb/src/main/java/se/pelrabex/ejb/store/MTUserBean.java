/*
 * Creates, reads and updates users through JPA and builds a per-user map of workflow models.
 * Creating a user also persists a subscriber linked to the new user entity. Updating applies only
 * the fields the User supplies, and may move the user's subscriber to one whose email equals the
 * new global id. Workflow rows from a named query are grouped by repository id, then snapshot id,
 * and each model is filed under its workflow role.
 */
package se.pelrabex.ejb.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import se.pelrabex.ejb.entities.GroupEntity;
import se.pelrabex.ejb.entities.SubscriberEntity;
import se.pelrabex.ejb.entities.UserEntity;
import se.pelrabex.ejb.entities.UserSubscriberEntity;
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.pojos.UserRepositoryWorkflowModels;

@Stateless
@DeclareRoles({"USER","ADMIN"})
@RolesAllowed({"USER","ADMIN"})
public class MTUserBean implements MTUserLocal {
    
    @Resource
    private SessionContext ctx;
    
    @PersistenceContext(unitName="modeling-tool-PU")
    private EntityManager em;

    // Absent administrator or disabled flags default to false; the subscriber is persisted after
    // the user so it refers to an already managed entity, and the returned id is the one given in
    // the User.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public String createUser(User user) {
        UserEntity userEntity = new UserEntity();
        userEntity.setUserId(user.getUserId());
        userEntity.setFirstName(user.getFirstName());
        userEntity.setLastName(user.getLastName());
        userEntity.setGlobalID(user.getGlobalId());
        userEntity.setAdministrator(user.isAdministrator().orElse(Boolean.FALSE));
        userEntity.setDisabled(user.isDisabled().orElse(Boolean.FALSE));
        userEntity.setGroups(user.getGroups());
        userEntity.setPrivilege(user.getPrivilege());
        em.persist(userEntity);
        
        SubscriberEntity subscriberEntity = new UserSubscriberEntity(userEntity);
        em.persist(subscriberEntity);
        
        return userEntity.getUserId();
    }

    @Override
    public List<UserEntity> getUsers() {
        return em.createNamedQuery("UsersResource.listAllUsers",UserEntity.class).getResultList();
    }

    @Override
    public List<GroupEntity> getGroups() {
        return em.createNamedQuery("UsersResource.listAllGroups",GroupEntity.class).getResultList();
    }
    
    @Override
    public boolean exists(String userId) {
        return em.find(UserEntity.class,userId)!=null;
    }

    // The user must already exist. Null fields and empty Optionals leave the stored values
    // unchanged.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void updateUser(User user) {
        UserEntity userEntity = em.find(UserEntity.class, user.getUserId());
        if (user.getFirstName()!=null) {
            userEntity.setFirstName(user.getFirstName());
        }
        if (user.getLastName()!=null) {
            userEntity.setLastName(user.getLastName());
        }
        if (user.isAdministrator().isPresent()) {
            userEntity.setAdministrator(user.isAdministrator().get());
        }
        if (user.isDisabled().isPresent()) {
            userEntity.setDisabled(user.isDisabled().get());
        }
        if (user.getGlobalId()!=null) {
            userEntity.setGlobalID(user.getGlobalId());
            // The global id is looked up as a subscriber email; when no single subscriber matches,
            // only the global id itself changes.
            UserSubscriberEntity newSubscriberForUser = getSubscriber(user.getGlobalId());
            if (newSubscriberForUser!=null) {
                SubscriberEntity existingSubscriberForUser = userEntity.getSubscriber();
                // A different previous subscriber is unlinked and removed, and the flush sends
                // that delete to the database before the new subscriber is linked.
                if (existingSubscriberForUser!=null && !existingSubscriberForUser.equals(newSubscriberForUser)) {
                    userEntity.setSubscriber(null);
                    em.remove(existingSubscriberForUser);
                    em.flush();
                }
                userEntity.setSubscriber(newSubscriberForUser);
                // Both sides of the relation are set so the managed entities agree in memory.
                newSubscriberForUser.setUser(userEntity);
            }
        }
        if (user.getGroups()!=null) {
            userEntity.setGroups(user.getGroups());
        }
        if (user.getPrivilege()!=null) {
            userEntity.setPrivilege(user.getPrivilege());
        }
    }
    
    @Override
    public User getUser(String userId) {
        UserEntity userEntity = em.find(UserEntity.class, userId);
        if (userEntity!=null) {
            return new User(userEntity);
        } else {
            return null;
        }
    }
    
    @Override
    public Map<Long,Map<Long,UserRepositoryWorkflowModels>> getWorkflow(String userId, boolean excludeLocked) {
        Map<Long,Map<Long,UserRepositoryWorkflowModels>> repositoryIdToSnapshotIdToModels = new HashMap<>();
        // Both named queries take the user id as positional parameter 1; excludeLocked only
        // chooses which query runs.
        JPQLResultSet rs = new JPQLResultSet(
                                excludeLocked ? em.createNamedQuery("UsersResource.getWorkflowModelsExcludingLocked").setParameter(1, userId).getResultList() :
                                                em.createNamedQuery("UsersResource.getWorkflowModels").setParameter(1, userId).getResultList()
                            );
        // Each row yields repository id, snapshot id, model id and role, read in that order. E.g.
        // rows (1,10,100,REVIEWER) and (1,10,101,APPROVER) give one path 1 to 10, holding 101 as
        // approver and 100 as reviewer. A row with any other role still creates its repository and
        // snapshot entries but adds no model.
        while (rs.nextRow()) {
            long repositoryId = rs.nextLong();
            long snapshotId = rs.nextLong();
            long modelId = rs.nextLong();
            String workflowRole = rs.nextString();
            Map<Long,UserRepositoryWorkflowModels> snapshotIdToModels = repositoryIdToSnapshotIdToModels.computeIfAbsent(repositoryId, repoId -> new HashMap<>());
            UserRepositoryWorkflowModels workflowModels = snapshotIdToModels.computeIfAbsent(snapshotId, snapId -> new UserRepositoryWorkflowModels());
            if ("APPROVER".equals(workflowRole)) {
                workflowModels.addApproverModel(modelId);
            }
            if ("REVIEWER".equals(workflowRole)) {
                workflowModels.addReviewerModel(modelId);
            }
            if ("MAINTAINER".equals(workflowRole)) {
                workflowModels.addMaintainerModel(modelId);
            }
        }
        return repositoryIdToSnapshotIdToModels;
    }
    
    // Any exception, including the ones getSingleResult throws for no match or several matches,
    // yields null.
    private UserSubscriberEntity getSubscriber(String email) {
        try {
            return em.createNamedQuery("UsersResource.getSubscriberByEmail",UserSubscriberEntity.class).setParameter("email",email).getSingleResult();
        } catch (Exception ex) {
            return null;
        }
    }
}
