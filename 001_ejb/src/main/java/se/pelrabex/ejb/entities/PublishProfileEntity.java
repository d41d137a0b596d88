/*
 * Maps a publish_profile row: a typed, titled profile whose payload is an opaque byte array stored
 * as a large object. The profile belongs to a repository through a plain id column rather than an
 * association. The id comes from the shared id_gen table under the PUBLISH_PROFILE key.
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
@Table(name = "publish_profile")
public class PublishProfileEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "PublishProfile", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "PUBLISH_PROFILE", initialValue = 0)
    @GeneratedValue(generator = "PublishProfile")
    private long id;
    @Column(name = "profile_type")
    private String type;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    /**
     * Stored as a LOB. setProfileData keeps the caller's array reference without copying, so later
     * changes to that array show up in this entity.
     */
    @Lob
    @Column(name = "profile_data")
    private byte[] profileData;
    /**
     * A primitive long, so a repository that was never set is written as 0 rather than null.
     */
    @Column(name = "fk_repository")
    private long repositoryID;

    public PublishProfileEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setProfileData(byte[] profileData) {
        this.profileData = profileData;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(long repositoryID) {
        this.repositoryID = repositoryID;
    }
}
