package seltato;

/**
 * A signature process that a remote provider runs and that can fail or be cancelled: it keeps the
 * state that it was set to.
 */
public abstract class FailableSignatureProcess implements SignatureProcess {

	private ProcessStatus status = ProcessStatus.REQUESTED;

	public void setStatus(ProcessStatus status) {
		this.status = status;
	}
}
