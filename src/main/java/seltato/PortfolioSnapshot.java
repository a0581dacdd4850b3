/*
 * Copies a portfolio's id, type and creation and modification dates once at construction, then
 * carries priority, timeout, size and limit that callers set afterwards.
 */
package seltato;

import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioSnapshot {

    private Long portfolioId;
    private int portfolioType;
    private Date createdDate;
    private Date modifiedDate;

    /**
     * These four stay zero until set, because the constructor never assigns them.
     */
    private int priority;
    private long timeout;
    private int size;
    private int limit;

    /**
     * Constructor
     *
     * @param portfolio the persistent portfolio
     */
    public PortfolioSnapshot(final WorkflPortfolio portfolio) {
        // Dereferences portfolio directly, so a null portfolio throws NullPointerException; each
        // getter is read only once, never refreshed.
        portfolioId = portfolio.getEntityId();
        portfolioType = portfolio.getPortfolioType();
        createdDate = portfolio.getCreatedDate();
        modifiedDate = portfolio.getModifiedDate();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
