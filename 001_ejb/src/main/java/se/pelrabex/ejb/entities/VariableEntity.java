/*
 * Persists one repository variable: a key, value and type stored against a repository id, with its
 * titles kept per language in VariableLanguageEntity rows. The getters for key, value and type
 * pass the stored text through EmptyString.value, while equals and hashCode use the raw fields.
 * getTitle and setTitle look up titles by numeric language id, and setTitle creates a language row
 * when none exists. Like SymbolEntity it implements HistoryEnabled with a history path and an
 * edited flag.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name="repository_variable")
public class VariableEntity implements Serializable, HistoryEnabled {
	@Id
	@Column(name="id")
	@TableGenerator(name="Variable", 
					table="id_gen", 
					pkColumnName="table_id", 
					valueColumnName="id", 
					pkColumnValue="REPOSITORY_VARIABLE", 
					initialValue=0)
	@GeneratedValue(generator="Variable")
	private long id;
	
	@Column(name="var_key")
	private String key;
	
	@Column(name="var_value")
	private String value;
	
	@Column(name="var_type")
	private String type;
	
	/**
	 * A writable plain column rather than a relationship, so the repository is identified here
	 * only by its number.
	 */
	@Column(name="fk_repository")
	private Long repositoryID;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="last_modified")
	private Date lastModified = new Date();
	
	
	/*HISTORY*/
	@Column(name = "history_path")
	private String historyPath;
	
	/**
	 * Starts true, marking a new variable as edited.
	 */
	@Column(name = "history_edited")
	private boolean historyEdited = true;
	
	/**
	 * Cascade ALL persists the title rows that setTitle creates together with the variable.
	 */
	@OneToMany(mappedBy = "variable", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	private Collection<VariableLanguageEntity> language = new ArrayList<VariableLanguageEntity>(0);
	
	/**
	 * Used by the persistence provider when loading; key, value and repository are then filled
	 * from the row.
	 */
	public VariableEntity() {
		
	}

	/**
	 * The repository id is boxed into the Long field; the id stays 0 until the generator assigns
	 * it on persist.
	 */
	public VariableEntity(long repositoryID, String key) {
		this.repositoryID = repositoryID;
		this.key = key;
	}

	
	public String getHistoryPath() {
		return historyPath;
	}

	public void setHistoryPath(String historyPath) {
		this.historyPath = historyPath;
	}

	public boolean isHistoryEdited() {
		return historyEdited;
	}

	public void setHistoryEdited(boolean historyEdited) {
		this.historyEdited = historyEdited;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public String getType() {
		return EmptyString.value(type);
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return EmptyString.value(key);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return EmptyString.value(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getRepositoryID() {
		return repositoryID;
	}

	public void setRepositoryID(Long repositoryID) {
		this.repositoryID = repositoryID;
	}

	public Collection<VariableLanguageEntity> getLanguages() {
		return language;
	}

	public void setLanguages(Collection<VariableLanguageEntity> languages) {
		this.language = languages;
	}	
	
	/**
	 * Matches on id, key and repository id; repository ids are first compared by reference so two
	 * nulls match, then by equals because distinct Long objects with the same value are not the
	 * same reference.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final VariableEntity other = (VariableEntity) obj;
		if (this.id != other.id) {
			return false;
		}
		if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
			return false;
		}
		if (this.repositoryID != other.repositoryID && (this.repositoryID == null || !this.repositoryID.equals(other.repositoryID))) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes exactly the fields equals compares. Example: id 0 with null key and repository gives
	 * 79*(79*(79*3)) = 1479117.
	 */
	public int hashCode() {
		int hash = 3;
		hash = 79 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 79 * hash + (this.key != null ? this.key.hashCode() : 0);
		hash = 79 * hash + (this.repositoryID != null ? this.repositoryID.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns the title of the first entry with a matching language id, or null when none matches.
	 */
	public String getTitle(long languageID) {
		for(VariableLanguageEntity lang : language) {
			if(languageID == lang.getLanguageID()) {
				return lang.getTitle();
			}
		}
		return null;
	}
	
	public void setTitle(long languageID, String title) {
		VariableLanguageEntity lang = null;
		// The loop does not stop early, so if several entries share the language id the last one
		// is the one updated.
		for(VariableLanguageEntity existing : language) {
			if(languageID == existing.getLanguageID()) {
				lang = existing;
			}
		}
		
		// Example: with titles for language ids 1 and 2, setTitle(3, x) finds nothing, adds a new
		// entry for 3 to the collection and sets its title, while setTitle(2, x) overwrites the
		// existing entry instead.
		if(lang == null) {
			lang = new VariableLanguageEntity(this, languageID);
			language.add(lang);
		}
		lang.setTitle(title);
	}
}
