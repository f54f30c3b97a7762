/*
 * Holds a timestamp accuracy as an ASN.1 sequence of up to three integers: whole seconds, then
 * millis and micros under context tags 0 and 1. The sequence is built from numbers, wrapped after
 * a type check, or decoded from DER. The getters read it back by field name.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.PkiException;

/**
 * 时间戳-时间误差，详见RFC3161
 */
public final class Accuracy {
	/**
	 * Schema looked up once from the shared type manager; every constructor and the match check
	 * use it.
	 */
	private static final SequenceType type = 
		(SequenceType)ASN1TypeManager.getInstance().get("Accuracy");
	
	private Sequence seq;
	
	/**
	 * 新建时间误差
	 * @param seconds 秒
	 * @param millis 毫秒，范围[0-999]
	 * @param micros 微秒，范围[0-999]
	 * @throws PkiException
	 */
	public Accuracy(int seconds, int millis, int micros) throws PkiException {
		if(seconds < 0)
			throw new PkiException("seconds<0");
		if(millis < 0 || millis > 999)
			throw new PkiException("millis is not in [0-999]");
		if(micros < 0 || micros > 999)
			throw new PkiException("micros is not in [0-999]");
		// Zero parts are left out rather than encoded, and each getter returns 0 for a missing
		// part. So Accuracy(0, 500, 0) stores only the tagged millis and reads back as 0 s, 500
		// ms, 0 µs.
		seq = new Sequence(type);
		if(seconds > 0)
			seq.add(new Integer(seconds));
		if(millis > 0)
			seq.add(new TaggedValue(ASN1Object.Context, 0, true, new Integer(millis)));
		if(micros > 0)
			seq.add(new TaggedValue(ASN1Object.Context, 1, true, new Integer(micros)));
	}
	
	/**
	 * 生成时间误差
	 * @param seq 时间误差ASN1的Sequence
	 * @throws PkiException
	 */
	public Accuracy(Sequence seq) throws PkiException {
		// The given sequence is kept as the same object, not copied, once it matches the schema.
		if(!type.match(seq))
			throw new PkiException("not Accuracy");
		this.seq = seq;
	}
	
	private Accuracy(byte[] data) throws ASN1Exception {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	/**
	 * DER编码解析成时间误差
	 * @param data DER编码
	 * @return 时间误差
	 * @throws ASN1Exception
	 */
	public static Accuracy decode(byte[] data) throws ASN1Exception {
		return new Accuracy(data);
	}
	
	public static SequenceType getASN1Type() {
		return type;
	}
	
	public Sequence getASN1Object() {
		return seq;
	}
	
	/**
	 * 返回微秒
	 * @return 微秒
	 * @throws PkiException
	 */
	public int getMicros() throws PkiException {
		ASN1Object o = seq.get("micros"); 
		if(o == null)
			return 0;
		return ((Integer)o).getIntegerValue();
	}
	
	/**
	 * 返回毫秒
	 * @return 毫秒
	 * @throws PkiException
	 */
	public int getMillis() throws PkiException {
		ASN1Object o = seq.get("millis"); 
		if(o == null)
			return 0;
		return ((Integer)o).getIntegerValue();
	}
	
	/**
	 * 返回秒
	 * @return 秒
	 * @throws PkiException
	 */
	public int getSeconds() throws PkiException {
		ASN1Object o = seq.get("seconds"); 
		if(o == null)
			return 0;
		return ((Integer)o).getIntegerValue();
	}
}
