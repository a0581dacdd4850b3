/*
 * Builds one button for each listed dialog ID; clicking a button shows the dialog with that ID.
 * activate labels the view with the current org's short name, or with a note that no org is
 * chosen.
 */
package seltato;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The menu of the current org: a button for each of its dialogs. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantMenuDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each ID serves both as the button caption and as the argument to show, so it must match the
	 * ID of a registered dialog.
	 */
	private static final String[] DIALOG_IDS = { "MandantEdit", "MandantSecPKIAdmin", "MandantTrustcenterAccess", "UserGroupSurvey",
			"PersonData", "MandantStatistics", "ImportUser", "AssignUserGroups", "UserCertCheckExpWarn" };

	final JLabel orgLabel = new JLabel();

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel menu = new JPanel(new GridLayout(0, 3, 4, 4));
		for (String id : DIALOG_IDS)
		{
			JButton button = new JButton(id);
			// Each button's listener captures the ID from its own loop pass.
			button.addActionListener(e -> show(id));
			menu.add(button);
		}
		add(menu, BorderLayout.CENTER);
		add(orgLabel, BorderLayout.EAST);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		orgLabel.setText(controller.getOrg() == null ? "Kein Mandant gewählt" : "Mandant " + controller.getOrg().getShortName());
		super.activate();
	}
}
