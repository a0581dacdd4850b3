package seltato;

/**
 * The choices of a person data type. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class PersonDataChoiceDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
