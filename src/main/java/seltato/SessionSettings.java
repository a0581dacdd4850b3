package seltato;

/** The settings a session reads; the server configuration holds them. */
public interface SessionSettings {

	boolean isInstallClientEnabled();

	boolean isSmartcardAdmin();

	boolean isSoftKeyAdmin();
}
