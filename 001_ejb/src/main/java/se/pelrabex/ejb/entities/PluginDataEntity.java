/*
 * A JPA entity for the "plugin_data" table, holding a value that a plugin stores under a key. It
 * carries optional binary and text content as LOBs, and it can be tied to a model, symbol,
 * document, repository or snapshot through nullable numeric columns, plus a root flag. These links
 * are plain Long ids rather than relationships, so attaching data never loads the target. A random
 * uuid is assigned per new instance, and equality and hashing combine it with the generated id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "plugin_data")
public class PluginDataEntity implements Serializable{
    /**
     * Drawn from the "PLUGIN_DATA" row of the id_gen table, and 0 until persist.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "PluginData",
    table = "id_gen",
    pkColumnName = "table_id",
    valueColumnName = "id",
    pkColumnValue = "PLUGIN_DATA",
    initialValue = 0)
    @GeneratedValue(generator = "PluginData")
    private long id;
    /**
     * The field initializer gives each new instance a random uuid; a loaded row's stored value
     * replaces it.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();
    @Column(name = "plugin_uuid")
    private String pluginUUID;
    /**
     * Stored in the "data_key" column, and filled from the constructor's dataType argument.
     */
    @Column(name = "data_key")
    private String key;
    /**
     * A large binary column; the constructor and setter keep the caller's array reference rather
     * than a copy.
     */
    @Lob
    @Column(name = "content")
    private byte[] content;
    @Lob
    @Column(name = "text_content")
    private String textContent;
    /**
     * Boxed Long so that the column can hold null when the data is not tied to a model; the same
     * applies to the other four ids below.
     */
    @Column(name = "fk_model")
    private Long modelID;
    @Column(name = "fk_symbol")
    private Long symbolID;
    @Column(name = "fk_document")
    private Long documentID;
    @Column(name = "fk_repository")
    private Long repositoryID;
    @Column(name = "fk_snapshot")
    private Long snapshotID;
    @Column(name = "is_root")
    private boolean root;

    public PluginDataEntity(){

    }

    public PluginDataEntity(String pluginUUID, String dataType, byte[] content, String textContent, Long modelID, Long symbolID, Long documentID, Long repositoryID, Long snapshotID, boolean root){
        // Chains to the no-argument constructor; the uuid itself comes from the field initializer,
        // which runs once either way.
        this();
        this.pluginUUID = pluginUUID;
        this.key = dataType;
        this.content = content;
        this.textContent = textContent;
        this.modelID = modelID;
        this.symbolID = symbolID;
        this.documentID = documentID;
        this.repositoryID = repositoryID;
        this.snapshotID = snapshotID;
        this.root = root;
    }

    /**
     * Returns the stored array itself, so changes to it alter the entity's content.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Long getDocumentID() {
        return documentID;
    }

    public void setDocumentID(Long documentID) {
        this.documentID = documentID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public String getPluginUUID() {
        return pluginUUID;
    }

    public void setPluginUUID(String pluginUUID) {
        this.pluginUUID = pluginUUID;
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public void setRepositoryID(Long repositoryID) {
        this.repositoryID = repositoryID;
    }

    public Long getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(Long snapshotID) {
        this.snapshotID = snapshotID;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public Long getSymbolID() {
        return symbolID;
    }

    public void setSymbolID(Long symbolID) {
        this.symbolID = symbolID;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PluginDataEntity other = (PluginDataEntity) obj;
        // Requires the same id and uuid, so unsaved instances (id 0) are told apart by their
        // random uuids.
        if (this.id != other.id) {
            return false;
        }
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XOR-ing its halves, then mixes in the uuid hash (0
        // when null).
        hash = 37 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 37 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }
}
