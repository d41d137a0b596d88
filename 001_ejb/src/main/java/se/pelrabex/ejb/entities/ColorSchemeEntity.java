/*
 * Maps one row of the color_scheme table: a titled color scheme whose scheme data is kept in a
 * large text column, plus a flag that marks the default scheme. The fields are filled through
 * setters and written by JPA, and the generated id is the only value this class hands back.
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
@Table(name = "color_scheme")
public class ColorSchemeEntity implements Serializable {

    /**
     * Ids are drawn from the id_gen table, from the row whose table_id is COLOR_SCHEME, starting
     * from 0; getId returns 0 until JPA has assigned one.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "ColorScheme", table = "id_gen", pkColumnName = "table_id", valueColumnName = "id", pkColumnValue = "COLOR_SCHEME", initialValue = 0)
    @GeneratedValue(generator = "ColorScheme")
    private long id;
    @Column(name = "title")
    private String title;
    @Column(name = "is_default")
    private boolean defaultColorScheme = false;
    @Lob
    @Column(name = "scheme_data")
    private String schemeData;

    public ColorSchemeEntity() {
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefaultColorScheme(boolean defaultColorScheme) {
        this.defaultColorScheme = defaultColorScheme;
    }

    public void setSchemeData(String schemeData) {
        this.schemeData = schemeData;
    }
}
