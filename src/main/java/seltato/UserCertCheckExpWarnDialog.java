package seltato;

import javax.swing.JButton;
import javax.swing.JLabel;

import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.ReqTransferUserCertExpWrn;

/**
 * The warnings of expiring user certificates: hands them over to the server and shows its answer.
 * A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserCertCheckExpWarnDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JLabel statusLabel = new JLabel();
	final JButton transferButton = new JButton("Ablaufwarnungen übertragen");

	@Override
	public void initDialog()
	{
		super.initDialog();
		transferButton.addActionListener(e -> {
			try
			{
				statusLabel.setText(status(((AdminDialogController) getController()).transferUserCertExpWrn(new ReqTransferUserCertExpWrn())));
			}
			catch (SecPKIApiException ex)
			{
				statusLabel.setText(ex.getMessage());
			}
		});
		addContent(statusLabel, transferButton);
	}
}
