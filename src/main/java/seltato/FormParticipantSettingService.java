package seltato;

/**
 * The settings of a form's participants; the form rendering is handed it.
 */
public class FormParticipantSettingService {

	public FormParticipantSettingService(RequestContext requestContext, DaoSettings daoSettings) {
	}
}
