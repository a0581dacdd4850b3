package seltato;

/**
 * Shows the members of a user group. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupMembersDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
