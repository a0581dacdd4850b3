package seltato;

import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Imports a user into the org from its registration data, as key=value lines (username, email,
 * firstname, lastname). A view of the admin dialogs ({@link AdminDialogController}).
 */
public class ImportUserDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JTextArea regDataArea = new JTextArea("username=\nemail=\nfirstname=\nlastname=\n");
	final JLabel statusLabel = new JLabel();
	final JButton importButton = new JButton("Importieren");

	@Override
	public void initDialog()
	{
		super.initDialog();
		importButton.addActionListener(e -> {
			try
			{
				statusLabel.setText(status(((AdminDialogController) getController()).insertUser(null, null,
						regDataArea.getText().getBytes(StandardCharsets.UTF_8), null, null)));
			}
			catch (ServiceException ex)
			{
				statusLabel.setText(ex.getMessage());
			}
		});
		addContent(new JScrollPane(regDataArea), importButton, statusLabel);
	}
}
