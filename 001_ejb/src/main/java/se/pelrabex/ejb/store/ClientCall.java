/*
 * Callback to the calling client: informUser sends a notice with a type, a category and
 * parameters, and send pushes an arbitrary parameter map.
 */
package se.pelrabex.ejb.store;

import java.util.Map;

public interface ClientCall {
    public static enum Category{

        INFO, WARN,ERROR;

        /**
         * Categories print in lower case, e.g. WARN becomes "warn".
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }
    
    /**
     * Inform user
     */
    public void informUser(String type, Category category, Map<String,Object> params) throws Exception;
    
    /**
     * Send some content to client
     */
    public void send(Map<String,Object> params) throws Exception;
}
