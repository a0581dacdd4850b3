package seltato;

/**
 * The SecPKI settings of an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantSecPKIAdminDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
