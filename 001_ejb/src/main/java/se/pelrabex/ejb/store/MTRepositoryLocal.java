/*
 * Local EJB view of the repository store, implemented by MTRepositoryBean: creating and copying
 * repositories, reading them for admins or users, and managing each user's access row and
 * privileges. Parameters named username are used as the user id when the access row is looked up.
 */
package se.pelrabex.ejb.store;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

import se.pelrabex.ejb.pojos.Language;
import se.pelrabex.ejb.pojos.Repository;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.pojos.User;

@Local
public interface MTRepositoryLocal {
        
    public long createRepository(Repository repository, User owner);
    
    /**
     * The ClientCall receives a "created" message with the new id and status before the template
     * content is copied.
     */
    public long  copyRepository(Repository template, User owner, long defaultLanguageId, String mail, ClientCall clientCall);    
    
    public void updateRepository(long repositoryId, Repository updated);
        
    public boolean exists(long repositoryId);
        
    public void deleteRepository(long repositoryId);
         
    public Repository getRepositoryForAdmin(long repositoryId);
    
    public Collection<Language> getLanguages(long repositoryId);
    
    /**
     * Returns null when the user has no direct or group access, or the repository is removed or a
     * draft.
     */
    public Repository getRepositoryForUser(long repositoryId, String userId);
    
    public List<Repository> getRepositories();
    
    public List<Repository> getTemplates();
    
    public List<RepositoryUser> getUsers(long repositoryId);
    
    public void addUser(long repositoryId, RepositoryUser user);
    
    public void updateUser(long repositoryId, String username, RepositoryUser updated);
    
    public void  deleteUser(long repositoryId, String username);
    
    public RepositoryUser getUser(long repositoryId, String username);
    
    public boolean userExists(long repositoryId, String username);
}
