/*
 * Fills one SmsHistory entry for the user whose ID was set through setUserId. apply copies the
 * history ID and user ID onto the entry, then loads that user's SecSignID and IdProfile over the
 * caller's connection. Each personal detail, from the user name to the e-mail address, is copied
 * only when the matching RemSigHstryConf flag is on.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;

public class SmsHistoryFiller extends HistoryStepBase {

  /**
   * Set this before apply; it is both stored on the entry and used as the key for both loads.
   */
  private Long userId;


  public Long getUserId () {
    return userId;
  }

  public void setUserId (Long userId) {
    this.userId= userId;
  }


  @Override
  public void apply (SmsHistory historyEntry, RemSigHstryConf historyConf,
                     RequestContext requestContext, DaoSettings daoSettings, Connection conn)
  throws SQLException, ServiceException {
    // historyId is not declared in this class; it comes from HistoryStepBase.
    historyEntry.setHistoryId(historyId);

    historyEntry.setUserIdId(userId);

    SecSignIdDao secSignIdDao= new SecSignIdDao(requestContext, daoSettings);
    SecSignID secSignId;
    // This load runs even when userId is null, unlike the IdProfile load below, which is guarded
    // by a null check.
    secSignId= secSignIdDao.loadById(userId, conn);
    if (historyConf.isLogUserName() && secSignId != null)
        historyEntry.setUserName(secSignId.getUserName());

    if (null != getUserId()) {
      IdProfileDao idProfileDao= new IdProfileDao(requestContext, daoSettings);
      IdProfile idProfile;
      idProfile= idProfileDao.loadById(getUserId(), conn);
      // A missing IdProfile does not fail the step; it logs a warning and leaves the four name and
      // contact fields unset.
      if (idProfile != null) {
        if (historyConf.isLogFirstName())
            historyEntry.setFirstName(idProfile.getFirstName());
        if (historyConf.isLogLastName())
            historyEntry.setLastName(idProfile.getLastName());
        if (historyConf.isLogDepartment())
            historyEntry.setDepartment(idProfile.getDepartment());
        if (historyConf.isLogEmailAddress())
            historyEntry.setEmailAddress(idProfile.getEmailAddress());
      }
      else
          Log.warn("Could not get an IdProfile for the given useridid "+ getUserId()+
                   " profile info will not be written to SMS history.");
    }
  }


} // of class
