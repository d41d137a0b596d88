/*
 * Carries one page of results plus the paging numbers the client needs to ask for the next page.
 * NON_NULL can only drop data here, because the three numeric fields are primitives and always
 * appear, as 0 when never set.
 */
package se.pelrabex.ejb.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a list: the items from startAt on, at most maxResults of them, out of total.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaginationResponse implements Serializable {

    @JsonProperty("total") private long total;
    @JsonProperty("startAt") private int startAt;
    @JsonProperty("maxResults") private int maxResults;
    /**
     * Wildcard element type, so any kind of item list can be returned in the same envelope.
     */
    @JsonProperty("data") private List<?> data;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

}
