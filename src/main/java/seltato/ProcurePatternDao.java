package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcurePttrn;

/**
 * Procuration supplement patterns of an organization.
 */
public class ProcurePatternDao extends AbstractDao<WflProcurePttrn> {

	public ProcurePatternDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WflProcurePttrn create() {
		return new WflProcurePttrn();
	}

	/**
	 * The pattern with the ID, or null when there is none in the organization.
	 */
	public WflProcurePttrn findById(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
		WflProcurePttrn example = new WflProcurePttrn();
		example.setId(id);
		example.setOrgId(orgId);
		List<WflProcurePttrn> found = findByExample(example, connection);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The pattern of the organization with the short name; one must exist.
	 */
	public WflProcurePttrn findByName(String shortName, Long orgId, Connection connection) throws ServiceException, SQLException {
		WflProcurePttrn example = new WflProcurePttrn();
		example.setShortName(shortName);
		example.setOrgId(orgId);
		List<WflProcurePttrn> found = findByExample(example, connection);
		if (found.isEmpty()) {
			throw new ServiceException("There is no procuration pattern '" + shortName + "' in the organization.");
		}
		return found.get(0);
	}
}
