package seltato;

/**
 * Assigns users to user groups. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class AssignUserGroupsDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
