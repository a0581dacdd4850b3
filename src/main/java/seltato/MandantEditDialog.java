/*
 * Takes an org short name typed by the admin. Apply first asks the controller for the org's
 * status; only when the status code is 0 does it load the org names. The org becomes the
 * controller's current org only when the trimmed name is found in that list, and it takes the ID
 * at the same index. activate fills the field from the current org and shows whether the org info
 * can be read.
 */
package seltato;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welroren.bo.Org;

/**
 * The org's name and info: the short name given here becomes the current org, with its ID from the
 * org names, once its status is checked. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantEditDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JTextField shortNameField = new JTextField();
	final JLabel infoLabel = new JLabel();
	final JLabel statusLabel = new JLabel();
	final JButton applyButton = new JButton("Übernehmen");

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Kurzname"));
		form.add(shortNameField);
		form.add(new JLabel("Mandanten-Info"));
		form.add(infoLabel);
		form.add(applyButton);
		form.add(statusLabel);
		applyButton.addActionListener(e -> {
			AdminDialogController controller = (AdminDialogController) getController();
			Org org = new Org();
			org.setShortName(shortNameField.getText().trim());
			OrgStatusResponse response = controller.requestOrgStatus(org);
			// If the status request fails or returns a nonzero code, the names are not loaded and
			// the current org stays unchanged.
			OrgNamesResponse names = response == null || response.getStatusCode() != 0 ? null : controller.loadOrgNames(org);
			if (names != null && names.getStatusCode() == 0)
			{
				// The match is exact and case-sensitive; org names and org IDs are parallel
				// arrays, so the index found selects the ID.
				int index = Arrays.asList(names.getOrgNames()).indexOf(org.getShortName());
				if (index >= 0)
				{
					org.setId(names.getOrgIds()[index]);
					controller.setOrg(org);
				}
			}
			// The label always shows the status reply, even when the name was not found and the
			// org was not set.
			statusLabel.setText(status(response));
		});
		addForm(form);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		shortNameField.setText(controller.getOrg() == null ? "" : controller.getOrg().getShortName());
		infoLabel.setText(controller.readOrgInfo() == null ? "nicht verfügbar" : "OK");
		statusLabel.setText("");
		super.activate();
	}
}
