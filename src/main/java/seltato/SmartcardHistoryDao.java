/*
 * Stores smartcard history entries through the generic AbstractDao base. It supplies empty
 * SmartcardHistory instances and a helper that builds and saves one entry.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SmartcardHistory;

/**
 * DAO class for Smartcard (Certificate-only) History
 *
 */
public class SmartcardHistoryDao extends AbstractDao<SmartcardHistory>
{
	public SmartcardHistoryDao(RequestContext serverContext, DaoSettings daoSettings)
	{
		super(serverContext, daoSettings);
	}

	@Override
	protected SmartcardHistory create()
	{
		return new SmartcardHistory();
	}

	/**
	 * Builds one history record from the given ids and reason text, widening the int action type
	 * to Long, and saves it on the caller's connection rather than opening one.
	 */
	public void saveHistory(Long smartcardId, int actionType, Long userId, Long adminId, Long certId, String reasonText, Connection dbConn) throws DatabaseException, ServiceException, SQLException
	{
		SmartcardHistory certHist = new SmartcardHistory();
		certHist.setSmartcardId(smartcardId);
		certHist.setActionType(Long.valueOf(actionType));
		certHist.setUserId(userId);
		certHist.setAdminId(adminId);
		certHist.setCertificateId(certId);
		certHist.setComment(reasonText);

		save(certHist, dbConn);
	}
		
}
