/*
 * Local view of the configuration singleton, exposing server identity, server info, activation and
 * paged upgrade history to other beans.
 */
package se.pelrabex.ejb.store;

import javax.ejb.Local;

import se.pelrabex.ejb.pojos.MTServerException;
import se.pelrabex.ejb.pojos.PaginationResponse;
import se.pelrabex.ejb.pojos.ServerInfo;

@Local
public interface MTConfigLocal {
    String getServerId();
    ServerInfo getServerInfo() throws MTServerException;
    void activate(String activationData) throws MTServerException;
    PaginationResponse getUpgradeHistory(int startAt, int maxResults);
}
