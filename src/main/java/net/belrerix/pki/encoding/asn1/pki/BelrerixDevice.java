/*
 * Builds a list of certificates from a hardware device, each paired with a signer and a
 * private-key decrypter made from its key pair. init walks every key pair, addKeyPair walks its
 * certificates and addCert filters by key usage and validity, and device, key pair and certificate
 * handles are freed once read. Iteration returns the stored pairs, and free releases their signers
 * and decrypters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

/**
 * 基于NetCA设备的(证书-签名者)对封装 <br/>
 * @see Device
 */
public final class BelrerixDevice implements 
Freeable,Iterable<X509CertificateAndPrivateKey>{
	
	private ArrayList<X509CertificateAndPrivateKey> list = 
			new ArrayList<X509CertificateAndPrivateKey>();

	/**
	 * Takes ownership of s and d: any it drops, or both when encoding fails, are freed here, and
	 * kept ones are freed later by free(). For keyUsage 0x08, 0x08 & 0x63 is 0 so the signer is
	 * dropped, while 0x08 & 0xc is nonzero so the decrypter is kept.
	 */
	private void addCert(Certificate cert,Signable s,
			PrivateKeyDecrypter d){
		
		try {
			int keyUsage = 	cert.getKeyUsage();		
		
			// the signer is kept only for a valid certificate with one of these key usage bits
			if ((keyUsage & 0x63) == 0 || !cert.isInValidity()){
				if (s instanceof Freeable)
					((Freeable)s).free();
				s = null;
			}
			
			// the decrypter is kept only for a certificate with one of these key usage bits
			if ((keyUsage & 0xc) == 0) {
				if (d instanceof Freeable)
					((Freeable)d).free();
				d = null;
			}
			
			if (s == null && d == null) {
				return ;
			}
			
			byte[] certDer = null;
			X509Certificate x509cert = null;
			
			certDer = cert.derEncode();
			// Rebuilt from its DER bytes because addKeyPair frees the device certificate right
			// after this call.
			x509cert = new X509Certificate(certDer);			
			X509CertificateAndPrivateKey c = 
					new X509CertificateAndPrivateKey(x509cert,s,d);			
			list.add(c);			
		} catch (PkiException ignore) {
			if (s instanceof Freeable)
				((Freeable)s).free();
			if (d instanceof Freeable)
				((Freeable)d).free();
		}
	}
	
	/**
	 * A PkiException from the count or from any getCertificate silently ends this key pair's scan,
	 * keeping certificates already added.
	 */
	private void addKeyPair(KeyPair keyPair) {		
		try {			
			int count = keyPair.getCertificateCount();
			Certificate cert = null;
		
			for (int i = 0; i < count; i++) {
				try {
					cert = null;
					cert = keyPair.getCertificate(i);
					if (cert != null) {
						addCert(cert,
							new BelrerixSigner(keyPair),
							new BelrerixPrivateKeyDecrypter(keyPair));
					}
				} finally {
					if (cert != null)
						cert.free();
				}
			}			
		
		} catch (PkiException ignore) {
		}
	}
	
	private void init(net.belrerix.pki.Device device) {
		int count = device.getKeyPairCount();
		
		for(int i = 0;i < count;++i){
			KeyPair keyPair = device.getKeyPair(i);
			if (keyPair != null) {
				try {
					addKeyPair(keyPair);
				} finally {
					keyPair.free();
				}
			}
		}
	}
	
	/**
	 * 构造函数
	 * @param provider net.belrerix.pki.Device提供者类型 
	 * @param deviceName 硬件设备名称
	 * @param index net.belrerix.pki.Device对象索引
	 * @param pwd net.belrerix.pki.Device PIN口令 可以为null
	 * @throws PkiException 底层异常
	 * @see Device
	 */
	public BelrerixDevice(int provider,
			String deviceName,
			int index,
			String pwd)throws PkiException {		
		net.belrerix.pki.Device device = null;
		
		try {
			device = net.belrerix.pki.Device.findDevice(provider,
					deviceName,
					index);
			if (device == null)
				throw new PkiException("no such device");
			
			// A null pwd skips PIN checking; a wrong one throws before any key pair is read, and
			// the finally block still frees the device.
			if (pwd != null &&
					!device.verifyPwd(1,
					pwd)) {
				throw new PkiException("bad pwd");
			}
			
			init(device);
		} finally {
			if (device != null)
				device.free();
		}
	}

	/**
	 * 构造函数
	 * @param device net.belrerix.pki.Device对象 
	 * @see Device
	 */
	public BelrerixDevice(net.belrerix.pki.Device device){			
		// The caller keeps ownership of device; it is not freed here.
		init(device);
	}

	@Override
	public Iterator<X509CertificateAndPrivateKey> 
		iterator() {
		return list.iterator();
	}
	
	@Override
	public void free() {
		for(int i = 0;i < list.size();++i){
			X509CertificateAndPrivateKey c = list.get(i);
			Signable s = c.getSigner();
			if( s != null && s instanceof Freeable) {
				((Freeable)s).free();		
			}
			
			PrivateKeyDecrypter d = c.getPrivateKeyDecrypter();
			if( d!= null && d instanceof Freeable) {
				((Freeable)d).free();		
			}
		}
		list.clear();
	}
}
