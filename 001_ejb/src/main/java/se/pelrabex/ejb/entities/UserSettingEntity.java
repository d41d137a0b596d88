/*
 * Maps one user_settings value, identified by the pair of user id and setting key through
 * UserSettingId, so each user holds at most one value per key.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Table(name = "user_settings")
@IdClass(UserSettingId.class)
public class UserSettingEntity implements Serializable {

    @Id
    @Column(name = "fk_user")
    private String userId;
    @Id
    @Column(name = "setting_id")
    private String key;
    @Column(name = "setting_value")
    private String value;

    public UserSettingEntity() {
    }

    /**
     * Sets the two key fields; the value stays null until setValue is called.
     */
    public UserSettingEntity(String userId, String key) {
        this.userId = userId;
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
