/*
 * Exposes signing, decryption, certificate selection and seal lookup to other apps through an AIDL
 * stub, running each call against the app-wide Provider taken from BelrerixApplication and the key
 * devices it manages. Binary data crosses the interface as Base64 with no line wraps, and seal
 * data as hex. Every public method returns a fastjson string of a StringResponse, ListResponse or
 * DataResponse. Exceptions never leave a method: each one is turned into a numeric code plus its
 * message. Certificates built from caller input are released with free() in finally blocks once
 * their encodings have been copied out.
 */
package net.belrerix.pki.crypto.aidl.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;
import net.belrerix.pki.crypto.aidl.ExternalUnionInterface;
import net.belrerix.pki.crypto.aidl.impl.bean.DataResponse;
import net.belrerix.pki.crypto.aidl.impl.bean.ListResponse;
import net.belrerix.pki.crypto.aidl.impl.bean.OriginData;
import net.belrerix.pki.crypto.aidl.impl.bean.SealData;
import net.belrerix.pki.crypto.aidl.impl.bean.StringResponse;
import net.belrerix.pki.crypto.android.exceptions.CertNotActiveException;
import net.belrerix.pki.crypto.android.exceptions.CertOutOfDateException;
import net.belrerix.pki.crypto.android.exceptions.CertRevokedException;
import net.belrerix.pki.crypto.android.exceptions.DeviceNotFoundException;
import net.belrerix.pki.crypto.android.exceptions.PinErrorException;
import net.belrerix.pki.crypto.android.exceptions.UserCancelException;
import net.belrerix.pki.crypto.android.api.CertEncryptor;
import net.belrerix.pki.crypto.android.api.CertificateService;
import net.belrerix.pki.crypto.android.api.CryptoHelper;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.android.api.Provider;
import net.belrerix.pki.crypto.android.api.SignOperator;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.KeyTransRecipientInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.RecipientInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.RecipientInfos;
import net.belrerix.pki.keyx.BelrerixApplication;
import net.belrerix.pki.keyx.error.AppLog;

/**
 * Binder entry point whose methods may be called by other processes; results and errors both
 * travel back as JSON text rather than as thrown exceptions.
 */
public class ExternalUnionStubImpl extends ExternalUnionInterface.Stub {

	private static final String TAG = "ExternalUnionStubImpl";

	/**
	 * Case-sensitive type tags that selectSingleCert and selectCerts compare with equals; any
	 * other value, including null, gets code 1.
	 */
	private static final String CERT_ENCRYPT = "Encrypt"; // 加密证书-标识
	private static final String CERT_SIGNATURE = "Signature"; // 签名证书-标识

	private Context context;

	public ExternalUnionStubImpl(Context context){
		this.context = context;
	}

	/**
	 * Signs raw data in three steps: setCertificate binds algorithm, certificate and PIN, update
	 * feeds the whole decoded buffer, and getSignature produces the result. An empty or null PIN
	 * returns code 6 before any certificate is parsed.
	 */
	@Override
	public String sign(int algorithm, String base64Cert, String pin, String base64OriginData){
		// Declared outside the try so finally can free it; it stays null when the PIN check
		// returns early or parsing throws, and the null check then skips free().
		Certificate cert = null;
		try{
			if(TextUtils.isEmpty(pin)){
				return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
			}
			cert = new Certificate(base64Cert);
			SignOperator signOperator = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
			// The operator must be bound before update and getSignature are called, because those
			// calls sign with this certificate and PIN.
			signOperator.setCertificate(algorithm, cert, pin);  // 算法，证书，PIN码
			byte[] originData = Base64.decode(base64OriginData, Base64.NO_WRAP);
			signOperator.update(originData, 0, originData.length);
			byte[] signData = signOperator.getSignature();
			// A null signature is turned into a plain PkiException, which none of the specific
			// catches below match, so it ends up under catch(Exception) with code -1 and this
			// message.
			if(signData == null){
    			throw new PkiException("签名失败，签名数据为空");
    		}
			return JSON.toJSONString(new StringResponse(Base64.encodeToString(signData, Base64.NO_WRAP)));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}finally{
			if(cert != null){
				cert.free();
			}
		}
	}

	/**
	 * Same flow and error codes as sign, but the caller supplies a digest that is already
	 * computed, and it is signed in one signHash call instead of update followed by getSignature.
	 */
	@Override
	public String signHash(int algorithm, String base64Cert, String pin, String base64HashData){
		Certificate cert = null;
		try{
			if(TextUtils.isEmpty(pin)){
				return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
			}
			cert = new Certificate(base64Cert);
			SignOperator signOperator = BelrerixApplication.getInstance().getCryptoService().getSignOperator();
			signOperator.setCertificate(algorithm, cert, pin); // 算法，证书，PIN码
			byte[] hashData = Base64.decode(base64HashData, Base64.NO_WRAP);
			byte[] signData = signOperator.signHash(hashData);
			if(signData == null){
				throw new PkiException("签名失败，签名数据为空");
			}
			return JSON.toJSONString(new StringResponse(Base64.encodeToString(signData, Base64.NO_WRAP)));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}finally{
			if(cert != null){
				cert.free();
			}
		}
	}

	/**
	 * Decrypts data for the certificate's key. Unlike sign, the PIN is checked only after the
	 * device has been found, so a certificate with no device gives code 7 even when the PIN is
	 * empty.
	 */
	@Override
	public String decrypt(String base64Cert, String base64EncryptData, String pin){
		Certificate cert = null;
		try{
			Provider provider = BelrerixApplication.getInstance().getCryptoService(); // 获取Provider
			CertificateService certificateService = provider.getCertificateService();
			cert = new Certificate(base64Cert);
			byte[] encryptData = Base64.decode(base64EncryptData, Base64.NO_WRAP);
			// SM2证书的密文需先转换
			if (cert.getPublicKey(1).isSM2()) {
				// Runs before the device lookup, so a conversion failure gives -1 even when no
				// device holds the key.
				encryptData = Util.sm2CipherFromDer(encryptData);
			}
			// A null device is not an exception here; it falls through to the explicit code 7
			// response below.
			Device2 device = provider.getDeviceManager().getDeviceByCertificate(cert);
			if (device != null) {
				if(TextUtils.isEmpty(pin)){
					return JSON.toJSONString(new StringResponse(6, "密码不能为空"));
				}
				// 先验证PIN码
				if (!device.verifyPin(pin)) {
					return JSON.toJSONString(new StringResponse(6, "PIN码错误"));
				}
				// 不同证书类型私钥解密填充方式不一样
				byte[] rawData = device.decrypt(pin, device.getKeyPairName(cert), certificateService.isSm2(cert) ? 64 : 16, encryptData);
				return JSON.toJSONString(new StringResponse(Base64.encodeToString(rawData, Base64.NO_WRAP)));
			}
			return JSON.toJSONString(new StringResponse(7, "找不到设备"));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}finally{
			if(cert != null){
				cert.free();
			}
		}
	}

	/**
	 * Returns one certificate, chosen by the certificate service, as Base64 DER. When no
	 * certificate is selected the data is null and the code is still the success one, not an
	 * error.
	 */
	@Override
	public String selectSingleCert(String type){
		Certificate cert = null;
		try{
			CertificateService certificateService = BelrerixApplication.getInstance().getCryptoService().getCertificateService();
			if(CERT_SIGNATURE.equals(type)){ // 签名证书
				cert = certificateService.selectSignCertificate();
			}else if(CERT_ENCRYPT.equals(type)){ // 加密证书
				cert = certificateService.selectEncryptCertificate();
			}else{
				return JSON.toJSONString(new StringResponse(1, "参数错误"));
			}
			// The DER bytes are encoded into the string before finally frees the certificate, so
			// the response holds no reference to the freed object.
			return JSON.toJSONString(new StringResponse(cert == null ? null : Base64.encodeToString(cert.derEncode(), Base64.NO_WRAP)));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}finally{
			if(cert != null){
				cert.free();
			}
		}
	}

	/**
	 * Returns every signing or encryption certificate as a list of Base64 DER strings.
	 */
	@Override
	public String selectCerts(String type) {
		// Starts as an empty list rather than null, so the cleanup in finally runs safely even
		// when the type check returns early.
		List<Certificate> certificates = new ArrayList<Certificate>();
		List<String> result = new ArrayList<String>();
		try {
			CertificateService certificateService = BelrerixApplication.getInstance().getCryptoService().getCertificateService();
			if(CERT_SIGNATURE.equals(type)){ // 签名证书
				certificates = certificateService.getSignCertificates();
			}else if(CERT_ENCRYPT.equals(type)){ // 加密证书
				certificates = certificateService.getEncryptCertificates();
			}else{
				return JSON.toJSONString(new ListResponse(1, "参数错误"));
			}
			// A null list from the service gives an empty result list, not an error.
			if(certificates != null){
				for (Certificate certificate : certificates) {
					result.add(Base64.encodeToString(certificate.derEncode(), Base64.NO_WRAP));
				}
			}
			return JSON.toJSONString(new ListResponse(result));
		} catch (PinErrorException e) {
			return JSON.toJSONString(new ListResponse(6, e.getMessage()));
		} catch (CertNotActiveException e) {
			return JSON.toJSONString(new ListResponse(5, e.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new ListResponse(3, ex.getMessage()));
		} catch (DeviceNotFoundException e) {
			return JSON.toJSONString(new ListResponse(7, e.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new ListResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new ListResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new ListResponse(-1, ex.getMessage()));
		}finally{
			// Frees each certificate and removes it from the list, whether encoding succeeded or
			// threw part way through.
			if(certificates != null){
				for (Iterator<Certificate> iterator = certificates.iterator(); iterator.hasNext();) {
					iterator.next().free();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 获取所有印章名称
	 */
	@Override
	public String getAllSealsName(){
		// Collects names from every device in device order; duplicate names across devices are
		// kept.
		List<String> names = new ArrayList<String>();
		Provider provider = BelrerixApplication.getInstance().getCryptoService(); // 获取Provider
		try{
			List<Device2> devices = provider.getDeviceManager().getDevices(); // 获取所有设备
			// No devices means a success response with null data, not code 7.
			if(devices.isEmpty()){
				return JSON.toJSONString(new StringResponse(null));
			}
			for (Device2 device : devices) {
				List<String> sealNames = getSealNamesFromKey(device);
				if(sealNames.size() > 0){
					names.addAll(sealNames);
				}
			}
			if(names.size() > 0){
				// The list is serialized to a JSON array string and then wrapped again as the
				// response's data, so callers must parse twice.
				return JSON.toJSONString(new StringResponse(JSON.toJSONString(names)));
			}
			return JSON.toJSONString(new StringResponse(null));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}
	}

	/**
	 * 根据印章名称在所有设备中查找印章数据
	 */
	public byte[] getSealDataByName(String sealName, List<Device2> devices) throws PkiException{
		// First match wins, in device order and then in seal index order. A PkiException on one
		// device is logged and the search moves to the next device, so one faulty device does not
		// hide seals on the others. Returns null when nothing matches.
		if(devices != null){
			for (Device2 device : devices) {
				try{
					int size = device.getSealCount(); // 获取印章个数
					for(int i = 0; i < size; ++i){
						// 印章名称
						if(sealName.equals(device.getSealName(i))){
							return device.getSealData(i); // 返回印章数据
						}
					}
				} catch (PkiException e) {
					e.printStackTrace();
					AppLog.logThrowable(TAG, e);
				}
			}
		}
		return null;
	}

	/**
	 * Single-device variant. Unlike the list version it lets PkiException propagate, so the
	 * caller's catch blocks decide the code.
	 */
	public byte[] getSealDataByName(String sealName, Device2 device) throws PkiException{
		// A null device gives null, just as no matching name does.
		if(device != null){
			int size = device.getSealCount(); // 获取印章个数
			for(int i = 0; i < size; ++i){
				if(sealName.equals(device.getSealName(i))){  // 印章名称
					return device.getSealData(i);  	 // 返回印章数据
				}
			}
		}
		return null;
	}


	/**
	 * 根据证书获取其所在设备上的所有印章名称及数据
	 * @param base64Cert
	 * @return  印章数据列表-序列化json
	 */
	@Override
	public String getDataByCert(String base64Cert) {
		// Finds the device that holds the certificate and returns all its seals as name and hex
		// pairs. A certificate with no device gives null data, not code 7.
		Certificate cert = null;
		try {
			Provider provider = BelrerixApplication.getInstance().getCryptoService();
			cert = new Certificate(base64Cert);
			Device2 device = provider.getDeviceManager().getDeviceByCertificate(cert);
			if(device == null){
				return JSON.toJSONString(new StringResponse(null));
			}
			List<String> sealNames = getSealNamesFromKey(device);
			List<SealData> sealDatas = new ArrayList<SealData>();
			// Each name is looked up again with a fresh scan from index 0. With 3 seals this costs
			// up to 1+2+3 = 6 getSealName reads. If two seals share a name, both entries get the
			// first seal's data.
			for (int i = 0; i < sealNames.size(); i++) {
				byte[] sealData =  getSealDataByName(sealNames.get(i), device);
				// Seals whose data cannot be found are left out of the list instead of being sent
				// with empty data.
				if(sealData != null){
					SealData data = new SealData();
					data.setSealName(sealNames.get(i));
					data.setHexData(Hex.encode(false, sealData));
					sealDatas.add(data);
				}
			}
			// Double-encoded like getAllSealsName: a JSON array of SealData inside the response's
			// string field.
			return JSON.toJSONString(new StringResponse(JSON.toJSONString(sealDatas)));
		} catch (PinErrorException e) {
			return JSON.toJSONString(new StringResponse(6, e.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex) {
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}finally{
			if(cert != null){
				cert.free();
			}
		}
	}

	/**
	 * 根据印章名称获取印章数据
	 * @param sealName
	 * @return 印章数据hex编码
	 */
	@Override
	public String getDataBySealName(String sealName){
		// Returns the data of the first seal with this name across all devices, as hex, or null
		// data when no seal matches.
		Provider provider = BelrerixApplication.getInstance().getCryptoService();
		try{
			List<Device2> devices = provider.getDeviceManager().getDevices();
			if(devices.isEmpty()){
				return JSON.toJSONString(new StringResponse(null));
			}
			// A null sealName throws a NullPointerException inside the per-device try, which only
			// catches PkiException, so the call ends in catch(Exception) with code -1.
			byte[] sealData = getSealDataByName(sealName, devices);
			if(sealData == null){
				return JSON.toJSONString(new StringResponse(null));
			}
			return JSON.toJSONString(new StringResponse(Hex.encode(false, sealData)));
		}catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		}catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		}catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}
	}

	/**
	 * 按序号获取设备上所有印章名称
	 */
	public List<String> getSealNamesFromKey(Device2 device) throws PkiException{
		// Names are added in index order, so list position i matches getSealData(i) on the same
		// device.
		List<String> sealNames = new ArrayList<String>();
		if(device != null){
			try{
				int size = device.getSealCount(); // 获取印章个数
				for (int i = 0; i < size; i++) {
					sealNames.add(device.getSealName(i)); // 印章名称
				}
			} catch (PkiException e) {
				e.printStackTrace();
				AppLog.logThrowable(TAG, e);
			}
		}
		return sealNames;
	}

	/**
	 * 遍历设备上的证书，找到与入参匹配的接收者信息，再根据密钥加密算法解密对称密钥
	 */
	@Override
	public String decryptKey(String keyData, String pin) {
		if(TextUtils.isEmpty(pin)){
			return JSON.toJSONString(new DataResponse(6, "PIN码不能为空"));
		}
		try {
			List<Device2> devices = BelrerixApplication.getInstance().getCryptoService().getDeviceManager().getDevices();
			RecipientInfos recipientInfos = RecipientInfos.decode(Base64.decode(keyData, Base64.NO_WRAP));
			// Set for every certificate before matching, but only used by the decrypt call for the
			// certificate that matched.
			String installId = null;
			for (Device2 device : devices) {
				for (Certificate cert : device.getAllCerts()) {
					installId = device.getKeyPairName(cert);
					// Matching is done on the certificate's X509 form, rebuilt from its DER
					// encoding.
					RecipientInfo recipientInfo = recipientInfos.getMatchItem(new X509Certificate(cert.derEncode()));
					// Only the type-1 branch is read through getKtri; a recipient of any other
					// type is passed over like no match.
					if(recipientInfo != null && recipientInfo.getType() == 1){
						// 密钥数据
						KeyTransRecipientInfo ktri = recipientInfo.getKtri();
                        byte[] encryptedKey = ktri.getEncryptedKey();
                        // SM2证书的密文需先转换
                        if (cert.getPublicKey(1).isSM2()) {
                            // Same ciphertext conversion as in decrypt, chosen from the
                            // certificate's public key rather than from the OID.
                            encryptedKey = Util.sm2CipherFromDer(encryptedKey);
                        }
                        // 不同密钥加密算法私钥解密填充方式不一样
                        int paddingMethod = 0;
                        String keyEncryptionAlgorithm = ktri.getKeyEncryptionAlgorithm().getOid();
                        // The first OID gives padding 16 and the second gives 64. Any other OID
                        // skips this certificate through continue and the search goes on.
                        if (keyEncryptionAlgorithm.compareToIgnoreCase("1.2.840.113549.1.1.1") == 0) {
                            paddingMethod = 16;
                        } else if (keyEncryptionAlgorithm.compareToIgnoreCase("1.2.156.10197.1.301.3") == 0) {
                            paddingMethod = 64;
                        } else {
                            continue;
                        }
                        // The PIN is checked only once a usable recipient has been found, so a
                        // wrong PIN never reaches device.decrypt.
                        if(device.verifyPin(pin)){
                            byte[] symmetricKeyData = device.decrypt(pin, installId, paddingMethod, encryptedKey);
                            // Returns the matching certificate together with the unwrapped
                            // symmetric key, both as Base64.
                            return JSON.toJSONString(new DataResponse(
                                    new OriginData(Base64.encodeToString(cert.derEncode(), Base64.NO_WRAP), Base64.encodeToString(symmetricKeyData, Base64.NO_WRAP))));
                        }else{
                            return JSON.toJSONString(new DataResponse(6, "PIN码错误"));
                        }
                    }
                }
            }
            // Reached when no certificate on any device matched a recipient with a known OID,
            // including when there are no devices.
            return JSON.toJSONString(new DataResponse(7, "找不到相关设备"));
        } catch (PinErrorException e) {
            return JSON.toJSONString(new DataResponse(6, e.getMessage()));
        } catch (CertNotActiveException e) {
            return JSON.toJSONString(new DataResponse(5, e.getMessage()));
        } catch (CertOutOfDateException e) {
            return JSON.toJSONString(new DataResponse(3, e.getMessage()));
        } catch (DeviceNotFoundException e) {
			return JSON.toJSONString(new DataResponse(7, e.getMessage()));
		} catch (CertRevokedException e) {
			return JSON.toJSONString(new DataResponse(7, e.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new DataResponse(2, ex.getMessage()));
		}catch(Exception ex){
			return JSON.toJSONString(new DataResponse(-1, ex.getMessage()));
		}
	}


	@Override
	public String envelopedDataDecrypt(String strEnvelopData, String pin) {
		if(TextUtils.isEmpty(pin)){
			return JSON.toJSONString(new DataResponse(6, "PIN码不能为空"));
		}
		try {
			CertEncryptor decryptor = BelrerixApplication.getInstance().getCryptoService().getCertEncryptor();
			byte[] envelopData = Base64.decode(strEnvelopData, Base64.NO_WRAP);
			byte[] plainText = decryptor.decrypt(pin, envelopData, 0, envelopData.length);
			// Read only after decrypt has run, and returned next to the plaintext so the caller
			// learns which certificate opened the envelope.
			Certificate certificate = decryptor.getCertificate();
			return JSON.toJSONString(new DataResponse(
					new OriginData(Base64.encodeToString(certificate.derEncode(), Base64.NO_WRAP), Base64.encodeToString(plainText, Base64.NO_WRAP))));
		} catch (PinErrorException e) {
			return JSON.toJSONString(new DataResponse(6, e.getMessage()));
		} catch (CertNotActiveException e) {
			return JSON.toJSONString(new DataResponse(5, e.getMessage()));
		}catch(CertOutOfDateException ex){
			return JSON.toJSONString(new DataResponse(3, ex.getMessage()));
		} catch (DeviceNotFoundException e) {
			return JSON.toJSONString(new DataResponse(7, e.getMessage()));
		}catch(CertRevokedException ex){
			return JSON.toJSONString(new DataResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new DataResponse(2, ex.getMessage()));
		} catch(Exception ex){
			return JSON.toJSONString(new DataResponse(-1, ex.getMessage()));
		}
	}

	@Override
	public String signedData(String cert,
							 String originData,// base64 encoded data
							 int algorithm,
							 boolean detached,
							 int includeCertOption,
							 String pin, String timeStampServer) {
		// An empty PIN is refused before the helper is configured or any certificate is parsed.
		if(TextUtils.isEmpty(pin)){
			return JSON.toJSONString(new StringResponse(6, "PIN码不能为空"));
		}
		try {
			Provider provider = BelrerixApplication.getInstance().getCryptoService();
			CryptoHelper cryptoHelper = provider.getCryptoHelper();
			// Configuration is stored on the provider's CryptoHelper and must all be set before
			// sign, which uses it.
			cryptoHelper.setDetached(detached);
			cryptoHelper.setIncludeCertOption(includeCertOption);
			cryptoHelper.setSignCertificate(new Certificate(cert));
			byte[] byteOriginData = Base64.decode(originData, Base64.NO_WRAP);
			cryptoHelper.setIncludeCertOption(2);
			cryptoHelper.setSignAlgorithm(0, algorithm);
			byte[] signedData = cryptoHelper.sign(pin, byteOriginData, 0, byteOriginData.length);
			// Only null skips timestamping; an empty server string still calls addTimeStamp, and
			// its output replaces the signed data that was just produced.
			if(timeStampServer != null){
				signedData = cryptoHelper.addTimeStamp(timeStampServer);
			}
			// The response carries the final bytes, which are the timestamped version when a
			// server was given.
			return JSON.toJSONString(new StringResponse(Base64.encodeToString(signedData, Base64.NO_WRAP)));
		} catch(PinErrorException ex){
			return JSON.toJSONString(new StringResponse(6, ex.getMessage()));
		} catch(CertNotActiveException ex){
			return JSON.toJSONString(new StringResponse(5, ex.getMessage()));
		} catch(CertOutOfDateException ex){
			return JSON.toJSONString(new StringResponse(3, ex.getMessage()));
		} catch(DeviceNotFoundException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		} catch(CertRevokedException ex){
			return JSON.toJSONString(new StringResponse(7, ex.getMessage()));
		}catch(UserCancelException ex){
			return JSON.toJSONString(new StringResponse(2, ex.getMessage()));
		} catch(Exception ex){
			return JSON.toJSONString(new StringResponse(-1, ex.getMessage()));
		}
	}
}
