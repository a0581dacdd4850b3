package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the load button's action to the panel; onLoadClicked is package-private, so this class
 * stays in the same package.
 */
class LoadButtonListener implements ActionListener {
	private AttributeCertPanel ACP;

	/**
	 * @param ACP parent containing the button
	 */
	LoadButtonListener(AttributeCertPanel ACP) {
		this.ACP = ACP;
	}

	/**
	 * Forwards the button action to the parent
	 * @param e event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		ACP.onLoadClicked(e);
	}
}
