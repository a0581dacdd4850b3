package seltato;

/**
 * Shows the user a message while a long card operation runs.
 */
public interface ProgressListener
{
	void showMessage(String message);

	void hideProgress();
}
