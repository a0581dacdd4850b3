package seltato;

import java.util.List;

/**
 * The default user group of the workflow presets that do not sign directly: a permission item of
 * no methods of its own, whose ID is that of the group it is bound to (null while it is bound to none).
 */
public class DefaultUserGroup extends AbstractPermissionItem {

	public DefaultUserGroup() {
		super("Default User Group", null, null);
	}

	public Long getId() {
		List<Long> groupIds = getGroupIds(RequestContext.getCurrent());
		return groupIds.isEmpty() ? null : groupIds.get(0);
	}
}
