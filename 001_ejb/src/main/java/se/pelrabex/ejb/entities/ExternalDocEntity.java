/*
 * Persists a document record in table external_doc: its repository, owner, group, permission bits,
 * audit users and timestamps, history path, icon, short prefix and document types, with
 * per-language titles and XML data held in child ExternalDocLanguageEntity rows. The per-language
 * accessors scan the languages collection and match entries by calling equals on each entry's
 * language against the given LanguageEntity. Several foreign keys are mapped twice: once as a lazy
 * association that writes the column, and once as a read-only scalar field that only reflects the
 * loaded value. Identity in equals and hashCode rests on the generated id together with a uuid
 * drawn at construction.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.mt.server.DocumentSource;

@Entity
@Table(name = "external_doc")
public class ExternalDocEntity implements Serializable, HistoryEnabled
{

	/**
	 * Taken from the id_gen table row keyed EXTERNAL_LINK when the entity is persisted; until then
	 * it is 0, and since equals and hashCode use it, both change at that moment.
	 */
	@Id
	@Column(name = "id")
	@TableGenerator(name = "ExternalDoc", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "EXTERNAL_LINK", initialValue = 0)
	@GeneratedValue(generator = "ExternalDoc")
	private long id;
	/**
	 * Filled with a random UUID by the constructor; for a loaded row, JPA then writes the stored
	 * column value over it through field access.
	 */
	@Column(name = "uuid")
	private String uuid;
	@Column(name = "copy_on_publish")
	private boolean copyOnPublish = false;    
	@Column(name = "document_data_type")
	@Enumerated(EnumType.STRING)
	private DocumentSource documentSource;
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name="external_doc_doc_type",
		joinColumns=@JoinColumn(name="doc_id"),
		inverseJoinColumns=@JoinColumn(name="type_id")		
	)
	private List<DocumentTypeEntity> documentTypeEntities = new ArrayList<>();
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;
	/**
	 * Read-only copy of fk_repository: only repositoryEntity writes the column, and
	 * setRepositoryEntity does not change this field. The same holds for ownerID, groupID,
	 * lastModifiedByID, createdByID and responsibleID.
	 */
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;
	/**
	 * Owned by the externalDocEntity field of each language entry, so an entry is linked by
	 * setting that field; CascadeType.ALL carries persist, merge and remove from this document to
	 * its entries.
	 */
	@OneToMany(mappedBy = "externalDocEntity", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<ExternalDocLanguageEntity> languages = new ArrayList<ExternalDocLanguageEntity>();
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_owner")
	private UserEntity owner;
	@Column(name = "fk_owner", insertable = false, updatable = false)
	private String ownerID;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_group")
	private GroupEntity _group;
	@Column(name = "fk_group", insertable = false, updatable = false)
	private Long groupID;
	@Column(name = "permissions")
	private int permissions;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "last_modified")
	private Date lastModified = new Date();
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	private Date created = new Date();
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_last_modified_by")
	private UserEntity lastModifiedBy;
	@Column(name = "fk_last_modified_by", insertable = false, updatable = false)
	private String lastModifiedByID;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_created_by")
	private UserEntity createdBy;
	@Column(name = "fk_created_by", insertable = false, updatable = false)
	private String createdByID;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_responsible")
	private SymbolEntity responsible;
	@Column(name = "fk_responsible", insertable = false, updatable = false)
	private Long responsibleID;
	@Column(name = "history_path")
	private String historyPath;
	/**
	 * Starts true, so a newly built document counts as edited for history.
	 */
	@Column(name = "history_edited")
	private boolean historyEdited = true;
	@Column(name = "show_in_panel")
	private boolean showInPanel = false;
	@Column(name = "icon_url", nullable = true)
	private String icon;
	@Column(name = "short_id")
	private String prefix;
	@Column(name = "short_id_locked")
	private boolean prefixLocked;

	/**
	 * Draws a fresh uuid and sets the document source to URL; callers pick another source
	 * afterwards with setDocumentSource.
	 */
	public ExternalDocEntity()
	{
		uuid = UUID.randomUUID().toString();
		documentSource = DocumentSource.URL;
	}

	public GroupEntity getGroup()
	{
		return _group;
	}

	public void setGroup(GroupEntity _group)
	{
		this._group = _group;
	}

	public boolean isCopyOnPublish()
	{
		return copyOnPublish;
	}

	public void setCopyOnPublish(boolean copyOnPublish)
	{
		this.copyOnPublish = copyOnPublish;
	}

	public boolean isShowInPanel()
	{
		return showInPanel;
	}

	public void setShowInPanel(boolean showInPanel)
	{
		this.showInPanel = showInPanel;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public UserEntity getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(UserEntity createdBy)
	{
		this.createdBy = createdBy;
	}

	public DocumentSource getDocumentSource() {
		return documentSource;
	}

	public void setDocumentSource(DocumentSource documentSource) {
		this.documentSource = documentSource;
	}

	public List<DocumentTypeEntity> getDocumentTypeEntities() {
		return documentTypeEntities;
	}

	public void setDocumentTypeEntities(List<DocumentTypeEntity> documentTypeEntities) {
		this.documentTypeEntities = documentTypeEntities;
	}

	@Override
	public boolean isHistoryEdited()
	{
		return historyEdited;
	}

	@Override
	public void setHistoryEdited(boolean edited)
	{
		historyEdited = edited;
	}

	@Override
	public String getHistoryPath()
	{
		return historyPath;
	}

	@Override
	public void setHistoryPath(String historyPath)
	{
		this.historyPath = historyPath;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Ignored without error while the prefix is locked: with prefixLocked true, setPrefix("X")
	 * keeps the old value, so unlock with setPrefixLocked(false) first.
	 */
	public void setPrefix(String prefix)
	{
		if (!isPrefixLocked())
		{
			this.prefix = prefix;
		}
	}

	public boolean isPrefixLocked()
	{
		return prefixLocked;
	}

	public void setPrefixLocked(boolean prefixLocked)
	{
		this.prefixLocked = prefixLocked;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public Collection<ExternalDocLanguageEntity> getLanguages()
	{
		return languages;
	}

	public void setLanguages(Collection<ExternalDocLanguageEntity> languages)
	{
		this.languages = languages;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public UserEntity getLastModifiedBy()
	{
		return lastModifiedBy;
	}

	public void setLastModifiedBy(UserEntity lastModifiedBy)
	{
		this.lastModifiedBy = lastModifiedBy;
	}

	public UserEntity getOwner()
	{
		return owner;
	}

	public void setOwner(UserEntity owner)
	{
		this.owner = owner;
	}

	public int getPermissions()
	{
		return permissions;
	}

	public void setPermissions(int permissions)
	{
		this.permissions = permissions;
	}

	public RepositoryEntity getRepositoryEntity()
	{
		return repositoryEntity;
	}

	public void setRepositoryEntity(RepositoryEntity repositoryEntity)
	{
		this.repositoryEntity = repositoryEntity;
	}

	public SymbolEntity getResponsible()
	{
		return responsible;
	}

	public void setResponsible(SymbolEntity responsible)
	{
		this.responsible = responsible;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ExternalDocEntity other = (ExternalDocEntity) obj;
		// Both the generated id and the uuid must match; two unsaved documents both have id 0 but
		// differ by their random uuids.
		if (this.id != other.id)
		{
			return false;
		}
		if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid))
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = 3;
		// Folds the 64-bit id into an int by XOR of its high and low halves, then mixes in the
		// uuid, the same two fields equals compares. Because the id changes when it is generated,
		// a document put in a hash-based collection before persisting hashes differently
		// afterwards.
		hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns the title of the first entry whose language equals lang, or null when none matches.
	 */
	public String getTitle(LanguageEntity lang)
	{
		for (ExternalDocLanguageEntity langEntry : getLanguages())
		{
			if (langEntry.getLanguageEntity().equals(lang))
			{
				return langEntry.getTitle();
			}
		}
		return null;
	}

	/**
	 * Updates only the first matching entry; when no entry exists for lang, nothing is created and
	 * the title is not stored.
	 */
	public void setTitle(LanguageEntity lang, String title)
	{
		for (ExternalDocLanguageEntity langEntry : getLanguages())
		{
			if (langEntry.getLanguageEntity().equals(lang))
			{
				langEntry.setTitle(title);
				break;
			}
		}
	}

	/**
	 * Unlike getTitle, this keeps scanning after a match, so the last matching entry wins, and it
	 * returns an empty string rather than null when no entry matches or the stored XML is null.
	 */
	public String getXMLData(LanguageEntity lang)
	{
		String xml = null;
		for (ExternalDocLanguageEntity eLang : languages)
		{
			if (eLang.getLanguageEntity().equals(lang))
			{
				xml = eLang.getXmlData();
			}
		}
		return (xml == null) ? "" : xml;
	}

	/**
	 * Returns true once the first matching entry has taken the data, and false when lang has no
	 * entry, in which case nothing is stored.
	 */
	public boolean setXMLData(LanguageEntity lang, String data)
	{
		for (ExternalDocLanguageEntity eLang : languages)
		{
			if (eLang.getLanguageEntity().equals(lang))
			{
				eLang.setXmlData(data);
				return true;
			}
		}
		return false;
	}
}
