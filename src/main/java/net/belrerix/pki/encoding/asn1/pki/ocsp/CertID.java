package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * CertID ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, issuerNameHash OCTET STRING,
 * issuerKeyHash OCTET STRING, serialNumber CertificateSerialNumber }
 */
public final class CertID {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("OCSPCertID");

	private Sequence seq;

	/**
	 * @param nameHash 颁发者名称DER的HASH
	 * @param keyHash 颁发者公钥(不含BIT STRING的标记和长度)的HASH
	 * @param serialNumber 证书序列号的编码
	 */
	public CertID(AlgorithmIdentifier hashAlgorithm, byte[] nameHash, byte[] keyHash, byte[] serialNumber) {
		seq = new Sequence(type);
		seq.add(hashAlgorithm.getASN1Object());
		seq.add(new OctetString(nameHash));
		seq.add(new OctetString(keyHash));
		seq.add(new Integer(new BigInteger(serialNumber)));
	}

	public Sequence getASN1Object() {
		return seq;
	}
}
