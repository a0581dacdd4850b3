package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Data access for WflPfStepSigner rows, the signers of a workflow portfolio and of its steps.
 */
public class PortfolioStepSignerDao extends AbstractDao<WflPfStepSigner> {

  public PortfolioStepSignerDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WflPfStepSigner create() {
    return new WflPfStepSigner();
  }

  private List<WflPfStepSigner> find(Long portfolioStepId, Long portfolioId, boolean placeholdersOnly, Connection connection)
      throws SQLException, ServiceException {
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setPortfolioId(portfolioId);
    pattern.setPortfolioStepId(portfolioStepId);
    if (placeholdersOnly) {
      pattern.setSignerType(4);
    }
    pattern.setOrderBy(pattern.getPrimaryKeyAttributes());
    return findByExample(pattern, connection);
  }

  /** The signers of the portfolio, in the order they were stored. */
  public List<WflPfStepSigner> findByPortfolio(Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return find(null, portfolioId, false, connection);
  }

  public List<WflPfStepSigner> findSigners(Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return findByPortfolio(portfolioId, connection);
  }

  public List<WflPfStepSigner> getPortfolioSigners(Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return findByPortfolio(portfolioId, connection);
  }

  /** The signers of the portfolio's step. */
  public List<WflPfStepSigner> findByStep(Long portfolioStepId, Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return find(portfolioStepId, portfolioId, false, connection);
  }

  public List<WflPfStepSigner> getStepSigners(Long portfolioStepId, Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return findByStep(portfolioStepId, portfolioId, connection);
  }

  /** Whether a signer is defined for the portfolio's step. */
  public boolean hasStepSigner(Long portfolioStepId, Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return !findByStep(portfolioStepId, portfolioId, connection).isEmpty();
  }

  /** The placeholders of the portfolio: its signers of type 4, which the assigned signers name by their placeholder ID. */
  public List<WflPfStepSigner> findPlaceholders(Long portfolioId, Connection connection) throws SQLException, ServiceException {
    return find(null, portfolioId, true, connection);
  }

  /** The signers of the portfolio's completed steps, step by step in their order. */
  public List<WflPfStepSigner> getPreviousSigners(Long portfolioId, Connection connection) throws SQLException, ServiceException {
    List<WflPfStepSigner> signers = new java.util.ArrayList<>();
    for (welroren.workflow.bo.WorkflPfStep step : new WflPfStepDao(requestContext, daoSettings).findByPortfolioId(portfolioId, connection)) {
      if (Boolean.TRUE.equals(step.getCompleted())) {
        signers.addAll(findByStep(step.getId(), portfolioId, connection));
      }
    }
    return signers;
  }
}
