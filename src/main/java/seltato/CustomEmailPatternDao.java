package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The custom e-mail pattern that the creator gives a portfolio, kept as its property
 * "customEmailPattern".
 */
public class CustomEmailPatternDao {

	private final PortfolioPropertyDao properties;

	public CustomEmailPatternDao(RequestContext requestContext, DaoSettings daoSettings) {
		this.properties = new PortfolioPropertyDao(requestContext, daoSettings);
	}

	public void savePattern(String pattern, Long portfolioId, Connection connection) throws DatabaseException, ServiceException, SQLException {
		this.properties.setProperty(portfolioId, "customEmailPattern", pattern, null, connection);
	}
}
