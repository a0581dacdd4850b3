package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.ProcessAccess;

/** The data process grants to add and to remove in one change of a user group. */
public class ProcessAccessChanges {

	private List<ProcessAccess> added = new ArrayList<>();
	private List<ProcessAccess> removed = new ArrayList<>();

	public List<ProcessAccess> getAdded() { return added; }
	public void setAdded(List<ProcessAccess> added) { this.added = added; }
	public List<ProcessAccess> getRemoved() { return removed; }
	public void setRemoved(List<ProcessAccess> removed) { this.removed = removed; }
}
