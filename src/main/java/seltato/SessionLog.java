package seltato;

/**
 * The log of the authentication sessions, or of the tokens, that an {@link OrgAccessService} keeps.
 * Neither the local service nor the remote one keeps such a log: both hand out null.
 */
public class SessionLog {
}
