package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Data access for the history entries (WorkflowHistory) of portfolios.
 */
public class PortfolioStatusRepository extends AbstractDao<WorkflowHistory> {

  public PortfolioStatusRepository(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WorkflowHistory create() {
    return new WorkflowHistory();
  }

  /** The user of the newest history entry of the portfolio's step that names one, or null. */
  public Long getActingUserIdId(Long portfolioId, Long stepId, Connection connection) throws SQLException {
    WorkflowHistory pattern = new WorkflowHistory();
    pattern.setPortfolioId(portfolioId);
    pattern.setStepId(stepId);
    pattern.setNotNullFields(new String[] { "userIdId" });
    pattern.setOrderBy("dateCreated DESC");
    List<WorkflowHistory> found = findByExample(pattern, connection);
    return found.isEmpty() ? null : found.get(0).getUserIdId();
  }
}
