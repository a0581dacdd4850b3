package seltato;

/**
 * The main menu of the admin application. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class AdminMainMenuDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
