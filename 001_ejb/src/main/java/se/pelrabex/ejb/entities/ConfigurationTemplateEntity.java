/*
 * Maps one row of configuration_template: a title, a uuid and a configuration kept as large text.
 * The constructor does not create a uuid, so it stays null unless setUuid is called.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "configuration_template")
public class ConfigurationTemplateEntity implements Serializable {

    /**
     * Ids are drawn from the id_gen row whose table_id is CONFIGURATION_TEMPLATE; getId returns 0
     * until JPA has assigned a value.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ConfigurationTemplate", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "CONFIGURATION_TEMPLATE", initialValue = 0)
    @GeneratedValue(generator = "ConfigurationTemplate")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "title")
    private String title;
    @Lob
    @Column(name = "config")
    private String config;

    public ConfigurationTemplateEntity() {
    }

    public long getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
