package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EmailInbox;

/**
 * The e-mail inboxes of the signature portal: addresses whose incoming mails start workflows.
 */
public class EmailInboxService extends AbstractDao<EmailInbox> {

    public EmailInboxService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected EmailInbox create() {
        return new EmailInbox();
    }

    /** The inbox of the address; ServiceException (404) if there is none. */
    public EmailInbox findByAddress(String address, Connection connection) throws SQLException, ServiceException {
        EmailInbox pattern = create();
        pattern.setAddress(address);
        EmailInbox inbox = findFirst(pattern, connection);
        if (inbox == null) {
            throw new ServiceException(404, "There is no e-mail inbox for the address '" + address + "'.");
        }
        return inbox;
    }

    /** How many inboxes match the pattern. */
    public long countMatching(EmailInbox pattern, Connection connection) throws SQLException {
        return countByExample(pattern, connection);
    }
}
