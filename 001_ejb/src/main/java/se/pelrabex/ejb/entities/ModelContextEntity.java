package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * A set of models that REST calls can be limited to; its models are the rows
 * of model_context_entry.
 */
@Entity
@Table(name = "model_context")
public class ModelContextEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ModelContext", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "MODEL_CONTEXT", initialValue = 0)
    @GeneratedValue(generator = "ModelContext")
    private long id;

    public ModelContextEntity() {
    }

    public long getId() {
        return id;
    }
}
