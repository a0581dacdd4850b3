package seltato;

/**
 * The state of a remote signature process.
 */
public enum ProcessStatus {
	REQUESTED,
	OK_UNVERIFIED,
	OK_VERIFIED,
	CANCELLED,
	NOK_TIMEOUT,
	NOK_ERROR
}
