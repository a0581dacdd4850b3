package seltato;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import welroren.bo.Org;

/**
 * The overview of the organisations, the entry view of the org module: their names; the selected
 * one becomes the current org, with its status. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantSurveyDialog extends Dialog
{
	private static final long serialVersionUID = 1L;

	final JList<String> orgList = new JList<>();
	final JLabel statusLabel = new JLabel();
	private Long[] orgIds;

	@Override
	public void initDialog()
	{
		super.initDialog();
		orgList.addListSelectionListener(e -> {
			int index = orgList.getSelectedIndex();
			if (e.getValueIsAdjusting() || index < 0)
				return;
			AdminDialogController controller = (AdminDialogController) getController();
			Org org = new Org();
			org.setShortName(orgList.getSelectedValue());
			org.setId(orgIds[index]);
			controller.setOrg(org);
			statusLabel.setText(org.getShortName() + ": " + status(controller.requestOrgStatus(org)));
		});
		JPanel content = new JPanel(new BorderLayout());
		content.add(new JScrollPane(orgList), BorderLayout.CENTER);
		content.add(statusLabel, BorderLayout.SOUTH);
		add(content, BorderLayout.CENTER);
	}

	@Override
	public void activate()
	{
		AdminDialogController controller = (AdminDialogController) getController();
		OrgNamesResponse response = controller.loadOrgNames(controller.getApplication().getOrganization());
		if (response != null && response.getStatusCode() == 0)
		{
			orgIds = response.getOrgIds();
			orgList.setListData(controller.getSelectedNames());
		}
		statusLabel.setText(status(response));
		super.activate();
	}
}
