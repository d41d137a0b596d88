/*
 * Error text for clients, named error in both JSON and JAXB XML output.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlElement;

public class SimpleErrorMessage {

    @JsonProperty(value = "error") private final String message;

    /**
     * The message is a format string filled from args, so a literal percent sign must be written
     * as %%.
     */
    public SimpleErrorMessage(String message, Object... args) {
        this.message = String.format(message, args);
    }

    @XmlElement(name = "error")
    public String getDescription() {
        return message;
    }
}
