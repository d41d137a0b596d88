/*
 * Persists a layer type of a repository in table layer_type: model type, object types string,
 * icon, z-order and per-language titles held in LanguageLayerEntity children. Titles are found by
 * scanning those children for an equal LanguageEntity, and compareTo orders layer types by z-order
 * alone. Unlike the other entities here, fk_repository is a plain writable column with no
 * association.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "layer_type")
public class LayerTypeEntity implements Serializable, Comparable<LayerTypeEntity>
{

	@Id
	@Column(name = "id", nullable = false)
	@TableGenerator(name = "Layer", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LAYER", initialValue = 0)
	@GeneratedValue(generator = "Layer")
	private long id;
	@Column(name = "uuid")
	private String uuid;
	@Column(name = "zorder")
	private int zOrder = 0;
	@Column(name = "model_type")
	private String modelType;
	@Column(name = "object_types")
	private String objectTypes;
	@Column(name = "fk_repository")
	private Long repositoryID;
	@Column(name = "ikon")
	private String ikon;
	/**
	 * Owned by the layerType field of each LanguageLayerEntity; CascadeType.ALL carries persist,
	 * merge and remove from the layer type to its titles.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "layerType", fetch = FetchType.LAZY)
	private Collection<LanguageLayerEntity> languages = new ArrayList<>();

	public LayerTypeEntity()
	{
		uuid = UUID.randomUUID().toString();
	}

	public LayerTypeEntity(String modelType, long repositoryID)
	{
		this();
		this.modelType = modelType;
		this.repositoryID = repositoryID;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Falls back to icon:16/layers.png only when no icon is stored; an empty string is returned as
	 * is.
	 */
	public String getIconURL()
	{
		return (ikon == null) ? "icon:16/layers.png" : ikon;
	}

	public void setIconURL(String iconURL)
	{
		this.ikon = iconURL;
	}

	public Collection<LanguageLayerEntity> getLanguages()
	{
		return languages;
	}

	public void setLanguages(Collection<LanguageLayerEntity> languages)
	{
		this.languages = languages;
	}

	public String getModelType()
	{
		return modelType;
	}

	public void setModelType(String modelType)
	{
		this.modelType = modelType;
	}

	public String getObjectTypes()
	{
		return objectTypes;
	}

	public void setObjectTypes(String objectTypes)
	{
		this.objectTypes = objectTypes;
	}

	public void setRepositoryID(Long repositoryID)
	{
		this.repositoryID = repositoryID;
	}

	/**
	 * A null repository id reads as 0.
	 */
	public long getRepositoryID()
	{
		return (repositoryID == null) ? 0L : repositoryID;
	}

	public String getUuid()
	{
		return EmptyString.value(uuid);
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public int getzOrder()
	{
		return zOrder;
	}

	public void setzOrder(int zOrder)
	{
		this.zOrder = zOrder;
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
		final LayerTypeEntity other = (LayerTypeEntity) obj;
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
		hash = 11 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 11 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns the title of the first entry whose language equals lang, or null when there is none.
	 */
	public String getTitle(LanguageEntity lang)
	{
		for (LanguageLayerEntity langEntry : getLanguages())
		{
			if (langEntry.getLanguage().equals(lang))
			{
				return langEntry.getTitle();
			}
		}
		return null;
	}

	// Higher z-order sorts first.
	@Override
	public int compareTo(LayerTypeEntity o)
	{
		// A null argument returns 1, ranking this layer type after it. Equal z-orders return 0
		// even when ids differ, so a sorted set keeps only one of two layer types with the same
		// z-order.
		if (o == null)
		{
			return 1;
		}
		// For example, zOrder 5 against 2 returns -1, placing the 5 first.
		if (this.zOrder > o.zOrder)
		{
			return -1;
		}
		if (this.zOrder == o.zOrder)
		{
			return 0;
		}
		return 1;
	}
}
