package seltato;

import java.awt.Window;

/**
 * Shows the views (dialogs) of the desktop program: the current dialog and its content panel.
 */
public interface ViewManager
{
	Window getWindow();

	Dialog lookupView(String key);

	ContentPanel getPanel();

	Dialog getSecondary();

	void showView(Dialog view);

	Settings getSettings();
}
