package seltato;

import java.util.ArrayList;
import java.util.List;

/** A filled form instance laid out for output: its title and its fields' labels and values, in order. */
public class FormRendering {

	private final Long instanceId;
	private final String title;
	private final List<String[]> fields = new ArrayList<>();

	public FormRendering(Long instanceId, String title) {
		this.instanceId = instanceId;
		this.title = title;
	}

	public Long getInstanceId() { return instanceId; }

	public String getTitle() { return title; }

	/** The fields as label, value and type (null, or "date"). */
	public List<String[]> getFields() { return fields; }

	public void addField(String label, String value, String type) {
		fields.add(new String[] { label, value, type });
	}
}
