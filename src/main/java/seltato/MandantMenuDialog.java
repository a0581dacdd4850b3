package seltato;

/**
 * The menu of an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantMenuDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
