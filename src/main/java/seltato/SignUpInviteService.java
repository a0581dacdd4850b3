package seltato;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserContingent;

/**
 * The invitations to sign up: creating them for e-mail addresses, finding one by its secret and
 * following its state.
 */
public class SignUpInviteService extends AbstractDao<SignUpInvite> {

	private static final SecureRandom RANDOM = new SecureRandom();

	public SignUpInviteService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected SignUpInvite create() {
		return new SignUpInvite();
	}

	/** @return the invitations of the organisation */
	public List<SignUpInvite> loadInvites(Long orgId, Connection connection) throws SQLException, ServiceException {
		SignUpInvite pattern = new SignUpInvite();
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}

	/**
	 * Gives each address a pending invitation: the one it has, or a new one with a new secret.
	 *
	 * @param validDays how many days a new invitation is valid
	 * @param contingent the contingent new users get (stored before, with an ID), or null
	 */
	public List<SignUpInvite> createInvites(Collection<String> emails, int validDays, Long createdBy, Long orgId, UserContingent contingent,
			Connection connection) throws SQLException, ServiceException, FieldValidationException {
		List<SignUpInvite> invites = new ArrayList<>();
		for (String email : emails) {
			SignUpInvite pattern = new SignUpInvite();
			pattern.setOrgId(orgId);
			pattern.setEmail(email);
			pattern.setStatus(SignUpInvite.STATUS_PENDING);
			SignUpInvite pending = null;
			for (SignUpInvite candidate : findByExample(pattern, connection)) {
				if (candidate.getValidUntil() == null || candidate.getValidUntil().after(new Date())) {
					pending = candidate;
				}
			}
			if (pending == null) {
				pending = pattern;
				byte[] secret = new byte[24];
				RANDOM.nextBytes(secret);
				pending.setOtp(Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
				pending.setCreatedBy(createdBy);
				pending.setDateCreated(new Date());
				pending.setValidUntil(new Date(System.currentTimeMillis() + validDays * 24L * 3600L * 1000L));
				pending.setContingentId(contingent == null ? null : contingent.getId());
				insert(pending, connection);
			}
			invites.add(pending);
		}
		return invites;
	}

	/** @return the valid invitation of the organisation with this secret, or null */
	public SignUpInvite findBySecret(String secret, Long orgId, Connection connection) throws SQLException, ServiceException {
		if (secret == null) {
			return null;
		}
		SignUpInvite pattern = new SignUpInvite();
		pattern.setOrgId(orgId);
		pattern.setOtp(secret);
		for (SignUpInvite invite : findByExample(pattern, connection)) {
			if (invite.getValidUntil() == null || invite.getValidUntil().after(new Date())) {
				return invite;
			}
		}
		return null;
	}

	/** Marks the invitation as used: its link now leads to the onboarding. */
	public void markInOnboarding(Long inviteId, Long orgId, Connection connection) throws SQLException, ServiceException, DatabaseException {
		SignUpInvite match = new SignUpInvite();
		match.setId(inviteId);
		match.setOrgId(orgId);
		SignUpInvite values = new SignUpInvite();
		values.setStatus(SignUpInvite.STATUS_IN_ONBOARDING);
		long updated;
		try {
			updated = update(values, match, connection);
		} catch (FieldValidationException e) {
			throw new DatabaseException("The sign-up invite " + inviteId + " can't be updated: " + e.getMessage(), e);
		}
		if (updated != 1) {
			throw new DatabaseException("The sign-up invite " + inviteId + " of org " + orgId + " does not exist");
		}
	}
}
