package seltato;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The main menu of the admin application: a button for each dialog, which leads to it by its id.
 * A view of the admin dialogs ({@link AdminDialogController}).
 */
public class AdminMainMenuDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	static final String[] DIALOG_IDS = { "MandantSurvey", "MandantMenu", "MandantNeu", "MandantEdit", "MandantSecPKIAdmin",
			"MandantTrustcenterAccess", "UserGroupSurvey", "UserGroupEdit", "UserGroupMembers", "PersonData", "PersonDataChoice",
			"MandantStatistics", "ImportUser", "AssignUserGroups", "UserCertCheckExpWarn" };

	final JPanel menu = new JPanel(new GridLayout(0, 3, 4, 4));

	@Override
	public void initDialog()
	{
		super.initDialog();
		for (String id : DIALOG_IDS)
		{
			JButton button = new JButton(id);
			button.addActionListener(e -> show(id));
			menu.add(button);
		}
		add(menu, BorderLayout.CENTER);
	}
}
