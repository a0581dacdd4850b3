package seltato;

/**
 * The signature statistics of an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantStatisticsDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
