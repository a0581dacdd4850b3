package seltato;

/** The progress of an eID identification: not started, the eID client reading the request, and its outcome. */
public enum EidSessionState {
	NOT_YET_STARTED, EID_CLIENT_READ_REQUEST, SUCCESSFUL, FAILED
}
