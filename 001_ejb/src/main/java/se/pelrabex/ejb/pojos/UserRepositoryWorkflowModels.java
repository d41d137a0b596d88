/*
 * Collects the ids of workflow models a user has as approver, reviewer or maintainer, in three
 * separate lists that start empty.
 */
package se.pelrabex.ejb.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserRepositoryWorkflowModels implements Serializable {

    private List<Long> approver = new ArrayList<>();
    private List<Long> reviewer = new ArrayList<>();
    private List<Long> maintainer = new ArrayList<>();

    /**
     * Appends without a duplicate check, so an id added twice appears twice.
     */
    public void addApproverModel(long modelId) {
        approver.add(modelId);
    }

    public void addReviewerModel(long modelId) {
        reviewer.add(modelId);
    }

    public void addMaintainerModel(long modelId) {
        maintainer.add(modelId);
    }

    public List<Long> getApprover() {
        return approver;
    }

    /**
     * Replaces the list object itself, so later add calls write into the caller's list, and a null
     * list makes them throw NullPointerException.
     */
    public void setApprover(List<Long> approver) {
        this.approver = approver;
    }

    public List<Long> getReviewer() {
        return reviewer;
    }

    public void setReviewer(List<Long> reviewer) {
        this.reviewer = reviewer;
    }

    public List<Long> getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(List<Long> maintainer) {
        this.maintainer = maintainer;
    }

}
