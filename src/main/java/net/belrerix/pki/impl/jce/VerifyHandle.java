package net.belrerix.pki.impl.jce;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.IHash;

/**
 * Verifies one SignerInfo of a detached SignedData over content fed in pieces. With signed
 * attributes the content is hashed and checked against the message digest attribute, and the
 * signature covers the DER of the attributes; without, the content goes straight into the
 * verifier.
 */
class VerifyHandle {
	private IHash hash;
	private JCEVerifier verifier;

	VerifyHandle(JCEPki pki, SignerInfo signerInfo, JCEX509Certificate signerCert) throws PkiException {
		if (signerInfo.getSignedAttrs() != null) {
			hash = pki.getHashObject(signerInfo.getDigestAlgorithm().getOid());
			if (hash == null) {
				throw new PkiException("create hash object fail");
			}
		} else {
			verifier = newVerifier(signerInfo, signerCert);
		}
	}

	private static JCEVerifier newVerifier(SignerInfo signerInfo, JCEX509Certificate signerCert) throws PkiException {
		JCEVerifier verifier = new JCEVerifier();
		verifier.init(new X509Certificate(signerCert.derEncode()).getSubjectPublicKeyInfo().getPublicKey(),
				signerInfo.getTrueSignatureAlgorithm());
		return verifier;
	}

	void update(byte[] buf, int off, int len) throws PkiException {
		if (hash != null) {
			hash.update(buf, off, len);
		} else {
			verifier.update(buf, off, len);
		}
	}

	/**
	 * Throws when the signature, the content type or the message digest does not match.
	 */
	void verify(SignerInfo signerInfo, JCEX509Certificate signerCert, String contentType) throws PkiException {
		JCEVerifier v = verifier;
		if (hash != null) {
			Attributes attrs = signerInfo.getSignedAttrs();
			Attribute ct = attrs.get(Attribute.CONTENT_TYPE);
			Attribute md = attrs.get(Attribute.MESSAGE_DIGEST);
			if (ct == null || md == null) {
				throw new PkiException("no contentType or messageDigest attribute");
			}
			if (!((ObjectIdentifier) ct.getValue(0).to(ObjectIdentifierType.getInstance())).getString().equals(contentType)) {
				throw new PkiException("contentType attribute mismatch");
			}
			if (!Arrays.equals(hash.doFinal(), ((OctetString) md.getValue(0).to(OctetStringType.getInstance())).getValue())) {
				throw new PkiException("messageDigest attribute mismatch");
			}
			v = newVerifier(signerInfo, signerCert);
			byte[] tbs = attrs.getASN1Object().encode();
			v.update(tbs, 0, tbs.length);
		}
		if (!v.verify(signerInfo.getSignature())) {
			throw new PkiException("verify signerinfo fail");
		}
	}
}
