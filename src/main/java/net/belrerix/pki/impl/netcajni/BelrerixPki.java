/*
 * Implements the Pki factory on top of the native net.belrerix.pki layer: it hands out signing,
 * verifying, enveloping, hashing, random and timestamp objects, decodes certificates and looks up
 * devices. init reads a JSON configuration that sets an include-certificate option and a table
 * from public key type to signature algorithm code, and can load an encryption and a signature
 * certificate from a Java KeyStore file. Every certificate and device wrapper built here receives
 * that table. The sign-object getters push the option and the table into the static Configure
 * settings just before building the signer. Native objects fetched from the lower layer are freed
 * in finally blocks once they have been wrapped.
 */
package net.belrerix.pki.impl.netcajni;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Configure;
import net.belrerix.pki.DeviceSet;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IEnvelopedDataDecrypt;
import net.belrerix.pki.global.IEnvelopedDataEncrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepDecrypt;
import net.belrerix.pki.global.IEnvelopedDataMultiStepEncrypt;
import net.belrerix.pki.global.IGenerateRandom;
import net.belrerix.pki.global.IGetTimeStamp;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.ISignedDataDetachedSign;
import net.belrerix.pki.global.ISignedDataDetachedVerify;
import net.belrerix.pki.global.ISignedDataMultiStepSign;
import net.belrerix.pki.global.ISignedDataMultiStepVerify;
import net.belrerix.pki.global.ISignedDataSign;
import net.belrerix.pki.global.ISignedDataVerify;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.Pki;
import net.belrerix.pki.global.X509Certificate;

/**
 * Pki implementation on top of the net.belrerix.pki native layer. It may hold a signature and an
 * encryption certificate from a keystore, and free() releases both, so certificates passed to the
 * constructor become owned by this instance.
 */
public class BelrerixPki extends Pki implements Freeable {
	/**
	 * Include-certificate option read from the "includeCertOption" JSON key. -1 means it was never
	 * configured, and initSign then leaves the Configure setting untouched.
	 */
	private int includeCertOption=-1;
	private BelrerixX509Certificate signCert;
	private BelrerixX509Certificate encCert;
	/**
	 * Table from public key type name (such as "RSA" or "SM2") to a signature algorithm code. It
	 * starts empty, and init replaces the field with a freshly built map. Whatever reference is
	 * current at the time is handed to each certificate and device wrapper built afterwards.
	 */
	private  Map<String, Integer> signAlgoMap =new HashMap<String, Integer>(); ;
	
	/**
	 * Both constructors call Configure.reset(), a static call, so its effect is not limited to
	 * this instance.
	 */
	public BelrerixPki() {
		this.signCert = null;
		this.encCert = null;
		Configure.reset();
	}
	
	/**
	 * The given certificates may be null. init can later free and replace them when it loads
	 * certificates from a keystore.
	 */
	public BelrerixPki(BelrerixX509Certificate signCert, BelrerixX509Certificate encCert) {
		this.signCert = signCert;
		this.encCert = encCert;
		Configure.reset();
	}
	
	/**
	 * Wraps each non-null device of the set in a BelrerixDevice carrying the algorithm table. The
	 * native device handle is freed in finally after the wrapper constructor returns or throws. An
	 * exception therefore leaves no handle open, but it stops the loop with earlier wrappers
	 * already in the list.
	 */
	private void addDevice(ArrayList<Device> list, DeviceSet set) throws PkiException {
		int count = set.count();
		for (int i = 0; i < count; i++) {
			net.belrerix.pki.Device dev = set.get(i);
			if (dev != null) {
				try {
					list.add(new BelrerixDevice(dev, this.signAlgoMap));					
				} finally {
					dev.free();
				}
			}
		}
	}
	
	/**
	 * Accepts the compact pair form [keyDescriptor, [code, ...]] and silently ignores anything
	 * malformed instead of throwing. For example, [{"algo":4,"curve":7},[25]] resolves the
	 * descriptor to "SM2" and stores "SM2" -> 25. Only the first element of the inner array is
	 * used. An empty inner array or an unknown key type adds nothing.
	 */
	private void addSignAlgoMap(Map<String, Integer> signAlgoMap, JSONArray array) {
		if (array.size()!=2)
			return;
		JSON item=array.get(0);
		if ( !(item  instanceof JSONObject))
			return;
		String key =getPublicType((JSONObject)item);
		if (key==null)
			return;
		 item=array.get(1);
		if ( !(item  instanceof JSONArray))
			return;
		JSONArray va=(JSONArray)item;
		if (va.size() ==0)
			return;
		item=va.get(0);
		if ( !(item  instanceof JSONNumber))
			return;
		int value=((JSONNumber)item).getNumber().intValue();
		signAlgoMap.put(key, new Integer(value));
	}
	
	/**
	 * Accepts the object form {"type": name, "value": code-or-name}. A string value goes through
	 * getSignatureAlgorithm, so {"type":"RSA","value":"SHA256WithRSA"} stores "RSA" -> 4. An
	 * unknown name yields -1 and throws, as do a numeric -1 and a missing or wrongly typed member.
	 * A repeated type overwrites the earlier entry.
	 */
	private void addSignAlgoMap(Map<String, Integer> signAlgoMap, JSONObject jobj)throws PkiException {
		 JSON item =jobj.getValue("type");
		if ( !(item  instanceof JSONString))
			throw new PkiException("bad json param,bad signAlgo item");
		String key=((JSONString)item).getString();
		int value;
		item =jobj.getValue("value");
		if (item instanceof JSONNumber)
			value=((JSONNumber)item).getNumber().intValue();
		else if (item instanceof JSONString)
			value=getSignatureAlgorithm(((JSONString)item).getString());
		else throw new PkiException("bad json param,bad signAlgo item");
		if (value==-1)
			throw new PkiException("bad json param,bad signAlgo item");
		signAlgoMap.put(key, new Integer(value));
	}
	
	/**
	 * Builds a certificate wrapper for one keystore alias, using the store password also as the
	 * key entry password. The return expression constructs the wrapper before the finally block
	 * runs. The temporary native key pair and certificate are therefore freed only after the
	 * wrapper exists, and they are also freed on every failure path.
	 */
	private BelrerixX509Certificate getCertFromKeyStore(KeyStore keystore, String alias, String pwd)throws PkiException {
		KeyPair keyPair = null;
		Certificate cert = null;
		try {
			keyPair = Util.getKeyPairFromKeyStore(keystore, alias, pwd);
			if (keyPair == null)  throw new PkiException("get keypair fail");
			java.security.cert.Certificate jcert = keystore.getCertificate(alias);
			if (jcert == null)  throw new PkiException("no cert");
			cert = new Certificate(jcert.getEncoded());
			cert.setKeyPair(keyPair);
			return new BelrerixX509Certificate(cert, this.signAlgoMap, null);
		} catch (java.security.KeyStoreException e) {
			throw new PkiException("KeyStoreException:" + e.getMessage());
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new PkiException("CertificateEncodingException:" + e.getMessage());
		} finally {
			if (keyPair != null) keyPair.free();
			if (cert != null) cert.free();
		}
	}
	/**
	 * Turns the "algo" number, plus the "curve" number when algo is 4, into the key type name used
	 * as a table key. Example: {"algo":4,"curve":3} gives "P-256". Algo 4 without a numeric curve
	 * gives null, as do a curve outside 1..7 and any algo outside 1..4.
	 */
	private String getPublicType(JSONObject jobj) {
		 JSON item =jobj.getValue("algo");
		if ( !(item  instanceof JSONNumber))
			return null;
		int n=((JSONNumber)item).getNumber().intValue();
		if ( n ==1)
			return "RSA";
		else if (n==2)
			return "DSA";
		else if (n==3)
			return "DH";
		else if (n==4) {
			item =jobj.getValue("curve");
			if ( !(item  instanceof JSONNumber))
				return null;
			n=((JSONNumber)item).getNumber().intValue();
			if (n==7)
				return "SM2";
			else if (n==1)
				return "P-192";
			else if (n==2)
				return "P-224";
			else if (n==3)
				return "P-256";
			else if (n==4)
				return "P-384";
			else if (n==5)
				return "P-521";
			else if (n==6)
				return "WAPI";
		}
		return null;		
	}
	
	/**
	 * A missing "signAlgo" yields an empty map, which clears any table set by an earlier init
	 * call. Object items are validated strictly, while malformed array items are skipped. A
	 * top-level value that is not an array, or an item of any other type, throws.
	 */
	private Map<String, Integer> getSignAlgoMap(JSONObject jobj) throws PkiException {
		 JSON item =jobj.getValue("signAlgo");
		if (item == null)
			return new HashMap<String, Integer>();
		if ( !(item  instanceof JSONArray))
			throw new PkiException("bad json param,signAlgo not array");
		JSONArray array=(JSONArray)item;
		int len=array.size();
		Map<String, Integer> signAlgoMap=new HashMap<String, Integer>();
		for (int i=0;i<len;++i) {
			item=array.get(i);
			if (item instanceof JSONObject)
				addSignAlgoMap(signAlgoMap,(JSONObject)item);
			else if (item instanceof JSONArray)
				addSignAlgoMap(signAlgoMap,(JSONArray)item);
			else 
				throw new PkiException("bad json param,signAlgo item not object or array");
		}
		return signAlgoMap;
	}
	
	/**
	 * Maps a signature algorithm name, compared case-insensitively, to the integer code stored in
	 * the table. Some names have two spellings, such as "SHA512/224WithRSA" and
	 * "SHA512_224WithRSA", which both give 34. Any other name returns -1, which the caller treats
	 * as an error.
	 */
	private static int getSignatureAlgorithm(String algo) {
		if (algo.equalsIgnoreCase("SHA1WithRSA") || algo.equalsIgnoreCase("SHA-1WithRSA"))
            return 2;
        if (algo.equalsIgnoreCase("SHA224WithRSA"))
            return 3;
        if (algo.equalsIgnoreCase("SHA256WithRSA"))
            return 4;
        if (algo.equalsIgnoreCase("SHA384WithRSA"))
            return 5;
        if (algo.equalsIgnoreCase("SHA512WithRSA"))
            return 6;
        if (algo.equalsIgnoreCase("SHA512/224WithRSA") || algo.equalsIgnoreCase("SHA512_224WithRSA"))
            return 34;
        if (algo.equalsIgnoreCase("SHA512/256WithRSA") || algo.equalsIgnoreCase("SHA512_256WithRSA"))
            return 35;
        if (algo.equalsIgnoreCase("SHA3_224WithRSA"))
            return 36;
        if (algo.equalsIgnoreCase("SHA3_256WithRSA"))
            return 37;
        if (algo.equalsIgnoreCase("SHA3_384WithRSA"))
            return 38;
        if (algo.equalsIgnoreCase("SHA3_512WithRSA"))
            return 39;

        if (algo.equalsIgnoreCase("DSAWithSHA1"))
            return 13;
        if (algo.equalsIgnoreCase("DSAWithSHA224"))
            return 14;
        if (algo.equalsIgnoreCase("DSAWithSHA256"))
            return 15;

        if (algo.equalsIgnoreCase("ECDSAWithSHA1"))
            return 16;
        if (algo.equalsIgnoreCase("ECDSAWithSHA224"))
            return 17;
        if (algo.equalsIgnoreCase("ECDSAWithSHA256"))
            return 18;
        if (algo.equalsIgnoreCase("ECDSAWithSHA384"))
            return 19;
        if (algo.equalsIgnoreCase("ECDSAWithSHA512"))
            return 20;

        if (algo.equalsIgnoreCase("ECDSAWithSHA3_224"))
            return 40;
        if (algo.equalsIgnoreCase("ECDSAWithSHA3_256"))
            return 41;
        if (algo.equalsIgnoreCase("ECDSAWithSHA3_384"))
            return 42;
        if (algo.equalsIgnoreCase("ECDSAWithSHA3_512"))
            return 43;

        if (algo.equalsIgnoreCase("SM3WithSM2"))
            return 25;

	        return -1;
	}
	
	/**
	 * Certificates are loaded only when "keystoreName" is present; otherwise the current
	 * certificates stay in place. A string password and at least one alias are required, and the
	 * store type defaults to KeyStore.getDefaultType().
	 */
	private void initCertFromKeyStore(JSONObject jobj) throws PkiException {
		 String keystorePwd = null;
         String keystoreType = null;
	     String keystoreName = null;//文件名称
	     String keystoreEncAlias = null;//注意不是证书主题
	     String keystoreSignAlias= null;//注意不是证书主题	 
	     JSON item= jobj.getValue("keystoreName");
	      // 如果不的话不初始化证书
	     if (item==null) return;
	     if (!(item instanceof JSONString)) 
	    	 throw new PkiException("bad json param,keystoreName not string");
		   keystoreName=((JSONString)item).getString();
		 	
			item= jobj.getValue("keystoreType");
			if (item == null) {
				keystoreType = java.security.KeyStore.getDefaultType();
            } else if (item instanceof JSONString) {
            	keystoreType=((JSONString)item).getString();
            } else
            	 throw new PkiException("bad json param,keystoreType not string")
            ;
			
		    item= jobj.getValue("keystorePwd");
            if (item==null) 
            	throw new PkiException("bad json param,no keystorePwd");
            if (!(item instanceof JSONString)) 
           	 throw new PkiException("bad json param,keystorePwd not string");
            keystorePwd=((JSONString)item).getString();
		
				item= jobj.getValue("keystoreEncAlias");
				if (item != null) {
	                if (item instanceof JSONString)
	                	keystoreEncAlias = ((JSONString)item).getString();
	                else 
	                	 throw new PkiException("bad json param,keystoreEncAlias not string")
	                ;
	            }
				item= jobj.getValue("keystoreSignAlias");
				if (item != null) {
	                if (item instanceof JSONString)
	                	keystoreSignAlias = ((JSONString)item).getString();
	                else 
	                	 throw new PkiException("bad json param,keystoreSignAlias not string")
	                ;
	            }
			 
	            if (keystoreEncAlias==null&&keystoreSignAlias==null) {
	            	   throw new PkiException("bad json param,neither keystoreSignAlias nor keystoreSignAlias");
	            }
			
		   
		    KeyStore keystore;
	        FileInputStream fin = null;
	        try {
	            fin = new FileInputStream(keystoreName);
	            keystore = KeyStore.getInstance(keystoreType);
	            keystore.load(fin, keystorePwd.toCharArray());
	            // The encryption certificate is loaded and swapped in before the signature one. A
	            // failure on the signature alias therefore leaves the new encryption certificate
	            // installed and the old signature certificate unchanged. An alias absent from the
	            // JSON still frees the current certificate of that kind and sets it to null.
	            BelrerixX509Certificate tencCert = null;
	            if (keystoreEncAlias != null) {
	            	tencCert = getCertFromKeyStore(keystore, keystoreEncAlias, keystorePwd);
	            }	
	            if (encCert != null)
	            	encCert.free();
	            encCert = tencCert;
	            BelrerixX509Certificate tsignCert = null;
	            if (keystoreSignAlias != null) 
	            	tsignCert = getCertFromKeyStore(keystore, keystoreSignAlias, keystorePwd);                	               
	            if (signCert != null)
	            	signCert.free();
	            signCert = tsignCert;
	        } catch (java.io.IOException e) {
	        	throw new PkiException("IOException:" + e.getMessage());
	        } catch (java.security.KeyStoreException e) {
	        	throw new PkiException("KeyStoreException:" + e.getMessage());
	        } catch (java.security.cert.CertificateException e) {
	        	throw new PkiException("CertificateException:" + e.getMessage());
	        } catch (java.security.NoSuchAlgorithmException e) {
	        	throw new PkiException("NoSuchAlgorithmException:" + e.getMessage());
	        } finally {
	            // Closing is attempted whether loading succeeded or not. An error on close is
	            // discarded so that it cannot replace the exception already in flight.
	            if (fin != null) try {fin.close();} catch (IOException e) {}
	        }
	}
	
	/**
	 * Each sign-object getter calls this just before building the signer, so the signer is created
	 * after the current option and table have been applied. Errors from setSignAlgorithm propagate
	 * to the caller, unlike errors from setting the option.
	 */
	private void initSign()throws PkiException {
		if (this.includeCertOption!=-1) {
			try {
				Configure.setSignedDataIncludeCertOption(this.includeCertOption);
			} catch (Exception e) {
			// a failure to set the option is ignored
			}
		}
		initSign(this.signAlgoMap);
	}
	
	/**
	 * Passes each entry with a non-null code to Configure.setSignAlgorithm. A null map does
	 * nothing. An exception stops the loop with the earlier entries already applied.
	 */
	static void initSign(Map<String, Integer> signAlgoMap) throws PkiException {
		if (signAlgoMap == null)
			return;
		for (String key :signAlgoMap.keySet()) {
			Integer algo = signAlgoMap.get(key);
			if (algo!=null)
				Configure.setSignAlgorithm(key, algo.intValue());
		}
	}
	
	/**
	 * Both decode methods attach the current algorithm table to the decoded certificate, in the
	 * same way as every other certificate wrapper built here.
	 */
	@Override
	public X509Certificate decodeCert(String base64Cert) throws PkiException {
		BelrerixX509Certificate ncert = new BelrerixX509Certificate(base64Cert);
		ncert.setSignAlgoMap(this.signAlgoMap);
		return ncert;
	}

	@Override
	public X509Certificate decodeCert(byte[] data, int offset, int length) throws PkiException {
		BelrerixX509Certificate nc = new BelrerixX509Certificate(data, offset, length);
		nc.setSignAlgoMap(this.signAlgoMap);
		return nc;
	}

	@Override
	public void free() {
		if (this.signCert!= null)
			signCert.free();
		if (this.encCert!= null)
			encCert.free();
	}
	
	@Override
	public List<Device> getAllDevice()  throws PkiException {
	    ArrayList<Device> deviceList = new ArrayList<Device>();
	    DeviceSet deviceSet=null;
	    try {
	    	deviceSet=new DeviceSet(-1, 0);
	    	this.addDevice(deviceList,deviceSet);
	    } finally {
	    	if (deviceSet!=null)
	    		deviceSet.free();
	    }
		return deviceList;
	}

	@Override
	public Device getDevice(String deviceId, String pin) throws PkiException {
		// device id format: "<type>#<name>"
		int pos=deviceId.indexOf('#');
		// Only the first '#' splits the id, so the name may itself contain '#'. Example:
		// "2#token#A" gives type 2 and name "token#A". "#x", "2#" and "2" are rejected, as is a
		// type that is not a decimal number.
		if (pos==-1)
			throw new PkiException("bad deviceId,no #");
		if (pos==0)
			throw new PkiException("bad deviceId");
		if (pos==deviceId.length()-1)
			throw new PkiException("bad deviceId");
		int deviceType;
		String strType=deviceId.substring(0,pos);
		String strName=deviceId.substring(pos+1);
		try{
			deviceType=Integer.parseInt(strType, 10);
	    }catch (NumberFormatException e) {
			throw new PkiException("bad deviceId");
	    }
	    net.belrerix.pki.Device dev=null;
	    dev=net.belrerix.pki.Device.findDevice(deviceType, strName,  0);
	    // A device that cannot be found yields null rather than an exception.
	    if (dev==null)
	    	return null;
	    try {
	    	// A non-null PIN is checked before wrapping. A wrong PIN throws, and the finally block
	    	// still frees the native handle.
	    	if (pin!=null) {
	    		boolean r=dev.verifyPwd(1, pin);
	    		if (!r)
	    			throw new PkiException("verify pwd fail");
	    	}
	    	return new BelrerixDevice(dev, this.signAlgoMap);
	    } finally {
	    	if (dev!=null)
	    		dev.free();
	    }
	}

	/**
	 * The decrypt getters return the same BelrerixEnvelopedDataDecrypt class for single-step and
	 * multi-step use. The certificate variants accept only BelrerixX509Certificate instances and
	 * reject any other X509Certificate implementation with a PkiException.
	 */
	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject() throws PkiException {
		return new BelrerixEnvelopedDataDecrypt();
	}

	@Override
	public IEnvelopedDataDecrypt getEnvelopedDataDecryptObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		BelrerixX509Certificate nCert = (BelrerixX509Certificate)cert;
		return new BelrerixEnvelopedDataDecrypt(nCert);
	}

	@Override
	public IEnvelopedDataEncrypt getEnvelopedDataEncryptObject() throws PkiException {
		return new BelrerixEnvelopedDataEncrypt();
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject() throws PkiException {
		return new BelrerixEnvelopedDataDecrypt();
	}

	@Override
	public IEnvelopedDataMultiStepDecrypt getEnvelopedDataMultiStepDecryptObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		BelrerixX509Certificate nCert = (BelrerixX509Certificate)cert;
		return new BelrerixEnvelopedDataDecrypt(nCert);
	}

	@Override
	public IEnvelopedDataMultiStepEncrypt getEnvelopedDataMultiStepEncryptObject() throws PkiException {
		return new BelrerixEnvelopedDataEncrypt();
	}

	@Override
	public IGenerateRandom getGenerateRandomObject() throws PkiException {
		return new BelrerixGenerateRandom();
	}

	@Override
	public IGetTimeStamp getGetTimeStampObject() {
		return new BelrerixGetTimeStamp();
	}

	@Override
	public IHash getHashObject(String hashAlgorithm) throws PkiException {
		return new BelrerixHash(hashAlgorithm);
	}

	/**
	 * Each sign getter checks the certificate class before calling initSign, so a rejected
	 * certificate changes no Configure setting. The single-step and multi-step getters build the
	 * same BelrerixSignedDataSign class.
	 */
	@Override
	public ISignedDataDetachedSign getSignedDataDetachedSignObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		BelrerixX509Certificate nCert = (BelrerixX509Certificate)cert;
		initSign();
		return new BelrerixSignedDataDetachedSign(nCert);
	}

	@Override
	public ISignedDataDetachedVerify getSignedDataDetachedVerifyObject() throws PkiException {
		return new BelrerixSignedDataDetachedVerify();
	}
	
	@Override
	public ISignedDataMultiStepSign getSignedDataMultiStepSignObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		BelrerixX509Certificate nCert = (BelrerixX509Certificate)cert;
		initSign();
		return new BelrerixSignedDataSign(nCert);
	}

	@Override
	public ISignedDataMultiStepVerify getSignedDataMultiStepVerifyObject() throws PkiException {
		return new BelrerixSignedDataVerify();
	}

	@Override
	public ISignedDataSign getSignedDataSignObject(X509Certificate cert) throws PkiException {
		if (!(cert instanceof BelrerixX509Certificate))
			throw new PkiException("unknown cert class");
		BelrerixX509Certificate nCert = (BelrerixX509Certificate)cert;
		initSign();
		return new BelrerixSignedDataSign(nCert);
	}

	@Override
	public ISignedDataVerify getSignedDataVerifyObject() throws PkiException {
		return new BelrerixSignedDataVerify();
	}

	@Override
	public X509Certificate getUserCert(int certType, String deviceId, String pin) throws PkiException {
		// 1: encryption certificate, 2: signature certificate
		if (certType==1
		  &&deviceId==null
		  &&this.encCert!=null) {
			return new BelrerixX509Certificate(this.encCert.getCertificateObject(), this.signAlgoMap,null);
		}
		if (certType==2
			&&deviceId==null
 	  		&&this.signCert!=null) {
			return new BelrerixX509Certificate(this.signCert.getCertificateObject(), this.signAlgoMap,null);
		}
		BelrerixX509Certificate nCert=BelrerixX509Certificate.getUserCert(certType, deviceId);
		try {
			// A PIN is checked by fetching the private key. On failure, the certificate just
			// looked up is freed before the exception is rethrown, so the caller receives nothing
			// it would have to free.
			if (pin!=null) 
				nCert.getPrivateKey(pin);
		} catch (PkiException e) {
			nCert.free();
			throw e;
		}
		nCert.setSignAlgoMap(this.signAlgoMap);
		return nCert;
	}

	@Override
	public IVerifyTimeStamp getVerifyTimeStampObject() {
		return new BelrerixVerifyTimeStamp();
	}

	@Override
	public void init(String jsonConf) throws PkiException {
		 JSON jsonObj=JSON.decode(jsonConf);
		 if ( !(jsonObj  instanceof JSONObject))
			throw new PkiException("bad param,not json object");
		 JSONObject jobj=(JSONObject)jsonObj;
		  JSON           item=jobj.getValue("includeCertOption");
			if (item != null) {
				if (item instanceof JSONNumber) {
					this.includeCertOption=((JSONNumber)item).getNumber().intValue();
				} else 
					throw new PkiException("bad json param,includeCertOption not number");
			}
		this.signAlgoMap=getSignAlgoMap(jobj);
		initCertFromKeyStore(jobj);
	}

	/**
	 * The two format checks and isKeyInserted delegate to static methods of the native layer and
	 * read no state of this instance.
	 */
	@Override
	public boolean isDetachedSignedData(byte[] p7, int offset, int length) {
		return SignedData.isDetachedSign(p7, offset, length);
	}

	@Override
	public boolean isKeyInserted() {
		return net.belrerix.pki.Device.isKeyInserted();
	}

	@Override
	public boolean isSignedData(byte[] p7, int offset, int length) {
		return SignedData.isSign(p7, offset, length);
	}
}
