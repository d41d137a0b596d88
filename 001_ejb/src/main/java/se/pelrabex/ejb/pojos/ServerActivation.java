/*
 * Serializable bean that carries a single activation data string as JSON under the key
 * activationData; the key is omitted while the field is null.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerActivation implements Serializable {

    @JsonProperty("activationData") private String activationData;

    public String getActivationData() {
        return activationData;
    }

    public void setActivationData(String activationData) {
        this.activationData = activationData;
    }

}
