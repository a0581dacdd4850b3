package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * A SecSign ID request queued for the fallback servers: its type, when it was queued and the queue
 * it belongs to. The forwarder sends the queued rows in the order of their IDs.
 */
public class SecSignReqQueueE extends Entity {

	private static final long serialVersionUID = 20240601001L;
	private static final String[] attributeNames = { "type", "dateCreated", "queueFilter" };

	private Long type;
	private Date dateCreated;
	private Integer queueFilter;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getType() {
		return type;
	}

	public void setQueueFilter(int queueFilter) {
		this.queueFilter = Integer.valueOf(queueFilter);
	}
}
