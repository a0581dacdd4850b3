package seltato;

/**
 * Creates an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantNewDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
