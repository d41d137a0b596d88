/*
 * Holds the title of one list in one language and links a ListEntity and a LanguageEntity. There
 * is only a no-argument constructor, so the title and both links are set through setters. JPA
 * writes fk_list and fk_language from those links, and the title getter passes the field through
 * EmptyString.value.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;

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
@Table(name = "language_list")
public class ListLanguageEntity implements Serializable {

    /**
     * Ids are drawn from the id_gen row whose table_id is LANGUAGE_LIST.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ListLanguage", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "LANGUAGE_LIST", initialValue = 0)
    @GeneratedValue(generator = "ListLanguage")
    private long id;
    @Column(name = "title")
    private String title;
    /**
     * This association writes fk_list, and LAZY lets the list load only when it is used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_list")
    private ListEntity listEntity;
    /**
     * This read-only mirror of fk_list is filled on load. setListEntity does not change it.
     */
    @Column(name = "fk_list", insertable = false, updatable = false)
    private Long listID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_language")
    private LanguageEntity languageEntity;
    @Column(name = "fk_language", insertable = false, updatable = false)
    private Long languageID;

    /**
     * No uuid and no translated flag exist for this row; every field stays at its default until a
     * setter is called.
     */
    public ListLanguageEntity() {
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the title through EmptyString.value rather than the raw field.
     */
    public String getTitle() {
        return EmptyString.value(title);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ListEntity getListEntity() {
        return listEntity;
    }

    public void setListEntity(ListEntity listEntity) {
        this.listEntity = listEntity;
    }

    public LanguageEntity getLanguageEntity() {
        return languageEntity;
    }

    public void setLanguageEntity(LanguageEntity languageEntity) {
        this.languageEntity = languageEntity;
    }
}
