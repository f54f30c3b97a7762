/*
 * Adapts a Java KeyStore to the GeneralDevice interface. The store is either opened from a file or
 * handed in already loaded, and it is read in verifyPwd, which copies each private-key entry's
 * alias, key and DER-encoded certificate chain into three index-aligned lists. Lookups by name or
 * by certificate then scan those lists, comparing aliases or the bytes of each chain's first
 * certificate, and key type and size are worked out from the key's algorithm name and parameters.
 * Until verifyPwd succeeds with password type 1 the lists are empty, so lookups find nothing.
 * changePwd re-keys every cached entry and, when a file name is known, writes the store back under
 * the new password.
 */
package net.belrerix.pki;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreDevice extends GeneralDevice{
	/**
	 * pwd holds the password accepted by the first successful verifyPwd; null means the entries
	 * have not been loaded yet, and once set, later verifyPwd calls only compare against it.
	 */
	private String id=null;
	private String pwd=null;

	/**
	 * Stays null after the file-based constructors until verifyPwd loads it through newKeyStore.
	 */
	private KeyStore keystore=null;

	/**
	 * Read by verifyPwd when no keystore was supplied, and written by changePwd; when it is null,
	 * changePwd updates the entries in memory only.
	 */
	private String fileName=null;
	/**
	 * When set through setTypeName, this replaces the name getTypeName would otherwise build.
	 */
	private String typeName=null;
	private String keystoreType=null;
	private String providerName=null;



	/**
	 * Returns the key at the first index whose alias equals the name, or null; this depends on
	 * names and privateKeys staying index-aligned.
	 */
	private PrivateKey getKeyPair(String keyPairName) {
		PrivateKey key=null;
		PrivateKey tmpKey=null;

		for(int i=0;i<names.size();i++){
			if(names.get(i).equals(keyPairName)){
				tmpKey=privateKeys.get(i);
				key=tmpKey;
				break;
			}
		}
		return key;
	}
	/**
	 * Tries each curve check in the order below and returns the first match's code (4 to 10), or
	 * -1 when no check matches; for example, parameters that pass only isP256 give 7.
	 */
	private int getKeyPairType(ECParameterSpec ecParameterSpec) {
		if(isSM2(ecParameterSpec))return 4;

		if(isP192(ecParameterSpec))return 5;
		if(isP224(ecParameterSpec))return 6;
		if(isP256(ecParameterSpec))return 7;
		if(isP384(ecParameterSpec))return 8;
		if(isP521(ecParameterSpec))return 9;

		if(isWapi(ecParameterSpec))return 10;

		return -1;
	}
	/**
	 * Requires cofactor 1 and a prime field, then compares a, b, p, the generator's x and y, and
	 * the order with this method's constants; it returns false at the first field that differs.
	 */
	private boolean isP192(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("07192B95FFC8DA78631011ED6B24CDD573F977A11E794811",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192, against this method's own constants.
	 */
	private boolean isP224(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192, against this method's own constants.
	 */
	private boolean isP256(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192, against this method's own constants.
	 */
	private boolean isP384(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192; the leading zeros in the hex strings do not change the
	 * BigInteger values.
	 */
	private boolean isP521(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("0051953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("00C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("011839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192, against this method's own constants.
	 */
	private boolean isSM2(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",16)))return false;

		return true;
	}
	/**
	 * Same sequence of checks as isP192, against this method's own constants.
	 */
	private boolean isWapi(ECParameterSpec ecParameterSpec) {
		if(ecParameterSpec.getCofactor()!=1)return false;

		EllipticCurve ellipticCurve=ecParameterSpec.getCurve();
		if(!ellipticCurve.getA().equals(new BigInteger("BB8E5E8FBC115E139FE6A814FE48AAA6F0ADA1AA5DF91985",16)))return false;
		if(!ellipticCurve.getB().equals(new BigInteger("1854BEBDC31B21B7AEFC80AB0ECD10D5B1B3308E6DBF11C1",16)))return false;
		ECField f=ellipticCurve.getField();
		if(!(f instanceof ECFieldFp))return false;
		ECFieldFp fp=(ECFieldFp)f;
		if(!fp.getP().equals(new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D46F4C318CEFE4AFE3B6B8551F",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineX().equals(new BigInteger("4AD5F7048DE709AD51236DE65E4D4B482C836DC6E4106640",16)))return false;
		if(!ecParameterSpec.getGenerator().getAffineY().equals(new BigInteger("02BB3A02D4AAADACAE24817A4CA3A1B014B5270432DB27D2",16)))return false;
		if(!ecParameterSpec.getOrder().equals(new BigInteger("BDB6F4FE3E8B1D9E0DA8C0D40FC962195DFAE76F56564677",16)))return false;

		return true;
	}

	/**
	 * Uses the named provider when one is given and the default lookup otherwise. The stream is
	 * closed in finally even when load fails, and every failure, including a missing file or a
	 * wrong password, is wrapped in CryptoException.
	 */
	private KeyStore newKeyStore(String filePath,String type, String provider, char[] password) throws CryptoException {
		try {
			KeyStore ks;
			if(provider!=null){
				ks=KeyStore.getInstance(type,provider);
			}else{
				ks=KeyStore.getInstance(type);
			}
			FileInputStream fis=null;
			try {
				fis=new FileInputStream(filePath);
				ks.load(fis,password);
			} finally{
				if(fis!=null){
					fis.close();
				}
			}
			return ks;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
	/**
	 * Turns cached DER bytes back into certificate objects for setKeyEntry. It returns null for an
	 * empty chain or when any element fails to parse, which makes changePwd fall back to the
	 * keystore's own chain.
	 */
	private java.security.cert.Certificate[] toCerts(byte[][] derCerts) {
		if(derCerts.length==0)return null;

		try {
			java.security.cert.Certificate[] certs=new java.security.cert.Certificate[derCerts.length];
			for(int i=0;i<derCerts.length;i++){
				certs[i]=CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(derCerts[i]));
			}
			return certs;
		} catch (java.security.cert.CertificateException e) {
			return null;
		}
	}

	/**
	 * The three lists are parallel: index i of each describes the same keystore entry. The
	 * instance initializer creates them empty for every constructor, and verifyPwd replaces all
	 * three together.
	 */
	ArrayList<String> names;
	ArrayList<PrivateKey> privateKeys;
	ArrayList<byte[][]> certs;
	{
		names=new ArrayList<String>();
		privateKeys=new ArrayList<PrivateKey>();
		certs=new ArrayList<byte[][]>();
	}


	/**
	 * Loading is deferred to verifyPwd; this overload uses the platform default store type and
	 * provider lookup.
	 */
	public KeyStoreDevice(String id, String fileName) {
		this(id, fileName, KeyStore.getDefaultType(), null);
	}
	public KeyStoreDevice(String id, String fileName, String keystoreType) {
		this(id, fileName, keystoreType, null);
	}
	public KeyStoreDevice(String id, String fileName, String keystoreType, String providerName) {
		this.id=id;
		this.fileName=fileName;
		this.keystoreType=keystoreType;
		this.providerName=providerName;
	}
	/**
	 * With no file name, changePwd re-keys this store in memory and writes nothing.
	 */
	public KeyStoreDevice(String id, KeyStore keystore) {
		this(id,keystore,null);
	}
	/**
	 * Because keystore is non-null, verifyPwd never reads fileName here; it is used only as the
	 * target of changePwd's write.
	 */
	public KeyStoreDevice(String id, KeyStore keystore, String fileName) {
		this.id=id;
		this.keystore=keystore;
		this.fileName=fileName;
	}


	@Override
	public boolean changePwd(int pwdType, String oldPwd, String newPwd) throws PkiException{
		// Password type 1 is the only one accepted, matching verifyPwd.
		if(pwdType!=1)throw new UnsupportedException("unsupport pwd type "+pwdType);

		// Verifying oldPwd first loads the entries when nothing is loaded yet; a wrong old
		// password makes this return false or propagate verifyPwd's exception.
		if(pwd==null){
			if(!verifyPwd(pwdType,oldPwd))return false;
		}

		// After a successful verifyPwd just above, pwd equals oldPwd, so this check passes.
		if(!pwd.equals(oldPwd))return false;

		char[] newpwd=newPwd.toCharArray();
		try {
			// Each entry is set again under its alias with the same key and the new password. The
			// chain comes from the cached DER bytes, or from the keystore when those are empty or
			// unparsable.
			for(int i=0;i<names.size();i++){
				java.security.cert.Certificate[] cs=toCerts(certs.get(i));
				if(cs==null)cs=keystore.getCertificateChain(names.get(i));
				keystore.setKeyEntry(names.get(i),privateKeys.get(i),newpwd,cs);
			}

			// store also uses the new password for the whole file, so the next load of that file
			// needs newPwd.
			if(fileName!=null){
				FileOutputStream fos=null;
				try{
					fos=new FileOutputStream(fileName);
					keystore.store(fos, newpwd);
				}finally{
					if(fos!=null){
						fos.close();
					}
				}
			}
			// pwd changes only after every entry and the file write have gone through; on an
			// exception it keeps the old value.
			pwd=newPwd;

			return true;
		} catch (Exception e) {
			throw new CryptoException(e);
		} finally{
			// The char copy of the new password is wiped on every exit path, including exceptions.
			for(int i=0;i<newpwd.length;i++){
				newpwd[i]=0;
			}
		}
	}

	@Override
	public void free(){
		// The lists are cleared in place, so the list returned earlier by getKeyPairNames also
		// becomes empty.
		id=null;
		pwd=null;

		keystore=null;

		fileName=null;
		typeName=null;
		keystoreType=null;
		providerName=null;

		names.clear();
		privateKeys.clear();
		certs.clear();
	}

	@Override
	public List<Certificate> getCerts() {
		ArrayList<Certificate> certObjs=new ArrayList<Certificate>();
		for(int i=0;i<certs.size();i++){
			byte[][] derCerts=certs.get(i);
			if(derCerts.length>0){
				try{
					certObjs.add(new Certificate(derCerts[0]));
				}catch(PkiException e){
					//Continue
				}
			}
		}
		return certObjs;
	}
	@Override
	public List<Certificate> getCerts(String keyPairName) throws PkiException {
		ArrayList<Certificate> certObjs=new ArrayList<Certificate>();
		for(int i=0;i<names.size();i++){
			if(names.get(i).equals(keyPairName)){
				byte[][] derCerts=certs.get(i);
				if(derCerts.length==0)return certObjs;

				Certificate cert=new Certificate(derCerts[0]);
				certObjs.add(cert);
				return certObjs;
			}
		}
		throw new NonExistentException("no match keypair");
	}

	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new EnvelopedDataDecryptKeyObjectImpl(this);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getKeyPairBits(String keyPairName) throws NonExistentException {
		PrivateKey key=getKeyPair(keyPairName);
		if(key==null)throw new NonExistentException("no such keypair");

		// For RSA the result is the modulus bit length; a 2048-bit modulus gives 2048.
		if(key instanceof RSAKey){
			RSAKey rsaKey=(RSAKey)key;
			return rsaKey.getModulus().bitLength();
		}else if(key instanceof ECKey){
			ECKey ecKey=(ECKey)key;
			ECField f=ecKey.getParams().getCurve().getField();
			return f.getFieldSize();
		}else if(key instanceof DSAKey){
			DSAKey dsaKey=(DSAKey)key;
			return dsaKey.getParams().getP().bitLength();
		}
		// Any other key class gives -1.
		return -1;
	}
	@Override
	public String getKeyPairName(Certificate cert) throws NonExistentException{
		byte[] derCert=cert.derEncode();
		for(int i=0;i<certs.size();i++){
			byte[][] derCerts=certs.get(i);
			if(derCerts.length>0){
				if(Arrays.equals(derCert,derCerts[0])){
					return names.get(i);
				}
			}
		}
		throw new NonExistentException("no match keypair");
	}
	@Override
	public List<String> getKeyPairNames() {
		return names;
	}
	@Override
	public int getKeyPairType(String keyPairName) throws NonExistentException {
		PrivateKey key=getKeyPair(keyPairName);
		if(key==null)throw new NonExistentException("no such keypair");

		String algo=key.getAlgorithm();
		if(algo==null)return -1;

		if(algo.equalsIgnoreCase("RSA")){
			return 1;
		}else if(algo.equalsIgnoreCase("DSA")){
			return 2;
		}else if(algo.equalsIgnoreCase("DH")){
			return 3;
		}else if(algo.equalsIgnoreCase("EC") || algo.equalsIgnoreCase("ECC")){
			if(key instanceof ECKey){
				ECKey ecKey=(ECKey)key;
				return getKeyPairType(ecKey.getParams());
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Unlike the public lookups, this returns null for an unknown name instead of throwing.
	 */
	PrivateKey getPrivateKey(String keyPairName){
		for(int i=0;i<names.size();i++){
			if(names.get(i).equals(keyPairName)){
				return privateKeys.get(i);
			}
		}
		return null;
	}
	/**
	 * Compares the certificate's DER bytes with the first certificate of each cached chain and
	 * returns the key of the first match.
	 */
	PrivateKey getPrivateKey(Certificate cert) {
		byte[] derCert=cert.derEncode();
		for(int i=0;i<certs.size();i++){
			byte[][] derCerts=certs.get(i);
			if(derCerts.length>0){
				if(Arrays.equals(derCerts[0],derCert)){
					return privateKeys.get(i);
				}
			}
		}
		throw null;
	}
	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) throws NonExistentException {
		PrivateKey pk=getPrivateKey(keyPairName);
		if(pk==null)throw new NonExistentException("no such keypair");
		return new PrivateKeyDecryptObjectImpl(pk);
	}
	@Override
	public int getPwdRetryNumber(int pwdType) {
		return -1;
	}

	@Override
	public SignHash getSignHashObject() {
		return new SignHashObjectImpl(this);
	}

	@Override
	public Signature getSignatureObjectForSign(Certificate cert, int signAlg, Object param) throws PkiException {
		SignHash signHashObject=getSignHashObject();
		return new Signature(signHashObject,cert,signAlg,param);
	}
	@Override
	public String getTypeName() {
		if(typeName!=null)return typeName;

		if(keystore==null){
			if(keystoreType==null){
				return "KeyStore";
			}else{
				return "KeyStore("+keystoreType+")";
			}
		}else{
			return "KeyStore("+keystore.getType()+")";
		}
	}
	@Override
	public void setTypeName(String typeName) {
		this.typeName=typeName;
	}
	@Override
	public void setVerifyPwdUIObject(
			PwdVerifier verifyPwdUIObject) throws UnsupportedException {
		throw new UnsupportedException("unsupport verify password callback");
	}
	@Override
	public boolean unlockPwd(int pwdType, String adminPwd, String newPwd) throws UnsupportedException {
		throw new UnsupportedException("unsupport unlock pwd");
	}

	@Override
	public boolean verifyPwd(int pwdType, String pwd) throws PkiException {
		// Password type 1 is the only one accepted.
		if(pwdType!=1)throw new UnsupportedException("unsupport pwd type "+pwdType);

		// The first successful call loads every entry; after that, calls only compare strings and
		// never touch the store.
		if(this.pwd==null) {
			char[] password=pwd.toCharArray();

			ArrayList<String> namesTmp=new ArrayList<String>();
			ArrayList<PrivateKey> privateKeysTmp=new ArrayList<PrivateKey>();
			ArrayList<byte[][]> certsTmp=new ArrayList<byte[][]>();
			try {
				// A file-based device opens its file here, and a wrong password or a missing file
				// surfaces as the CryptoException from newKeyStore.
				if(keystore==null){
					keystore=newKeyStore(fileName,keystoreType,providerName,password);
				}
				Enumeration<String> aliases=keystore.aliases();
				while(aliases.hasMoreElements()){
					String alias=aliases.nextElement();
					// Only key entries are read, each with the store password. Keys that are not
					// PrivateKey instances are skipped, so aliases can be absent from names.
					if(keystore.isKeyEntry(alias)){
						Object okey=keystore.getKey(alias,password);
						if(okey instanceof PrivateKey){
							PrivateKey pkey=(PrivateKey)okey;

							java.security.cert.Certificate[] cs=keystore.getCertificateChain(alias);
							byte[][] derCs;
							// An empty array marks an entry without a chain; the other methods
							// test length 0 rather than null.
							if(cs==null || cs.length==0){
								derCs=new byte[0][];
							}else{
								try {
									derCs=new byte[cs.length][];
									for(int i=0;i<cs.length;i++){
										derCs[i]=cs[i].getEncoded();
									}
								} catch (CertificateEncodingException e) {
									// An encoding failure drops this entry's whole chain, not just
									// the certificate that failed.
									derCs=new byte[0][];
								}
							}

							// The three adds happen together so the lists stay aligned by index.
							certsTmp.add(derCs);
							privateKeysTmp.add(pkey);
							namesTmp.add(alias);
						}
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// On any of these failures pwd stays null and the previous lists are kept, so a
				// later call can try again.
				throw new CryptoException(e);
			} catch (UnrecoverableKeyException e) {
				throw new CryptoException(e);
			} catch (KeyStoreException e) {
				throw new CryptoException(e);
			} finally{
				// The char copy is wiped whether loading succeeded or failed.
				for(int i=0;i<password.length;i++){
					password[i]=0;
				}
			}

			// The lists are swapped in only after the whole enumeration has succeeded.
			this.pwd=pwd;
			names=namesTmp;
			certs=certsTmp;
			privateKeys=privateKeysTmp;
			return true;
		}

		// Once loaded, a different password simply returns false.
		if(this.pwd.equals(pwd))return true;

		return false;
	}
}
