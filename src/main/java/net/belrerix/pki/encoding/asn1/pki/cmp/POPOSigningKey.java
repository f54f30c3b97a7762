package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

/**
 * Field positions shift by one depending on whether the optional poposkInput is present, so every
 * getter below picks its index through hasPoposkInput.
 */
public class POPOSigningKey {

	/*
	POPOSigningKey ::= SEQUENCE {
       poposkInput           [0] POPOSigningKeyInput OPTIONAL,
       algorithmIdentifier      AlgorithmIdentifier,
       signature                BIT STRING }
     -- The signature (using "algorithmIdentifier") is on the
     -- DER-encoded value of poposkInput.  NOTE: If the CertReqMsg
     -- certReq CertTemplate contains the subject and publicKey values,
     -- then poposkInput MUST be omitted and the signature MUST be
     -- computed on the DER-encoded value of CertReqMsg certReq.  If
     -- the CertReqMsg certReq CertTemplate does not contain both the
     -- public key and subject values, then poposkInput MUST be
     -- present and MUST be signed.  This strategy ensures that the
     -- public key is not present in both the poposkInput and
     -- CertReqMsg certReq CertTemplate fields.
	*/
	
	/** POPOSigningKey的类型 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("POPOSigningKey");
	/** 内部数据 */
	private Sequence seq;

	/**
	 * 构造POPOSigningKey对象
	 * @param seq 源数据
	 * @throws PkiException 如果源数据不是POPOSigningKey
	 */
	public POPOSigningKey(Sequence seq) throws PkiException {
		// Matching the registered type is what lets the index-based getters cast elements without
		// further checks.
		if(!type.match(seq)) throw new PkiException("bad POPOSigningKey");
		this.seq = seq;
	}
	
	/**
	 * 构造POPOSigningKey对象
	 * @param poposkInput 可选
	 * @param algorithmId 算法标识
	 * @param sign 签名
	 * @throws PkiException 如果algorithmId或sign为空
	 */
	public POPOSigningKey(POPOSigningKeyInput poposkInput, AlgorithmIdentifier algorithmId, BitString sign) throws PkiException {
		if(algorithmId==null) throw new PkiException("algorithmIdentifier is NULL");
		if(sign==null) throw new PkiException("signature is NULL");
		
		seq = new Sequence(type);
		// Added first so that, when present, it sits at index 0 and the element count becomes 3,
		// which is what hasPoposkInput tests.
		if(poposkInput!=null) seq.add(new TaggedValue(ASN1Object.Context, 0, true, poposkInput.getASN1Object()));
		seq.add(algorithmId.getASN1Object());
		seq.add(sign);
	}
	
	/**
	 * 构造POPOSigningKey对象
	 * @param poposkInput 可选
	 * @param algorithmId 算法标识
	 * @param sign 签名
	 * @throws PkiException 如果algorithmId或sign为空
	 */
	public POPOSigningKey(POPOSigningKeyInput poposkInput, AlgorithmIdentifier algorithmId, byte[] sign) throws PkiException {
		// The raw bytes become a BIT STRING with 0 unused bits, the only form getSignature accepts
		// back.
		this(poposkInput, algorithmId, new BitString(0, sign));
	}
	
	/**
	 * 构造POPOSigningKey对象
	 * @param data POPOSigningKey的DER编码数据
	 */
	private POPOSigningKey(byte[] data) throws ASN1Exception {
		seq = (Sequence) ASN1Object.decode(data, type);
	}
	
	/**
	 * 将POPOSigningKey的DER编码解码为POPOSigningKey对象
	 * @param data POPOSigningKey的DER编码数据
	 */
	public static POPOSigningKey decode(byte[] data) throws ASN1Exception {
		return new POPOSigningKey(data);
	}
	
	/**
	 * 获取POPOSigningKey的类型
	 * @return ASN1类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
	
	/**
	 * 判断ASN.1对象是否包含poposkInput
	 * @return 若包含可选的poposkInput字段，则返回true；否则返回false
	 */
	private boolean hasPoposkInput() {
	    // Only algorithmIdentifier and signature are mandatory, so 3 elements means the [0]
	    // poposkInput is present and 2 means it is absent.
	    return seq.size() == 3;
	}
	
	/**
	 * 获取POPOSigningKey的ASN.1对象
	 * @return ASN.1对象
	 */
	public Sequence getASN1Object() {
		return seq;
	}
	
	/**
	 * 获取算法标识的ASN.1对象
	 * @return 算法标识
	 */
	public AlgorithmIdentifier getAlgorithmIdentifier() {
	    // 如果有可选的内容,说明赋值第二个值,反之取第一个
	    ASN1Object algorithmIdentifier = this.hasPoposkInput() ? this.seq.get(1) : this.seq.get(0);
	    return new AlgorithmIdentifier((Sequence) algorithmIdentifier);
	}
	
	/**
	 * 获取可选的poposkInput
	 * @return 可选的POPOSigningKeyInput；若没有，则返回null
	 */
	public POPOSigningKeyInput getPoposkInput() throws PkiException {
	    // 如果存在可选的poposkInput,则取第一个值
	    if(!this.hasPoposkInput()) return null;
	    
		ASN1Object v = seq.get(0);
		return new POPOSigningKeyInput((Sequence) ((TaggedValue)v).getInnerValue()); //隐式标签
	}
	
	/**
	 * 获取签名数据
	 * @return 签名值
	 */
	public byte[] getSignature() throws PkiException {
	    BitString bitString = this.getSignatureObject();
	    // A signature is whole bytes; a BIT STRING with padding bits is rejected rather than
	    // returned with those bits included.
	    if(bitString.getUnusedBits() != 0) {
	        throw new PkiException("bitstring has unsusedbits");
	    }
		return bitString.getValue();
	}
	
	/**
	 * 获取签名数据的ASN.1对象
	 * @return 签名值的ASN.1对象
	 */
	public BitString getSignatureObject() {
        // 如果存在可选的poposkInput,则取第三个值
        ASN1Object signature = this.hasPoposkInput() ? this.seq.get(2) : this.seq.get(1);
        return (BitString) signature;
	}

	/**
	 * Returns the verifier's result, with the data and key chosen by the rules in the ASN.1 note
	 * above. Throws PkiException when neither poposkInput nor certTemplate is given, when the
	 * template lacks a subject or a key, or when the two keys differ.
	 */
	public boolean verify(CertTemplate certTemplate, Verifible verifible) throws PkiException {

		POPOSigningKeyInput poposkInput = this.getPoposkInput();

		X500Name subject = null;
		SubjectPublicKeyInfo pubKeyInfo = null;
		if (certTemplate != null) {
			subject = certTemplate.getSubject();
			pubKeyInfo = certTemplate.getSubjectPublicKeyInfo();
		}

		PublicKey pub = null;
		byte[] data = null;
		if (poposkInput == null) { //如果没有提供poposkInput

			if (certTemplate == null)
				throw new PkiException("no certTemplate and poposkInput"); 
				//certTemplate和poposkInput中最多只能其中一个为null

			if(subject == null || pubKeyInfo == null) throw new PkiException("no poposkInput and (no subject or no public key)");

			// With no poposkInput, the signed data is the DER of the whole certTemplate and the
			// key is the template's own.
			data = certTemplate.getASN1Object().encode();
			pub = pubKeyInfo.getPublicKey();

		} else { //如果提供了poposkInput

			SubjectPublicKeyInfo poposkPubKeyInfo = poposkInput.getPublicKey();

			// Keys are compared by their DER encodings, so any byte difference is a mismatch. A
			// template without a key skips this check.
			if (pubKeyInfo != null && !Arrays.equals(pubKeyInfo.getASN1Object().encode(), poposkPubKeyInfo.getASN1Object().encode())
					) throw new PkiException("the public key in certTemplate and poposkInput mismatch");

			// When the template already carries both subject and key, the signature covers the
			// template rather than poposkInput.
			if (subject != null && pubKeyInfo != null) {
				data = certTemplate.getASN1Object().encode(); //验签的数据用CertReq项中包含的数据
			} else {
				data = poposkInput.getASN1Object().encode(); //验签的数据用POPOSingingKey结构中提供的数据
			}

			// In this branch the key always comes from poposkInput, even when the signed data is
			// the template.
			pub = poposkPubKeyInfo.getPublicKey();
		}

		// getSignature throws on unused bits, so that case ends in an exception, not a false
		// result.
		byte[] sign = this.getSignature();
		return verifible.verify(
				pub,
				this.getAlgorithmIdentifier(),
				data, 0, data.length,
				sign
				);
	}
}
