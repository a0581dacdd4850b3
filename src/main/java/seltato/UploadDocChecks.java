package seltato;

import java.util.Date;

/**
 * One confirmation that a document was checked.
 */
public class UploadDocChecks {

	private final Date checkedDate;

	public UploadDocChecks(Date checkedDate) {
		this.checkedDate = checkedDate;
	}

	public Date getCheckedDate() {
		return checkedDate;
	}
}
