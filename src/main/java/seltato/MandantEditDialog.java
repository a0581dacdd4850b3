package seltato;

/**
 * Edits an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantEditDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
