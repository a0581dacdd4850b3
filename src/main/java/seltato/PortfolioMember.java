package seltato;

/**
 * A member of a workflow portfolio or template (manager or observer): a user, a user group or an
 * external (directory) group. Exactly one of the IDs is set.
 */
public interface PortfolioMember {

	Long getUserIdId();

	Long getUserGroupId();

	Long getExternalGroupId();
}
