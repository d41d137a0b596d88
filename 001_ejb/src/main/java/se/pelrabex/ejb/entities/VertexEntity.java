/*
 * A JPA entity for one vertex of a chart model, kept in the vertex table: its rectangle, label
 * font and colour, display flags, image, optional colour transforms, and links to its model,
 * symbol and layer. Each vertex owns a cascaded collection of BoundsEntity rows, which
 * getLabelBounds searches for a rectangle specific to a language, falling back to the vertex's own
 * rectangle. Incoming and outgoing EdgeEntity collections are mapped from the edge side. A new
 * vertex gets a random UUID and default label settings in its no-argument constructor, and
 * identity rests on the pair of generated id and UUID. It also keeps a history path and an edited
 * flag for HistoryEnabled.
 */
package se.pelrabex.ejb.entities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import se.pelrabex.ejb.EmptyString;

@Entity
@Table(name = "vertex")
public class VertexEntity implements Serializable, HistoryEnabled
{

    @Id
    @Column(name = "id")
    @TableGenerator(initialValue = 0, name = "Vertex", pkColumnValue = "VERTEX", pkColumnName = "table_id", table = "id_gen", valueColumnName = "id")
    @GeneratedValue(generator = "Vertex")
    private long id;
    @Column(name = "uuid")
    private String uuid;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbolEntity;
    /**
     * The same fk_symbol column as symbolEntity, mapped read-only so that only the relation writes
     * it. modelID and layerID below follow the same pattern.
     */
    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;
    @Column(name = "bounds_x")
    private int x;
    @Column(name = "bounds_y")
    private int y;
    @Column(name = "bounds_width")
    private int width;
    @Column(name = "bounds_height")
    private int height;
    @Column(name = "txt_font")
    private String labelTextFont;
    @Column(name = "txt_style")
    private int labelTextStyle;
    @Column(name = "txt_size")
    private int labelTextSize;
    /**
     * Holds a packed ARGB int as returned by Color.getRGB; the default black is 0xFF000000, which
     * is -16777216 as a signed int.
     */
    @Column(name = "txt_color")
    private int labelTextColor;
    @Column(name = "do_owner")
    private boolean owningDataObject;
    @Column(name = "z_order")
    private int zOrder;
    @Column(name = "is_breakdown_symbol")
    private boolean breakDownSymbol = false;
    @Column(name = "image_name")
    private String imageName;
    @Column(name = "show_label")
    private boolean showLabel = true;
    @Column(name = "lock_label")
    private boolean lockLabel = false;
    @Column(name = "center_label")
    private boolean centerLabel = false;
    @Column(name = "manual_label_color")
    private boolean manualLabelColor = false;
    @Column(name = "lock_proportions")
    private boolean lockProportions = false;
    @Column(name = "size_ratio")
    private float sizeRatio = 1;
    /**
     * These transform fields are boxed, so their columns may hold null, unlike the primitive
     * fields above.
     */
    @Column(name = "transform_rgb")
    private Integer transformRGB;
    @Column(name = "transform_hue")
    private Float transformHue;
    @Column(name = "transform_sat")
    private Float transformSat;
    @Column(name = "transform_br")
    private Float transformBr;
    @Column(name = "elidable")
    private boolean elidable;
    @Column(name = "locked")
    private boolean locked;
    @Column(name = "border")
    private String border;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity modelEntity;
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_layer")
    private LayerEntity layer;
    @Column(name = "fk_layer", insertable = false, updatable = false)
    private Long layerID;
    /**
     * BoundsEntity.vertexEntity owns the foreign key. Every persistence operation on the vertex
     * cascades to these rows, so removing a vertex removes its language-specific bounds too.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "vertexEntity")
    private Collection<BoundsEntity> boundsEntitites = new ArrayList<BoundsEntity>();
    /**
     * Edges that point to this vertex. The edge owns the column and nothing cascades, so edges are
     * persisted and removed on their own; outputs below works the same way from the
     * fromVertexEntity side.
     */
    @OneToMany(mappedBy = "toVertexEntity")
    private Collection<EdgeEntity> inputs = new ArrayList<EdgeEntity>();
    @OneToMany(mappedBy = "fromVertexEntity")
    private Collection<EdgeEntity> outputs = new ArrayList<EdgeEntity>();
    @Column(name = "history_path")
    private String historyPath;
    /**
     * Starts as true, so a newly built vertex reports itself as edited until something clears the
     * flag.
     */
    @Column(name = "history_edited")
    private boolean historyEdited = true;

    /**
     * Every instance, including one that JPA builds before it loads a row, first gets a fresh
     * random UUID and an 11-point plain Arial label in black; loaded column values then replace
     * them.
     */
    public VertexEntity()
    {
        uuid = UUID.randomUUID().toString();
        labelTextFont = "Arial";
        labelTextStyle = Font.PLAIN;
        labelTextColor = Color.BLACK.getRGB();
        labelTextSize = 11;
    }

    /**
     * Chains to the default constructor first, so the UUID and label defaults are set before the
     * model and symbol are attached.
     */
    public VertexEntity(ChartModelEntity model, SymbolEntity symbol)
    {
        this();
        modelEntity = model;
        symbolEntity = symbol;
    }

    public Collection<BoundsEntity> getBoundsEntitites()
    {
        return boundsEntitites;
    }

    public void setBoundsEntitites(Collection<BoundsEntity> boundsEntitites)
    {
        this.boundsEntitites = boundsEntitites;
    }
    
    public boolean isBreakDownSymbol()
    {
        return breakDownSymbol;
    }

    public void setBreakDownSymbol(boolean breakDownSymbol)
    {
        this.breakDownSymbol = breakDownSymbol;
    }

    public boolean isCenterLabel()
    {
        return centerLabel;
    }

    public void setCenterLabel(boolean centerLabel)
    {
        this.centerLabel = centerLabel;
        // Centring a label also unlocks it, so both flags can end up true only by calling
        // setLockLabel(true) afterwards. Passing false leaves lockLabel as it was.
        if (centerLabel)
        {
            setLockLabel(false);
        }
    }

    public boolean isElidable()
    {
        return elidable;
    }

    public void setElidable(boolean elidable)
    {
        this.elidable = elidable;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getBorder()
    {
        return border;
    }

    public void setBorder(String border)
    {
        this.border = border;
    }

    @Override
    public boolean isHistoryEdited()
    {
        return historyEdited;
    }

    @Override
    public void setHistoryEdited(boolean historyEdited)
    {
        this.historyEdited = historyEdited;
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

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public int getLabelTextColor()
    {
        return labelTextColor;
    }

    public void setLabelTextColor(int labelTextColor)
    {
        this.labelTextColor = labelTextColor;
    }

    public String getLabelTextFont()
    {
        return EmptyString.value(labelTextFont);
    }

    public void setLabelTextFont(String labelTextFont)
    {
        this.labelTextFont = labelTextFont;
    }

    public int getLabelTextSize()
    {
        return labelTextSize;
    }

    public void setLabelTextSize(int labelTextSize)
    {
        this.labelTextSize = labelTextSize;
    }

    public int getLabelTextStyle()
    {
        return labelTextStyle;
    }

    public void setLabelTextStyle(int labelTextStyle)
    {
        this.labelTextStyle = labelTextStyle;
    }

    public LayerEntity getLayer()
    {
        return layer;
    }

    public void setLayer(LayerEntity layer)
    {
        this.layer = layer;
    }

    public boolean isLockLabel()
    {
        return lockLabel;
    }

    public void setLockLabel(boolean lockLabel)
    {
        this.lockLabel = lockLabel;
    }

    public boolean isLockProportions()
    {
        return lockProportions;
    }

    public void setLockProportions(boolean lockProportions)
    {
        this.lockProportions = lockProportions;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isManualLabelColor()
    {
        return manualLabelColor;
    }

    public void setManualLabelColor(boolean manualLabelColor)
    {
        this.manualLabelColor = manualLabelColor;
    }

    public ChartModelEntity getModelEntity()
    {
        return modelEntity;
    }

    public void setModelEntity(ChartModelEntity modelEntity)
    {
        this.modelEntity = modelEntity;
    }

    public boolean isOwningDataObject()
    {
        return owningDataObject;
    }

    public void setOwningDataObject(boolean owningDataObject)
    {
        this.owningDataObject = owningDataObject;
    }

    public boolean isShowLabel()
    {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel)
    {
        this.showLabel = showLabel;
    }

    public float getSizeRatio()
    {
        return sizeRatio;
    }

    public void setSizeRatio(float sizeRatio)
    {
        this.sizeRatio = sizeRatio;
    }

    public SymbolEntity getSymbolEntity()
    {
        return symbolEntity;
    }

    public void setSymbolEntity(SymbolEntity symbolEntity)
    {
        this.symbolEntity = symbolEntity;
    }

    public Float getTransformBr()
    {
        return transformBr;
    }

    public void setTransformBr(Float transformBr)
    {
        this.transformBr = transformBr;
    }

    public Float getTransformHue()
    {
        return transformHue;
    }

    public void setTransformHue(Float transformHue)
    {
        this.transformHue = transformHue;
    }

    public Integer getTransformRGB()
    {
        return transformRGB;
    }

    public void setTransformRGB(Integer transformRGB)
    {
        this.transformRGB = transformRGB;
    }

    public Float getTransformSat()
    {
        return transformSat;
    }

    public void setTransformSat(Float transformSat)
    {
        this.transformSat = transformSat;
    }

    public String getUuid()
    {
        return EmptyString.value(uuid);
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getzOrder()
    {
        return zOrder;
    }

    public void setzOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    public Collection<EdgeEntity> getInputs()
    {
        return inputs;
    }

    public void setInputs(Collection<EdgeEntity> inputs)
    {
        this.inputs = inputs;
    }

    public Collection<EdgeEntity> getOutputs()
    {
        return outputs;
    }

    public void setOutputs(Collection<EdgeEntity> outputs)
    {
        this.outputs = outputs;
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
        final VertexEntity other = (VertexEntity) obj;
        if (this.id != other.id)
        {
            return false;
        }
        // Compares UUIDs null-safely: two null UUIDs match, and a null one never matches a
        // non-null one.
        if ((this.uuid == null) ? (other.uuid != null)
                : !this.uuid.equals(other.uuid))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // The id is part of the hash, so the hash of a new vertex, whose id is 0, changes once the
        // generator assigns an id on persist; a vertex kept in a hash-based collection across that
        // moment is filed under its old hash.
        hash = 47 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 47 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    /**
     * Builds a new Font on each call from the three stored label fields, going through
     * getLabelTextFont rather than reading the field directly.
     */
    public Font getFont()
    {
        return new Font(getLabelTextFont(),
                getLabelTextStyle(),
                getLabelTextSize());
    }

    /**
     * The inverse of getFont: it splits the font into name, style bits and integer point size.
     * Colour is not part of a Font and stays unchanged.
     */
    public void setFont(Font font)
    {
        setLabelTextFont(font.getName());
        setLabelTextStyle(font.getStyle());
        setLabelTextSize(font.getSize());
    }

    /**
     * Uses the first BoundsEntity whose language equals lang, and otherwise falls back to the
     * vertex's own rectangle, so a language without its own entry shares the vertex bounds.
     */
    public Rectangle getLabelBounds(LanguageEntity lang)
    {
        BoundsEntity b = findBounds(lang);
        return b != null ? b.getBounds() : getBounds();
    }

    public void setBoundsWithoutAffectingLabel(Rectangle bounds)
    {
        setBoundsWithoutAffectingLabel(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Writes only the four bounds fields and leaves every BoundsEntity alone, so language-specific
     * label rectangles keep their old positions when the vertex moves or resizes.
     */
    public void setBoundsWithoutAffectingLabel(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns a new Rectangle each time, so changing the result does not move the vertex; use
     * setBoundsWithoutAffectingLabel to store a change.
     */
    public Rectangle getBounds()
    {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }
    
    /**
     * A linear scan over the lazily loaded bounds collection that returns the first match. It
     * calls equals on each entry's language, so every BoundsEntity needs a non-null language.
     */
    private BoundsEntity findBounds(LanguageEntity lang)
    {
        for(BoundsEntity b : getBoundsEntitites())
        {
            if(b.getLanguageEntity().equals(lang))
            {
                return b;
            }
        }
        return null;
    }    
}
