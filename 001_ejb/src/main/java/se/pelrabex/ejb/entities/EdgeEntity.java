/*
 * A JPA entity that stores one edge of a chart model, running from one vertex entity to another.
 * It holds the edge's label styling, its bend points, and display flags. Per-language titles and
 * label bounds, and user data looked up by uuid, live in child rows that cascade all operations
 * from the edge. Bend points are kept in a single comma-separated column, and getControlPoints and
 * setControlPoints convert them through parsePoints and formatPoints. Each vertex and model link
 * is mapped twice: the relation object writes the foreign key, and a read-only Long field mirrors
 * the same column.
 */
package se.pelrabex.ejb.entities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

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
@Table(name="edge")
public class EdgeEntity implements Serializable, HistoryEnabled{

	/**
	 * The key comes from the id_gen table, from the row whose table_id is EDGE.
	 * ExtensionDocumentEntity draws from the same table but uses its own row.
	 */
	@Id
	@Column(name="id")
	@TableGenerator(name="Edge", 
			table="id_gen", 
			pkColumnName="table_id",
			valueColumnName="id", 
			pkColumnValue="EDGE",
			initialValue=0)
	@GeneratedValue(generator="Edge")
	private long id;
	
	/**
	 * Every new instance gets this default router id. A loaded row overwrites it with the stored
	 * column value.
	 */
	@Column(name="router_id")
	private String routerID = "se.pelrabex.mt.router.def.router";
	
	@Column(name="uuid")
	private String uuid;
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="from_vertex")
	private VertexEntity fromVertexEntity;
	
	/**
	 * This field is read-only (insertable and updatable are false), so only fromVertexEntity
	 * writes from_vertex. The value reflects the database after a load, not after a call to
	 * setFromVertexEntity.
	 */
	@Column(name="from_vertex", insertable=false, updatable=false)
	private Long fromVertexID;
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="to_vertex")
	private VertexEntity toVertexEntity;
	
	@Column(name="to_vertex", insertable=false, updatable=false)
	private Long toVertexID;
	
	/**
	 * The bend points are stored as "x1,y1,x2,y2,..." with no spaces. Use getControlPoints and
	 * setControlPoints to read and write them rather than this raw string.
	 */
	@Column(name="points")
	private String points;
	
	/**
	 * EdgeUserDataEntity owns the link through its edgeEntity field. Entries are told apart by
	 * uuid, and getUserData, setUserData and removeUserData each search this list one entry at a
	 * time.
	 */
	@OneToMany(mappedBy="edgeEntity", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	private List<EdgeUserDataEntity> userDataEntities = new ArrayList<EdgeUserDataEntity>();
	
	@Column(name="edge_type")
	private String edgeType;
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="fk_model")
	private ChartModelEntity modelEntity;
	
	@Column(name="fk_model", insertable=false, updatable=false)
	private Long modelID;
	
	@Column(name="txt_font")
	private String labelTextFont;
	
	@Column(name="txt_style")
	private int labelTextStyle;
	
	@Column(name="txt_size")
	private int labelTextSize;
	
	@Column(name="txt_color")
	private int labelTextColor;
	
	@Column(name="manual_label_color")
	private boolean manualLabelColor = false;
	
	@Column(name="z_order")
	private int zOrder;
	
	@Column(name="history_path")
	private String historyPath;
	
	/**
	 * New edges start out marked as edited.
	 */
	@Column(name="history_edited")
	private boolean historyEdited = true;
	
	@OneToMany(mappedBy="edgeEntity", cascade= CascadeType.ALL, fetch=FetchType.LAZY)
	private Collection<BoundsEntity> boundsEntitites = new ArrayList<BoundsEntity>();
	
	@OneToMany(mappedBy="edgeEntity", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
	private Collection<EdgeLanguageEntity> languages = new ArrayList<EdgeLanguageEntity>();
	
	@Column(name="hide_arrows")
	private boolean hideArrows = false;
	
	@Column(name="rotate_label")
	private boolean rotateLabel = false;
	
	@Column(name="stroke")
	private String stroke;
	
	
	/**
	 * A fresh random uuid lets equals and hashCode tell unsaved edges apart while their ids are
	 * all still 0. The label defaults to Arial, plain, size 11, black, with the color kept as the
	 * packed RGB int of Color.BLACK.
	 */
	public EdgeEntity(){
		uuid = UUID.randomUUID().toString();
		labelTextFont = "Arial";
		labelTextStyle = Font.PLAIN;
		labelTextColor = Color.BLACK.getRGB();
		labelTextSize = 11;
	}
	public EdgeEntity(ChartModelEntity model, VertexEntity from,
			VertexEntity to, String type) {
		// Calling this() first gives typed edges the same uuid and label defaults as the no-arg
		// constructor.
		this();
		modelEntity = model;
		edgeType = type;
		fromVertexEntity = from;
		toVertexEntity = to;
	}
	
	public boolean getRotateLabel(){
		return rotateLabel;
	}
	public void setRotateLabel(boolean rotate){
		this.rotateLabel = rotate;
	}
	
	public Collection<BoundsEntity> getBoundsEntitites() {
		return boundsEntitites;
	}
	public void setBoundsEntitites(Collection<BoundsEntity> boundsEntitites) {
		this.boundsEntitites = boundsEntitites;
	}
	
	/**
	 * The string is parsed again on every call, so each call returns a new unmodifiable list.
	 * Changes must go through setControlPoints. A malformed stored string throws
	 * IllegalArgumentException.
	 */
	public List<Point> getControlPoints() {
		return parsePoints(points);
	}
	public void setControlPoints(List<Point> controlPoints) {
		this.points = formatPoints(controlPoints);
	}
	
	/**
	 * The pattern matches one or more pairs of optionally negative integers, joined by commas.
	 * Because a full match always has an even number of values, coords[i+1] in parsePoints is
	 * always in range.
	 */
	private static final Pattern POINTS_PATTERN = Pattern.compile("(-?\\d+,-?\\d+)(,-?\\d+,-?\\d+)*");
	
	/**
	 * Parses a comma separated list of x,y coordinate pairs.
	 */
	public static List<Point> parsePoints(String points) {
		// Null and empty both give an immutable empty list. So an empty list written by
		// formatPoints as "" reads back as empty.
		if (points == null) {
			return Collections.emptyList();
		}
		if (points.isEmpty()) {
			return Collections.emptyList();
		}
		// For example, "10,-5,30,20" matches and yields (10,-5) and (30,20), while "10,20,30"
		// fails and throws. The pattern accepts any number of digits, so a value beyond int range
		// passes this check and then fails in Integer.parseInt with NumberFormatException.
		if (!POINTS_PATTERN.matcher(points).matches()) {
			throw new IllegalArgumentException("invalid list of points: '"+points+"'");
		}
		List<Point> result = new ArrayList<Point>();
		String[] coords = points.split(",");
		for (int i = 0; i < coords.length; i+=2) {
			int x = Integer.parseInt(coords[i]);
			int y = Integer.parseInt(coords[i+1]);
			result.add(new Point(x, y));
		}
		return Collections.unmodifiableList(result);
	}
	
	/**
	 * Formats points as a comma separated list of x,y coordinate pairs.
	 */
	public static String formatPoints(List<Point> points) {
		// A null list gives a null column, but an empty list gives "".
		if (points == null) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		// The flag marks the first point, so commas go only between pairs: [(1,2),(3,4)] becomes
		// "1,2,3,4".
		boolean virgin = true;
		for (Point p : points) {
			if (!virgin) {
				builder.append(",");
			}
			builder.append(p.x).append(",").append(p.y);
			virgin = false;
		}
		return builder.toString();
	}
	
	public String getEdgeType() {
		return edgeType;
	}
	public void setEdgeType(String edgeType) {
		this.edgeType = edgeType;
	}
	public VertexEntity getFromVertexEntity() {
		return fromVertexEntity;
	}
	public void setFromVertexEntity(VertexEntity fromVertexEntity) {
		this.fromVertexEntity = fromVertexEntity;
	}
	public boolean isHideArrows() {
		return hideArrows;
	}
	public void setHideArrows(boolean hideArrows) {
		this.hideArrows = hideArrows;
	}
	@Override
	public boolean isHistoryEdited() {
		return historyEdited;
	}
	@Override
	public void setHistoryEdited(boolean historyEdited) {
		this.historyEdited = historyEdited;
	}
	@Override
	public String getHistoryPath() {
		return historyPath;
	}
	@Override
	public void setHistoryPath(String historyPath) {
		this.historyPath = historyPath;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getLabelTextColor() {
		return labelTextColor;
	}
	public void setLabelTextColor(int labelTextColor) {
		this.labelTextColor = labelTextColor;
	}
	public String getLabelTextFont() {
		return EmptyString.value(labelTextFont);
	}
	public void setLabelTextFont(String labelTextFont) {
		this.labelTextFont = labelTextFont;
	}
	public int getLabelTextSize() {
		return labelTextSize;
	}
	public void setLabelTextSize(int labelTextSize) {
		this.labelTextSize = labelTextSize;
	}
	public Collection<EdgeLanguageEntity> getLanguages() {
		return languages;
	}
	public void setLanguages(Collection<EdgeLanguageEntity> languages) {
		this.languages = languages;
	}
	public boolean isManualLabelColor() {
		return manualLabelColor;
	}
	public void setManualLabelColor(boolean manualLabelColor) {
		this.manualLabelColor = manualLabelColor;
	}
	public ChartModelEntity getModelEntity() {
		return modelEntity;
	}
	public void setModelEntity(ChartModelEntity modelEntity) {
		this.modelEntity = modelEntity;
	}
	public String getRouterID() {
		return EmptyString.value(routerID);
	}
	public void setRouterID(String routerID) {
		this.routerID = routerID;
	}
	public VertexEntity getToVertexEntity() {
		return toVertexEntity;
	}
	public void setToVertexEntity(VertexEntity toVertexEntity) {
		this.toVertexEntity = toVertexEntity;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public int getzOrder() {
		return zOrder;
	}
	public void setzOrder(int zOrder) {
		this.zOrder = zOrder;
	}
	public int getLabelTextStyle() {
		return labelTextStyle;
	}
	public void setLabelTextStyle(int labelTextStyle) {
		this.labelTextStyle = labelTextStyle;
	}
	public List<EdgeUserDataEntity> getUserDataEntities() {
		return userDataEntities;
	}
	public void setUserDataEntities(List<EdgeUserDataEntity> userDataEntities) {
		this.userDataEntities = userDataEntities;
	}
	
	public String getStroke() {
		return stroke;
	}
	public void setStroke(String stroke) {
		this.stroke = stroke;
	}
	
	/**
	 * Two edges are equal only if they have the exact same runtime class, the same id and the same
	 * uuid. Other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final EdgeEntity other = (EdgeEntity) obj;
		if (this.id != other.id) {
			return false;
		}
		if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The 64-bit id is folded into an int by xoring its high and low halves, then combined
		// with the uuid hash using factor 59.
		hash = 59 * hash + (int) (this.id ^ (this.id >>> 32));
		hash = 59 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}

	/**
	 * Get user data.
	 */
	public String getUserData(String uuid){
		// The first entry whose uuid matches wins. If none matches, the result is null.
		for(EdgeUserDataEntity userData : userDataEntities){
			if(userData.getUuid().equals(uuid))
				return userData.getData();
		}
		return null;
	}
	/**
	 * Set user data.
	 */
	public void setUserData(String uuid, String content){
		// An existing entry is updated in place; otherwise a new child bound to this edge is
		// appended and saved by the cascade. Used alone, this keeps at most one entry per uuid.
		for(EdgeUserDataEntity userData : userDataEntities){
			if(userData.getUuid().equals(uuid)){
				userData.setData(content);
				return;
			}
		}
		userDataEntities.add(new EdgeUserDataEntity(this, uuid, content));
	}
	/**
	 * Remove user data.
	 */
	public EdgeUserDataEntity removeUserData(String uuid){
		// Removing through the iterator avoids a ConcurrentModificationException. The removed
		// entity is returned, or null if no uuid matched.
		for(Iterator<EdgeUserDataEntity> it = userDataEntities.iterator(); it.hasNext();){
			EdgeUserDataEntity data = it.next();
			if(data.getUuid().equals(uuid)){
				it.remove();
				return data;
			}
		}
		return null;
	}
	/**
	 * Return title in specified language
	 */
	public String getTitle(LanguageEntity lang){
		// With no row for the language, the result is "" rather than null.
		for(EdgeLanguageEntity l : languages){
			if(l.getLanguageEntity().equals(lang))
				return l.getTitle();
		}
		return "";
	}
	public Rectangle getLabelBounds(LanguageEntity lang){
		// The result is never null on the bounds side, because findBounds creates missing bounds.
		// So this getter can add a new BoundsEntity to the collection as a side effect.
		return findBounds(lang).getBounds();
	}
	/**
	 * Finds the bounds for the given language, creating them if missing.
	 */
	private BoundsEntity findBounds(LanguageEntity lang){
		BoundsEntity be = null;
		// The loop does not stop early, so if several bounds share a language, the last one wins.
		for(BoundsEntity b: getBoundsEntitites()){
			if(b.getLanguageEntity().equals(lang))
				be = b;
		}
		if(be==null){
			be = new BoundsEntity(this, lang);
			getBoundsEntitites().add(be);
		}
		return be;
	}
}
