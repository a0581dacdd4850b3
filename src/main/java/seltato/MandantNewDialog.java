package seltato;

/**
 * A new organisation: the org edit view with an empty short name. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantNewDialog extends MandantEditDialog
{
	private static final long serialVersionUID = 1L;

	@Override
	public void activate()
	{
		super.activate();
		shortNameField.setText("");
	}
}
