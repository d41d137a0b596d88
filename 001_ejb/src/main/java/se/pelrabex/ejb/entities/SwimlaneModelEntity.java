/*
 * Chart model fixed to the SWIMLANE_MODEL type and stored under that discriminator value; it owns
 * its swimlane settings.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

@Entity
@DiscriminatorValue("SWIMLANE_MODEL")
public class SwimlaneModelEntity extends ChartModelEntity implements Serializable {

    /**
     * Inverse side keyed by each setting's modelEntity field. Cascade ALL persists, merges and
     * removes the settings along with the model.
     */
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL)
    private Collection<SwimlaneSettingsEntity> swimlaneSettings = new ArrayList<>();

    public SwimlaneModelEntity() {
        super("SWIMLANE_MODEL");
    }

    /**
     * Accepts only SWIMLANE_MODEL, throwing IllegalArgumentException for any other value and
     * NullPointerException on null.
     */
    @Override
    public void setModelType(String modelType) {
        if (!modelType.equals("SWIMLANE_MODEL")) {
            throw new IllegalArgumentException("Cannot change modeltype of Swimlane model");
        }
        super.setModelType(modelType);
    }

    public Collection<SwimlaneSettingsEntity> getSwimlaneSettings() {
        return swimlaneSettings;
    }

    public void setSwimlaneSettings(Collection<SwimlaneSettingsEntity> swimlaneSettings) {
        this.swimlaneSettings = swimlaneSettings;
    }
}
