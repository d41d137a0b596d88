/*
 * A JPA entity for one document entry in a repository: its name, provider, optional link, icon,
 * creation time, leaf and new flags, and list position. It is optionally tied to a chart model and
 * a symbol. Each of the three relations is lazy and has a read-only Long field mirroring its
 * foreign key column. Identity for equals and hashCode comes from provider, uuid, model and
 * symbol, not from the generated id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.ejb.EmptyString;

/**
 * Entity for extension documents.
 */
@Entity
@Table(name = "extension_document")
public class ExtensionDocumentEntity implements Serializable {
	/**
	 * The key is drawn from the shared id_gen table, using the row whose table_id is DOC_TYPE.
	 */
	@Id
	@Column(name = "id")
	@TableGenerator(name = "DocumentType", table = "id_gen",
			pkColumnName = "table_id", valueColumnName = "id",
			pkColumnValue = "DOC_TYPE", initialValue = 0)
	@GeneratedValue(generator = "DocumentType")
	private long id;

	/**
	 * Only href, uuid, created and isNew may be null in the schema. The string getters pass their
	 * values through EmptyString.value.
	 */
	@Column(name = "href", nullable = true)
	private String href;

	@Column(name = "name_", nullable = false)
	private String name;

	@Column(name = "provider", nullable = false)
	private String provider;

	@Column(name = "uuid", nullable = true)
	private String uuid;

	@Column(name = "created", nullable = true)
	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	/**
	 * isLeaf is a primitive and can't be null, while isNew is a Boolean that can be null. Callers
	 * must check getIsNew for null before unboxing it.
	 */
	@Column(name = "is_leaf", nullable = false)
	private boolean isLeaf;

	@Column(name = "is_new", nullable = true)
	private Boolean isNew;

	/**
	 * The position is not nullable and starts at 0 on a new instance.
	 */
	@Column(name = "list_position", nullable = false)
	private int position;

	/**
	 * Icon.
	 */
	@Lob
	@Column(name = "icon", nullable = true)
	private byte[] icon;

	/**
	 * Refers to a chart model entity
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_model")
	private ChartModelEntity model;

	/**
	 * This field is read-only and mirrors fk_model; only the model relation writes the column.
	 */
	@Column(name = "fk_model", insertable = false, updatable = false)
	private Long modelID;

	/**
	 * Refers to a symbol
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_symbol")
	private SymbolEntity symbol;

	/**
	 * This field is read-only and mirrors fk_symbol, which the symbol relation writes.
	 */
	@Column(name = "fk_symbol", insertable = false, updatable = false)
	private Long symbolID;

	/**
	 * Refers to a repository
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository", nullable = false)
	private RepositoryEntity repository;

	/**
	 * This field mirrors fk_repository. The join column is non-nullable, so a repository must be
	 * set before the row is inserted.
	 */
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getHref() {
		return EmptyString.value(href);
	}

	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * The stored array itself is returned, not a copy, so changes to it alter this entity's icon.
	 */
	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public Boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(Boolean isNew) {
		this.isNew = isNew;
	}

	public ChartModelEntity getModel() {
		return model;
	}

	public void setModel(ChartModelEntity model) {
		this.model = model;
	}

	public String getName() {
		return EmptyString.value(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getProvider() {
		return EmptyString.value(provider);
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public RepositoryEntity getRepository() {
		return repository;
	}

	public void setRepository(RepositoryEntity repository) {
		this.repository = repository;
	}

	public SymbolEntity getSymbol() {
		return symbol;
	}

	public void setSymbol(SymbolEntity symbol) {
		this.symbol = symbol;
	}

	public String getUuid() {
		return EmptyString.value(uuid);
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
		final ExtensionDocumentEntity other = (ExtensionDocumentEntity) obj;
		// Provider and uuid are compared null-safely: both null counts as equal.
		if ((this.provider == null) ? (other.provider != null) : !this.provider.equals(other.provider)) {
			return false;
		}
		if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
			return false;
		}
		// This returns false when the references differ and either this side is null or equals
		// rejects the other. For example, null against a model is unequal, and the same reference
		// is equal.
		if (this.model != other.model && (this.model == null || !this.model.equals(other.model))) {
			return false;
		}
		if (this.symbol != other.symbol && (this.symbol == null || !this.symbol.equals(other.symbol))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The hash combines the same four fields equals compares, in the same order, using factor
		// 47, with a null field contributing 0.
		hash = 47 * hash + (this.provider != null ? this.provider.hashCode() : 0);
		hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		hash = 47 * hash + (this.model != null ? this.model.hashCode() : 0);
		hash = 47 * hash + (this.symbol != null ? this.symbol.hashCode() : 0);
		return hash;
	}
	
	
}
