/*
 * Maps a user_image row: an image's name and bytes, stored as a large object, belonging to a
 * repository. The repository is mapped twice on fk_repository, as a lazily loaded writable
 * association and as a read-only Long id. The entity id comes from id_gen under USER_IMAGE.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "user_image")
public class UserImageEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "UserImage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "USER_IMAGE", initialValue = 0)
    @GeneratedValue(generator = "UserImage")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "image_name")
    private String imageName;
    /**
     * Held by reference. setImageData does not copy, so later changes to the passed array are seen
     * by this entity.
     */
    @Lob
    @Column(name = "image_data")
    private byte[] imageData;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_repository")
    private RepositoryEntity repositoryEntity;
    /**
     * Filled from the column when the row is loaded. setRepositoryEntity does not update it, so on
     * a new entity it stays null.
     */
    @Column(name = "fk_repository", insertable = false, updatable = false)
    private Long repositoryID;

    public UserImageEntity() {
    }

    public long getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public RepositoryEntity getRepositoryEntity() {
        return repositoryEntity;
    }

    public void setRepositoryEntity(RepositoryEntity repositoryEntity) {
        this.repositoryEntity = repositoryEntity;
    }
}
