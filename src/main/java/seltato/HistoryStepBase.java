package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

/**
 * A step that fills a history entry of the history it belongs to, as far as the history
 * configuration allows.
 */
public abstract class HistoryStepBase {

  protected Long historyId;

  public Long getHistoryId () {
    return historyId;
  }

  public void setHistoryId (Long historyId) {
    this.historyId= historyId;
  }

  public abstract void apply (SmsHistory historyEntry, RemSigHstryConf historyConf,
                              RequestContext requestContext, DaoSettings daoSettings, Connection conn)
  throws SQLException, ServiceException;
}
