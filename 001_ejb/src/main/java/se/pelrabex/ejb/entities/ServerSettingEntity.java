/*
 * Maps one server_settings row: a string key and string value with a generated id from id_gen
 * under SERVER_SETTING. The key is a plain column, not the primary key, so this mapping does not
 * stop two rows from sharing a key.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "server_settings")
public class ServerSettingEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "ServerSetting", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "SERVER_SETTING", initialValue = 0)
    @GeneratedValue(generator = "ServerSetting")
    private long id;
    @Column(name = "setting_id")
    private String key;
    @Column(name = "setting_value")
    private String value;

    public ServerSettingEntity() {
    }

    /**
     * Leaves id at 0 so that the generator assigns it on persist.
     */
    public ServerSettingEntity(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
