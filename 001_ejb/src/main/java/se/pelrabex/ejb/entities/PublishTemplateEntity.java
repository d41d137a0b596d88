/*
 * Maps a publish_template row holding a type, a title, a default flag and the template body as a
 * large-object byte array. Unlike a publish profile, it has no repository column. Ids come from
 * id_gen under PUBLISH_TEMPLATE.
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
@Table(name = "publish_template")
public class PublishTemplateEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "PublishTemplate", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "PUBLISH_TEMPLATE", initialValue = 0)
    @GeneratedValue(generator = "PublishTemplate")
    private long id;
    @Column(name = "template_type")
    private String type;
    @Column(name = "title")
    private String title;
    /**
     * False for new instances. Nothing in this class stops several rows from carrying true.
     */
    @Column(name = "is_default")
    private boolean defaultPublishTemplate = false;
    /**
     * Stored as a LOB and held by reference, since setTemplateData does not copy the array.
     */
    @Lob
    @Column(name = "template_data")
    private byte[] templateData;

    public PublishTemplateEntity() {
    }

    public long getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefaultPublishTemplate(boolean defaultPublishTemplate) {
        this.defaultPublishTemplate = defaultPublishTemplate;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }
}
