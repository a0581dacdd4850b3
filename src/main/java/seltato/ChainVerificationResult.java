package seltato;

import java.util.Date;
import java.util.List;

/**
 * The result of verifying one archive time stamp of an evidence record: the time stamp, its
 * generation time, whether it is valid, and the errors found with their stack traces.
 */
public class ChainVerificationResult {

	private final TimestampToken timeStampToken;
	private final Date generationTime;
	private final boolean valid;
	private final List<String> errors;
	private final List<String> stacktraces;
	private final boolean correctOrderKnown;

	public ChainVerificationResult(TimestampToken timeStampToken, Date generationTime, boolean valid,
			List<String> errors, List<String> stacktraces, boolean correctOrderKnown) {
		this.timeStampToken = timeStampToken;
		this.generationTime = generationTime;
		this.valid = valid;
		this.errors = errors;
		this.stacktraces = stacktraces;
		this.correctOrderKnown = correctOrderKnown;
	}

	public TimestampToken getTimeStampToken() {
		return timeStampToken;
	}

	public Date getGenerationTime() {
		return generationTime;
	}

	public boolean isValid() {
		return valid;
	}

	public List<String> getErrors() {
		return errors;
	}

	public List<String> getStacktraces() {
		return stacktraces;
	}

	public boolean isCorrectOrderKnown() {
		return correctOrderKnown;
	}
}
