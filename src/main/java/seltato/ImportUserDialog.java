package seltato;

/**
 * Imports users into an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class ImportUserDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
