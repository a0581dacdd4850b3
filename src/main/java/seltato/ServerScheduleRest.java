/*
 * Lets first-organization users list, inspect, run and edit server schedules and their time
 * periods over REST. GET with no path lists every schedule the caller may see, keyed by id and
 * with a small period chart. GET with one segment returns a single schedule, looked up by numeric
 * id or otherwise by server-process name. POST/PUT with op=run runs the listed schedules once, in
 * order. Any other POST/PUT updates properties, periods or active status, as chosen by the update
 * parameter. The run loop keeps the inherited total, progress, alternateUrl and cancelled fields
 * current, and getIndexPage renders the stored data through HTML pattern files.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

public class ServerScheduleRest extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}
	
	@Override
	protected void handleGet(RequestContext context, Connection con) throws SQLException, ServiceException, RestException {
		// The first-org check runs before any path dispatch; the list and detail methods check
		// isFirstOrg again for getOrgId.
		checkFirstOrgUser(context, con);
		
		if (getPathParamCount() == 0) {
			data = listSchedules(context, con);
		}
		else if (getPathParamCount() == 1) {
			// For example "/42" is looked up as id 42 and "/ExportJob" as a server-process name; a
			// process name made only of digits would be taken as an id.
			if (StringUtils.isNumeric(getPathParam(0))) {
				data = getScheduleDetails(getPathParamAsLong(0), context, con);
			}
			else {
				data = getScheduleDetailsByName(getPathParam(0), context, con);
			}
		}
		else {
			throw wrongParameterCountException();		
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext context, Connection con) throws SQLException, ServiceException, RestException {
		checkFirstOrgUser(context, con);

		// A path segment is required even for op=run, because it carries the schedule ids.
		if(getPathParamCount() == 0) {
			throw wrongParameterCountException();
		}else if ("run".equalsIgnoreCase(getParameter("op"))) { // run a server schedule now
			if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", context, con)) {
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
			}
			// The first segment may yield several ids, which are run one after another.
			Long[] schedIds = getPathParamLongs(0);
			if (schedIds == null) {
				throw new RestException("Cannot run schedule once. No schedule id was specified.", 400);
			}
			// total is set before the loop so progress can count up from 1 to total.
			this.total = schedIds.length; // we are going to process n schedules
			DownloadSettings cfg = new DownloadSettings(context, getDataAccess());

			for (int i = 0; i < schedIds.length; i++) {
				ScheduleService schedSrv = new ScheduleService(context, getDataAccess());
				Schedule schedule = schedSrv.findById(schedIds[i], con);

				// Three download schedules are matched by id or by description and refused while
				// their download setting is off. Such a refusal stops the loop, and schedules
				// earlier in the list have already run.
				if ((schedule.getScheduleId() == 108 || schedule.getDescription().
						equals("Download WelroRen certificate stack")) && !cfg.isCertStackDownloadEnabled()) {
					// don't allow to run the certstackimport schedule if the
					// download is not allowed
					throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + 
							"' as property 'secappserver.certstackimport.download.enable" + 
							"' is not enabled and set to on.");
				}

				if ((schedule.getScheduleId() == 116 || schedule.getDescription().
						equals("Download WelroRen algorithm catalogue")) && !cfg.isAlgoCatalogueDownloadEnabled()) {
					// don't allow to run the algorithm catalogue import schedule if the
					// download is not allowed
					throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + 
							"' as property 'secappserver.algocatimport.download.enable" + 
							"' is not enabled and set to on.");
				}

				if ((schedule.getScheduleId() == 118 || schedule.getDescription().
						equals("eIDAS Trusted Lists download")) && !cfg.isEidasTrustedListsDownloadEnabled()) {
					// don't allow to run the EIDASTRUSTEDLIST download schedule if the
					// download is not allowed
					throw new RestException("Cannot start/run schedule '" + schedule.getDescription() + 
							"' as property 'secappserver.eidastrustedlists.download.enable" + 
							"' is not enabled and set to on.");
				}

				// For three ids, progress is 2 while the second schedule runs, and alternateUrl
				// holds its description for progress reporting.
				this.progress = i + 1;
				this.alternateUrl = schedule.getDescription(); // use process description here for logging process
				// Cancellation is checked before and after each run, so a cancel takes effect
				// between schedules and not inside runOnce.
				if (cancelled) { // interrupt if process was cancelled
					throw new ServiceException("The schedule '" + this.alternateUrl + "' run was canceled.");
				}
				try {
					RunScheduleOnceRequest startProcReq = new RunScheduleOnceRequest();
					startProcReq.setSchedule(schedule); // use the retrieved schedule used to start it
					RunScheduleOnceResponse response = schedSrv.runOnce(startProcReq, con);
					// This exception is caught by the catch below and wrapped again, giving "Could
					// not start server schedule: Server schedule failed: <msg>".
					if (response.getStatusCode() != 0) {
						// throw an exception if the server fails to start the process
						throw new RestException("Server schedule failed: " + response.getStatusMsg(), 500);
					}
				}
				catch (Exception e) {
					Log.exception(e);
					throw new RestException("Could not start server schedule: " + e.getMessage(), 500);
				}
				if (cancelled) { // interrupt if process was cancelled
					throw new ServiceException("The schedule '" + this.alternateUrl + "' run was canceled.");
				}
			}
		}
		else {
			// Any request without op=run is an update of the schedule whose id is the first path
			// segment.
			updateSchedule(getPathParamAsLong(0), context, con);
		}
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	private final Map<String, Object> listSchedules(RequestContext context, Connection con) throws RestException, SQLException, ServiceException {
		// Both the list permission and membership of the first org are required.
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get list of server schedules.", 403);
		}
		Long curOrgId = getOrgId();
		if (!context.isFirstOrg(curOrgId, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' of org " + curOrgId + " is not allowed to get list of server schedules.", 403);
		}

		ScheduleService schedSrv = new ScheduleService(context, getDataAccess());
		
		List schedules = schedSrv.findWithPeriods(new Schedule(), con);
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		// Each schedule is included only if the caller holds a permission named after its server
		// process; the others are left out without an error.
		Iterator iter = schedules.iterator();
		while (iter.hasNext()) {
			Schedule sachedItem = (Schedule) iter.next();
			
			// check if user is allowed to see this server job
			if (AuthorizationChecker.hasPermission(sachedItem.getServerProcess(), context, con)) {
				// Keys are schedule ids as strings, and list entries get a 450x25 period chart.
				result.put(String.valueOf(sachedItem.getScheduleId()), scheduleToMap(sachedItem, 450, 25));
			}
		}
		return result;
	}

	private final Map<String, Object> getScheduleDetails(Long schedId, RequestContext context, Connection con) throws RestException, SQLException, ServiceException {
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		Long curOrgId = getOrgId();
		if (!context.isFirstOrg(curOrgId, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' of org " + curOrgId + " is not allowed to get details of server schedule.", 403);
		}

		ScheduleService schedSrv = new ScheduleService(context, getDataAccess());
		// lookupById gives null for an unknown id, which is reported as 404.
		Schedule schedule = schedSrv.lookupById(schedId, con);
		if (schedule == null) {
			throw new RestException("Schedule with ID '" + schedId + "' could not be found.", 404);
		}
		
		// Passing -1 for the size means no chart is drawn for the details view.
		return scheduleToMap(schedule, -1, -1);
	}
	
	private final Map<String, Object> getScheduleDetailsByName(String serverProcess, RequestContext context, Connection con) throws RestException, SQLException, ServiceException {
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		Long curOrgId = getOrgId();
		if (!context.isFirstOrg(curOrgId, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' of org " + curOrgId + " is not allowed to get details of server schedule.", 403);
		}

		ScheduleService schedSrv = new ScheduleService(context, getDataAccess());
		Schedule schedule = schedSrv.findByServerProcess(serverProcess, con);
		
		return scheduleToMap(schedule, -1, -1);
	}

	private final void updateSchedule(Long schedId, RequestContext context, Connection con) throws RestException, SQLException, ServiceException {
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update server schedule.", 403);
		}

		// The update parameter picks schedule, periods or status; any other value, including none,
		// is rejected.
		String op = getParameter("update");
		ScheduleService schedSrv = new ScheduleService(context, getDataAccess());
		Schedule sched = schedSrv.findById(schedId, con);
		
		if ("schedule".equalsIgnoreCase(op)) { // update schedule properties
			// Only description and conflict timeout are taken from the request; conflicttimeout
			// must be integer text for Integer.valueOf.
			Schedule updatedSched = new Schedule();
			updatedSched.setDescription(getParameter("description"));
			updatedSched.setConflictTimeout(Integer.valueOf(getParameter("conflicttimeout")));
			try {
				schedSrv.update(updatedSched, sched, con);
			}
			catch (DatabaseException de) {
				Log.exception(de, "Cannot update schedule: " + de.getMessage());
				throw new RestException("Cannot update schedule: " + de.getMessage(), 500, de);
			}
		}
		else if ("periods".equalsIgnoreCase(op)) { // update schedule periods
			try {
				// Expects a JSON body such as
				// {"periods":[{"startday":1,"starthour":8,"startmin":0,"endday":5,"endhour":18,"endmin":0,"repeat":true,"interval":15}]}.
				// Values are read through String.valueOf, so both JSON numbers and numeric strings
				// parse.
				JsonArray periodListPosted = getRequestParams().getJsonBody().getArray("periods");
				SchedulePeriodList periods = new SchedulePeriodList();
				for (int i = 0; i < periodListPosted.size(); i++) {
					Map periodMapPosted = periodListPosted.getJsonObject(i).toMap();
					
					// Any letter case of "true" means repeat; a missing key becomes "null" and so
					// false.
					boolean repeat = Boolean.parseBoolean(String.valueOf(periodMapPosted.get("repeat")));
					
					SchedulePeriod period = new SchedulePeriod();
					period.setStartDay(Long.valueOf(String.valueOf(periodMapPosted.get("startday"))));
					period.setStartHour(Integer.valueOf(String.valueOf(periodMapPosted.get("starthour"))));
					period.setStartMinute(Integer.valueOf(String.valueOf(periodMapPosted.get("startmin"))));
					period.setEndDay(Long.valueOf(String.valueOf(periodMapPosted.get("endday"))));
					period.setEndHour(Integer.valueOf(String.valueOf(periodMapPosted.get("endhour"))));
					period.setEndMinute(Integer.valueOf(String.valueOf(periodMapPosted.get("endmin"))));
					
					// The interval is read only for repeating periods; for others it is not set.
					if (repeat) {
						period.setInterval(Integer.valueOf(String.valueOf(periodMapPosted.get("interval"))));
					}

					periods.add(period);
				}
				// The whole parsed list is handed to save in one call, together with the current
				// schedule.
				schedSrv.save(con, periods, sched);
			}
			catch (JsonException je) {
				Log.exception(je, "Cannot get values for periods to be updated: " + je.getMessage());
				throw new RestException("Cannot get values for periods to be updated: " + je.getMessage(), 500, je);
			}
			catch (DatabaseException de) {
				Log.exception(de, "Cannot update schedule periods: " + de.getMessage());
				throw new RestException("Cannot update schedule periods: " + de.getMessage(), 500, de);
			}
		}
		else if ("status".equalsIgnoreCase(op)) { // update status (active = 1)
			// "1" means active and any other value means inactive; a missing status parameter is
			// not handled before equals is called.
			Boolean status = getParameter("status").equals("1") ? Boolean.TRUE : Boolean.FALSE;
			
			// starting and stopping needs the run right
			if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", context, con)) {
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
			}

			// compare with current status
			if (!sched.getActive().equals(status)) { // only change schedule active / inactive status when it differs from the current status
				if (status.equals(Boolean.TRUE)) {
					schedSrv.startSchedule(sched.getScheduleId(), con);
				}
				else {
					schedSrv.stopSchedule(sched.getScheduleId(), con);
				}
			}
		}
		else {
			throw unknownPostedParameterException();
		}
	}
	
	private final Map<String, Object> scheduleToMap(Schedule schedItem, int periodImgWidth, int periodImgHeight) {
		// The map starts from toDefaultMap, and the returned active flag also sets the chart
		// colors.
		Map<String, Object> schedItemMap = toDefaultMap(schedItem);
		schedItemMap.put("serverprocess", schedItem.getServerProcess());
		schedItemMap.put("timeout", schedItem.getTimeout());
		schedItemMap.put("checkconcurrent", schedItem.getCheckConcurrent());
		schedItemMap.put("scheduletype", "schedule");
		boolean active = putActiveStatus(schedItem.getActive(), schedItemMap);
		
		// put all child periods as hashs in a list
		SchedulePeriod[] childPeriods = schedItem.getPeriods();
		// The periods key is present only when the schedule has a periods array.
		if (childPeriods != null) {
			List<Object> periodList = new ArrayList<Object>();
			for (SchedulePeriod p : childPeriods) {
				periodList.add(toMap(p));
			}
			schedItemMap.put("periods", periodList);	
			
			// generate image only if it is to be displayed in a list
			if (periodImgWidth > 0 && periodImgHeight > 0) {

				// create a picture containing the period distribution chart
				BufferedImage img = DistributionChart.createImage(periodImgWidth, periodImgHeight, Arrays.asList(childPeriods), active);
				// If encoding fails, the error is logged and the map is returned without
				// periodimgbase64.
				try {
					schedItemMap.put("periodimgbase64", Base64Codec.encodeImage(img));
				} catch (IOException e) {
					Log.exception(e, "Cannot encode schedule period image: " + e.getMessage());
				}
			}
		}
		return schedItemMap;
	}

	@Override
	public StringBuilder getIndexPage() {
		// Any path segment means a single schedule is shown; no segment means the list.
		if (getPathParamCount() > 0) {
			return buildDetailsHtml();
		}
		else {
			return buildListHtml();
		}
	}

	private final StringBuilder buildListHtml() {
		StringBuilder resultBfr = buildPatternList("serverschedule");
		StringBuilder patternLiListitem = loadPattern("pattern/pattern_serverschedule_listitem.html");

		HashMap<String, String> replacements = new HashMap<String, String>();
		// List meta parameters are filled into the page header before the items are appended.
		addListMetaParams(replacements, data);
		StringUtils.replacePlaceholders(resultBfr, replacements);

		// display all schedules
		List<String> idxSortedKeys = getSortedKeys(data, "description");
		for (String key : idxSortedKeys) {
			@SuppressWarnings("unchecked")
			Map<String, Object> scheduleItem = (Map<String, Object>) data.get(key);
			Map<String, String> stringScheduleItem = toTemplateParams(scheduleItem);
			
			// create status field active / inactive in a readable form
			stringScheduleItem.putAll(toTemplateParams((Map<String, Object>) scheduleItem.get("status")));
			// The item pattern is copied for each schedule because replacePlaceholders edits the
			// builder in place.
			StringBuilder liItemBfr = new StringBuilder(patternLiListitem);
			StringUtils.replacePlaceholders(liItemBfr, stringScheduleItem);
			resultBfr.append(liItemBfr);
		}
		// The list-end pattern closes the markup opened by buildPatternList.
		resultBfr.append(loadPattern("pattern/pattern_listview_end.html"));
		return resultBfr;
	}

	private final StringBuilder buildDetailsHtml() {
		StringBuilder resultBfr = loadPattern("pattern/pattern_serverschedule_details.html");

		// For details, data is a single schedule map as built by scheduleToMap.
		Map<String, String> stringScheduleItem = toTemplateParams(data);
		StringUtils.replacePlaceholders(resultBfr, stringScheduleItem);

		// The periods are rendered as their own overview list and put in place of %periodslist% in
		// the details page.
		StringBuilder periodList = buildOverviewList((List<Map<String, Object>>) data.get("periods"), "serverschedule_period", false);
		StringUtils.applyReplacements(resultBfr, Collections.singletonMap("%periodslist%", periodList.toString()), false);

		return resultBfr;
	}

}
