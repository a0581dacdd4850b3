/*
 * Reads, deletes and adds the rows that link a procuration pattern to generic user groups, each
 * time through a WflProcureGrps example handed to the inherited AbstractDao calls.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcureGrps;

/**
 * Links procuration supplement patterns (WflProcurePttrn) to generic user groups.
 */
public class ProcureGroupsDao extends AbstractDao<WflProcureGrps> {

	public ProcureGroupsDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WflProcureGrps create() {
		return new WflProcureGrps();
	}

	/**
	 * The example carries only the pattern ID, so the result is not narrowed to any one group.
	 */
	public List<WflProcureGrps> findByPattern(Long procurePttrnId, Connection connection) throws ServiceException, SQLException {
		WflProcureGrps example = new WflProcureGrps();
		example.setWflProcurePttrnId(procurePttrnId);
		return findByExample(example, connection);
	}

	public long deleteByPattern(Long procurePttrnId, Connection connection) throws ServiceException, SQLException {
		// The null check comes first, since an example without a pattern ID would not limit the
		// delete to any pattern.
		if (procurePttrnId == null) {
			throw new ServiceException("Cannot delete procuration groups. Pattern ID is null.");
		}
		WflProcureGrps example = new WflProcureGrps();
		example.setWflProcurePttrnId(procurePttrnId);
		return deleteByExample(example, connection);
	}

	/**
	 * This overload builds the link row from the two IDs and passes it to the inherited insert.
	 */
	public void insert(Long procurePttrnId, Long genericUserGroupId, Connection connection) throws ServiceException, SQLException {
		WflProcureGrps entry = new WflProcureGrps();
		entry.setWflProcurePttrnId(procurePttrnId);
		entry.setGenericUserGroupId(genericUserGroupId);
		try {
			insert(entry, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot link procuration pattern " + procurePttrnId + " to group " + genericUserGroupId + ": " + e.getMessage(), e);
		}
	}
}
