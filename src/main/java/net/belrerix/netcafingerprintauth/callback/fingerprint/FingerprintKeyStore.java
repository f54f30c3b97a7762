/*
 * Manages one RSA key pair in the Android keystore under a fixed alias, generated so that each
 * signing use needs user authentication. The singleton wraps a single KeyStore object, and every
 * method reloads it with load(null) before use. createKey generates the pair, and
 * createCryptoObject turns the private key into a Signature ready for fingerprint authentication.
 * getPrivateKeyEntry and getPublicKeyBase64 read the pair back, and deleteKey removes it.
 */
package net.belrerix.netcafingerprintauth.callback.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class FingerprintKeyStore {

	private KeyStore keyStore;
	
	private static FingerprintKeyStore instance;
	
	private FingerprintKeyStore() throws KeyStoreException {
		// Only obtains the provider. Each method loads the store itself before touching entries.
		keyStore = KeyStore.getInstance("AndroidKeyStore");
	}
	
	public static FingerprintKeyStore getInstance() throws KeyStoreException {
		if(instance == null) {
			instance = new FingerprintKeyStore();
		}
		
		return instance;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public FingerprintManager.CryptoObject createCryptoObject(String signatureAlgorithm) throws IOException, InvalidKeyException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
		// Keystore keys restrict digests and paddings, so the name has to fit those set in
		// createKey (SHA-256 with PKCS#1), such as SHA256withRSA.
		Signature signature = Signature.getInstance(signatureAlgorithm);
		keyStore.load(null);
		// getKey returns null when the alias is absent, so a key must have been created first.
		signature.initSign((PrivateKey)keyStore.getKey("belrerix_fingerprint_key", null));
		
		return new FingerprintManager.CryptoObject(signature);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.M)
	public boolean createKey() throws IOException, InvalidAlgorithmParameterException,
		NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

		keyStore.load(null);
		
		Calendar startDate = new GregorianCalendar(); 
		Calendar endDate = new GregorianCalendar();  
		// The self-signed certificate is valid from now for two years. For example, a key made on
		// 1 March is valid until 1 March two years later.
		endDate.add(GregorianCalendar.YEAR, 2);
				
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

		keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
				"belrerix_fingerprint_key",
		        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
		        .setCertificateSubject(new X500Principal("CN=DemoFingerprint"))
		        .setDigests(KeyProperties.DIGEST_SHA256)
		        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM, KeyProperties.BLOCK_MODE_CTR, KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_ECB)
				.setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
		        .setCertificateNotBefore(startDate.getTime())
		        .setCertificateNotAfter(endDate.getTime())
		        .setUserAuthenticationRequired(true)
		        .build());

		keyPairGenerator.generateKeyPair();

		return true;
	}

	
	public boolean deleteKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {		
		keyStore.load(null);
		// Skips the delete when the alias is absent, and returns true either way.
		if(keyStore.containsAlias("belrerix_fingerprint_key")) {
			keyStore.deleteEntry("belrerix_fingerprint_key");
		}
		return true;
	}
	
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableEntryException, CertificateException {
		keyStore.load(null);
		
		if(keyStore.containsAlias("belrerix_fingerprint_key")) {
			KeyStore.Entry entry = keyStore.getEntry("belrerix_fingerprint_key", null);
			// Returns null for an absent alias or for an entry that is not a private key entry.
			if((entry instanceof KeyStore.PrivateKeyEntry)) {
				return (KeyStore.PrivateKeyEntry)entry;
			}
		}
		
		return null;
	}
	
	public String getPublicKeyBase64() throws IOException, KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableEntryException, CertificateException {
	    String publicKeyBase64 = null;
	    
	    KeyStore.PrivateKeyEntry privateSignKeyEntry = getPrivateKeyEntry();
	    if(privateSignKeyEntry == null) {
	    	return null;
	    }
	    
		// Takes the public key from the stored certificate in its standard encoded (X.509 DER)
		// form. Base64.DEFAULT inserts line breaks into the output.
		byte[] publicKeyDer = privateSignKeyEntry.getCertificate().getPublicKey().getEncoded();
		if(publicKeyDer != null) {
			publicKeyBase64 = Base64.encodeToString(publicKeyDer, Base64.DEFAULT);
		}
		
		return publicKeyBase64;
	}
	
}
