/*
 * Persists a language of a repository in table user_language, with a display name, a locale
 * string, an iso value, a default flag and a hyphenation dictionary string. Its id and random uuid
 * define equality, which the title lookup in LayerTypeEntity and LanguageLayerEntity.equals depend
 * on. The name, hyphenation dictionary and uuid getters return their values through
 * EmptyString.value.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.UUID;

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
@Table(name = "user_language")
public class LanguageEntity implements Serializable
{

	@Id
	@Column(name = "id")
	@TableGenerator(name = "Language", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "USER_LANGUAGE", initialValue = 0)
	@GeneratedValue(generator = "Language")
	private long id;
	@Column(name = "uuid")
	private String uuid;
	@Column(name = "language_name")
	private String name = "";
	/**
	 * Holds the locale that getLocale and setLocale read and write, stored in column ikon; new
	 * instances start with FLAG_GREAT_BRITAIN.
	 */
	@Column(name = "ikon")
	private String ikon = "FLAG_GREAT_BRITAIN";
	@Column(name = "iso")
	private String iso;
	@Column(name = "is_default")
	private boolean defaultLanguage = false;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "fk_repository")
	private RepositoryEntity repositoryEntity;
	/**
	 * Read-only copy of fk_repository; only repositoryEntity writes the column.
	 */
	@Column(name = "fk_repository", insertable = false, updatable = false)
	private Long repositoryID;
	@Column(name = "hyphen_dict")
	private String hyphenationDictionary = null;

	public LanguageEntity()
	{
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Calls this() first so the instance gets a uuid; the locale argument goes into ikon.
	 */
	public LanguageEntity(String name, String locale, String hyphDict)
	{
		this();
		this.name = name;
		this.ikon = locale;
		this.hyphenationDictionary = hyphDict;
	}

	public boolean isDefaultLanguage()
	{
		return defaultLanguage;
	}

	public void setDefaultLanguage(boolean isDefault)
	{
		defaultLanguage = isDefault;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getLocale()
	{
		return ikon;
	}

	public void setLocale(String locale)
	{
		this.ikon = locale;
	}

	public String getName()
	{
		return EmptyString.value(name);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public RepositoryEntity getRepositoryEntity()
	{
		return repositoryEntity;
	}

	public void setRepositoryEntity(RepositoryEntity repositoryEntity)
	{
		this.repositoryEntity = repositoryEntity;
	}

	public String getHyphenationDictionary()
	{
		return EmptyString.value(hyphenationDictionary);
	}

	public void setHyphenationDictionary(String hypDict)
	{
		this.hyphenationDictionary = hypDict;
	}

	public String getUuid()
	{
		return EmptyString.value(uuid);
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
		final LanguageEntity other = (LanguageEntity) obj;
		// An unsaved language has id 0, so two new instances are told apart only by their uuids.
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
		int hash = 7;
		// Uses the same id and uuid as equals, with the 64-bit id folded to an int by XOR of its
		// halves, so the hash changes once the id is generated.
		hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

}
