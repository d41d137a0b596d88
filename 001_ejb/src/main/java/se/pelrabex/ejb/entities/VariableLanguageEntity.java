/*
 * A JPA entity that stores one row of language_repository_variable: the title of a variable in one
 * language, linked lazily to its VariableEntity and carrying the language as a plain id. Two rows
 * count as equal when they share a variable and a language id, so the variable must be set before
 * equals or hashCode is called.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Objects;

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
@Table(name = "language_repository_variable")
public class VariableLanguageEntity implements Serializable
{

    /**
     * Ids come from the id_gen table, from the row whose table_id is LANGUAGE_REPOSITORY_VARIABLE,
     * and the generator advances that row's id counter.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(initialValue = 0, name = "VariableLanguage", pkColumnValue = "LANGUAGE_REPOSITORY_VARIABLE", pkColumnName = "table_id", table = "id_gen", valueColumnName = "id")
    @GeneratedValue(generator = "VariableLanguage")
    private long id;
    @JoinColumn(name = "fk_repository_variable")
    @ManyToOne(fetch = FetchType.LAZY)
    private VariableEntity variable;
    /**
     * This is a read-only mirror of the same foreign-key column as variable, so only the variable
     * relation writes fk_repository_variable.
     */
    @Column(name = "fk_repository_variable", insertable = false, updatable = false)
    private Long variableID;
    @Column(name = "fk_language")
    private Long languageID;
    @Column(name = "title")
    private String title;

    public VariableLanguageEntity()
    {
    }

    public VariableLanguageEntity(VariableEntity variable, long languageID)
    {
        this.variable = variable;
        this.languageID = languageID;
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
     * Returns a primitive, so languageID must have been set: a row built with the no-argument
     * constructor and never given a language id fails here on unboxing.
     */
    public long getLanguageID()
    {
        return languageID;
    }

    public void setLanguageID(long languageID)
    {
        this.languageID = languageID;
    }

    public String getTitle()
    {
        return (EmptyString.value(title));
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public VariableEntity getVariable()
    {
        return variable;
    }

    public void setVariable(VariableEntity variable)
    {
        this.variable = variable;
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
        final VariableLanguageEntity other = (VariableLanguageEntity) obj;
        // Dereferences this.variable directly, so comparing an instance whose variable is null
        // throws instead of returning false.
        if (!this.variable.equals(other.variable))
        {
            return false;
        }
        if (!Objects.equals(this.languageID, other.languageID))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 83 * hash + (int) (this.variable.getId() ^ (this.variable.getId()
                >>> 32));
        // Folds the upper 32 bits into the lower ones before truncating: for languageID
        // 0x1_00000005, v >>> 32 is 1, v ^ 1 is 0x1_00000004, and the int cast gives 4.
        hash = 83 * hash + (int) (this.languageID ^ (this.languageID
                >>> 32));
        return hash;
    }
}
