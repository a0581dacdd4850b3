package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * The named properties of a workflow portfolio (partner and contract number, info data, redirect
 * URLs), kept as portfolio meta data rows with a name and a value.
 */
public class PortfolioPropertyDao extends AbstractDao<WorkflPfMetaData> {

	public PortfolioPropertyDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfMetaData create() {
		return new WorkflPfMetaData();
	}

	/**
	 * Sets the property of the portfolio, replacing a value it had.
	 */
	public void setProperty(Long portfolioId, String name, String value, Long orgId, Connection connection) throws ServiceException, SQLException {
		WorkflPfMetaData example = new WorkflPfMetaData();
		example.setPortfolioId(portfolioId);
		example.setName(name);
		deleteByExample(example, connection);
		WorkflPfMetaData property = new WorkflPfMetaData();
		property.setPortfolioId(portfolioId);
		property.setName(name);
		property.setValue(value);
		property.setOrgId(orgId);
		try {
			insert(property, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot set property '" + name + "' of portfolio " + portfolioId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The named properties of the portfolio by name.
	 */
	public Map<String, String> getMap(Long portfolioId, Connection connection) throws ServiceException, SQLException {
		WorkflPfMetaData example = new WorkflPfMetaData();
		example.setPortfolioId(portfolioId);
		Map<String, String> map = new LinkedHashMap<>();
		for (WorkflPfMetaData property : findByExample(example, connection)) {
			if (property.getName() != null) {
				map.put(property.getName(), property.getValue());
			}
		}
		return map;
	}

	/**
	 * The named properties of the portfolio that were set for the organization.
	 */
	public Map<String, Object> findFieldValues(Long portfolioId, Long orgId, Connection connection) throws ServiceException, SQLException {
		WorkflPfMetaData example = new WorkflPfMetaData();
		example.setPortfolioId(portfolioId);
		example.setOrgId(orgId);
		Map<String, Object> map = new LinkedHashMap<>();
		for (WorkflPfMetaData property : findByExample(example, connection)) {
			if (property.getName() != null) {
				map.put(property.getName(), property.getValue());
			}
		}
		return map;
	}
}
