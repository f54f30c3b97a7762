/*
 * Adapts a Bluetooth security key, reached through an SPI_DEVICE_HANDLE, to the PKI device
 * interfaces: PIN management, data files, certificate and key pair lookup, hash signing and
 * private key decryption. update() must run first, because it creates and connects the handle that
 * nearly every other method uses. Key pair labels and their certificates are read into a cache
 * map, which the lookup, sign and decrypt paths rebuild whenever they find it empty. Signing maps
 * a certificate to its key pair label. For RSA keys it then wraps the hash in a DigestInfo and
 * PKCS#1 v1.5 padding, while SM2 keys get the hash unchanged. When a PwdVerifier is set, the PIN
 * is checked first. The sign-hash, private-key decrypt and enveloped-data decrypt helpers are all
 * built around this instance.
 */
package net.belrerix.pki.ft3000gm.bluetoothkey;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.Signature;
import net.belrerix.pki.UnsupportedException;

public class FT3000GMBleDevice extends GeneralDevice implements DataDevice{

	/**
	 * Created by update() and null until then; while it is null, several methods return -1, null
	 * or an empty result instead of calling the device.
	 */
	private SPI_DEVICE_HANDLE spi_device_handle;
	private String m_blename = "";//设备蓝牙名字
	private String m_typeName = "FT3000GMBLE";
	private Context m_ctx;
	private PwdVerifier iVerifyPwd = null;//PIN码验证接口
	/**
	 * Keys are key pair labels and values are the PEM strings of certificates read with each key
	 * pair; filled only by getKeyPairNames.
	 */
	private HashMap<String, List<String>> keypairNames = new HashMap<String, List<String>>();//记录OKEY内证书与密钥容器的关联
	
	public FT3000GMBleDevice(Context ctx, String bleName)
	{
		m_ctx = ctx;
		m_blename = bleName;
	}
	
    
	
	// Prepends the DER DigestInfo header matching the hash algorithm code
	private final byte[] encodedigestinfo(int hashalg, byte[] hashvalue)
	{
		// Each branch checks that the hash length fits the algorithm, fills a fixed header into
		// bits and sets i to the header length; an unknown code or a wrong length yields null.
		// Example: code 4 with a 32-byte hash gives a 51-byte array, with the header in
		// bits[0..18] and the hash in bits[19..50].
		byte[] bits;
		int i;
		if (hashalg == 1) // MD5
		{
			if (hashvalue.length != 16)
				 return null;
			bits = new byte[16 + 18];
			bits[0 ] = 0x30;
			bits[1 ] = 0x20;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0C;
			bits[4 ] = 0x06;
			bits[5 ] = 0x08;
			bits[6 ] = 0x2a;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = (byte) 0x86;
			bits[10] = (byte) 0xf7;
			bits[11] = 0x0d;
			bits[12] = 0x02;
			bits[13] = 0x05;
			bits[14] = 0x05;
			bits[15] = 0x00;
			bits[16] = 0x04;
			bits[17] = 0x10;
			i = 18;
		}
		else if (hashalg == 2) // SHA1
		{
		   if (hashvalue.length != 20)
			 return null;
		   bits = new byte[20 + 15];
		   bits[0 ] = 0x30;
		   bits[1 ] = 0x21;
		   bits[2 ] = 0x30;
		   bits[3 ] = 0x09;
		   bits[4 ] = 0x06;
		   bits[5 ] = 0x05;
		   bits[6 ] = 0x2B;
		   bits[7 ] = 0x0E;
		   bits[8 ] = 0x03;
		   bits[9 ] = 0x02;
		   bits[10] = 0x1A;
		   bits[11] = 0x05;
		   bits[12] = 0x00;
		   bits[13] = 0x04;
		   bits[14] = 0x14;
		   i = 15;
		}
		else if (hashalg == 3) // SHA224
		{
			if (hashvalue.length != 28)
				 return null;
			bits = new byte[28 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x2d;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x04;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x1c;
			i = 19;
		}
		else if (hashalg == 4) // SHA256
		{
			if (hashvalue.length != 32)
				 return null;
			bits = new byte[32 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x31;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x01;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x20;
			i = 19;
		}
		else if (hashalg == 5) // SHA384
		{
			if (hashvalue.length != 48)
				 return null;
			bits = new byte[48 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x41;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x02;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x30;
			i = 19;
		}
		else if (hashalg == 6) // SHA512
		{
			if (hashvalue.length != 64)
				 return null;
			bits = new byte[64 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x51;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x03;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x40;
			i = 19;
		}
		else if (hashalg == 34) // SHA512/224
		{
			if (hashvalue.length != 28)
				 return null;
			bits = new byte[28 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x2d;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x05;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x1c;
			i = 19;
		}
		else if (hashalg == 35) // SHA512/256
		{
			if (hashvalue.length != 32)
				 return null;
			bits = new byte[32 + 19];
			bits[0 ] = 0x30;
			bits[1 ] = 0x31;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0d;
			bits[4 ] = 0x6;
			bits[5 ] = 0x09;
			bits[6 ] = 0x60;
			bits[7 ] = (byte) 0x86;
			bits[8 ] = 0x48;
			bits[9 ] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x06;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x20;
			i = 19;
		}
		else if (hashalg == 31) // SM3
		{
			if (hashvalue.length != 32)
				 return null;
			bits = new byte[32 + 18];
			bits[0 ] = 0x30;
			bits[1 ] = 0x30;
			bits[2 ] = 0x30;
			bits[3 ] = 0x0C;
			bits[4 ] = 0x06;
			bits[5 ] = 0x08;
			bits[6 ] = 0x2a;
			bits[7 ] = (byte) 0x81;
			bits[8 ] = 0x1c;
			bits[9 ] = (byte) 0xcf;
			bits[10] = 0x55;
			bits[11] = 0x01;
			bits[12] = (byte) 0x83;
			bits[13] = 0x11;
			bits[14] = 0x05;
			bits[15] = 0x00;
			bits[16] = 0x04;
			bits[17] = 0x20;
			i = 18;
		}
		else if (hashalg == 36) // SHA3-224
		{
			if (hashvalue.length != 28)
				 return null;
			bits = new byte[28 + 19];
			bits[0] = 0x30;
			bits[1] = 0x2d;
			bits[2] = 0x30;
			bits[3] = 0x0d;
			bits[4] = 0x6;
			bits[5] = 0x09;
			bits[6] = 0x60;
			bits[7] = (byte) 0x86;
			bits[8] = 0x48;
			bits[9] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x07;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x1c;
			i = 19;
		}
		else if (hashalg == 37) // SHA3-256
		{
		   if (hashvalue.length != 32)
			 return null;
		   bits = new byte[32 + 19];
		   bits[0] = 0x30;
		   bits[1] = 0x31;
		   bits[2] = 0x30;
		   bits[3] = 0x0d;
		   bits[4] = 0x6;
		   bits[5] = 0x09;
		   bits[6] = 0x60;
		   bits[7] = (byte) 0x86;
		   bits[8] = 0x48;
		   bits[9] = 0x01;
		   bits[10] = 0x65;
		   bits[11] = 0x03;
		   bits[12] = 0x04;
		   bits[13] = 0x02;
		   bits[14] = 0x08;
		   bits[15] = 0x05;
		   bits[16] = 0x00;
		   bits[17] = 0x04;
		   bits[18] = 0x20;
		   i = 19;
		}
		else if (hashalg == 38) // SHA3-384
		{
			if (hashvalue.length != 48)
				 return null;
			bits = new byte[48 + 19];
			bits[0] = 0x30;
			bits[1] = 0x41;
			bits[2] = 0x30;
			bits[3] = 0x0d;
			bits[4] = 0x6;
			bits[5] = 0x09;
			bits[6] = 0x60;
			bits[7] = (byte) 0x86;
			bits[8] = 0x48;
			bits[9] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x09;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x30;
			i = 19;
		}
		else if (hashalg == 39) // SHA3-512
		{
			if (hashvalue.length != 64)
				 return null;
			bits = new byte[64 + 19];
			bits[0] = 0x30;
			bits[1] = 0x51;
			bits[2] = 0x30;
			bits[3] = 0x0d;
			bits[4] = 0x6;
			bits[5] = 0x09;
			bits[6] = 0x60;
			bits[7] = (byte) 0x86;
			bits[8] = 0x48;
			bits[9] = 0x01;
			bits[10] = 0x65;
			bits[11] = 0x03;
			bits[12] = 0x04;
			bits[13] = 0x02;
			bits[14] = 0x0a;
			bits[15] = 0x05;
			bits[16] = 0x00;
			bits[17] = 0x04;
			bits[18] = 0x40;
			i = 19;
		}
		else
		{
		   return null;
		}
		// i marks where the header ends, so the hash always fills the tail of the array.
		System.arraycopy(hashvalue, 0, bits, i, hashvalue.length);
		return bits;
	}
	
	/**
	 * Builds a block of exactly mod_len bytes: 0x00, 0x01, a run of 0xFF, a 0x00 separator, then
	 * data at the end. Returns null when data plus 11 bytes of overhead does not fit, which keeps
	 * at least eight 0xFF bytes. Example: 51 bytes for a 2048-bit key gives mod_len 256, 0xFF in
	 * bits[2..203], the separator at bits[204] and data in bits[205..255].
	 */
	private final byte[] encodepkcs1_1_5_sign(byte[] data, int mod_len)
	{
		byte[] bits = new byte[mod_len];
		if (data.length + 11 > mod_len)
			return null;
		
		Arrays.fill(bits, (byte)(0xFF));
		bits[0] = 0x00;
		bits[1] = 0x01;
		// The separator sits directly before the data, replacing the last byte of the 0xFF fill.
		bits[mod_len - data.length - 1] = 0x00;
		bits[0] = 0;
		bits[1] = 1;
		bits[mod_len - data.length - 1] = 0;
		System.arraycopy(data, 0, bits, mod_len - data.length, data.length);
		return bits;
	}
	
	/**
	 * Scans key pairs by index, skipping missing handles and empty labels, and returns the first
	 * whose label (decoded with the platform default charset) equals name. It throws when the
	 * device reports no key pairs but returns null when none matches, so callers must handle both
	 * outcomes.
	 */
	private SPI_KEYPAIR_HANDLE getKeypairFromName(String name)  throws NonExistentException
	{
		int keypair_count = spi_device_handle.DeviceGetKeypairCount();
		if (keypair_count <= 0)
		{
			throw new NonExistentException("not find keypair.");
		}
		
		SPI_KEYPAIR_HANDLE keypair = null;
		for (int i = 0; i < keypair_count; i++)
		{
			keypair = spi_device_handle.DeviceGetKeypair(i);
			if (keypair == null)
				continue;

			byte[] label= spi_device_handle.DeviceGetKeypairLabel(keypair);
			if (label == null)
				continue;
						
			if (label.length == 0)
				continue;
			
			String str = new String(label);
			if (name.equals(str))
				return keypair;
		}
		return null;
	}
	/**
	 * Codes 1 to 6 take the RSA path and must match the hash length that encodedigestinfo checks,
	 * so its other codes never reach it from here. Code 25 takes the SM2 path and sends src to the
	 * device as it is.
	 */
	private byte[] keypairSign(String keypairname, int algorithm, byte[] src) throws  PkiException
	{
		int mech = 0;
		SPI_KEYPAIR_HANDLE keypair = getKeypairFromName(keypairname);
		if (keypair == null)
			throw new NonExistentException("not find keypair.");
		
		// RSA signature algorithms use mechanism 0x300, SM2 uses 0x1000
		if (algorithm == 1 ||
			algorithm == 2 ||
		    algorithm == 3 ||
		    algorithm == 4 ||
		    algorithm == 5 ||
		    algorithm == 6)
		{
			mech = 0x00000300;
		}
		else if (algorithm == 25)
		{
			mech = 0x00001000;
		}
		else
		{
			throw new PkiException("algorithm is incorrect.");
		}
		
		if (mech == 0x00000300)
		{
			byte[] digestinfo = encodedigestinfo(algorithm, src);
			if (digestinfo == null)
				throw new PkiException("hash algothrim mismatch with hash value.");

			int bit = 0;
			bit = spi_device_handle.DeviceGetKeypairBits(keypair);
			// Only 1024- and 2048-bit keys are accepted on the RSA path.
			if (bit != 1024 && bit != 2048)
				throw new NonExistentException("it's not rsa keypair.");
			
			// bit / 8 gives the modulus size in bytes, 128 or 256, and the padded block fills it
			// completely.
			byte[] signindata = encodepkcs1_1_5_sign(digestinfo, bit / 8);
			
			// The PIN is requested only after the key, algorithm and hash length have passed, so
			// bad input fails without prompting; with no verifier set, signing goes ahead without
			// a PIN check here.
			if (iVerifyPwd != null && !verifyUserPwd())
				throw new PkiException("pwd error.");
			return spi_device_handle.DeviceSign(keypair, mech, null, signindata);
		}
		else
		{
			int bit = 0;
			bit = spi_device_handle.DeviceGetKeypairBits(keypair);
			// 256 is the only key size accepted on the SM2 path.
			if (bit != 256)
				throw new NonExistentException("it's not sm2 keypair.");
			if (iVerifyPwd != null && !verifyUserPwd())
				throw new PkiException("pwd error.");
			return spi_device_handle.DeviceSign(keypair, mech, null, src);
		}
	}
	//校验用户PIN码
	private boolean verifyUserPwd()
	{
		// Prompts through the verifier for PIN type 1, then reads the PIN it collected and has the
		// device check it, where 1 means success. An empty PIN or any exception gives false, and
		// exceptions are logged, not thrown.
		if (iVerifyPwd == null)
			return false;
		try
		{
			iVerifyPwd.verifyPassword(this, 1, "Input password");
			String pin = iVerifyPwd.getPassword();
			if (pin != null && pin.length() != 0)
			{
				return  (1 == spi_device_handle.DeviceVerifyPwd(1, pin));
			}
			else
			{
				return false;
			}
		}
		catch(Exception exp)
		{
			Log.d("verifyUserPwd Error", String.valueOf(exp.getMessage()));
			return false;
		}
	}
	
	@Override
	public boolean changePwd(int pwdType, String oldPwd, String newPwd)
			throws PkiException 
	{
		// Bad input and device failure both throw, so true is the only value this method returns.
		if (spi_device_handle == null || oldPwd == null || oldPwd.length() == 0 || newPwd == null || newPwd.length() == 0)
		{
			throw new PkiException("Invalid argments");
		}
		if (1 != spi_device_handle.DeviceChangePwd(pwdType, oldPwd, newPwd))
		{
			throw new PkiException("change pwd fail. type = " + pwdType);
		}
		return true;
	}

	@Override
	public void createData(int fileId, String mode, int fileLen) throws PkiException {
		spi_device_handle.DeviceCreateData(fileId, mode, fileLen);
	
	}
	
	/**
	 * Finds the key pair whose stored certificate matches catype and caname, decrypts data with it
	 * and appends that certificate's PEM to swCert. Only algorithm codes 16 and 64 are accepted.
	 */
	public byte[] decrypt(int catype, byte[] caname, int algorithm, Object param, byte[] data, StringBuffer swCert)
			throws PkiException {
		if ((algorithm != 16) && (algorithm != 64))
		{
			throw new PkiException("algothrim is incorrect.");
		}
		// The label cache is filled lazily; the second size check catches a device with no labeled
		// key pairs.
		if (keypairNames.size() == 0)
		{
			this.getKeyPairNames();
		}
		if (keypairNames.size() == 0) {
			throw new PkiException("not find keypair.");
		}
		Certificate tmpCert = null;
		String keypairName = "";
		for (String keypairNameTmp : keypairNames.keySet())
		{
			List<String> encodecertList = keypairNames.get(keypairNameTmp);
			for (int i = 0; i < encodecertList.size(); i++) 
			{
				// Each candidate is parsed from its PEM string. Non-matching ones are freed at
				// once, while the match stays alive until the finally block.
				Certificate cert = new Certificate(encodecertList.get(i));
				if (cert.match(catype, caname))
				{
					tmpCert = cert;
					keypairName = keypairNameTmp;
					break;
				}
				cert.free();
			}
			// Stops the outer scan after the first match; if several certificates match, HashMap
			// iteration order decides which key pair is used.
			if (keypairName != "" && tmpCert != null)
				break;
		}
		if (tmpCert == null)
		{
			throw new PkiException("Not found decrypt cert");
		}
		
		try {
		// This uses the verifier's current password without calling verifyPassword, unlike
		// verifyUserPwd.
		if (iVerifyPwd != null && (!this.verifyPwd(1, iVerifyPwd.getPassword())))
		{
			throw new PkiException("pwd error.");
		}
		
		// Delegates with a null param over the whole data array.
		byte[] res = this.decrypt(keypairName, algorithm, null, data, 0, data.length);
		if (res == null || res.length == 0)
		{
			// An empty result gives an empty array and leaves swCert unchanged.
			return new byte[0];
		}
		
		swCert.append(tmpCert.pemEncode());
		return res;
		} finally {
			tmpCert.free();
		}
	}

	/**
	 * Decrypts data[start, start + length) with the key pair labeled keyPairName, passing the
	 * caller's algorithm and param to the device's private key operation.
	 */
	public byte[] decrypt(String keyPairName, int algorithm, Object param, byte[] data, int start, int length)
			throws PkiException {
		if (keyPairName == null || keyPairName.length() == 0 || data == null || data.length == 0)
		{
			throw new PkiException("Invalid parameter.");
		}

		int keypair_count = spi_device_handle.DeviceGetKeypairCount();
		SPI_KEYPAIR_HANDLE keypair = null;
		for (int i = 0; i < keypair_count; i++)
		{
			keypair = spi_device_handle.DeviceGetKeypair(i);
			if (keypair == null)
				continue;
			
			byte[] label= spi_device_handle.DeviceGetKeypairLabel(keypair);
			if (label != null && label.length != 0)
			{
				String str = new String(label);
				if (keyPairName.equals(str))
					break;
			}
			
			// Resetting on every non-matching pass means a null keypair after the loop signals
			// that no label matched, even if the last handle fetched was non-null.
			keypair = null;
		}
		if (keypair == null)
			throw new NonExistentException("not find keypair.");
		
		byte[] indata = new byte[length];
		// Only the requested slice is sent; a start or length outside data's bounds makes
		// arraycopy throw.
		System.arraycopy(data, start, indata, 0, length);
		
		return spi_device_handle.DevicePrivateKeyDecrypt(keypair, algorithm, param, indata);
	}
	
	@Override
	public void deleteData(int fileId) throws PkiException {
		spi_device_handle.DeviceDeleteData(fileId);	
	}
	
	@Override
	public void free() {
		// The handle is used without a null check, so update() must have run.
		spi_device_handle.DeviceFreeDevice();
	}
	
	@Override
	public List<Certificate> getCerts(String keypairname) throws PkiException {
		// Returns copies of the cached certificates for the label equal to keypairname ignoring
		// case. A missing handle, an empty cache or no match gives an empty list.
		List<Certificate> certs = new ArrayList<Certificate>();
		if (spi_device_handle == null)
		{
			return certs;
		}
		if (keypairNames.size() == 0)
		{
			this.getKeyPairNames();
		}
		if (keypairNames.size() == 0)
		{
			return certs;
		}
		List<String> pemCerts;
		String pemCert;
		for (Map.Entry<String, List<String>> entry : keypairNames.entrySet())
		{
			String entryKey = entry.getKey();
			if (entryKey == null || entryKey.length() == 0)
				continue;
			if (!entryKey.equalsIgnoreCase(keypairname))
				continue;

			pemCerts = entry.getValue();
			for (int i = 0; i < pemCerts.size(); i++)
			{
				pemCert = pemCerts.get(i);
				if (pemCert == null || pemCert.length() <= 0)
					continue;
				Certificate cert;
				try
				{
					cert = new Certificate(pemCert);
					try {
						// A dup is stored so the parsed temporary can be freed; the caller owns
						// the returned copies.
						certs.add(cert.dup());
					} finally {
						cert.free();
					}
				}
				catch(Exception exp)
				{
					// Certificates that fail to parse or copy are skipped rather than failing the
					// whole call.
					continue;
				}
			}
		}
		return certs;
	}

	@Override
	public int getDataLength(int fileId) throws PkiException {
		return spi_device_handle.DeviceGetDataLength(fileId);
	}

	@Override
	public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
		return new FT3000GMBleEnvelopedDataDecryptKey(this);
	}

	@Override
	public String getId() {
		if (spi_device_handle == null) {
			return null;
		}
		// The identifier is the fixed prefix "47#" followed by the device serial number.
		return "47" + "#" + spi_device_handle.DeviceGetSerialNumber();
	}

	@Override
	public int getKeyPairBits(String keyPairName) throws PkiException {
		// The size comes from a tag inside the label, not from the device: a label containing
		// "#RSA_2048" gives 2048. Bad input, no handle or an empty cache give -1, while an absent
		// label or one with no known tag throws NonExistentException.
		if (keyPairName == null || keyPairName.length() == 0)
		{
			return -1;
		}
		if (spi_device_handle == null)
		{
			return -1;
		}
		
		String entryKey;
		if (keypairNames.size() == 0)
		{
			this.getKeyPairNames();
		}
		if (keypairNames.size() == 0)
		{
			return -1;
		}
		for (Map.Entry<String, List<String>> entry : keypairNames.entrySet())
		{
			entryKey = entry.getKey();
			if (entryKey == null || entryKey.length() == 0)
				continue;
			if (!entryKey.equals(keyPairName))
				continue;
			if (entryKey.lastIndexOf("#RSA_1024") != -1)
			{
				return 1024;
			}
			if (entryKey.lastIndexOf("#RSA_2048") != -1)
			{
				return 2048;
			}
			if (entryKey.lastIndexOf("#SM2_256") != -1)
			{
				return 256;
			}
		}
		throw new NonExistentException("not find keypair.");
	}

	@Override
	public String getKeyPairName(Certificate cert) throws PkiException {
		// The certificate is matched by exact PEM text against each cached list, and the first
		// label whose list contains it is returned. A null cert, a missing handle or no match
		// gives null.
		if (cert == null)
		{
			return null;
		}
		if (spi_device_handle == null)
		{
			return null;
		}
		if (keypairNames.size() == 0)
		{
			this.getKeyPairNames();
		}
		if (keypairNames.size() > 0)
		{
			String certStr = cert.pemEncode();
			for (Map.Entry<String, List<String>> entry : keypairNames.entrySet())
			{
				if (entry.getValue().contains(certStr))
				{
					return entry.getKey();
				}
			}
		}
		return null;
	}
	@Override
	public List<String> getKeyPairNames() throws PkiException {
		// Rebuilds the label cache from the device and returns its labels as a new list in HashMap
		// order. The cache is refreshed only here, whether this is called directly or by a lookup
		// that finds the cache empty.
		keypairNames.clear();
		if (spi_device_handle == null)
		{
			return new ArrayList<String>();
		}
		List<String> encodecertList;
		SPI_KEYPAIR_HANDLE keypair = null;
		String mekcontainername;
		int keypaircnt =spi_device_handle.DeviceGetKeypairCount();
		
		for (int i = 0; i < keypaircnt; i++)
		{
			keypair = spi_device_handle.DeviceGetKeypair(i);
			if (keypair == null)
				continue;
			
			byte[] pvkColName = spi_device_handle.DeviceGetKeypairLabel(keypair);
			if (pvkColName == null)
				continue;
			if (pvkColName.length == 0)
				continue;

			encodecertList = new ArrayList<String>();
			// At most one certificate is read per key pair, even when the count is higher. A key
			// pair with no certificate still gets an entry with an empty list.
			int certcount = spi_device_handle.DeviceGetCertificateCount(keypair);
			if (certcount != 0)
			{
				byte[] certdata = spi_device_handle.DeviceGetCertificate(keypair);
				if (certdata != null)
				{
					Certificate cert = new Certificate(certdata);
					encodecertList.add(cert.pemEncode());
					cert.free();
				}
			}
			
			try
			{
				// Labels are decoded as UTF-8, and a duplicate label replaces the earlier entry's
				// certificate list.
				mekcontainername = new String(pvkColName, "utf-8");
				if (mekcontainername.length() > 0)
				{
					keypairNames.put(mekcontainername, encodecertList);
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
		return  new ArrayList<String>(keypairNames.keySet());
	}
	@Override
	public int getKeyPairType(String keyPairName) throws PkiException {
		// The type is read from the label tag like getKeyPairBits: "#RSA_" gives 1 and "#SM2_"
		// gives 4. Unlike that method, an absent or untagged label gives -1 instead of an
		// exception.
		if (keyPairName == null || keyPairName.length() == 0)
		{
			return -1;
		}
		if (spi_device_handle == null)
		{
			return -1;
		}
		String entryKey;
		if (keypairNames.size() == 0)
		{
			this.getKeyPairNames();
		}
		if (keypairNames.size() == 0)
		{
			return -1;
		}
		for (Map.Entry<String, List<String>> entry : keypairNames.entrySet())
		{
			entryKey = entry.getKey();
			if (entryKey == null || entryKey.length() == 0)
				continue;
			if (!entryKey.equals(keyPairName))
				continue;
			if (entryKey.lastIndexOf("#RSA_") != -1)
			{
				return 1; // RSA
			}
			if (entryKey.lastIndexOf("#SM2_") != -1)
			{
				return 4; // SM2
			}
		}
		return -1;
	}

	@Override
	public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
		return new FT3000GMBlePrivateKeyDecrypt(this, keyPairName);
	}

	@Override
	public int getPwdRetryNumber(int pwdType) throws PkiException {
		if (spi_device_handle == null)
		{
			throw new PkiException("device is null.");
		}
		return spi_device_handle.DeviceGetPwdRetryNum(pwdType);
	}

	@Override
	public SignHash getSignHashObject() {
		return new FT3000GMBleSignHash(this);
	}

	@Override
	public Signature getSignatureObjectForSign(Certificate cert, int algorithm, Object param) throws PkiException
	{
		// Each call builds a new sign-hash helper bound to this device and wraps it with the
		// certificate, algorithm and param.
		SignHash signHashObj =  getSignHashObject();
		return new Signature(signHashObj, cert, algorithm, param);
	}

	@Override
	public String getTypeName() {
		return m_typeName;
	}

	@Override
	public int readData(int nFID, int nOffset, byte[] buffer, int nBufferOffset, int nReadLen) throws PkiException {
		// Reads through a temporary of nReadLen bytes, then copies only the count the device
		// returns into buffer at nBufferOffset; that count is also the result.
		byte[] vetemp = new byte[nReadLen];
		int nRet = spi_device_handle.DeviceReadDataEx(nFID, nOffset, vetemp, nReadLen);
		System.arraycopy(vetemp, 0, buffer, nBufferOffset, nRet);
		return nRet;
	}

	@Override
	public void setTypeName(String typeName) {
		m_typeName = typeName;
	}

	@Override
	public void setVerifyPwdUIObject(PwdVerifier simpleUI) {
		// Passing null turns off the PIN checks made before signing and decryption.
		iVerifyPwd = simpleUI;
	}

	public byte[] sign(Certificate cert, int algorithm, Object param, byte[] hash) throws PkiException
	{
		// Certificates outside their validity period are rejected before the device is touched;
		// then the certificate is mapped to its key pair label and hash is signed with it.
		if(cert.isInValidity() == false)
		{
			throw new PkiException("cert not in validity");
		}
		String keyPairName = getKeyPairName(cert);
		if (keyPairName == null || keyPairName.length() == 0)
		{
			throw new NonExistentException("not find keypair.");
		}
		return keypairSign(keyPairName, algorithm, hash);
	}

	@Override
	public boolean unlockPwd(int type, String oldPwd, String newPwd)
			throws PkiException {
		//目前只支持用户PIN码解锁
		if (type != 1)
		{
			throw new UnsupportedException("unsupport unlock pwd");
		}
		// A device result other than 1 gives false rather than an exception.
		return (spi_device_handle.DeviceUnlockPwd(type, oldPwd, newPwd) == 1);
	}

	public boolean update() throws PkiException {
		// Each call replaces the handle, and it is assigned before connecting, so a failed connect
		// or info read still leaves a non-null handle for other methods. Success needs both steps
		// to return 1, and the label cache is not cleared here.
		spi_device_handle = new SPI_DEVICE_HANDLE(m_ctx, m_blename);
		if (spi_device_handle.DeviceConnectDevice() == 1)
		{
			if (spi_device_handle.DeviceGetDeviceInfo() == 1)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean verifyPwd(int pwdType, String pwd) throws PkiException
	{
		// A missing handle or an empty PIN gives false without calling the device.
		if (spi_device_handle == null || pwd == null || pwd.length() == 0)
		{
			return false;
		}
		return (1 == spi_device_handle.DeviceVerifyPwd(pwdType, pwd));
	}

	@Override
	public void writeData(int nFID, int nOffset, byte[] buffer)
			throws PkiException {
		spi_device_handle.DeviceWriteDataEx(nFID, nOffset, buffer);	
	}

	


}
