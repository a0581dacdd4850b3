/*
 * Stores one SMS provider configuration per organization. getConfigByOrgId returns the stored row,
 * or an unsaved default allowing three SMS per message when none exists. saveConfig looks up the
 * row by orgId, stamps the change date, and then inserts or updates it. On update it marks null
 * credential and sender fields so they are cleared rather than left unchanged.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.user.bo.SmsProvConfig;

public class SmsProvConfigDao extends AbstractDao<SmsProvConfig> {

    public SmsProvConfigDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }


    @Override
    protected SmsProvConfig create() { return new SmsProvConfig(); }

    @Override
    public void save(Entity bo, Connection conn) throws ServiceException, FieldValidationException, SQLException {
        saveEntity(bo, conn, false);
    }


    /**
     * At most one row may exist per orgId. Two or more rows make this throw ServiceException
     * instead of picking one.
     */
    public SmsProvConfig getConfigByOrgId(Long orgId, Connection conn)
            throws ServiceException, SQLException {

        if (orgId == null) {
            throw new ServiceException("Cannot get SMS config. OrgID is null.");
        }

        SmsProvConfig smsCfgModel = new SmsProvConfig();
        smsCfgModel.setOrgId(orgId);

        List<SmsProvConfig> smsConfigList = findByExample(smsCfgModel, conn);

        // adapt state to no config found
        if (smsConfigList.isEmpty()) {
            // The returned default is not persisted. Only orgId and this limit are set, and a
            // later saveConfig call would insert it.
            smsCfgModel.setWebSmsMaxSmsPerMsg(3L); // default arg
            return smsCfgModel;
        }
        else if (smsConfigList.size() > 1) {
            throw new ServiceException("Found " + smsConfigList.size()
                    + " entries in SmsProvConfig for orgid '" + orgId + "'. Must be exactly 1!");
        }

        return smsConfigList.get(0);
    }

    /**
     * Both null checks run before any query. The change date is set before branching, so inserts
     * and updates both carry it.
     */
    public void saveConfig (SmsProvConfig smsProvConfig, Connection conn)
            throws ServiceException, SQLException {

        if (smsProvConfig == null) {
            throw new ServiceException("Cannot update SMS configuration for an orgid " +
                    "because the smsConfig is null!");
        }

        if (smsProvConfig.getOrgId() == null) {
            throw new ServiceException("Cannot update SMS configuration for an orgid " +
                    "because orgid is null!");
        }

        // query param. selects by orgId
        SmsProvConfig smsProvExample = new SmsProvConfig();
        smsProvExample.setOrgId(smsProvConfig.getOrgId());

        List<SmsProvConfig> smsConfigList = findByExample(smsProvExample, conn);

        smsProvConfig.setDateChanged(new Date());

        if (smsConfigList.isEmpty()) { // insert

            try {
                save(smsProvConfig, conn);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot insert sms config: " + e.getMessage(), e);
            }
        }
        else { // update

            try {

                // Only these four fields are cleared when null. Any other null field is still
                // skipped by the update and keeps its stored value.
                List<String> fieldsToSetNull = new LinkedList<>();

                // mark fields to be emptied by adding them
                // to the updateNullAttr filter list in the model,
                // so that a null value is written instead of being skipped
                if (smsProvConfig.getWebSmsAccessToken() == null) {
                    fieldsToSetNull.add("webSmsAccessToken");
                }
                if (smsProvConfig.getNexmoApiKey() == null) {
                    fieldsToSetNull.add("nexmoApiKey");
                }
                if (smsProvConfig.getNexmoReqSigSecret() == null) {
                    fieldsToSetNull.add("nexmoReqSigSecret");
                }
                if (smsProvConfig.getSenderNameOrNmbr() == null) {
                    fieldsToSetNull.add("senderNameOrNmbr");
                }

                if (!fieldsToSetNull.isEmpty()) {
                    // The list is attached only when non-empty, leaving the model's null-update
                    // setting untouched otherwise.
                    smsProvConfig.setUpdateNullAttributes(fieldsToSetNull.toArray(new String[0]));
                }

                // The orgId-only example selects the row to update, matching the row found above.
                update(smsProvConfig, smsProvExample, conn);
            }
            catch (DatabaseException e) {
                throw new ServiceException("Cannot update SMS config: " + e.getMessage(), e);
            }
        }

    }

}
