package seltato;

/**
 * The trust centres that an organisation has access to. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantTrustcenterAccessDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
