package seltato;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.user.bo.UserGroup;

/**
 * Creates a user group in the org by its name; the new group becomes the current one. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupEditDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JTextField nameField = new JTextField();
	final JLabel statusLabel = new JLabel();
	final JButton saveButton = new JButton("Anlegen");

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Name"));
		form.add(nameField);
		form.add(saveButton);
		form.add(statusLabel);
		saveButton.addActionListener(e -> {
			AdminDialogController controller = (AdminDialogController) getController();
			UserGroup group = new UserGroup();
			group.setName(nameField.getText());
			statusLabel.setText(controller.createUserGroup(group) ? "Angelegt: ID " + controller.getUserGroup().getId() : "Nicht angelegt");
		});
		addForm(form);
	}
}
