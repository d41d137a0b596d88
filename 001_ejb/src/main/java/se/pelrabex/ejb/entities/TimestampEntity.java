/*
 * Maps a repository_timestamp row: a typed, titled point in time tied to a repository by a plain
 * id column. The id is generated from id_gen under REPOSITORY_TIMESTAMP. The time defaults to when
 * the object is built, and callers must set the uuid themselves.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "repository_timestamp")
public class TimestampEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "Timestamp", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "REPOSITORY_TIMESTAMP", initialValue = 0)
    @GeneratedValue(generator = "Timestamp")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @Column(name = "ts_type")
    private String type;
    @Column(name = "title")
    private String title;
    /**
     * Set at construction. Callers wanting another time call setTime, and loading a row replaces
     * it with the stored value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ts_time")
    private Date time = new Date();
    /**
     * A primitive long with no association, so it defaults to 0 and the database receives whatever
     * id the caller sets.
     */
    @Column(name = "fk_repository")
    private long repositoryID;

    public TimestampEntity() {
    }

    public long getId() {
        return id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(long repositoryID) {
        this.repositoryID = repositoryID;
    }
}
