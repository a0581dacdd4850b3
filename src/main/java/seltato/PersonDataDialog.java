package seltato;

/**
 * The person data that an organisation collects. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class PersonDataDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
