package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.AppUpdateMsg;

/**
 * The rules for the update messages to the app. An OS version is a number major * 10000 +
 * minor * 100 + patch.
 */
public class AppUpdateMsgDao extends AbstractDao<AppUpdateMsg>
{
    public AppUpdateMsgDao(RequestContext requestContext, DaoSettings daoSettings)
    {
        super(requestContext, daoSettings);
    }

    @Override
    protected AppUpdateMsg create()
    {
        return new AppUpdateMsg();
    }

    /** The OS version as major.minor.patch. */
    public static String formatOsVersion(int osVersion)
    {
        return (osVersion / 10000) + "." + (osVersion / 100 % 100) + "." + (osVersion % 100);
    }

    /**
     * The rule for an app of the OS type, OS version and build in the language, one of that
     * language before one for every language; only mandatory rules unless optional ones are
     * wanted. Null if none applies or the rules cannot be read.
     */
    public AppUpdateMsg findMatchingMessage(Long osType, Long osVersion, Long appBuild, Long languageId,
            boolean includeOptional, Connection connection)
    {
        AppUpdateMsg pattern = new AppUpdateMsg();
        pattern.setOsTypeId(osType);
        AppUpdateMsg found = null;
        try
        {
            for (AppUpdateMsg rule : findByExample(pattern, connection))
            {
                boolean tooOld = (rule.getMinAppBuild() != null && appBuild < rule.getMinAppBuild())
                        || (rule.getMinOsVersion() != null && osVersion < rule.getMinOsVersion());
                boolean wanted = includeOptional || Boolean.TRUE.equals(rule.getMandatory());
                if (tooOld && wanted && (languageId.equals(rule.getLanguageId())
                        || (rule.getLanguageId() == null && found == null)))
                    found = rule;
            }
        }
        catch (SQLException e)
        {
            Log.error(e);
            Log.error("Cannot read the app update messages: " + e.getMessage());
        }
        return found;
    }
}
