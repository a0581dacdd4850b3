package welroren.workflow.bo;

import java.util.ArrayList;
import java.util.List;

import seltato.Entity;

/**
 * A data process: a named permission, such as a REST method
 * (welroren.secsignid.rest.v1.UserGroup.getGroupList), that user groups are granted. Processes form
 * a tree; granting a process grants the processes below it.
 */
public class DataProcess extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "processName", "parentId", "description" };

	private String processName;
	private Long parentId;
	private String description;
	private final List<DataProcess> children = new ArrayList<>();

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** The processes directly below this one, when loaded as a tree by DataProcessLoader.getDefaultProcess. */
	public List<DataProcess> getChildren() { return children; }
	public String getProcessName() { return processName; }
	public void setProcessName(String processName) { this.processName = processName; }
	public Long getParentId() { return parentId; }
	public void setParentId(Long parentId) { this.parentId = parentId; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	@Override
	public String toString()
	{
		return processName != null ? processName : super.toString();
	}
}
