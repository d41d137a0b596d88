/*
 * Local EJB view used to read the stored server and IDP-user identity and keys, fetch the IDP
 * public key, and run the AS user and group sync.
 */
package se.pelrabex.ejb.store;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.ejb.Local;

@Local
public interface MTServerLocal {

  public String getServerId();
  
  public PublicKey getServerPublicKey(boolean useCachedKey);

  public String getIdpUser();

  public PrivateKey getIdpUserPrivateKey();

  public PublicKey getIdpUserPublicKey();

  public PublicKey getIdpPublicKey();

  public void syncUsersAndGroups();

}
