/*
 * Wraps the RFC 3161 MessageImprint sequence: a hash AlgorithmIdentifier at index 0 and the hash
 * bytes as an octet string at index 1. It is built from parts, from a matched sequence or from
 * DER. match compares it with an algorithm and hash as sent in a timestamp request.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.util.Arrays;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.PkiException;

/**
 * 时间戳-要签名数据的HASH，详见RFC3161
 */
public final class MessageImprint {
	private static final SequenceType type = 
		(SequenceType)ASN1TypeManager.getInstance().get("MessageImprint");
	
	private Sequence seq;
	
	/**
	 * 生成MessageImprint对象
	 * @param seq MessageImprint ASN1的Sequence
	 * @throws PkiException
	 */
	public MessageImprint(Sequence seq) throws PkiException {
		if(!type.match(seq))
			throw new PkiException("not MessageImprint");
		this.seq = seq;
	}
	
	/**
	 * 生成MessageImprint对象
	 * @param alg HASH算法标识
	 * @param hashedMessage HASH值
	 */
	public MessageImprint(AlgorithmIdentifier alg, byte[] hashedMessage) {
		seq = new Sequence(type);
		seq.add(alg.getASN1Object());
		seq.add(new OctetString(hashedMessage));
	}
	
	private MessageImprint(byte[] data) throws ASN1Exception {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	/**
	 * DER编码解析成MessageImprint对象
	 * @param data DER编码
	 * @return MessageImprint对象
	 * @throws ASN1Exception
	 */
	public static MessageImprint decode(byte[] data) throws ASN1Exception {
		return new MessageImprint(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	public AlgorithmIdentifier getHashAlgorithm() throws PkiException {
		Sequence sq = (Sequence)seq.get(0);
		return new AlgorithmIdentifier(sq);
	}
	
	public byte[] getHashedMessage() {
		OctetString value = (OctetString)seq.get(1);
		return value.getValue();
	}
	
	/**
	 * Compares the hash bytes first, then the algorithm OIDs, then the parameters. An absent
	 * parameter and a NULL parameter count as the same, so SHA-256 with NULL matches SHA-256 with
	 * none. Any PkiException while reading yields false.
	 */
	boolean match(AlgorithmIdentifier alg, byte[] hashedMessage) {
		try {
			if(!Arrays.equals(getHashedMessage(), hashedMessage))
				return false;
			AlgorithmIdentifier hash = this.getHashAlgorithm();
			if(!hash.getOid().equals(alg.getOid()))
				return false;
			boolean hasParam = hash.hasParam();
			boolean hasParam2 = alg.hasParam();
			boolean hasNullParam = hash.hasNullParam();
			boolean hasNullParam2 = alg.hasNullParam();
			// When this side has a real parameter, the other side must have one too, and then the
			// full AlgorithmIdentifier encodings must be equal. If only this side has one, the
			// else branch returns false.
			if(hasParam && !hasNullParam)
			{
				if(hasParam2 && !hasNullParam2)
					return Arrays.equals(hash.getASN1Object().encode(), 
						alg.getASN1Object().encode());
				else
					return !hasParam || hasNullParam;
			}
			// This side has no real parameter, so the result is true only if the other side also
			// has none or NULL.
			return !hasParam2 || hasNullParam2;
		} catch (PkiException e) {
			return false;
		}
	}
	
	/**
	 * 比较MessageImprint是否相等
	 * @param mi 要比较的MessageImprint
	 * @return 比较结果 
	 */
	public boolean match(MessageImprint mi) {
		try {
			return match(mi.getHashAlgorithm(), mi.getHashedMessage());
		} catch (PkiException e) {
			return false;
		}
	}
}
