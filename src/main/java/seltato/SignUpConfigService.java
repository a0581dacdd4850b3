package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * The sign-up configuration of the organizations (one per org) and its form fields.
 */
public class SignUpConfigService extends AbstractDao<SignUpConf> {

    public SignUpConfigService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SignUpConf create() {
        return new SignUpConf();
    }

    /** The sign-up configuration with the ID, or null. */
    public SignUpConf load(Long configId, Connection connection) throws SQLException, ServiceException {
        return findById(configId, connection);
    }

    /**
     * The org's sign-up configuration with its form fields in their order; a new, unsaved one of the
     * org without form fields when it has none.
     */
    public SignUpConf loadConfig(Long orgId, Connection connection) throws SQLException, ServiceException {
        SignUpConf pattern = create();
        pattern.setOrgId(orgId);
        SignUpConf config = findFirst(pattern, connection);
        if (config == null) {
            pattern.setSignUpItems(new ArrayList<>());
            return pattern;
        }
        SignUpItem items = new SignUpItem();
        items.setSignUpConfId(config.getId());
        items.setOrderBy("columnIndex");
        config.setSignUpItems(new SignUpItemDao(requestContext, daoSettings).findByExample(items, connection));
        return config;
    }

    /**
     * Stores the org's sign-up configuration, replacing the one it has, and replaces its form
     * fields with the given ones.
     */
    public void saveConfig(SignUpConf config, List<SignUpItem> items, Long orgId, Connection connection) throws SQLException, ServiceException {
        config.setOrgId(orgId);
        SignUpConf existing = loadConfig(orgId, connection);
        SignUpItemDao itemDao = new SignUpItemDao(requestContext, daoSettings);
        try {
            if (existing.getId() != null) {
                config.setId(existing.getId());
                update(config, connection);
            } else {
                insert(config, connection);
            }
            itemDao.deleteBySignUpConfId(config.getId(), connection);
            for (SignUpItem item : items) {
                item.setSignUpConfId(config.getId());
                itemDao.insert(item, connection);
            }
        } catch (FieldValidationException e) {
            throw new ServiceException(400, "Invalid sign-up configuration: " + e.getMessage(), e);
        }
    }
}
