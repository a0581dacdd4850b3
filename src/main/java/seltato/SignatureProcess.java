package seltato;

/**
 * A signature process: the documents it signs, each with the sink that receives its signature.
 */
public interface SignatureProcess {

	/** The sink of the signature of the document with the index. */
	AugmentedSignatureSink createSink(int documentIndex) throws ServiceException;

	/** The portfolio whose documents the process signs; null for a process outside the portfolios. */
	default Long getPortfolioId() {
		return null;
	}
}
