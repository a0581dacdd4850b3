package seltato;

/** The settings a session reads; the server configuration holds them. */
public interface SessionSettings {

	boolean isInstallClientEnabled();

	boolean isSmartcardAdmin();

	boolean isSoftKeyAdmin();

	/** Seconds a new session lives without activity until its user has logged in. */
	Long getAuthSessionTimeout();
}
