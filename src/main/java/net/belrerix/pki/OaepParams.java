package net.belrerix.pki;

/**
 * RSAES-OAEP parameters handed to the native cipher: hash and MGF1 algorithm codes and the
 * label (null for none).
 */
public final class OaepParams {

	private final int hashAlgorithm;
	private final int mgfAlgorithm;
	private final byte[] label;

	public OaepParams(int hashAlgorithm, int mgfAlgorithm, byte[] label) {
		this.hashAlgorithm = hashAlgorithm;
		this.mgfAlgorithm = mgfAlgorithm;
		this.label = label;
	}

	public int getHashAlgorithm() {
		return hashAlgorithm;
	}

	public int getMgfAlgorithm() {
		return mgfAlgorithm;
	}

	public byte[] getLabel() {
		return label;
	}
}
