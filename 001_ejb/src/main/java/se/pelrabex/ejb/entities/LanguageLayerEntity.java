/*
 * Stores the title of one layer type in one language in table language_layer, with a flag for
 * whether it has been translated. Both the layer type and language links are required. This entity
 * owns the link that LayerTypeEntity.languages maps by layerType, so LayerTypeEntity.getTitle
 * finds titles by scanning these rows.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "language_layer")
public class LanguageLayerEntity implements Serializable
{

	@Id
	@Column(name = "id", nullable = false)
	@TableGenerator(name = "LanguageLayer", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_LAYER", initialValue = 0)
	@GeneratedValue(generator = "LanguageLayer")
	private long id;
	@Basic(optional = false)
	@Column(name = "title")
	private String title;
	@JoinColumn(name = "fk_layer_type")
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private LayerTypeEntity layerType;
	/**
	 * Read-only copies of the foreign keys as primitive longs, filled on load; setLayerType and
	 * setLanguage do not change them.
	 */
	@Column(name = "fk_layer_type", insertable = false, updatable = false)
	private long layerTypeID;
	@JoinColumn(name = "fk_language")
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private LanguageEntity language;
	@Column(name = "fk_language", insertable = false, updatable = false)
	private long languageID;
	@Column(name = "translated")
	private boolean translated;

	public LanguageLayerEntity()
	{
	}

	/**
	 * Sets only this side of the link: the layer type's languages collection is not updated in
	 * memory, though the fk_layer_type column is written from this entity.
	 */
	public LanguageLayerEntity(String title, LayerTypeEntity layerType, LanguageEntity language)
	{
		this.title = title;
		this.language = language;
		this.layerType = layerType;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public LanguageEntity getLanguage()
	{
		return language;
	}

	public void setLanguage(LanguageEntity language)
	{
		this.language = language;
	}

	public LayerTypeEntity getLayerType()
	{
		return layerType;
	}

	public void setLayerType(LayerTypeEntity layerType)
	{
		this.layerType = layerType;
	}

	public String getTitle()
	{
		return EmptyString.value(title);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isTranslated()
	{
		return translated;
	}

	public void setTranslated(boolean b)
	{
		this.translated = b;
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
		final LanguageLayerEntity other = (LanguageLayerEntity) obj;
		// Equal only with the same id and equal layer type and language, so two unsaved entries
		// with id 0 for the same layer type and language compare equal.
		if (this.id != other.id)
		{
			return false;
		}
		// The reference check comes first so that two null links count as equal without calling
		// equals.
		if (this.layerType != other.layerType && (this.layerType == null || !this.layerType.equals(other.layerType)))
		{
			return false;
		}
		if (this.language != other.language && (this.language == null || !this.language.equals(other.language)))
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int hash = 7;
		hash = 97 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 97 * hash + (this.layerType != null ? this.layerType.hashCode() : 0);
		hash = 97 * hash + (this.language != null ? this.language.hashCode() : 0);
		return hash;
	}

}
