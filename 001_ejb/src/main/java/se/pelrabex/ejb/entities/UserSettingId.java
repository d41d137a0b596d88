/*
 * The userId and key fields must keep the same names and types as the @Id fields of
 * UserSettingEntity for JPA to map them. Its equals and hashCode decide when two keys name the
 * same row.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

/**
 * Primary key of {@link UserSettingEntity}: the user and the setting key.
 */
public class UserSettingId implements Serializable {

    private String userId;
    private String key;

    public UserSettingId() {
    }

    public UserSettingId(String userId, String key) {
        this.userId = userId;
        this.key = key;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserSettingId other = (UserSettingId) obj;
        // Null-safe comparison: two null fields count as equal, while one null and one non-null do
        // not.
        if ((this.userId == null) ? (other.userId != null) : !this.userId.equals(other.userId)) {
            return false;
        }
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Combines both fields with the usual 31 multiplier. A null field contributes 0, so two
        // null fields hash to 7 * 31 * 31 = 6727.
        hash = 31 * hash + (this.userId != null ? this.userId.hashCode() : 0);
        hash = 31 * hash + (this.key != null ? this.key.hashCode() : 0);
        return hash;
    }
}
