package seltato;

import java.text.ParseException;

import welroren.mobile.bo.SecSignID;

/**
 * Checks the password token that a caller gives in place of the right to act for all users: a JWT
 * that this server signed with its token key (RS256, see UserStatusRestRequest.createSignedJwt), not
 * expired, whose user is the SecSign ID asked for. Anything else is refused with 403.
 */
public final class PasswordTokenChecker {

	private PasswordTokenChecker() {
	}

	public static void check(String passwordToken, SecSignID secSignId) throws RestException {
		boolean valid;
		try {
			IdToken token = new IdToken(passwordToken);
			HashAlgorithm digest = new Sha256Digest();
			digest.update(token.getSigningInput());
			JsonObject user = token.getClaims().getJsonObject("user");
			String expiry = token.getClaim("exp");
			valid = "RS256".equals(token.getHeader().getString("alg"))
					&& RsaParameterParser.verify(token.getSignature(), digest.digest(), 0, digest.getDigestSize(),
							JwtConfig.getInstance().getPrivateKeyHolder().getPublicKey())
					&& expiry != null && Long.parseLong(expiry) * 1000 > System.currentTimeMillis()
					&& user != null && secSignId.getUserName().equalsIgnoreCase(user.getString("email"));
		} catch (ParseException | RuntimeException e) {
			Log.exception(e);
			valid = false;
		}
		if (!valid)
			throw new RestException("The password token is not valid for SecSign ID '" + secSignId.getUserName() + "'.", 403);
	}
}
