package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.DataItemAccess;

/** The data item grants to add and to remove in one change of a user group. */
public class DataItemAccessChanges {

	private List<DataItemAccess> added = new ArrayList<>();
	private List<DataItemAccess> removed = new ArrayList<>();

	public List<DataItemAccess> getAdded() { return added; }
	public void setAdded(List<DataItemAccess> added) { this.added = added; }
	public List<DataItemAccess> getRemoved() { return removed; }
	public void setRemoved(List<DataItemAccess> removed) { this.removed = removed; }
}
