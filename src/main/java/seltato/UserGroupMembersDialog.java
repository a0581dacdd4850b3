/*
 * Lists the member IDs of the controller's current user group and offers a button to transfer the
 * group agents. initDialog builds the list, button and status label once; activate refills them
 * from the current group.
 */
package seltato;


import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * The members of the current user group, each as the server gives its user ID, and the hand-over
 * of the user group agents. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupMembersDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final DefaultListModel<String> members = new DefaultListModel<>();
	final JLabel statusLabel = new JLabel();

	@Override
	public void initDialog()
	{
		super.initDialog();
		JButton transferButton = new JButton("Gruppenagenten übertragen");
		// Sends an empty request; the label shows the answer's status, or the exception message if
		// SecPKIApiException is thrown.
		transferButton.addActionListener(e -> {
			try
			{
				statusLabel.setText(status(((AdminDialogController) getController()).transferUserGroupAgent(new ReqTransferUserGroupAgent())));
			}
			catch (SecPKIApiException ex)
			{
				statusLabel.setText(ex.getMessage());
			}
		});
		addContent(new JScrollPane(new JList<>(members)), transferButton, statusLabel);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		UserGroup group = controller.getUserGroup();
		// Cleared first so that entries of an earlier group don't stay; a null group or null
		// member list leaves the list empty.
		members.clear();
		if (group != null && group.getMemberIds() != null)
		{
			for (Long memberId : group.getMemberIds())
			{
				// The lookup only picks the suffix: a null user adds "(nicht gefunden)", and the
				// ID is still listed.
				UserId user = controller.getUserId(memberId.intValue());
				members.addElement("Benutzer " + memberId + (user == null ? " (nicht gefunden)" : ""));
			}
		}
		statusLabel.setText(group == null ? "Keine Benutzergruppe gewählt" : "");
		super.activate();
	}
}
