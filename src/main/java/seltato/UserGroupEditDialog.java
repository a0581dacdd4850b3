package seltato;

/**
 * Creates or edits a user group. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupEditDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
