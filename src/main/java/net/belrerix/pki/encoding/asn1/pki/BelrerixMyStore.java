/*
 * Enumerates a certificate store and keeps one X509CertificateAndPrivateKey for each certificate
 * whose key pair can be opened. Each entry bundles a signer, a private-key decrypter and a
 * key-agreement object. Every constructor and factory hands a CertStore to init, which walks each
 * certificate through addCert. addCert reads the key-usage bits, asks the certificate for key
 * pairs using the stored flag and password, and wraps each pair in an object that holds its own
 * duplicate. flag and pwd must be set before init runs. free releases every wrapper and empties
 * the list, and iteration follows store order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;

/**
*
* <p>本类枚举证书库中带有可用私钥的证书。
*/
public final class BelrerixMyStore implements Freeable,Iterable<X509CertificateAndPrivateKey>
{

    /**
     * Filled only by addCert, with one entry per certificate that produced at least one role
     * object.
     */
    private java.util.ArrayList<X509CertificateAndPrivateKey> list = new java.util.ArrayList<X509CertificateAndPrivateKey>();
    /**
     * flag and pwd are passed unchanged to every getKeyPair call. Constructors that do not take
     * them leave the defaults of 0 and null.
     */
    private int flag = 0;
    private String pwd = null;

    /**构造函数<br>
	* <p>用来创建NetcaMyStore对象。
	*/
	public BelrerixMyStore()
	{
	    CertStore cs = null;
	    try
	    {
	        // Opens device type 0, store "my". A PkiException ends construction with whatever
	        // entries were added so far, and the store is closed in every case.
	        cs = new CertStore(0, "my");
	        init(cs);
	    }
	    catch (PkiException ex) { }
	    finally
	    {
	        if (cs != null)
	            cs.close();
	    }
	}
	/**构造函数<br>
	* <p>用来创建NetcaMyStore对象。
	* @param deviceType 根据此参数的值，将会调用不同的密码设备对此CertStore进行初始化。
	* @param openFlag 获取密钥对时使用的标志
	* @param password 获取密钥对时使用的密码
	*/
	public BelrerixMyStore(int deviceType, int openFlag, String password)
	{
	    CertStore cs = null;
	    // Set before init because addCert reads them.
	    this.flag = openFlag;
	    this.pwd = password;
	    try
	    {
	        cs = new CertStore(deviceType,"my");
	        init(cs);
	    }
	    catch (PkiException ex) {  }
	    finally
	    {
	        if (cs != null)
	            cs.close();
	    }
	}

	/**构造函数
	* <p>用一个已经打开的CertStore来初始化此NetcaMyStore.
     */
	public BelrerixMyStore(CertStore cs)
	{
	    try
	    {
	        // The caller keeps ownership of cs; it is neither closed nor freed here.
	        this.init(cs);
	    }
	    catch (Exception ex) { }
	}
	/**构造函数
	* <p>用一个已经打开的CertStore来初始化此NetcaMyStore.
	*/
	public BelrerixMyStore(CertStore cs, int openFlag, String password)
	{
	    this.flag = openFlag;
	    this.pwd = password;
	    try
	    {
	        this.init(cs);
	    }
	    catch (Exception ex) { }
	}
	
	public static BelrerixMyStore NewDeviceStore() throws PkiException
	{
	    CertStore cs = null;
	    try
	    {
	        // The CertStore is freed after the enumeration is built. Entries hold re-encoded
	        // certificates and duplicated key pairs, so they stay usable once cs is gone.
	        cs = new CertStore(0, "device");
	        return new BelrerixMyStore(cs);
	    }
	    finally
	    {
	    	if (cs != null)
	    		cs.free();
	    }
	}
	public static BelrerixMyStore NewDeviceStore(int openFlag, String password) throws PkiException
	{
	    CertStore cs = null;
	    try
	    {
	        cs = new CertStore(0, "device");
	        return new BelrerixMyStore(cs,openFlag,password);
	    }
	    finally
	    {
	    	if (cs != null)
	    		cs.free();
	    }
	}
	private void addCert(Certificate cert)
	{
		BelrerixSigner signer = null;
		BelrerixPrivateKeyDecrypter privateKeyDecrypter = null;
		BelrerixKeyAgreement keyAgreementObject = null;
		try {
			int keyusage = cert.getKeyUsage();
			// 证书同时具有签名和加密类用途时，按全部用途获取密钥对
		    boolean sm2=false;
	        // Worked example: keyusage 0x03 matches 0x63 but not 0x1C, so sm2 stays false and the
	        // signer pair is requested with mode 2. Keyusage 0x0B matches both masks (0x03 and
	        // 0x08), so sm2 is true and every request below uses mode 7, provided the certificate
	        // is within validity.
	        if ((keyusage & 0x63) != 0 && (keyusage & 0x1C) != 0 && cert.isInValidity()) {
	            sm2 = true;
	        }
	        
	        // Only the signer requires the certificate to be within validity; the decrypter and
	        // key-agreement branches below do not check it.
	        if ((keyusage & 0x63) != 0 && cert.isInValidity())
	        {
	            KeyPair kp=null;
	            if(sm2) {
	                kp=cert.getKeyPair(flag,7, pwd);
	            }else {
	                kp=cert.getKeyPair(flag,2, pwd);
	            }
	            if(kp!=null) {
	                // The KeyPair is freed right after wrapping because the wrapper keeps its own
	                // dup. If the wrapper throws, that role simply stays null.
	                try {
	                    signer = new BelrerixSigner(kp);
	                }catch(PkiException ex) {}
	                finally {
	                    kp.free();
	                }
	            }
	        }
	        // The 0xC and 0x10 masks each fall inside 0x1C. For example, keyusage 0x10 alone
	        // yields only a key-agreement object, requested with mode 5.
	        if ((keyusage & 0xC) != 0)
	        {
		            KeyPair kp=null;
		            if(sm2) {
		                kp=cert.getKeyPair(flag,7, pwd);
		            }else {
		                kp=cert.getKeyPair(flag,5, pwd);
		            }
		            
		            if(kp!=null) {
		                try {
		                    privateKeyDecrypter = new BelrerixPrivateKeyDecrypter(kp);
		                }catch(PkiException ex) {}
		                finally {
		                    kp.free();
		                }
		            }
	        }
	        if ((keyusage & 0x10) != 0)
	        {
	        		KeyPair kp=null;
	        		if(sm2) {
	        			kp=cert.getKeyPair(flag,7, pwd);
	        		}else {
	        			kp=cert.getKeyPair(flag,5, pwd);
	        		}
	        		
	        		if(kp!=null) {
	        			try {
	        				keyAgreementObject = new BelrerixKeyAgreement(kp);
	        			}catch(PkiException ex) {}
	        			finally {
	        				kp.free();
	        			}
	        		}
	        }
	        // A certificate adds an entry only if at least one role object exists. The certificate
	        // is re-decoded from its DER so the entry does not depend on the store's Certificate.
	        if (signer != null || privateKeyDecrypter != null || keyAgreementObject != null)
	        {
	        	X509Certificate x509Cert = new X509Certificate(cert.derEncode());
	        	X509CertificateAndPrivateKey x509CertificateAndPrivateKey = null;
	        	x509CertificateAndPrivateKey = new X509CertificateAndPrivateKey(x509Cert, signer,privateKeyDecrypter,keyAgreementObject);
	            this.list.add(x509CertificateAndPrivateKey);
	            
	        }
		} catch (PkiException ex) {
			// On a PkiException, each wrapper built so far is freed and this certificate is
			// skipped, so no half-built entry reaches the list.
			freeIfFreeable(signer);
			freeIfFreeable(privateKeyDecrypter);
			freeIfFreeable(keyAgreementObject);
		}
	}
	private static void freeIfFreeable(Object o)
	{
		if (o instanceof Freeable) {
			((Freeable)o).free();
		}
	}
	private void init(CertStore cs)
	{
	    int count = cs.getCertificateCount();
	    for (int i = 0; i < count; ++i) {
	        Certificate cert = cs.getCertificate(i);
	        addCert(cert);
	        // Each store Certificate is freed after addCert, since what addCert keeps is its own
	        // copy.
	        cert.free();
	    }
	}
	
    /** 释放打包在对象中的密钥对 */
	public void free() {
		// Frees each role object that implements Freeable, then clears the list, so a second call
		// finds nothing to release.
		for (int i = 0; i < this.list.size(); ++i) {
            X509CertificateAndPrivateKey store = list.get(i);
            Signable signer = store.getSigner();
            PrivateKeyDecrypter privateKeyDecrypter = store.getPrivateKeyDecrypter();
            IKeyAgreement keyAgreementObject = store.getKeyAgreementObject();
            
            if(signer!=null && signer instanceof Freeable) {
            	((Freeable)signer).free();
            }
            if(privateKeyDecrypter!=null && privateKeyDecrypter instanceof Freeable) {
            	((Freeable)privateKeyDecrypter).free();
            }
            if(keyAgreementObject instanceof Freeable) {
            	((Freeable)keyAgreementObject).free();
            }
        }
        list.clear();
	}

    /** 返回枚举器来枚举所有证书和签名器 */
    public java.util.Iterator<X509CertificateAndPrivateKey> iterator() {
        // Returns the iterator of the live list; after free the list is empty.
        return list.iterator();
    }

}
