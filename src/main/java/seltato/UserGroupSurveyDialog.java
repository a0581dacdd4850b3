package seltato;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.user.bo.UserGroup;

/**
 * The overview of the user groups: the current group, and the ways to create a group and to see
 * its members. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupSurveyDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel groupLabel = new JLabel();

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
		form.add(groupLabel);
		for (String id : new String[] { "UserGroupEdit", "UserGroupMembers" })
		{
			JButton button = new JButton(id);
			button.addActionListener(e -> show(id));
			form.add(button);
		}
		addForm(form);
	}

	@Override
	public void activate()
	{
		UserGroup group = ((AdminDialogController) getController()).getUserGroup();
		groupLabel.setText(group == null ? "Keine Benutzergruppe gewählt" : "Benutzergruppe " + group.getName() + " (ID " + group.getId() + ")");
		super.activate();
	}
}
