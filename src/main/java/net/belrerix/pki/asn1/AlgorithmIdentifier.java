/*
 * Holds an algorithm OID string and optional raw parameter bytes, and turns them into DER through
 * native encode methods. Objects come from Java values or from a native parse of a handle or an
 * encoded byte range, which fills the fields through init. encode picks the one-argument or
 * two-argument native form depending on whether parameters is null.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/** AlgorithmIdentifier （算法标识符）*/
@Deprecated
public class AlgorithmIdentifier {
	/**
	 * Package-private and used by KeyTransRecipientInfo to wrap a native handle; parameters is
	 * cleared first, so it stays null unless init sets it.
	 */
	AlgorithmIdentifier( long handle ) {
		parameters = null;
		init(handle);
	}

	// 创建一个算法标识符对象，不指定参数部分
	public AlgorithmIdentifier(String algorithm) {
		this.algorithm = algorithm;
		this.parameters = null;
	}

	// 创建一个 AlgorithmIdentifier  对象，指定参数部分
	public AlgorithmIdentifier(String algorithm, byte[] parameters) {
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	// 解析一个已编码的 AlgorithmIdentifier
	public AlgorithmIdentifier(byte[] asn1AlgId) {
		parameters = null;
		init(asn1AlgId,0,asn1AlgId.length);
	}

	public AlgorithmIdentifier(byte[] asn1, int offset, int length) {
		parameters = null;
		init(asn1,offset,length);
	}

	private static native byte[] encode(byte[] algorithm);
	private static native byte[] encode(byte[] algorithm, byte[] parameters);

	private native void init(long handle);
	private native void init(byte[] asn1, int offset, int length);

	public byte[] encode() throws PkiException {
		try {
			// The OID text is passed as ASCII bytes; any failure, including a null algorithm,
			// becomes a PkiException without the cause.
			byte[] algorithmBytes = algorithm.getBytes("ASCII");
			if( parameters == null ) {
				return encode(algorithmBytes);
			}
			else {
				return encode(algorithmBytes,parameters);
			}
		}
		catch ( Exception e ) {
			throw new PkiException("encode AlgorithmIdentifier fail");
		}
	}

	// 获得算法对象标识
	public String getAlgorithm() {
		return algorithm;
	}

	// 获得参数部分
	public byte[] getParameters() {
		return parameters;
	}

	// 检查参数部分是否空 NULL
	public boolean hasNullParameters() {
		// True only for exactly the two bytes 05 00, the DER encoding of ASN.1 NULL; null or other
		// parameters give false, so hasParameters can be true while this is false.
		if( this.parameters == null )
			return false;

		if( this.parameters.length != 2 )
			return false;

		if( this.parameters[0] == (byte)0x05 && this.parameters[1] == (byte)0x00 )
			return true;

		return false;
	}

	public boolean hasParameters() {
		return this.parameters != null;
	}

	static {
		Util.loadNativeLibrary();
	}
	private String algorithm;
	private byte[] parameters;
}
