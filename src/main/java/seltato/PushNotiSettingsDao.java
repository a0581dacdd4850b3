package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.PushNotiSettings;

/**
 * The push notification settings of an org (APNs certificates, Firebase service account): one row
 * per org.
 */
public class PushNotiSettingsDao extends AbstractDao<PushNotiSettings>
{
    public PushNotiSettingsDao(RequestContext requestContext, DaoSettings daoSettings)
    {
        super(requestContext, daoSettings);
    }

    @Override
    protected PushNotiSettings create()
    {
        return new PushNotiSettings();
    }

    /**
     * The settings of the org, or new empty settings for it when none are stored yet.
     */
    public PushNotiSettings findByOrgId(Long orgId, Connection connection) throws SQLException, ServiceException
    {
        PushNotiSettings pattern = new PushNotiSettings();
        pattern.setOrgId(orgId);
        PushNotiSettings found = findFirst(pattern, connection);
        return found != null ? found : pattern;
    }

    public void save(PushNotiSettings settings, Long orgId, Connection connection)
            throws ServiceException, FieldValidationException, SQLException
    {
        settings.setOrgId(orgId);
        if (settings.getId() == null)
            insert(settings, connection);
        else
            update(settings, connection);
    }
}
