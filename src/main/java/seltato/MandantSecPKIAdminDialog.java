package seltato;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.bo.SecPKIAdmin;

/**
 * The SecPKI settings of the current org, read from the server and saved back. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantSecPKIAdminDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel orgIdLabel = new JLabel();
	final JLabel statusLabel = new JLabel();
	final JButton saveButton = new JButton("Speichern");

	@Override
	public void initDialog()
	{
		super.initDialog();
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
		form.add(new JLabel("Mandanten-ID"));
		form.add(orgIdLabel);
		form.add(saveButton);
		form.add(statusLabel);
		saveButton.addActionListener(e -> statusLabel.setText(status(((AdminDialogController) getController()).updateSecPKIAdmin())));
		addForm(form);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		// the settings belong to an org chosen in the overview, whose ID they are compared with
		SecPKIAdmin settings = controller.getOrg() == null || controller.getOrg().getId() == null ? null : controller.getSecPKIAdmin();
		orgIdLabel.setText(settings == null ? "Bitte wählen Sie zuerst einen Mandanten." : String.valueOf(settings.getOrgId()));
		saveButton.setEnabled(settings != null);
		statusLabel.setText("");
		super.activate();
	}
}
