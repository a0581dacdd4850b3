package seltato;

/**
 * The warnings of expiring user certificates. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserCertCheckExpWarnDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
