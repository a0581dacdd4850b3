/*
 * Builds a two-column form that shows the trusted CA list's status, two comma-separated ID fields
 * and a grant button. The button parses both fields into Integer arrays and passes them to the
 * controller's insertTrustedCaAccess, then shows the outcome in the status label. activate reloads
 * the list status from readTrustedCaList and clears the last result before the superclass
 * activation. Both paths cast the controller to AdminDialogController, so the dialog only works
 * under that controller.
 */
package seltato;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The access of orgs to trusted CAs: the list's status, and the CA IDs granted to the org IDs
 * (comma-separated). A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantTrustcenterAccessDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel listLabel = new JLabel();
	final JTextField caIdsField = new JTextField();
	final JTextField orgIdsField = new JTextField();
	final JLabel statusLabel = new JLabel();

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Vertrauenswürdige CAs"));
		form.add(listLabel);
		form.add(new JLabel("CA-IDs"));
		form.add(caIdsField);
		form.add(new JLabel("Mandanten-IDs"));
		form.add(orgIdsField);
		JButton grantButton = new JButton("Zuordnen");
		grantButton.addActionListener(e -> {
			try
			{
				AccessResponse response = ((AdminDialogController) getController()).insertTrustedCaAccess(ids(caIdsField), ids(orgIdsField));
				// A null response reads as not granted, status code 0 as OK, and any other code is
				// shown with its message.
				statusLabel.setText(response == null ? "Nicht zugeordnet" : response.getStatusCode() == 0 ? "OK" : "Fehler " + response.getStatusCode() + ": " + response.getStatusMsg());
			}
			catch (NumberFormatException ex)
			{
				// Both id lists are built before insertTrustedCaAccess is called, so a bad token
				// in either field means no request is sent.
				statusLabel.setText("Bitte geben Sie die IDs als ganze Zahlen ein.");
			}
		});
		form.add(grantButton);
		form.add(statusLabel);
		addForm(form);
	}

	private static Integer[] ids(JTextField field)
	{
		// Commas split the text, and blanks are trimmed and dropped, so "3, ,5," gives [3, 5] and
		// an empty field gives an empty array. A token like "a", or one beyond the int range,
		// makes Integer.valueOf throw NumberFormatException.
		return Arrays.stream(field.getText().split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Integer::valueOf).toArray(Integer[]::new);
	}

	@Override
	public void activate()
	{
		listLabel.setText(status(((AdminDialogController) getController()).readTrustedCaList()));
		// Clears the result of an earlier grant so it is not shown against freshly loaded data.
		statusLabel.setText("");
		super.activate();
	}
}
