/*
 * Loads certificates from a certificate store and wraps each usable private key as a JWE recipient
 * entry in an internal list. Construction opens or receives a store, and init visits every
 * certificate through addCert. A key-encryption bit adds a decrypter entry and a key-agreement bit
 * adds a key-agreement entry, so one certificate can give two entries. Load errors are swallowed,
 * so a store may come out partial or empty. free() releases every entry's freeable parts and
 * empties the list.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.jose.IJWEKeyAgreement;
import net.belrerix.pki.encoding.json.jose.IJWEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.json.jose.JWEX509CertificateAndPrivateKey;

/**
 * 证书仓库，从证书库中获取解密私钥 装入到内部
 */
public class BelrerixMyStore implements Freeable,Iterable<JWEX509CertificateAndPrivateKey> {

	// 加密私钥列表
	private ArrayList<JWEX509CertificateAndPrivateKey> list = new ArrayList<JWEX509CertificateAndPrivateKey>();
	/**
	 * Flag and password passed to getKeyPair for each certificate. Constructors that don't take
	 * them leave 0 and null.
	 */
	private int flag = 0;
	private String pwd = null;

	 /**
	  * 从"my"证书库加载私钥
     * @param openFlag 打开证书库的标志
     * @param flag 调用Certificate#getKeyPair方法的flag参数，用于获取每个证书关联私钥句柄
     * @param pwd 调用Certificate#getKeyPair方法时使用的密码
     */
	public BelrerixMyStore(int openFlag,int flag, String pwd ){
		
		this.flag = flag;
		this.pwd = pwd;
		CertStore certstore = null;
		try{
			// The store this constructor opens is always closed in the finally block, even when
			// loading throws part way through.
			certstore = new CertStore(openFlag,"my");
			this.init(certstore);
		}catch (PkiException e) {
		}finally{
			if(certstore != null)
			{
				certstore.close();
			}
		}
	}
	
	public BelrerixMyStore(){
		CertStore certstore = null;
		try{
			certstore = new CertStore(0,"my");
			this.init(certstore);
		}catch (PkiException e) {
		}finally{
			if(certstore != null)
			{
				certstore.close();
			}
		}
	}
	/**
	 * The caller keeps ownership of certstore. This constructor neither closes nor frees it.
	 */
	public BelrerixMyStore(CertStore certstore, int flag, String pwd ){
		this.flag = flag;
		this.pwd = pwd;
		try{
			this.init(certstore);
		}catch (PkiException e) {
		}
	}
	public BelrerixMyStore(CertStore certstore){
		
		try{
			this.init(certstore);
		}catch (PkiException e) {
		}
	}
	public static  BelrerixMyStore NewDeviceStore(int flag, String pwd) throws PkiException {
		
		CertStore certstore = new CertStore(0,"device");
		
		BelrerixMyStore store = null;
		try{
			store = new BelrerixMyStore(certstore, flag, pwd);
		}finally{
			// The device store is freed once entries are built, since each entry holds its own key
			// objects.
			certstore.free();
		}
		
		return store;
	}
	public static  BelrerixMyStore NewDeviceStore() throws PkiException{
		
		CertStore certstore = new CertStore(0,"device");
		
		BelrerixMyStore store = null;
		try{
			store = new BelrerixMyStore(certstore);
		}finally{
			certstore.free();
		}
		
		return store;
	}
	
	private void addCert(Certificate cert){
		
		X509Certificate x509cert = null;
		
		try{
			
			x509cert = new X509Certificate(cert.derEncode());
			
	        int keyusage = cert.getKeyUsage();
	        // 可用于解密的证书
	        if ((keyusage & 4) != 0)
	        {
				// Same flag, usage argument and password as the key-agreement branch below, so a
				// certificate with both bits fetches its key pair twice.
				KeyPair keyPair = cert.getKeyPair(this.flag, 5, this.pwd);
				
				if(keyPair != null)
				{
					try{
						BelrerixJWEPrivateKeyDecrypter privateKeyDecrypt = new BelrerixJWEPrivateKeyDecrypter(keyPair);
						JWEX509CertificateAndPrivateKey jweCert = new JWEX509CertificateAndPrivateKey(x509cert, privateKeyDecrypt);
						this.list.add(jweCert);
					}finally{
						// Freed here because the decrypter keeps its own duplicate of the key
						// pair.
						keyPair.free();
					}
				}
	        }
	        // 可用于密钥协商的证书
	        if ((keyusage & 0x10) != 0)
	        {
				KeyPair keyPair = cert.getKeyPair(this.flag, 5, this.pwd);
				
				if(keyPair != null)
				{
					try{
						BelrerixJWEKeyAgreement keyAgreement = new BelrerixJWEKeyAgreement(keyPair);
						JWEX509CertificateAndPrivateKey jweCert = new JWEX509CertificateAndPrivateKey(x509cert, keyAgreement);
						this.list.add(jweCert);
					}finally{
						keyPair.free();
					}
				}
	        }

		}catch(PkiException e){
		}
	}
	
	/**
	 * A PkiException from the count or from getCertificate stops the loop at that index and
	 * reaches the constructor, which swallows it.
	 */
	private void init(CertStore certstore) throws PkiException {
		
		int count = certstore.getCertificateCount();
		for(int i = 0 ; i < count; i++)
		{
			Certificate cert = certstore.getCertificate(i);
			this.addCert(cert);
			// addCert catches PkiException itself, so this free still runs after a certificate
			// that failed to load.
			cert.free();
		}
	}
	@Override
	public void free() {
		// Each entry holds either a decrypter or a key-agreement object. Both are checked, and
		// whatever is Freeable is freed.
		for(int i = 0 ; i < this.list.size(); i++)
		{
			JWEX509CertificateAndPrivateKey cert = this.list.get(i);
			IJWEPrivateKeyDecrypter jwedecrypter = cert.getPrivateKeyDecrypter();
			if(jwedecrypter instanceof Freeable)
			{
				Freeable freeable = (Freeable)jwedecrypter;
				freeable.free();
			}
			IJWEKeyAgreement jweKeyAgreement = cert.getKeyAgreementObject();
			if(jweKeyAgreement instanceof Freeable)
			{
				Freeable freeable = (Freeable)jweKeyAgreement;
				freeable.free();
			}
		}
		this.list.clear();
	}

	/**
	 * Returns the live internal list, not a copy. Changes made by callers affect the store and
	 * what free() later releases.
	 */
	public ArrayList<JWEX509CertificateAndPrivateKey> getList() {
		return list;
	}
	@Override
	public Iterator<JWEX509CertificateAndPrivateKey> iterator() {
		return list.iterator();
	}
}
