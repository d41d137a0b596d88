/*
 * Records one entry in a revision log for either a chart model or a symbol: who acted, why, a
 * message, the time, and optionally an SVG of the model and its workflow state. Each public
 * constructor goes through a private one that sets user, message, reason and the current time,
 * then attaches the model or symbol. setReason also derives whether the entry marks a new
 * revision, and the is methods classify entries from that flag and the reason. An entry can point
 * to another entry as its trigger. Equality and hashing use only the id.
 */
package se.pelrabex.ejb.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import se.pelrabex.ejb.EmptyString;
import se.pelrabex.mt.server.RevisionLogType;

@Entity
@Table(name = "revision_log_item")
public class RevisionLogEntity implements Serializable {

    @Id
    @Column(name = "id")
    @TableGenerator(name = "RevisionLog", table = "id_gen",
            pkColumnName = "table_id", valueColumnName = "id",
            pkColumnValue = "REVISION_LOG_ITEM", initialValue = 0)
    @GeneratedValue(generator = "RevisionLog")
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_model")
    private ChartModelEntity model;

    /**
     * Read-only view of the fk_model column, which the model link writes, giving the id as a plain
     * column value. The symbol, user and trigger id fields follow the same pattern.
     */
    @Column(name = "fk_model", insertable = false, updatable = false)
    private Long modelID;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_symbol")
    private SymbolEntity symbol;

    @Column(name = "fk_symbol", insertable = false, updatable = false)
    private Long symbolID;

    @Column(name = "log_message")
    private String message;

    @Column(name = "model_svg")
    private String modelSvg;

    @Column(name = "workflow_state")
    private String workflowState;

    @Enumerated(EnumType.STRING)
    @Column(name = "reason")
    private RevisionLogType reason;

    @Column(name = "is_new_revision")
    private boolean newRevision;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user")
    private UserEntity user;

    @Column(name = "fk_user", insertable = false, updatable = false)
    private String userID;

    /**
     * Self-reference to another entry in the same table, written through fk_trigger.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_trigger")
    private RevisionLogEntity trigger;

    @Column(name = "fk_trigger", insertable = false, updatable = false)
    private Long triggerID;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "rev_time")
    private Date timestamp;

    public RevisionLogEntity() {
    }

    /**
     * model must be non-null, because its workflow state is copied at construction; later changes
     * to the model's state are not reflected in this entry.
     */
    public RevisionLogEntity(UserEntity user, ChartModelEntity model, RevisionLogType reason, String message) {
        this(user, message, reason);
        this.model = model;
        setWorkflowState(model.getWorkflowState());
    }

    public RevisionLogEntity(UserEntity user, ChartModelEntity model, RevisionLogType reason, String message, String modelSvg) {
        this(user, message, reason);
        this.model = model;
        setModelSvg(modelSvg);
        setWorkflowState(model.getWorkflowState());
    }

    public RevisionLogEntity(UserEntity user, SymbolEntity symbol, RevisionLogType reason, String message) {
        this(user, message, reason);
        this.symbol = symbol;
    }

    /**
     * Stamps the entry with the current time. The reason is routed through setReason so that
     * newRevision is derived from it.
     */
    private RevisionLogEntity(UserEntity user, String message, RevisionLogType reason) {
        setUser(user);
        setMessage(message);
        setReason(reason);
        setTimestamp(new Date());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Passes the stored message through EmptyString.value before returning it.
     */
    public String getMessage() {
        return EmptyString.value(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getModelSvg() {
        return modelSvg;
    }

    public void setModelSvg(String modelSvg) {
        this.modelSvg = modelSvg;
    }

    public String getWorkflowState() {
        return workflowState;
    }

    public void setWorkflowState(String workflowState) {
        this.workflowState = workflowState;
    }

    public ChartModelEntity getModel() {
        return model;
    }

    public void setModel(ChartModelEntity model) {
        this.model = model;
    }

    public RevisionLogType getReason() {
        return reason;
    }

    /**
     * The three LOCKED reasons and CHANGES_IN_REVISION clear newRevision, and the four NEW reasons
     * set it. Any other reason leaves the earlier value, which is false on a fresh entry. A null
     * reason throws NullPointerException from the switch.
     */
    public void setReason(RevisionLogType reason) {
        this.reason = reason;
        switch (reason) {
            case LOCKED_MODEL_BY_USER:
            case LOCKED_SYMBOL_BY_USER:
            case LOCKED_SYMBOL_IN_MODEL:
            case CHANGES_IN_REVISION:
                this.newRevision = false;
                break;
            case NEW_MODEL_BY_USER:
            case NEW_MODEL_CONTAINS_SYMBOL:
            case NEW_SYMBOL_BY_USER:
            case NEW_MODEL_SYMBOL_RENAMED:
                this.newRevision = true;
                break;
        }
    }

    public SymbolEntity getSymbol() {
        return symbol;
    }

    public void setSymbol(SymbolEntity symbol) {
        this.symbol = symbol;
    }

    public boolean isNewRevision() {
        return newRevision;
    }

    /**
     * True for entries that are neither new revisions nor CHANGES_IN_REVISION. For example,
     * LOCKED_MODEL_BY_USER gives newRevision false, so this returns true, while NEW_SYMBOL_BY_USER
     * returns false.
     */
    public boolean isLockedRevision() {
        return !newRevision && reason != RevisionLogType.CHANGES_IN_REVISION;
    }

    public boolean isChangeInRevision() {
        return reason == RevisionLogType.CHANGES_IN_REVISION;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public RevisionLogEntity getTrigger() {
        return trigger;
    }

    public void setTrigger(RevisionLogEntity trigger) {
        this.trigger = trigger;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RevisionLogEntity other = (RevisionLogEntity) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds the long into an int by XOR of its two halves; id 3 gives 37 * 5 + 3 = 188.
        hash = 37 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

}
