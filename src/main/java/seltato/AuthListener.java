package seltato;

/**
 * Watches the authentication of a session on behalf of an outside identity provider, e.g. the
 * Azure group check of an OIDC login.
 */
public interface AuthListener {
}
