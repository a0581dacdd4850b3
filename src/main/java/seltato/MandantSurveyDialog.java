package seltato;

/**
 * The overview of the organisations, the entry view of the org module. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class MandantSurveyDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
