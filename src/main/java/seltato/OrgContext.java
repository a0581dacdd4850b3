package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The cached state of one organisation, as RequestContext.getOrgContext hands it out: its custom
 * layout and the data that a change of its settings makes stale. OrgTheme holds it.
 */
public interface OrgContext {

	/** @return the organisation's custom layout, or null */
	CustomLayout getCustomLayout();

	/** Reloads the cached data; force drops all of it first. */
	void reload(Connection connection, boolean force) throws ServiceException, SQLException;
}
