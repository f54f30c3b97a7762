/*
 * Connects a hardware key reached through SPI_DEVICE and exposes it through the GeneralDevice and
 * DataDevice interfaces. GetDeviceInfomation must run before anything else, because it creates and
 * connects m_dev, which every other device call uses. On first need, the device's containers are
 * read once and turned into labelled key pairs in m_keypairs. Their certificates are cached in
 * m_certs under the same labels, and name, bit and type queries are answered from these. RSA
 * signing builds a DigestInfo and a PKCS#1 v1.5 block; SM2 signs the hash as given. The helper
 * objects returned below call back into sign, decrypt and decrypt2.
 */
package net.belrerix.pki.esbluetoothkey;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.CryptoException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Signature;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.UnsupportedException;

public class ESBluetoothKeyDevice extends GeneralDevice implements DataDevice {
	private String   m_name      = null;
	private String   m_mac       = null;
	private Context  m_ctx       = null;
	private String   m_typename  = "ESBluetooth";
	/**
	 * Created and connected only by GetDeviceInfomation, so that method must run before any other
	 * call on this object.
	 */
	private SPI_DEVICE m_dev     = null;
	
	/**
	 * Filled by GetAllKeypairs, which only appends. Callers reload it only while it is empty, so a
	 * device with no usable containers is read again on each query.
	 */
	private List<SPI_KEYPAIR>         m_keypairs = new ArrayList<SPI_KEYPAIR>();
	/**
	 * Certificates keyed by key pair label. Only key pairs whose container carried a certificate
	 * get an entry, so lookups through this map miss key pairs without one.
	 */
	private HashMap<String,Certificate> m_certs  = new HashMap<String,Certificate>();
	
	/**
	 * When set, decrypt and decrypt2 verify its password as type 1 before using the key; sign does
	 * not consult it.
	 */
	private PwdVerifier iVerifyPwd = null;
	      
	public ESBluetoothKeyDevice(Context ctx, String mac, String name){
		m_ctx  = ctx;
		m_mac  = mac;
		m_name = name;
	}
	
	/**
	 * Turns each container into up to two key pairs, one for each nonzero key length. Container
	 * type 1 maps to algo 1 with RSA labels, type 2 maps to algo 4 with SM2 labels, and any other
	 * type is skipped. A label is the container label, the algorithm and the bits, then #S or #E.
	 * For example, container "c1" with a 2048-bit signing key yields "c1#RSA_2048#S" with keytype
	 * 2.
	 */
	private void GetAllKeypairs() throws PkiException {
		List<Container> cons = m_dev.DeviceGetAllContainer();
		for( int i=0; i<cons.size(); i++){
			Container con = cons.get(i);
			int algo = 0;
			if( con.m_type == 1 ){
				algo = 1;
			}
			else if( con.m_type == 2){
				algo = 4;
			}
			else{
				continue;
			}
			
			if( con.m_signKeyLen != 0 ){
				SPI_KEYPAIR kp = new SPI_KEYPAIR();
				kp.m_containerName = con.m_label;
				kp.m_algo          = algo;
				if( algo == 1 ){
					kp.m_label = con.m_label + "#RSA_" + con.m_signKeyLen + "#S";
				}
				else{
					kp.m_label = con.m_label + "#SM2_" + con.m_signKeyLen + "#S";
				}
				kp.m_containerid = con.m_id;
				kp.m_keybits     = con.m_signKeyLen;
				kp.m_keytype     = 2; // signature key
				if( con.m_signCert != null ){
					// The certificate bytes are copied, so the key pair does not share the
					// container's array.
					kp.m_cert = new byte[con.m_signCert.length];
					System.arraycopy(con.m_signCert, 0, kp.m_cert, 0, con.m_signCert.length);
				}
				
				m_keypairs.add(kp);
				// A later key pair with the same label replaces the earlier certificate here,
				// while both key pairs stay in m_keypairs.
				if( kp.m_cert != null )
					m_certs.put(kp.m_label, new Certificate(kp.m_cert));
			}
			
			// Same as the signing branch, but using the exchange length, an #E suffix and keytype
			// 1.
			if( con.m_exchKeyLen != 0 ){
				SPI_KEYPAIR kp = new SPI_KEYPAIR();
				kp.m_containerName = con.m_label;
				kp.m_algo          = algo;
				if( algo == 1 ){
					kp.m_label = con.m_label + "#RSA_" + con.m_exchKeyLen + "#E";
				}
				else{
					kp.m_label = con.m_label + "#SM2_" + con.m_exchKeyLen + "#E";
				}
				kp.m_containerid = con.m_id;
				kp.m_keybits     = con.m_exchKeyLen;
				kp.m_keytype     = 1; // exchange key
				if( con.m_exchCert != null ){
					kp.m_cert = new byte[con.m_exchCert.length];
					System.arraycopy(con.m_exchCert, 0, kp.m_cert, 0, con.m_exchCert.length);
				}
				
				m_keypairs.add(kp);
				if( kp.m_cert != null )
					m_certs.put(kp.m_label, new Certificate(kp.m_cert));
			}
		}
	}
	
	// Prefixes the hash with the DER DigestInfo header of the given hash algorithm.
	private final byte[] encodedigestinfo(int hashAlgo, byte[] inhash){
		// Each branch accepts exactly one hash length and returns null for any other. The result
		// is a fixed prefix followed by the hash, so hashAlgo 4 with a 32-byte hash yields 19+32 =
		// 51 bytes.
		if( hashAlgo == 1 ){
			if( inhash.length != 16 )
				return null;
			
			byte[] md5der = new byte[]{ 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 
										0x2A, (byte)0x86, 0x48, (byte)0x86,
										(byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 
										0x00, 0x04, 0x10};
			// This prefix is 18 bytes, so a 16-byte hash gives a 34-byte result.
			byte[] hash = new byte[18+inhash.length];
			System.arraycopy(md5der, 0, hash, 0, md5der.length);
			System.arraycopy(inhash, 0, hash, md5der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 2 ){
			if( inhash.length != 20 )
				return null;
			
			byte[] sha1der = new byte[]{ 0x30, 0x21, 0x30, 0x09, 0x06, 0x05,
										 0x2b, 0x0e, 0x03, 0x02, 0x1a, 
										 0x05, 0x00, 0x04, 0x14 };
			byte[] hash = new byte[15+inhash.length];
			System.arraycopy(sha1der, 0, hash, 0, sha1der.length);
			System.arraycopy(inhash, 0, hash, sha1der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 3 ){
			if( inhash.length != 28 )
				return null;
			
			byte[] sha2der = new byte[]{ 0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09,
										  0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										  0x03, 0x04, 0x02, 0x04, 0x05, 
										  0x00, 0x04, 0x1c };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 4 ){
			if( inhash.length != 32 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x01, 0x05, 
										 0x00, 0x04, 0x20 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 5 ){
			if( inhash.length != 48 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x02, 0x05, 
										 0x00, 0x04, 0x30 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 6 ){
			if( inhash.length != 64 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x03, 0x05, 
										 0x00, 0x04, 0x40 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 34 ){
			if( inhash.length != 28 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x05, 0x05, 
										 0x00, 0x04, 0x1c };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 35 ){
			if( inhash.length != 32 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x06, 0x05, 
										 0x00, 0x04, 0x20 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 31 ){
			if( inhash.length != 32 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x30, 0x30, 0x0c, 0x06, 0x08, 
										 0x2A, (byte)0x81, 0x1C, (byte)0xCF, 
										 0x55, 0x01, (byte)0x83, 0x11, 
										 0x05, 0x00, 0x04, 0x20 };
			byte[] hash = new byte[18+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 36 ){
			if( inhash.length != 28 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x07, 0x05, 
										 0x00, 0x04, 0x1c };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 37 ){
			if( inhash.length != 32 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x08, 0x05, 
										 0x00, 0x04, 0x20 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 38 ){
			if( inhash.length != 48 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x09, 0x05, 
										 0x00, 0x04, 0x30 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		else if( hashAlgo == 39 ){
			if( inhash.length != 64 )
				return null;
			
			byte[] sha2der = new byte[]{0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 
										 0x60, (byte)0x86, 0x48, 0x01, 0x65, 
										 0x03, 0x04, 0x02, 0x0a, 0x05, 
										 0x00, 0x04, 0x40 };
			byte[] hash = new byte[19+inhash.length];
			System.arraycopy(sha2der, 0, hash, 0, sha2der.length);
			System.arraycopy(inhash, 0, hash, sha2der.length, inhash.length);
			
			return hash;
		}
		
		// Any hashAlgo not listed above ends here, and sign reports that as a mismatch.
		return null;
	}
	
	/**
	 * Builds a block of exactly modelen bytes: 00 01, a run of 0xff, a 00 separator, then the
	 * DigestInfo at the end. It returns null when digestinfo.length+11 exceeds modelen.
	 */
	private final byte[] encodepkcs1_1_5_sign(byte[] digestinfo, int modelen){
		byte[] decrypt = new byte[modelen];
		if( digestinfo.length+11 > modelen )
			return null;
		
		Arrays.fill(decrypt, (byte)0xff);
		decrypt[0] = 0x00;
		decrypt[1] = 0x01;
		// Worked example: modelen 256 with a 51-byte DigestInfo puts the separator at 256-51-1 =
		// 204, leaving 0xff in bytes 2 to 203.
		decrypt[decrypt.length-digestinfo.length-1] = 0x00;
		System.arraycopy(digestinfo, 0, decrypt, decrypt.length-digestinfo.length, digestinfo.length);
		return decrypt;
	}
	
	/**
	 * Linear search by exact label; a null or unknown name gives null. It does not load key pairs
	 * itself, so it finds nothing until a public query has filled m_keypairs.
	 */
	private SPI_KEYPAIR getKeypairFromName(String name){
		if( name == null )
			return null;
		
		for( int i=0; i<m_keypairs.size(); i++){
			if( !name.equals(m_keypairs.get(i).m_label) )
				continue;
			
			return m_keypairs.get(i);
		}
		
		return null;
	}
	
	private final boolean isEqualByteArray(byte[] array1, byte[] array2){
		if( array1.length != array2.length )
			return false;

        for(int i=0; i<array1.length; i++){
            if( array1[i] != array2[i] ){
                return false;
            }
        }

        return true;
	}
	
	/**
	 * Compares DER encodings. A null on either side counts as unequal, so getKeyPairName with a
	 * null certificate ends in NonExistentException.
	 */
	private final boolean isEqualCertificate(Certificate cert1, Certificate cert2){
		if( cert1 == null || cert2 == null ){
			return false;
		}
		
		return isEqualByteArray(cert1.derEncode(), cert2.derEncode());
	}
	
	// for factory
	public void GetDeviceInfomation() throws PkiException {
		m_dev = new SPI_DEVICE(m_ctx, m_mac, m_name);
		int ret = m_dev.DeviceConnectDevice();
		if( ret != 1 ){
			throw new CryptoException("connect bluetoot device fail.");
		}
		
		try{
			m_dev.DeviceUpdateInfomation();
		}catch(Exception e){
			m_dev.DeviceDisconnectDevice();
			throw new CryptoException("update bluetooth device infomation fail.");
		}
	}
	
    @Override
	public boolean changePwd(int keyType, String oldPwd, String newPwd)
			throws PkiException {
		return m_dev.DeviceChangePwd(keyType, oldPwd, newPwd);
	}

    @Override
	public void createData(int dataType, String mode, int nSize)
			throws PkiException {
		m_dev.DeviceCreateData(dataType, mode, nSize);
	}

    /**
     * Chooses the path by the key pair's algo. Algo 1 accepts padtype 16 or 48 and uses
     * DecryptRSA; any other algo accepts only padtype 64 and uses DecryptSM2. Any other padtype
     * throws, and an unknown label returns null rather than throwing.
     */
    public byte[] decrypt(String keypairname,int padtype,byte[] data) throws PkiException{
    	SPI_KEYPAIR keypair = getKeypairFromName(keypairname);
    	if( keypair == null )
    		return null;
    	
    	if( keypair.m_algo == 1 ){
    		if( padtype != 16 && padtype != 48 )
    			throw new CryptoException("algo error.");
    		
    		// The padtype is checked first, so a wrong padtype throws without any password
    		// verification.
    		if( iVerifyPwd != null ){
    			boolean bFlag = verifyPwd(1, iVerifyPwd.getPassword());
    			if( bFlag == false ){
    				throw new CryptoException("pwd error");
    			}
    		}
    		
    		byte[] tmp = m_dev.DecryptRSA(keypair.m_containerName, keypair.m_keytype, data);
    		if( tmp == null )
    			return null;
    		
    		// PKCS#1 v1.5 padding is stripped here; the other padding type is returned as is
    		if( padtype == 16 ){
    			// Requires a leading 00 02; the message starts after the first zero byte at index
    			// 2 or later. For example, 00 02 r r r 00 m1 m2 stops at index 5 and yields the 2
    			// bytes m1 m2. With no zero byte the result is null.
    			if( tmp[0] != 0x00 || tmp[1] != 0x02 )
    				return null;
    			
    			int i=2;
    			for(;i<tmp.length;i++){
    				if( tmp[i] == 0 ){
    					break;
    				}
    			}
    			if( i >= tmp.length ){
    				return null;
    			}
    			
    			byte[] t = new byte[tmp.length-i-1];
    			System.arraycopy(tmp, i+1, t, 0, t.length);
    			
    			return t;
    		}
    		else{
    			return tmp;
    		}
    	}
    	else{
    		if( padtype != 64 )
    			throw new CryptoException("algo error.");
    		
    		if( iVerifyPwd != null ){
    			boolean bFlag = verifyPwd(1, iVerifyPwd.getPassword());
    			if( bFlag == false ){
    				throw new CryptoException("pwd error");
    			}
    		}
    		
    		return m_dev.DecryptSM2(keypair.m_containerName, keypair.m_keytype, data);
    	}
    }
    
    /**
     * Finds a cached certificate that matches certtype and identify, decrypts with that key pair's
     * label and appends the certificate's PEM to outcert. Map iteration order decides which
     * certificate wins if several match. It does not load key pairs. With no match, matchname
     * stays null, decrypt returns null and outcert is left untouched.
     */
    public byte[]  decrypt2(int certtype,
			byte[]  identify,
			int algo,
			Object  paddingPara,
			byte[]  indata,
			StringBuffer outcert) throws PkiException{
    	String matchname = null;
    	Certificate matcedCert = null;
    	
    	Iterator iter = m_certs.entrySet().iterator();
    	while( iter.hasNext()){
    		Map.Entry entry = (Map.Entry)iter.next();
    		Certificate cert = (Certificate)entry.getValue();
    		if( cert == null )
    			continue;
    		
    		if( cert.match(certtype, identify)){
    			matchname = (String)entry.getKey();
    			matcedCert = cert.dup();
    			break;
    		}
    		
    	}
    	// This check runs here and again inside decrypt, so with a verifier set the password is
    	// verified twice per call.
    	if( iVerifyPwd != null ){
			if( verifyPwd(1, iVerifyPwd.getPassword()) == false ){
				throw new CryptoException("pwd error");
			}
		}
    	
    	byte[] encrypt = decrypt(matchname, algo, indata);
    	if( encrypt == null )
    		return null;
    	
		// Only reached when decrypt returned data, which needs a matched label, so matcedCert is
		// set here.
		outcert.append(matcedCert.pemEncode());
    	
    	return encrypt;
    }

    @Override
	public void deleteData(int dataType) throws PkiException {
		m_dev.DeviceDeleteData(dataType);
	}

    @Override
	public void free() {
    	// Only disconnects; the cached key pairs and certificates stay in memory.
    	m_dev.DeviceDisconnectDevice();
		return;
	}

    @Override
	public List<Certificate> getCerts(String keyName) throws PkiException {
    	if( keyName == null )
    		throw new CryptoException("keypair name error.");
    	
    	if( m_keypairs.size() == 0 ){
			GetAllKeypairs();
		}
    	
    	List<Certificate> certs = new ArrayList<Certificate>();
    	
    	Iterator iter = m_certs.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry entry = (Map.Entry)iter.next();
    		String name = (String)entry.getKey();
    		if( !name.equals(keyName) )
    			continue;
    		Certificate cert = (Certificate)entry.getValue();
    		if( cert != null )
    			certs.add(cert.dup());
        	break;
    	}
    	
		return certs;
	}

    @Override
	public int getDataLength(int dataType) throws PkiException {
    	return m_dev.DeviceGetDataLength(dataType);
	}
    
    @Override
    public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new ESBluetoothKeyEnvelopedDataDecryptKey(this);
	}

    @Override
	public String getId() {
		// The id is "53#" followed by the device serial number.
		return "53#"+m_dev.DeviceGetSerialNumber();
	}

    @Override
	public int getKeyPairBits(String keyName) throws PkiException {
		if( keyName == null )
			throw new CryptoException("keypair name error.");
    	
    	if( m_keypairs.size() == 0 ){
			GetAllKeypairs();
		}
    	
    	Iterator iter = m_certs.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry entry = (Map.Entry)iter.next();
    		String name = (String)entry.getKey();
    		if( name.equals(keyName) ){
    			if( keyName.lastIndexOf("#RSA_1024#") != -1 ){
    				return 1024;
    			}
    			else if( keyName.lastIndexOf("#RSA_2048#") != -1 ){
    				return 2048;
    			}
    			else if( keyName.lastIndexOf("#SM2_256#") != -1 ){
    				return 256;
    			}
    			else{
    				return -1;
    			}
    		}
    	}
    	
    	throw new NonExistentException("not find keypair.");
	}

    @Override
	public String getKeyPairName(Certificate cert) throws PkiException {
		if( m_keypairs.size() == 0 ){
			GetAllKeypairs();
		}
    	
    	Iterator iter = m_certs.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry entry = (Map.Entry)iter.next();
    		Certificate certInner = (Certificate)entry.getValue();
    		if( certInner == null )
    			continue;
    		
    		if( isEqualCertificate(cert, certInner)){
    			return (String)entry.getKey();
    		}
    	}
    	
    	throw new NonExistentException("not find keypair.");
	}

    @Override
	public List<String> getKeyPairNames() throws PkiException {
		if( m_keypairs.size() == 0 ){
			GetAllKeypairs();
		}
		
		List<String> keypairs = new ArrayList<String>();
		
		m_certs.entrySet().iterator();
		
    	for(int i=0; i<m_keypairs.size(); i++){
    		keypairs.add(m_keypairs.get(i).m_label);
    	}
    	
		return keypairs;
	}

    @Override
	public int getKeyPairType(String keyName) throws PkiException {
		if( keyName == null )
			throw new CryptoException("keypair name error.");
    	
    	if( m_keypairs.size() == 0 ){
			GetAllKeypairs();
		}
    	
    	Iterator iter = m_certs.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry entry = (Map.Entry)iter.next();
    		String name = (String)entry.getKey();
    		if( name.equals(keyName) ){
    			if( keyName.lastIndexOf("#RSA_") != -1 ){
    				return 1;
    			}
    			else if( keyName.lastIndexOf("#SM2_") != -1 ){
    				return 4;
    			}
    			else{
    				return -1;
    			}
    		}
    	}
    	
    	throw new NonExistentException("not find keypair.");
	}
    
    @Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keypairName){
    	return new ESBluetoothKeyPrivateKeyDecrypt(this, keypairName);
    }

    @Override
	public int getPwdRetryNumber(int pwdType) throws PkiException {
    	return m_dev.DeviceGetPwdRetryNumber(pwdType);
	}

    @Override
	public SignHash getSignHashObject() {
    	return new ESBluetoothKeySignHash(this);
	}

    @Override
	public Signature getSignatureObjectForSign(Certificate cert, int signAlg, Object nouse) throws PkiException {
    	SignHash hashObj = this.getSignHashObject();
    	
    	return new Signature(hashObj, cert, signAlg, nouse);
	}

    @Override
	public String getTypeName() {
    	return m_typename;
	}

    @Override
	public int readData(int dataType, int offset, byte[] buffer,int bufPos, int len) throws PkiException {
    	return  m_dev.DeviceReadData(dataType, offset, buffer, bufPos, len);
	}
    
    @Override
    public void setTypeName(String name){
    	m_typename = name;
    }
    
    @Override
    public void setVerifyPwdUIObject(PwdVerifier verifyPwd) {
    	iVerifyPwd = verifyPwd;
		return;
	}
    
    /**
     * Resolves the key pair through the certificate, so the certificate must equal one cached from
     * the device. For algo 1 the hash is wrapped in a DigestInfo and padded to keybits/8 bytes, so
     * 2048 bits give 256. Any other algo requires dtype 25 and passes the hash unchanged to
     * SignSM2.
     */
    public byte[] sign(Certificate cert, int dtype, Object nouse, byte[] hash) throws PkiException {
    	String keypairName = this.getKeyPairName(cert);
    	SPI_KEYPAIR keypair = getKeypairFromName(keypairName);
    	if( keypair == null ){
    		throw new CryptoException("not find keypair.");
    	}
    	
    	if( keypair.m_algo == 1 ){
    		int keybits = keypair.m_keybits;
    		
    		byte[] digestinfo = encodedigestinfo(dtype, hash);
    		if( digestinfo == null ){
    			throw new CryptoException("hash algothrim mismatch with hash value.");
    		}
    		
    		// RSA signing is a raw private-key operation on the PKCS#1 v1.5 padded block
    		byte[] padding = encodepkcs1_1_5_sign(digestinfo, keybits/8);
    		return m_dev.DecryptRSA(keypair.m_containerName, keypair.m_keytype, padding);
    	}
    	else{
    		if( dtype != 25 ){
    			throw new CryptoException("hash algothrim error.");
    		}
    		
    		return m_dev.SignSM2(keypair.m_containerName, keypair.m_keytype, hash);
    	}
    }
    
    @Override
	public boolean unlockPwd(int keyType, String unlockPwd, String newUserVerifyPwd) throws PkiException {
		// keyType 2 is refused; for any other type the keyType is not passed on to the device.
		if( keyType == 2 ){
			throw new UnsupportedException("password type error.");
		}
		return m_dev.DeviceUnlockPwd(unlockPwd, newUserVerifyPwd);
	}

    @Override
	public boolean verifyPwd(int keyType, String pwd) throws PkiException {
		return m_dev.DeviceVerifyPwd(keyType, pwd);
	}

    @Override
	public void writeData(int dataType, int offset, byte[] buffer) throws PkiException {
    	m_dev.DeviceWriteData(dataType, offset, buffer);
	}
}
