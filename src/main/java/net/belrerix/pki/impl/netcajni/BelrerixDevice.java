package net.belrerix.pki.impl.netcajni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.CertReq;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.X509Certificate;

/**
 * Device over one native device. It keeps its own clone of the device it is given, so the caller
 * still frees that one, and free() releases the clone. The algorithm map is shared with the Pki
 * that made it.
 */
public class BelrerixDevice extends Device implements Freeable, Cloneable {
	// the enveloped key format of encKeyData (the native library's ENCKEYPAIR_TYPE_06)
	private static final int ENCKEYPAIR_TYPE_06 = 2;
	private net.belrerix.pki.Device device;
	private Map<String, Integer> signAlgoMap;

	BelrerixDevice(net.belrerix.pki.Device dev, Map<String, Integer> signAlgoMap) throws PkiException {
		try {
			this.device = (net.belrerix.pki.Device) dev.clone();
		} catch (CloneNotSupportedException e) {
			throw new PkiException("clone device fail");
		}
		this.signAlgoMap = signAlgoMap;
	}

	@Override
	public BelrerixDevice clone() throws CloneNotSupportedException {
		BelrerixDevice copy = (BelrerixDevice) super.clone();
		copy.device = (net.belrerix.pki.Device) this.device.clone();
		return copy;
	}

	@Override
	public void free() {
		device.free();
	}

	private static Certificate certObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		return ((BelrerixX509Certificate) cert).getCertificateObject();
	}

	private void checkPwd(String password) throws PkiException {
		if (password != null && !device.verifyPwd(net.belrerix.pki.Device.USER_PWD, password))
			throw new PkiException("verify pwd fail");
	}

	@Override
	public String getId() {
		return device.getId();
	}

	/**
	 * A key of 256 bits is an SM2 key, any other length an RSA key of that many bits. The request
	 * is signed with the algorithm the map gives for the key type ("SM2" or "RSA"), by default
	 * SM3WithSM2 or SHA256WithRSA.
	 */
	@Override
	public String createCertificationRequest(int signKeyLen, int signUsage, String subjectDn) throws PkiException {
		String label = Util.toHex(true, device.generateRandom(16));
		boolean sm2 = signKeyLen == 256;
		KeyPair keyPair = sm2 ? device.generateECCKeyPair(net.belrerix.pki.Device.ECC_CURVE_SM2, signUsage, label)
				: device.generateRSAKeyPair(signKeyLen, signUsage, label);
		if (keyPair == null)
			throw new PkiException("generate keypair fail");
		CertReq req = null;
		try {
			Integer algo = signAlgoMap == null ? null : signAlgoMap.get(sm2 ? "SM2" : "RSA");
			req = new CertReq();
			req.setSubject(true, subjectDn);
			byte[] der = req.sign(keyPair, algo != null ? algo.intValue() : sm2 ? Signature.SM3WITHSM2 : Signature.SHA256WITHRSA);
			if (der == null)
				throw new PkiException("sign certreq fail");
			return Base64.pemEncode("NEW CERTIFICATE REQUEST", der);
		} finally {
			keyPair.free();
			if (req != null)
				req.free();
		}
	}

	@Override
	public void installCert(X509Certificate cert) throws PkiException {
		device.installCert(certObject(cert));
	}

	@Override
	public void installCert(X509Certificate signCert, X509Certificate encCert, String password, byte[] encKeyData)
			throws PkiException {
		checkPwd(password);
		Certificate sign = certObject(signCert);
		device.installCert(encCert == null ? sign : certObject(encCert), sign,
				encKeyData == null ? 0 : ENCKEYPAIR_TYPE_06, encKeyData);
	}

	@Override
	public void installEncCert(X509Certificate encCert, String password, byte[] encKeyData) throws PkiException {
		checkPwd(password);
		device.installEncCert(certObject(encCert), ENCKEYPAIR_TYPE_06, encKeyData);
	}

	/**
	 * Each certificate knows this device, so its getDevice needs no lookup.
	 */
	@Override
	public List<X509Certificate> getAllCertificates() throws PkiException {
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		for (Certificate cert : device.getCerts()) {
			try {
				list.add(new BelrerixX509Certificate(cert, this.signAlgoMap, this));
			} finally {
				cert.free();
			}
		}
		return list;
	}

	@Override
	public void deleteCert(X509Certificate cert) throws PkiException {
		device.deleteCert(certObject(cert));
	}

	@Override
	public boolean verifyPwd(String password) throws PkiException {
		return device.verifyPwd(net.belrerix.pki.Device.USER_PWD, password);
	}

	/**
	 * Read from the device on every call.
	 */
	@Override
	public int getPwdRetryNumber() {
		return device.getPwdRetryNumber(net.belrerix.pki.Device.USER_PWD, false);
	}

	@Override
	public boolean changePwd(String oldPwd, String newPwd) throws PkiException {
		return device.changePwd(net.belrerix.pki.Device.USER_PWD, oldPwd, newPwd);
	}

	@Override
	public boolean unlockPwd(String resetPwd, String newPwd) throws PkiException {
		return device.unlockPwd(net.belrerix.pki.Device.USER_PWD, resetPwd, newPwd);
	}
}
