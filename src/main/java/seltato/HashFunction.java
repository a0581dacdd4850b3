package seltato;

/**
 * A hash algorithm as a remote signing appliance names it in its requests, for example "SHA256".
 */
public enum HashFunction {
	SHA256("SHA256"), SHA384("SHA384"), SHA512("SHA512");

	private final String name;

	HashFunction(String name) {
		this.name = name;
	}

	/** The algorithm name sent to the appliance. */
	public String getAlgorithmName() {
		return name;
	}
}
