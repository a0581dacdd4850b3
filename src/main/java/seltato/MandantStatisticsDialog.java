package seltato;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * The signature statistics of the org: the status of its signed-hash count. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantStatisticsDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel countLabel = new JLabel();

	@Override
	public void initDialog()
	{
		super.initDialog();
		add(countLabel, BorderLayout.CENTER);
	}

	@Override
	public void activate()
	{
		countLabel.setText("Signierte Hashwerte: " + status(((AdminDialogController) getController()).getOrgSigHashCount(new OrgSigHashCountRequest())));
		super.activate();
	}
}
