/*
 * Builds a form with a user ID field, a label for the found user, a field for comma-separated
 * group names and an assign button. The button's handler parses the ID, looks the user up through
 * the AdminDialogController and shows the result. It then passes the cleaned group list to
 * updateUserRoles and puts the returned status into the status label.
 */
package seltato;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.user.bo.UserId;

/**
 * Assigns a user of the org, by its user ID, to exactly the named user groups (comma-separated).
 * A view of the admin dialogs ({@link AdminDialogController}).
 */
public class AssignUserGroupsDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JTextField userIdField = new JTextField();
	final JTextField groupsField = new JTextField();
	final JLabel userLabel = new JLabel();
	final JLabel statusLabel = new JLabel();
	final JButton assignButton = new JButton("Zuordnen");

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Benutzer-ID"));
		form.add(userIdField);
		form.add(new JLabel("Benutzer"));
		form.add(userLabel);
		form.add(new JLabel("Benutzergruppen"));
		form.add(groupsField);
		assignButton.addActionListener(e -> {
			// The controller is cast without a check, so this dialog only works when its
			// controller is an AdminDialogController.
			AdminDialogController controller = (AdminDialogController) getController();
			int userId;
			try
			{
				userId = Integer.parseInt(userIdField.getText().trim());
			}
			catch (NumberFormatException ex)
			{
				statusLabel.setText("Bitte geben Sie die Benutzer-ID als ganze Zahl ein.");
				return;
			}
			UserId user = controller.getUserId(userId);
			userLabel.setText(user == null ? "nicht gefunden" : "Benutzer " + userId + " des Mandanten " + user.getOrgId());
			// Splits on commas, trims each name and drops empty ones. For example, " a, ,b " gives
			// [a, b], and an empty field gives no groups at all.
			String[] groups = Arrays.stream(groupsField.getText().split(",")).map(String::trim).filter(name -> !name.isEmpty()).toArray(String[]::new);
			statusLabel.setText(status(controller.updateUserRoles(userId, groups)));
		});
		form.add(assignButton);
		form.add(statusLabel);
		addForm(form);
	}
}
