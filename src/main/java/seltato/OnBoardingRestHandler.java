package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The onboarding state of a SecSign ID in the organisation of the request: registered,
 * 2fa-onboarded once it has a mobile device, identified once its identity is verified.
 */
public class OnBoardingRestHandler {

	private final SecSignWebHandler serviceContext;

	public OnBoardingRestHandler(SecSignWebHandler serviceContext) {
		this.serviceContext = serviceContext;
	}

	/** The entry "status" with the SecSign ID's onboarding state; error code 2 if it does not exist. */
	public Map<String, Object> buildOnBoardingStatus(String userName, boolean ignoreCase, RequestContext ctx, Connection con)
			throws SQLException, ServiceException, SeltaToException {
		SecPkiService service = ctx.getSecPkiService();
		SecSignID secSignId = service.findSecSignId(userName, serviceContext.getOrgId(), ignoreCase, con);
		if (secSignId == null)
			throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
		MobileDevice[] devices = service.getMobileDevices(secSignId, null, con);
		IdProfile profile = service.getIdProfile(secSignId, con);
		Map<String, Object> status = new HashMap<>();
		status.put("status", UserStatusRestRequest.determineStatus(devices, profile));
		return status;
	}
}
