package seltato;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * A typed, optionally named value tied to a portfolio. Subclasses fix the type or set enabled
 * after this constructor returns.
 */
public class PortfolioEntry extends PortfolioHolder {
    private int type;
    private String name;
    private String description;
    protected boolean enabled;

    /**
     * Creates an entry without portfolio and name
     *
     * @param type the type as integer
     * @return the portfolio entry
     */
    public static PortfolioEntry ofType(int type) {
        // The casts select the three-argument create overload. Portfolio and name are both null.
        return create((WorkflPortfolio) null, type, (String)null);
    }

    /**
     * Creates an entry without name
     *
     * @param portfolio the portfolio
     * @param type the type as integer
     * @return the portfolio entry
     */
    public static PortfolioEntry ofTypeInPortfolio(WorkflPortfolio portfolio, int type) {
        // Name is null, so hasName depends on StringUtils.hasText for null.
        return create(portfolio, type, (String)null);
    }

    /**
     * Creates an entry
     *
     * @param portfolio the persistent portfolio
     * @param type the type as integer
     * @param name the string value
     * @return the portfolio entry
     */
    public static PortfolioEntry create(final WorkflPortfolio portfolio, final int type, final String name) {
        return new PortfolioEntry(portfolio, type, name);
    }

    /**
     * Constructor
     *
     * @param portfolio the persistent portfolio
     * @param type the type
     * @param name the value as string
     */
    public PortfolioEntry(final WorkflPortfolio portfolio, int type, final String name) {
        setPortfolio(portfolio);
        this.type = type;
        this.name = name;
        // Enabled by default. Subclasses that start disabled overwrite this after the super call
        // returns.
        this.enabled = true;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if the value is exists and is valid
     *
     * @return true if the string value is valid, else false
     */
    public boolean hasName() {
        return StringUtils.hasText(name);
    }

    // As a status entry of a portfolio, the type is the status, the name the reason given for it
    // and the description who gave the reason.
    public int getStatus() {
        return getType();
    }

    public boolean hasReason() {
        return hasName();
    }

    public String getReason() {
        return getName();
    }

    public String getReasonSigner() {
        return getDescription();
    }

}
