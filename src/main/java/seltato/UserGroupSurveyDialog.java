package seltato;

/**
 * The overview of the user groups of an organisation. A view of the admin dialogs ({@link AdminDialogController}).
 */
public class UserGroupSurveyDialog extends Dialog
{
	private static final long serialVersionUID = 1L;
}
