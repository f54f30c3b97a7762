package net.belrerix.pki;

/**
 * RSASSA-PSS parameters handed to the native signature: hash and MGF1 algorithm codes and the
 * salt length in bytes.
 */
public final class RsaPssParam {

	private final int hashAlgorithm;
	private final int mgfAlgorithm;
	private final int saltLength;

	public RsaPssParam(int hashAlgorithm, int mgfAlgorithm, int saltLength) {
		this.hashAlgorithm = hashAlgorithm;
		this.mgfAlgorithm = mgfAlgorithm;
		this.saltLength = saltLength;
	}

	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	public int getMgfAlgorithm() {
		return mgfAlgorithm;
	}

	public int getSaltLength() {
		return saltLength;
	}
}
