package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the load button's action to the panel; onLoadClicked is package-private, so this class
 * stays in the same package.
 */
class LoadButtonListener implements ActionListener {
	private AttributeCertPanel panel;

	/**
	 * @param panel parent containing the button
	 */
	LoadButtonListener(AttributeCertPanel panel) {
		this.panel = panel;
	}

	/**
	 * Forwards the button action to the parent
	 * @param e event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		panel.onLoadClicked(e);
	}
}
