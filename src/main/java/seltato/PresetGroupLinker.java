/*
 * Writes and deletes WflPresetGrps rows, each pairing a preset ID with a user group ID, through
 * the inherited example-based operations.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPresetGrps;

/**
 * Links workflow presets to the generic user groups that may use them.
 */
public class PresetGroupLinker extends AbstractDao<WflPresetGrps> {

	public PresetGroupLinker(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WflPresetGrps create() {
		return new WflPresetGrps();
	}

	public long deleteMatching(WflPresetGrps example, Connection connection) throws ServiceException, SQLException {
		// Passes the caller's example straight through and returns the count deleteByExample
		// reports.
		return deleteByExample(example, connection);
	}

	public void addLink(Long presetId, Long userGroupId, Connection connection) throws ServiceException, SQLException {
		WflPresetGrps link = new WflPresetGrps();
		link.setPresetId(presetId);
		link.setUserGroupId(userGroupId);
		try {
			// A FieldValidationException is wrapped in ServiceException naming the preset and
			// group.
			insert(link, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot link preset " + presetId + " to group " + userGroupId + ": " + e.getMessage(), e);
		}
	}
}
