/*
 * Presents a USB OTG token as a PKI device that can generate key pairs, install and look up
 * certificates, sign, decrypt with a private key, manage PINs and keep data objects. The
 * constructor only stores the OtgCosToken; update() builds the SPI_DEVICE_HANDLE around it, and
 * every token call goes through that handle, so update() has to succeed first. Key pair handles
 * are found by scanning the token by index and comparing labels, and each handle is freed once its
 * operation ends. The keypairNames map caches each label with the PEM text of its certificates;
 * getKeyPairNames refills it, several lookups refill it when empty, and installCert empties it.
 * Signing runs sign, then getKeyPairName, then keypairSign, which builds an RSA DigestInfo and
 * PKCS#1 v1.5 block or passes the data unchanged before DeviceSign.
 */
package net.belrerix.pki.ft3000gm.otg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belrerix.pki.CertReq;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.CertReqSignHash;
import net.belrerix.pki.CertStoreManager;
import net.belrerix.pki.Device;
import net.belrerix.pki.DataDevice;
import net.belrerix.pki.DecryptKeyProvider;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PrivateKeyDecryptObject;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.PwdVerifier;
import net.belrerix.pki.Signature;
import net.belrerix.pki.SignHash;
import net.belrerix.pki.UnsupportedException;

/**
 * Besides GeneralDevice calls, it serves CertStoreManager and DataDevice. The data object methods
 * (createData, readData, writeData, deleteData, getDataLength) hand their arguments straight to
 * the handle and add no checks of their own.
 */
public class Ft3000gmOtgDevice  extends GeneralDevice implements CertStoreManager,DataDevice {

    /**
     * Created only in update(), and replaced by each later call to it. Several methods return
     * null, -1 or false while it is null, while others use it directly.
     */
    private SPI_DEVICE_HANDLE spi_device_handle;

    private String typeName = null;
    /**
     * When set, keypairSign asks for the user PIN before each signature, and privateKeyDecrypt
     * copies the verified password onto the handle.
     */
    private PwdVerifier iVerifyPwd = null;

    /**
     * Maps each key pair label, decoded as UTF-8, to the PEM text of the certificates stored under
     * it. An empty map is read as "not loaded yet", so a token with no key pairs is scanned again
     * on every lookup.
     */
    private HashMap<String, List<String>> keypairNames = new HashMap<String, List<String>>();

    /**
     * Passed to each new handle in update() and released by free().
     */
    private OtgCosToken otgCosToken;



    public Ft3000gmOtgDevice(OtgCosToken token) {
        otgCosToken = token;
    }

    // Builds the DER DigestInfo (AlgorithmIdentifier + digest) for the given hash type
    private final byte[] encodedigestinfo( int type, byte []digest ){
        // Returns null for an unknown type and for a digest whose length does not fit the type.
        // Otherwise the result is the fixed prefix for the type followed by the digest. For type 4
        // with a 32-byte digest, that is 19 + 32 = 51 bytes. keypairSign only passes codes 1 to 6,
        // so the remaining branches are not reached from this class.
        byte []ed;
        int nBegin = 0;

        if( type == 1 ){    // MD5
            if( digest.length != 16 ){
                return null;
            }
            ed = new byte[ 18+digest.length ];
            ed[0] = 0x30;
            ed[1] = 0x20;
            ed[2] = 0x30;
            ed[3] = 0x0C;
            ed[4] = 0x06;
            ed[5] = 0x08;
            ed[6] = 0x2A;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = (byte) 0x86;
            ed[10] = (byte) 0xF7;
            ed[11] = 0x0D;
            ed[12] = 0x02;
            ed[13] = 0x05;
            ed[14] = 0x05;
            ed[15] = 0x00;
            ed[16] = 0x04;
            ed[17] = 0x10;

            nBegin = 18;
        }
        else if( type == 2 ){    // SHA-1
            if( digest.length != 20 ){
                return null;
            }
            ed = new byte[ 15+digest.length ];
            ed[0] = 0x30;
            ed[1] = 0x21;
            ed[2] = 0x30;
            ed[3] = 0x09;
            ed[4] = 0x06;
            ed[5] = 0x05;
            ed[6] = 0x2B;
            ed[7] = 0x0E;
            ed[8] = 0x03;
            ed[9] = 0x02;
            ed[10] = 0x1A;
            ed[11] = 0x05;
            ed[12] = 0x00;
            ed[13] = 0x04;
            ed[14] = 0x14;

            nBegin = 15;
        }
        else if( type == 3 ){    // SHA-224
            if( digest.length != 28 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x2d;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x04;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 28;


            nBegin = 19;
        }
        else if( type == 4 ){    // SHA-256
            if( digest.length != 32 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x31;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x01;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 32;


            nBegin = 19;
        }
        else if( type == 5 ){    // SHA-384
            if( digest.length != 48 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x41;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x02;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 48;


            nBegin = 19;
        }
        else if( type == 6 ){    // SHA-512
            if( digest.length != 64 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x51;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x03;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 64;


            nBegin = 19;
        }
        else if( type == 31 ){    // SM3
            if( digest.length != 32 ){
                return null;
            }
            ed = new byte[18+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x30;
            ed[2] = 0x30;
            ed[3] = 0x0c;
            ed[4] = 0x06;
            ed[5] = 0x08;
            ed[6] = 0x2a;
            ed[7] = (byte) 0x81;
            ed[8] = 0x1c;
            ed[9] = (byte) 0xcf;
            ed[10] = 0x55;
            ed[11] = 0x01;
            ed[12] = (byte) 0x83;
            ed[13] = 0x11;
            ed[14] = 0x05;
            ed[15] = 0x00;
            ed[16] = 0x04;
            ed[17] = 32;


            nBegin = 18;
        }
        else if( type == 34 ){    // SHA-512/224
            if( digest.length != 28 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x2d;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x05;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 28;


            nBegin = 19;
        }
        else if( type == 35 ){    // SHA-512/256
            if( digest.length != 32 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x31;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x06;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 32;


            nBegin = 19;
        }
        else if( type == 36 ){    // SHA3-224
            if( digest.length != 28 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x2d;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x07;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 28;


            nBegin = 19;
        }
        else if( type == 37 ){    // SHA3-256
            if( digest.length != 32 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x31;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x08;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 32;


            nBegin = 19;
        }
        else if( type == 38 ){    // SHA3-384
            if( digest.length != 48 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x41;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x09;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 48;


            nBegin = 19;
        }
        else if( type == 39 ){    // SHA3-512
            if( digest.length != 64 ){
                return null;
            }
            ed = new byte[19+digest.length];
            ed[0] = 0x30;
            ed[1] = 0x51;
            ed[2] = 0x30;
            ed[3] = 0x0d;
            ed[4] = 0x06;
            ed[5] = 0x09;
            ed[6] = 0x60;
            ed[7] = (byte) 0x86;
            ed[8] = 0x48;
            ed[9] = 0x01;
            ed[10] = 0x65;
            ed[11] = 0x03;
            ed[12] = 0x04;
            ed[13] = 0x02;
            ed[14] = 0x0a;
            ed[15] = 0x05;
            ed[16] = 0x00;
            ed[17] = 0x04;
            ed[18] = 64;


            nBegin = 19;
        }else{
            return null;
        }

        // nBegin equals the prefix length set in the chosen branch, so the digest starts right
        // after the prefix and fills the array to its end.
        System.arraycopy( digest, 0, ed, nBegin, digest.length );

        return(ed);
    }

    /**
     * Despite its name, bits is the block length in bytes; keypairSign passes keybits / 8. With a
     * 256-byte block and a 51-byte DigestInfo, bytes 0 and 1 are 00 01, bytes 2 to 203 are FF,
     * byte 204 is 00, and bytes 205 to 255 hold the data. Data longer than the block minus 11
     * gives null.
     */
    private final byte[] encodepkcs1_1_5_sign(byte []data,int bits) {
        byte result[] = new byte[bits];
        if (data.length + 11 > bits)
            return null;

        Arrays.fill(result, (byte) 0xFF);
        result[0] = 0x00;
        result[1] = 0x01;
        // This zero separator sits directly before the data. It is placed after the fill so that
        // it overwrites one of the FF bytes.
        result[bits - data.length - 1] = 0x00;
        System.arraycopy(data, 0, result, bits - data.length, data.length);

        return result;
    }

    /**
     * This maps the certificate's public key algorithm to a key pair type. Codes 1 to 3 pass
     * through, ECC curves 1 to 6 map to 5 to 10, and curve 7 maps to 4. Any other value, or an
     * exception, gives -1.
     */
    private int getKeyPairType(Certificate cert){

        try {
            int algo = cert.getPublicKeyAlgorithm();
            if( algo == 1 ){
                return 1;
            }else if( algo == 2 ){
                return 2;
            }else if( algo == 3 ){
                return 3;
            }else if( algo == 4 ){
                int curve = cert.getPublicKeyEccCurve();
                if( curve == 1 ){
                    return 5;
                }else if( curve == 2 ){
                    return 6;

                }else if( curve == 3 ){
                    return 7;

                }else if( curve == 4 ){
                    return 8;

                }else if( curve == 5 ){
                    return 9;

                }else if( curve == 7 ){
                    return 4;

                }else if( curve == 6 ){
                    return 10;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Walks the token by index and returns the first handle whose label equals name, with the
     * label bytes decoded in the platform default charset. Handles that are null, unlabeled or not
     * matching are freed on the way. The caller owns the returned handle and must free it. No
     * match gives null, while a count of zero or less throws.
     */
    private SPI_KEYPAIR_HANDLE getKeypairFromName( String name ) throws NonExistentException {
        int n = this.spi_device_handle.DeviceGetKeypairCount( );
        if( n <= 0 ) {
            throw new NonExistentException("not find keypair.");
        }
        SPI_KEYPAIR_HANDLE hkp = null;
        int i;
        for( i = 0; i < n; ++i ){
            hkp = this.spi_device_handle.DeviceGetKeypair( i );
            if( hkp == null )
                continue;
            byte[] label = this.spi_device_handle.DeviceGetKeypairLabel(hkp);
            if( label == null || label.length == 0 ){
                this.spi_device_handle.DeviceFreeKeypair(hkp);
                hkp = null;
                continue;
            }
            if( name.equals( new String(label) ) )
                break;

            this.spi_device_handle.DeviceFreeKeypair(hkp);
            hkp = null;
        }
        return hkp;
    }

    /**
     * The password verifier is first called with a prompt string, and its return value is not
     * used. The password it then holds is checked against the token as PIN type 1. A missing
     * verifier, an empty password, a device result other than 1, or any exception all give false.
     */
    private boolean verifyUserPwd() {
        if (this.iVerifyPwd == null)
            return false;

        try {
            this.iVerifyPwd.verifyPassword(this, 1, "Input password");
            String inputedPwd = iVerifyPwd.getPassword();
            if (inputedPwd == null || inputedPwd.length() == 0)
                return false;

            int result = this.spi_device_handle.DeviceVerifyPwd(1,inputedPwd.getBytes());
            if (result != 1)
                return false;
        } catch (Exception e){
            Log.d("verifyUserPwd Error", String.valueOf(e.getMessage()));
            return false;
        }

        return true;
    }

    public byte[] ComputeSM2Z(String keypairName) throws NonExistentException{
        SPI_KEYPAIR_HANDLE spi_keypair_handle = getKeypairFromName(keypairName);
        if( spi_keypair_handle == null) {
            throw new NonExistentException("not find keypair.");
        }

        return null;
    }

    /**
     * Works only for key pairs whose handle reports algorithm 4, matching the "not sm2" message.
     * The token's encoded public key is imported into the pseudo device, and the imported key
     * computes Z with the given hash. The nested finally blocks free the imported key first, then
     * the pseudo device and the key pair handle, whether Z is returned or an exception is thrown.
     */
    public byte[] ComputeSM2Z(String keypairName, int hashAlgorithm)
        throws PkiException {

        SPI_KEYPAIR_HANDLE spi_keypair_handle = getKeypairFromName(keypairName);
        if( spi_keypair_handle == null) {
            throw new NonExistentException("not find keypair.");
        }
        if( spi_keypair_handle.m_algo != 4 ){
            throw new PkiException("it's not sm2 keypair.");
        }

        SPI_PUBLICKEY_HANDLE hPub = spi_device_handle.DeviceGetPublicKeyFromKeypair(spi_keypair_handle);
        if( hPub == null ){
            throw new PkiException("DeviceGetPublicKeyFromKeypair, fail.");
        }

        Device device = Device.getPseudoDevice();
        if( device == null ){
            this.spi_device_handle.DeviceFreeKeypair(spi_keypair_handle);
            throw new PkiException("Device.getPseudoDevice(), fail.");
        }

        try {
            PublicKey pk = device.importPublicKey(hPub.m_encode);
            try {
                return pk.ComputeSM2Z(hashAlgorithm);
            } finally {
                pk.free();
            }
        } finally {
            device.free();
            this.spi_device_handle.DeviceFreeKeypair(spi_keypair_handle);
        }
    }

    @Override
    public boolean changePwd(int pwdType, String oldPassword,
                             String newPassword) throws PkiException {
        // Both passwords must be non-empty and a handle must exist. Any device result other than 1
        // becomes an exception, so this method only ever returns true.
        if( this.spi_device_handle == null ||
                oldPassword == null || oldPassword.length() == 0 ||
                newPassword == null || newPassword.length() == 0 ){
            throw new PkiException("Invalid argments");
        }
        int result = this.spi_device_handle.DeviceChangePwd( pwdType,
                oldPassword.getBytes(), newPassword.getBytes() );
        if( 1 != result ){
            throw new PkiException("Faild to change password");
        }

        return true;
    }

    @Override
    public void createData(int type, String mode, int dataSize)
            throws PkiException {

        // The mode string and size go to the device unchanged, and any result it produces is
        // dropped.
        this.spi_device_handle.DeviceCreateData(type, mode, dataSize );
    }

    public byte[] decrypt(int matchType,
                          byte[] matchValue,
                          int algo,
                          Object oaep_label,
                          byte []input_data,
                          StringBuffer decrypt_certificate)
                                throws PkiException {

        // Only algorithm codes 16 and 64 are accepted; anything else is rejected before the token
        // is touched.
        if( algo != 16 && algo != 64 ){
            throw new PkiException("algothrim is incorrect.");
        }

        if( keypairNames.size() == 0 ) {
            getKeyPairNames();
        }
        if( keypairNames.size() == 0 )
            throw new PkiException("not find keypair.");

        Certificate cert = null;
        String keypair_name = "";
        // Searches the cached certificates of every key pair for the first one that matches.
        // Certificates that do not match are freed at once. The matching one is kept and freed in
        // the finally below. HashMap order is unspecified, so if two key pairs hold matching
        // certificates, either one may be picked.
        for (String key : keypairNames.keySet()) {
            List<String> certList = keypairNames.get(key);
            for( int i = 0; i < certList.size(); ++i ){
                Certificate xcert = new Certificate(certList.get(i));
                if( xcert.match(matchType, matchValue) ){
                    cert = xcert;
                    keypair_name = key;
                    break;
                }
                xcert.free();
            }
            // Leaves the outer loop as soon as the inner loop has found a certificate.
            if( keypair_name != "" && cert != null )
                break;
        }
        if( cert == null )
            throw new PkiException("Not found decrypt cert");

        try {
            byte[] decryptedData = decrypt( keypair_name,
                    algo, null, input_data, 0, input_data.length );
            // An empty or null plaintext returns an empty array, and the certificate PEM is not
            // appended to decrypt_certificate in that case.
            if( decryptedData == null || decryptedData.length == 0 )
                return new byte[0];

            // The PEM of the certificate that chose the key pair is appended to the caller's
            // buffer, so the caller learns which certificate was used.
            decrypt_certificate.append(cert.pemEncode());

            return decryptedData;
        } finally {
            cert.free();
        }
    }


    /**
     * 解密
     * @param keypairName 密钥对ID
     * @param algo 算法
     * @param oaep_label 算法参数，可以为null
     * @param input_data 要解密的数据
     * @param iPosition 数据起始位置
     * @param nLength 数据长度
     * @return 解密后的数据
     * @throws PkiException
     */
    public byte[] decrypt(String keypairName,
                          int algo,
                          Object oaep_label,
                          byte []input_data,
                          int iPosition,
                          int nLength)
            throws PkiException {

        // Both the name and the data must be non-empty. iPosition and nLength are not checked
        // here, so a range past the array ends in the arraycopy exception.
        if( keypairName == null || keypairName.length() == 0 ||
                input_data == null || input_data.length == 0 ){
            throw new PkiException("Invalid parameter.");
        }

        int n = this.spi_device_handle.DeviceGetKeypairCount( );
        SPI_KEYPAIR_HANDLE hkp = null;
        int i;
        // Handles that do not match are freed as the scan goes. The matching handle is passed to
        // the device and freed once decryption returns.
        for( i = 0; i < n; ++i ){
            hkp = this.spi_device_handle.DeviceGetKeypair( i );
            if( hkp == null )
                continue;
            byte[] label = this.spi_device_handle.DeviceGetKeypairLabel( hkp );
            if( label == null || label.length == 0 ){
                this.spi_device_handle.DeviceFreeKeypair(hkp);
                hkp = null;
                continue;
            }
            if( keypairName.equals( new String(label) ) )
                break;
            this.spi_device_handle.DeviceFreeKeypair(hkp);
            hkp = null;
        }

        // A null handle here means no label matched, including when the token reports no key pairs
        // at all.
        if( hkp == null )
            throw new NonExistentException("not find keypair.");

        try {
            // Copies the slice the device should see. For example, iPosition 4 and nLength 128
            // pass input_data[4] to input_data[131].
            byte[] encryptdata = new byte[nLength];
            System.arraycopy(input_data, iPosition,
                        encryptdata, 0,nLength);

            return this.spi_device_handle.DevicePrivateKeyDecrypt( hkp, algo, oaep_label, encryptdata);
        } finally {
            this.spi_device_handle.DeviceFreeKeypair(hkp);
        }
    }

    @Override
    public void deleteCert(Certificate cert) {

    }

    @Override
    public void deleteData(int type) throws PkiException {
        this.spi_device_handle.DeviceDeleteData(type);
    }

    @Override
    public void deleteKeyPair(String container) {

    }

    @Override
    public void free() {
        otgCosToken.free();
    }

    @Override
    public String generateKeyPair(int algorithm) throws PkiException {
        // The random UUID is uppercased and passed to the device as the label argument. The
        // returned name is that UUID with a type suffix added.
        String uuid  = UUID.randomUUID().toString();
        boolean bRsa = (1 == algorithm);
        uuid = uuid.toUpperCase();
        int kp_type = 4;
        int kp_bits = 0;
        if( bRsa ){
            kp_type = 1;
            kp_bits = 2048;
        }
        else if( 4 == algorithm ){
            kp_type = 4;
            kp_bits = 256;
        }else{
            throw new PkiException("keypair type error. type=" + algorithm);
        }
        // The algorithm argument selects a type, not a size. Value 1 gives RSA 2048 and value 4
        // gives SM2 256. The suffix on the returned name, "#RSA_2048#S" or "#SM2_256#S", is what
        // getKeyPairBits and getKeyPairType parse later.
        int res = this.spi_device_handle.DeviceGenerateKeypair(
                kp_type, kp_bits, 2, uuid);
        // A device result of 1 means success; -8 is reported as an unverified PIN, and every other
        // result as a plain failure.
        if( res == 1 ){
            if( bRsa ){
                return uuid + "#RSA_2048#S";
            }else{
                return uuid + "#SM2_256#S";
            }
        }
        if( res == -8 ){
            throw new PkiException("not verify pin.");
        }else{
            throw new PkiException("generate keypair fail.");
        }
    }

    @Override
    public byte[] generatePKCS10CertReq(String SubjectDN, String keyPairName,
                                        int p10SignMethod, Object object) throws PkiException {
        // The subject is set before signing. The sign hash object is bound to the same key pair
        // name, so the request is signed with the key whose public key is embedded below.
        CertReq certReq = new CertReq();
        certReq.setSubject(SubjectDN);
        CertReqSignHash certReqSignHash = getCertReqSignHashObject(keyPairName);

        SPI_KEYPAIR_HANDLE hkp = getKeypairFromName( keyPairName );
        if( hkp == null)
            throw new NonExistentException("not find keypair.");
        SPI_PUBLICKEY_HANDLE hPubK = this.spi_device_handle.DeviceGetPublicKeyFromKeypair(hkp);
        if( hPubK == null )
            throw new PkiException("DeviceGetPublicKeyFromKeypair, Fail.");
        Device device = Device.getPseudoDevice();
        if( device == null )
            throw new PkiException("Device.getPseudoDevice, Fail.");

        // The token's public key encoding is imported into the pseudo device only to get the
        // encoded form that CertReq.sign expects. The pseudo device is freed right after the
        // import.
        PublicKey  publicKey = device.importPublicKey(hPubK.m_encode);
        device.free();
        if( publicKey == null ){
            throw new PkiException("Device.importPublicKey, Fail.");
        }
        byte []encodePublicKey = publicKey.encode();
        publicKey.free();

        // The CertReq is freed once sign has returned; if sign throws, the next line is not
        // reached.
        byte[] result = certReq.sign(certReqSignHash, encodePublicKey, p10SignMethod, object);
        certReq.free();

        return result;
    }

    @Override
    public CertReqSignHash getCertReqSignHashObject(String keyPairName) {
        // Creates a new object on each call, tied to this device and the given key pair name.
        return new FT3000GMCertReqSignHash(this,keyPairName);
    }

    @Override
    public List<Certificate> getCerts(String keyPairName) {
        // Never returns null: a missing handle, an empty cache or an unknown name all give an
        // empty list.
        List<Certificate> certList = new ArrayList<Certificate>();
        if (spi_device_handle == null)
            return certList;

        if( keypairNames.size() == 0 ) {
            getKeyPairNames();
        }

        if( keypairNames.size() == 0 )
            return certList;

        for (Map.Entry<String, List<String>> entry : keypairNames.entrySet()) {
            String keyName = entry.getKey();
            if( keyName == null || keyName.length() == 0 )
                continue;
            // Names are compared here without regard to case, whereas getKeyPairBits and
            // getKeyPairType need an exact match.
            if( keyName.equalsIgnoreCase(keyPairName) ){

                List<String> list = entry.getValue();
                for (int i = 0; i < list.size(); ++i) {
                    String cert_info = list.get(i);
                    if (cert_info == null || cert_info.length() <= 0)
                        continue;
                    // Each cached PEM is parsed and duplicated, and the parsed original is freed.
                    // Only the duplicates reach the returned list, and a PEM that fails to parse
                    // is skipped without notice.
                    try {
                        Certificate src = new Certificate(cert_info);
                        try {
                            Certificate c = src.dup();
                            certList.add(c);
                        } finally {
                            src.free();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
        return certList;
    }

    @Override
    public int getDataLength(int type) throws PkiException {
        // Passes the device result through unchanged.
        return this.spi_device_handle.DeviceGetDataLength(type);
    }

    @Override
    public DecryptKeyProvider getEnvelopedDataDecryptKeyObject() {
        // Creates a new decrypt key provider tied to this device on each call.
        return new FT3000GMEnvelopedDataDecryptKey(this);
    }

    @Override
    public String getId() {
        if ( spi_device_handle == null)
            return null;
        // The id is the token serial number with the fixed prefix "47#" in front. It is null until
        // update() has created a handle.
        return "47#"+this.spi_device_handle.DeviceGetSerialNumber();
    }

    @Override
    public int getKeyPairBits(String keyPairName) throws NonExistentException {
        // An empty name gives 0, while no handle or no cached key pairs gives -1. A known name
        // yields its bits from the suffix, for example "…#RSA_2048#S" gives 2048. A name that is
        // unknown, or known but without one of the three suffixes, throws NonExistentException.
        if( (keyPairName == null) || (keyPairName.length() == 0) )
            return 0;
        if (spi_device_handle == null)
            return -1;

        if( keypairNames.size() == 0 ) {
            getKeyPairNames();
        }

        if( keypairNames.size() == 0 )
            return -1;

        for (Map.Entry<String, List<String>> entry : keypairNames.entrySet()) {
            String keyName = entry.getKey();
            if( keyName == null || keyName.length() == 0 )
                continue;
            if( keyName.equals(keyPairName) ){
                if( keyName.lastIndexOf("#RSA_1024") != -1 ){
                    return 1024;
                }
                if( keyName.lastIndexOf("#RSA_2048") != -1 ){
                    return 2048;
                }
                if( keyName.lastIndexOf("#SM2_256") != -1 ){
                    return 256;
                }

                // Stops after the first exact match without a size suffix. Control then falls to
                // the throw, as it does for an unknown name.
                break;
            }
        }

        throw new NonExistentException("not find keypair.");
    }

    @Override
    public String getKeyPairName(Certificate cert) {
        // Matches by exact equality of PEM text against the cache, so the certificate must be
        // stored on the token under some key pair. The first hit in HashMap order wins, and no hit
        // gives null.
        if (cert == null)
            return null;
        if (spi_device_handle == null)
            return null;

        if( keypairNames.size() == 0 ) {
            this.getKeyPairNames();
        }

        if( keypairNames.size() > 0 ){
            String certInfo = cert.pemEncode();
            for (Map.Entry<String, List<String>> entry : keypairNames.entrySet()) {
                List<String> list = entry.getValue();
                for( int i = 0; i < list.size(); ++i ){
                    String cert_info = list.get(i);
                    if( cert_info.equals(certInfo) ){
                        return entry.getKey();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getKeyPairNames() {
        // The cache is cleared before anything else. With no handle, the result is an empty list
        // and the map stays empty.
        keypairNames.clear();
        if (spi_device_handle == null)
            return new ArrayList<String>();

        int kp_count = this.spi_device_handle.DeviceGetKeypairCount( );
        for (int i = 0; i < kp_count; ++i) {
            SPI_KEYPAIR_HANDLE kp_handle = this.spi_device_handle.DeviceGetKeypair(i);
            if( kp_handle == null )
                continue;
            byte []label = this.spi_device_handle.DeviceGetKeypairLabel( kp_handle );
            if( label == null || label.length == 0 ){
                this.spi_device_handle.DeviceFreeKeypair( kp_handle );
                continue;
            }

            // Each certificate slot is read and converted to PEM. Empty slots and certificates
            // that fail to parse are skipped, so the list may be shorter than cert_count.
            int cert_count = this.spi_device_handle.DeviceGetCertificateCount( kp_handle );
            List<String> certList = new ArrayList<String>();
            for (int k = 0; k < cert_count; ++k) {
                Integer errcode = new Integer(0);
                byte[] raw = this.spi_device_handle.DeviceGetCertificate( kp_handle, k, errcode );
                if (raw == null || raw.length == 0)
                    continue;

                try {
                    Certificate cert = new Certificate( raw );
                    String cert_info = cert.pemEncode();
                    if( cert_info != null && cert_info.length() > 0 ){
                        certList.add( cert_info );
                    }
                    cert.free();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The handle is freed before the label is decoded; the label bytes were already copied
            // out of it.
            this.spi_device_handle.DeviceFreeKeypair( kp_handle );
            try {
                String label_s = new String(label, "utf-8");
                // Labels that decode to an empty string are left out. If two key pairs share a
                // label, the later one replaces the earlier entry in the map.
                if( label_s.length() > 0 )
                    keypairNames.put( label_s, certList );
            } catch (Exception e){
                e.printStackTrace();

            }
        }
        return new ArrayList<String>(keypairNames.keySet());
    }

    @Override
    public int getKeyPairType(String keyPairName) {
        // Returns 1 for a name with "#RSA_" and 4 for one with "#SM2_", the same codes
        // generateKeyPair accepts. An empty name, no handle, no cache, an unknown name or a name
        // without either marker gives -1.
        if( (keyPairName == null) || (keyPairName.length() == 0) )
            return -1;
        if (spi_device_handle == null)
            return -1;

        if( keypairNames.size() == 0 ) {
            getKeyPairNames();
        }

        if( keypairNames.size() == 0 )
            return -1;

        for (Map.Entry<String, List<String>> entry : keypairNames.entrySet()) {
            String keyName = entry.getKey();
            if( keyName == null || keyName.length() == 0 )
                continue;
            if( keyName.equals(keyPairName) ){
                if( keyName.lastIndexOf("#RSA_") != -1 ){
                    return 1;
                }
                if( keyName.lastIndexOf("#SM2_") != -1 ){
                    return 4;
                }

                break;
            }
        }

        return -1;
    }

    @Override
    public PrivateKeyDecryptObject getPrivateKeyDecryptObject(String keyPairName) {
        // Creates a new decrypt object bound to this device and the key pair name on each call.
        return new FT3000GMPrivateKeyDecrypt(this,  keyPairName );
    }

    @Override
    public int getPwdRetryNumber(int pwdType) throws PkiException {
        // Unlike most getters here, a missing handle throws instead of returning a sentinel value.
        if (spi_device_handle == null)
            throw new PkiException("not device.");

        return this.spi_device_handle.DeviceGetPwdRetryNum(pwdType);
    }

    @Override
    public SignHash getSignHashObject() {
        return new FT3000GMSignHash(this);
    }

    @Override
    public Signature getSignatureObjectForSign(Certificate cert, int algo,
                                               Object oaep_label) throws PkiException {
        // Each call builds a new sign hash object, and the Signature performs its signing through
        // it.
        SignHash signHash = this.getSignHashObject();
        return new Signature(signHash, cert, algo, oaep_label);
    }

    @Override
    public String getTypeName() {
        return "FT3000GMOTG";
    }

    @Override
    public void installCert(Certificate cert) throws PkiException {
        // The certificate goes into the certificate file of the key pair whose public key it
        // carries; the cache is emptied so the next lookup reads the token again.
        Device device = Device.getPseudoDevice();
        // One pseudo device is used for every key pair in the scan and freed in the outer finally.
        int n = this.spi_device_handle.DeviceGetKeypairCount( );
        try {
            for( int i = 0; i < n; ++i ){
                SPI_KEYPAIR_HANDLE hkp = this.spi_device_handle.DeviceGetKeypair( i );
                if( hkp == null )
                    continue;
                try {
                    SPI_PUBLICKEY_HANDLE hPubK = this.spi_device_handle.DeviceGetPublicKeyFromKeypair(hkp);
                    // A continue inside this try still runs the inner finally, so every handle is
                    // freed whether it is skipped, installed, or fails with an exception.
                    if( hPubK == null )
                        continue;
                    PublicKey pk = device.importPublicKey(hPubK.m_encode);
                    boolean matched;
                    try {
                        matched = cert.matchPublicKey( pk );
                    } finally {
                        if( pk != null )
                            pk.free();
                    }
                    if( !matched )
                        continue;
                    // The DER form is stored under the first key pair whose public key matches. A
                    // result of -8 means the PIN has not been verified, and any other value except
                    // 1 is a failure.
                    int res = this.spi_device_handle.DeviceInstallCertificate( hkp, cert.derEncode() );
                    if( res == -8 )
                        throw new PkiException("not verify pin.");
                    if( res != 1 )
                        throw new PkiException("install cert fail.");
                    keypairNames.clear();
                    return;
                } finally {
                    this.spi_device_handle.DeviceFreeKeypair(hkp);
                }
            }
        } finally {
            if( device != null )
                device.free();
        }
        throw new NonExistentException("not find keypair.");
    }

    @Override
    public void installCert(Certificate cert, Certificate uCert, int certType,
                            byte cspFlag[]) {


    }

    @Override
    public void installEncCert(byte[] encCert,
                               int certStoreType, byte[] uid) {

    }

    public byte[]  keypairSign(String keypairName,int hash,byte[] data) throws PkiException {
        // Hash codes 1 to 6 take the RSA path, with the digest encoded and padded here; code 25
        // passes data as is for a 256-bit key. Any other code throws, and the finally frees the
        // handle on every path, including these throws.
        SPI_KEYPAIR_HANDLE spi_keypair_handle = getKeypairFromName(keypairName);
        if( spi_keypair_handle == null) {
            throw new NonExistentException("not find keypair.");
        }

        try {
        int dwSignType = 0;
        if( hash == 2 || hash == 3
                || hash == 4 || hash == 5
                || hash == 6 || hash == 1 ){
            // RSA: digest is wrapped in DigestInfo and PKCS#1 v1.5 padded here
            dwSignType = 768;
        }else if( hash == 25 ){
            // data is passed to the device as is
            dwSignType = 4096;
        }else
            throw new PkiException("algorithm is incorrect.");
        byte[] encodeData = null;
        if( dwSignType == 768 ){
            encodeData = this.encodedigestinfo(hash,data);
            if( encodeData == null)
                throw new PkiException("hash algothrim mismatch with hash value.");

            // Only 1024- and 2048-bit keys are accepted, which gives blocks of 128 or 256 bytes
            // for the padding step.
            int keybits = this.spi_device_handle.DeviceGetKeypairBits(spi_keypair_handle);
            if( ((keybits != 1024) && (keybits != 2048)) ){
                throw new NonExistentException("it's not rsa keypair.");
            }
            // The PIN is asked for after the block has been built. A bad hash length therefore
            // fails before the user is prompted, and without a verifier the token's current PIN
            // state is relied on.
            encodeData = this.encodepkcs1_1_5_sign( encodeData,(keybits/8));
            if( this.iVerifyPwd != null && !verifyUserPwd() )
                throw new PkiException("verify pwd fail.");
        } else {
            int keybits = this.spi_device_handle.DeviceGetKeypairBits(spi_keypair_handle);
            if (keybits != 256) {
                throw new NonExistentException("it's not sm2 keypair.");
            }
            encodeData = data;
            if( this.iVerifyPwd != null && !verifyUserPwd() )
                throw new PkiException("verify pwd fail.");
        }

        // The device gets the key pair handle, the sign type and the prepared bytes, with null for
        // its parameter argument.
        return this.spi_device_handle.DeviceSign( spi_keypair_handle, dwSignType, null, encodeData);
        } finally {
            this.spi_device_handle.DeviceFreeKeypair(spi_keypair_handle);
        }
    }

    @Override
    public byte[] privateKeyDecrypt(String keypairName, int algo, byte[] data)
            throws PkiException {
        // When a verifier is set, its stored password is checked. On a result of 1, the password
        // is copied into the handle's m_pwd before decrypting. data must not be null, since its
        // length sets the range passed on.
        if (this.iVerifyPwd != null) {
            String pwd = this.iVerifyPwd.getPassword();
            int result_verify = this.iVerifyPwd.verifyPassword(this, 1, pwd);
            if (result_verify == 1) {
                this.spi_device_handle.m_pwd = this.iVerifyPwd.getPassword();
            }
        }

        return this.decrypt(keypairName, algo, null, data, 0, data.length );
    }

    @Override
    public int readData(int type, int offset, byte[] buffer, int writeOffset,
                        int bytesToRead) throws PkiException {

        // The device reads into a temporary array of bytesToRead bytes, and only the count it
        // reports is copied out. For example, bytesToRead 100 with a result of 60 fills
        // buffer[writeOffset] to buffer[writeOffset + 59]. A result of zero or less copies nothing
        // and is returned as it is.
        byte[] readb = new byte[bytesToRead];
        int result = this.spi_device_handle.DeviceReadDataEx( type, offset,
                readb, readb.length );
        // A positive return value from the device is used as the number of bytes to copy into
        // buffer starting at writeOffset.
        if( result > 0 )
            System.arraycopy(readb, 0, buffer, writeOffset, result);

        return result;
    }

    @Override
    public void setTypeName(String name) {
        typeName = name;
    }

    @Override
    public void setVerifyPwdUIObject(PwdVerifier verifyObject) {
        // Takes effect at once. After this, keypairSign prompts before each signature and
        // privateKeyDecrypt uses the verifier's password.
        this.iVerifyPwd = verifyObject;
    }

    public byte[] sign(Certificate cert, int hash, Object oaep_label, byte[] data)
            throws PkiException {

        // An expired or not-yet-valid certificate is refused before the token is touched. The key
        // pair is then found by matching the certificate's PEM text against the cache.
        boolean isValidity = cert.isInValidity();
        if( !isValidity ){
            throw new PkiException("cert not in validity");
        }
        String keypairName = this.getKeyPairName( cert );
        if( keypairName == null || keypairName.length() == 0) {
            throw new NonExistentException("not find keypair.");
        }
        byte[] sig = this.keypairSign(keypairName, hash, data);
        if (sig != null)
            return sig;

        return null;
    }

    @Override
    public boolean unlockPwd(int pwdType, String oldPwd, String newPwd)
            throws UnsupportedException {
        // Only PIN type 1 can be unlocked. Both strings must be non-null, and a device result
        // other than 1 gives false instead of an exception.
        if (pwdType != 1)
          throw new UnsupportedException("unsupport unlock pwd");

        int result = this.spi_device_handle.DeviceUnlockPwd( pwdType,
                oldPwd.getBytes(), newPwd.getBytes() );

        if (result == 1)
          return true;

        return false;
    }

    public boolean update(){
        // A new handle is made on every call, and success means GetDeviceInfo returned 1. The
        // keypairNames cache is not changed here.
        spi_device_handle = new SPI_DEVICE_HANDLE(this.otgCosToken);
        int res = spi_device_handle.GetDeviceInfo();
        if( res == 1 )
            return true;
        return false;
    }

    @Override
    public boolean verifyPwd(int pwdType, String pwd) {
        // A missing handle, a null password or an empty one gives false without contacting the
        // token.
        if ((this.spi_device_handle == null) ||
                (pwd == null))
            return false;
        if (pwd.length() == 0)
            return false;

        int res_verify = this.spi_device_handle.DeviceVerifyPwd(pwdType,
                pwd.getBytes());
        return (1 == res_verify);
    }

    @Override
    public void writeData(int type, int offset, byte[] data)
            throws PkiException {
        // Any result from the device is dropped, so a failed write cannot be seen from here.
        this.spi_device_handle.DeviceWriteDataEx( type, offset, data );

    }


}
