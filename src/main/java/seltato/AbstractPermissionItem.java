package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * A permission item: a named bundle of data processes (the dotted names of the REST and web methods
 * it grants), with the text ids of its label and its description. It grants its methods only while
 * the licence makes it available and its access check passes; it may hand out pins, and it may be
 * bound to groups or organisations.
 */
public abstract class AbstractPermissionItem {

	/** The methods every administration item grants: the log-in to and log-out of the dashboard. */
	protected static final String[] basePermissionNames = {
			"welroren.secsignid.rest.login.v1.DashboardLogin",
			"welroren.secsignid.rest.login.v1.DashboardLogout" };

	protected final String key;
	protected final String viewRightId;
	protected final String featureId;
	protected final List<String> webMethods;

	protected AbstractPermissionItem(String key, String viewRightId, String featureId, String... webMethods) {
		this.key = key;
		this.viewRightId = viewRightId;
		this.featureId = featureId;
		this.webMethods = Collections.unmodifiableList(Arrays.asList(webMethods));
	}

	public String getKey() {
		return key;
	}

	public String getViewRightId() {
		return viewRightId;
	}

	public String getFeatureId() {
		return featureId;
	}

	public List<String> getWebMethods() {
		return webMethods;
	}

	/** Whether the licence in force makes the item available. */
	protected boolean isAvailable(RequestContext requestContext) {
		return true;
	}

	/** Whether the item is switched on; by default when it is available. */
	protected boolean isEnabled(RequestContext requestContext) {
		return isAvailable(requestContext);
	}

	/** Whether the item may be used; by default when it is enabled. */
	protected boolean checkAccess(RequestContext requestContext) {
		return isEnabled(requestContext);
	}

	/** The pins the item hands out; by default those that buildPins builds. */
	protected List<Pin> getPins(RequestContext requestContext) {
		return buildPins(requestContext);
	}

	protected List<Pin> buildPins(RequestContext requestContext) {
		return Collections.emptyList();
	}

	/** The groups the item is bound to; empty when it is bound to none. */
	protected List<Long> getGroupIds(RequestContext requestContext) {
		return Collections.emptyList();
	}

	/** The organisations the item is bound to; empty when it is bound to none. */
	protected List<Long> getOrgIds(RequestContext requestContext) {
		return Collections.emptyList();
	}

	/** Whether the item grants the data process: it names it, and it is enabled and passes its check. */
	public boolean grants(String dataProcessName, RequestContext requestContext) {
		return webMethods.contains(dataProcessName) && isEnabled(requestContext) && checkAccess(requestContext);
	}

	/** The pins of the item while it is enabled, else none. */
	public List<Pin> pins(RequestContext requestContext) {
		return isEnabled(requestContext) ? getPins(requestContext) : Collections.<Pin>emptyList();
	}
}
