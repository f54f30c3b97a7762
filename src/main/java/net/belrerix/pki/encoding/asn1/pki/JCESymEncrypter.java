/*
 * Encrypts or decrypts one buffer with a symmetric cipher chosen by the AlgorithmIdentifier OID.
 * cipher maps each supported OID to a JCA transformation and a key algorithm name for
 * SecretKeySpec. For CBC modes it also takes an IV, or RC2 parameters, from the identifier's
 * parameters. A Cipher is then obtained from the provider given at construction, or by default
 * lookup when none was given, and run in a single doFinal. Each call is independent, since no
 * cipher state is kept between calls.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
 * 实现 SymEncrypter 接口，对称加密实现类，支持如下算法：
 * des, 3des, aes-128, aes-192, aes-256, rc2, rc4, sm1, ssf33, sm4
 */
public final class JCESymEncrypter implements SymEncrypter {
    /**
     * Null means Cipher.getInstance is called without a provider name.
     */
    private String cipherProvider = null;

    public JCESymEncrypter() {
    }

    public JCESymEncrypter(String provider) {
        this.cipherProvider = provider;
    }

    /**
     * Reads the CBC IV from the algorithm parameters. An OctetString is used directly and an
     * undecoded Unknown is converted to one; a missing or differently typed parameter is rejected.
     */
    private byte[] getIV(AlgorithmIdentifier algo) throws PkiException {
        ASN1Object param = algo.getParam();
        if (param instanceof OctetString) {
            ;
        } else if (param instanceof Unknown) {
            param = param.to(OctetStringType.getInstance());
        } else {
            throw new PkiException("bad algorithm param");
        }
        return ((OctetString) param).getValue();
    }

    @Override
    public byte[] cipher(boolean encrypt, byte[] key, AlgorithmIdentifier algo, byte[] input, int offset, int inputLength)
            throws PkiException {
        String algoName = null;
        // From here on oid is reused to hold the key algorithm name given to SecretKeySpec, not
        // the OID.
        String oid = algo.getOid();
        // Set only when a concatenated RC4 key is built here, so the finally block wipes that copy
        // and never the caller's key array.
        boolean clearKey = false;
        AlgorithmParameterSpec params = null;
        byte[] IV;
        if (oid.equals("1.3.14.3.2.7")) {
            algoName = "DES/CBC/PKCS5Padding";
            oid = "DES";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("1.2.840.113549.3.7")) {
            // 3DES needs a 24-byte key, and the AES branches pin 16, 24 and 32 bytes to their
            // OIDs. DES, RC2, RC4 and the SM1/SSF33/SM4 branches leave any length check to the
            // cipher.
            if (key.length != 24) {
                throw new PkiException("3des's key length must be 24");
            }
            algoName = "DESede/CBC/PKCS5Padding";
            oid = "DESede";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("2.16.840.1.101.3.4.1.2")) {
            if (key.length != 16) {
                throw new PkiException("aes-128's key length must be 16");
            }
            algoName = "AES/CBC/PKCS5Padding";
            oid = "AES";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("2.16.840.1.101.3.4.1.22")) {
            if (key.length != 24) {
                throw new PkiException("aes-192's key length must be 24");
            }
            algoName = "AES/CBC/PKCS5Padding";
            oid = "AES";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("2.16.840.1.101.3.4.1.42")) {
            if (key.length != 32) {
                throw new PkiException("aes-256's key length must be 32");
            }
            algoName = "AES/CBC/PKCS5Padding";
            oid = "AES";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("1.2.840.113549.3.2")) {
            algoName = "RC2/CBC/PKCS5Padding";
            oid = "RC2";
            ASN1Object param = algo.getParam();
            if (param == null) {
                throw new PkiException("no rc2 algorithm param");
            }
            // The parameter is decoded as an RC2 CBC sequence; its effective key bits and IV both
            // go into RC2ParameterSpec.
            RC2CBCParameter rc2Param = new RC2CBCParameter((Sequence) param.to(RC2CBCParameter.getASN1Type()));
            int keyBits = rc2Param.getEffectiveKeyBits();
            IV = rc2Param.getIV();
            params = new RC2ParameterSpec(keyBits, IV);
        } else if (oid.equals("1.2.840.113549.3.4")) {
            // 参数为八位串时，将其附加到密钥之后；参数为空时直接使用密钥
            algoName = "RC4";
            oid = "RC4";
            ASN1Object rc4IV = algo.getParam();
            byte[] newKey = null;
            // Example: a 16-byte key with a 4-byte octet-string parameter gives a 20-byte RC4 key,
            // with the key bytes first and the parameter bytes after them.
            if (rc4IV instanceof Unknown) {
                Unknown iv = (Unknown) rc4IV;
                if (iv.getTagNumber() == 4) // 八位串
                {
                    rc4IV = rc4IV.to(OctetStringType.getInstance());
                    byte[] ivBytes = ((OctetString) rc4IV).getValue();
                    newKey = new byte[key.length + ivBytes.length];
                    System.arraycopy(key, 0, newKey, 0, key.length);
                    System.arraycopy(ivBytes, 0, newKey, key.length, ivBytes.length);
                    key = newKey;
                    clearKey = true;
                }
                else if (iv.getTagNumber() == 5) // NULL
                {
                    ;
                } else {
                    throw new PkiException("bad rc4 algorithm param");
                }
            } else if (rc4IV instanceof OctetString) {
                byte[] ivBytes = ((OctetString) rc4IV).getValue();
                newKey = new byte[key.length + ivBytes.length];
                System.arraycopy(key, 0, newKey, 0, key.length);
                System.arraycopy(ivBytes, 0, newKey, key.length, ivBytes.length);
                key = newKey;
                clearKey = true;
            } else if (rc4IV instanceof Null) {
                ;
            } else {
                throw new PkiException("bad rc4 algorithm param");
            }
        }
        else if (oid.equals("1.3.6.1.4.1.18760.8.1")) {
            algoName = "SM1/CBC/PKCS5Padding";
            oid = "SM1";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("1.3.6.1.4.1.18760.8.2")) {
            algoName = "SSF33/CBC/PKCS5Padding";
            oid = "SSF33";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        } else if (oid.equals("1.3.6.1.4.1.18760.8.3") || oid.equals("1.2.156.10197.1.104.1") || oid.equals("1.2.156.10197.1.104.2")) {
            algoName = "SM4/CBC/PKCS5Padding";
            oid = "SM4";
            IV = getIV(algo);
            params = new IvParameterSpec(IV);
        }
        else if (oid.equals("1.2.156.10197.1.102")) {
            // The ECB branches take no IV and no padding, so params stays null and the input
            // length must suit the cipher's block size.
            algoName = "SM1/ECB/NoPadding";
            oid = "SM1";
        }
        else if (oid.equals("1.2.156.10197.1.103")) {
            algoName = "SSF33/ECB/NoPadding";
            oid = "SSF33";
        }
        else if (oid.equals("1.2.156.10197.1.104")) {
            algoName = "SM4/ECB/NoPadding";
            oid = "SM4";
        } else {
            throw new PkiException("unknown algorithm");
        }

        try {
            Cipher c;
            if (cipherProvider != null) {
                c = Cipher.getInstance(algoName, cipherProvider);
            } else {
                c = Cipher.getInstance(algoName);
            }
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            // params is null for RC4 and the ECB modes, which are initialised with the key alone.
            if (params == null) {
                c.init(opmode, new SecretKeySpec(key, oid));
            } else {
                c.init(opmode, new SecretKeySpec(key, oid), params);
            }
            // Only input[offset, offset+inputLength) is processed, in one call; for the PKCS5
            // modes padding is added on encrypt and checked and removed on decrypt.
            return c.doFinal(input, offset, inputLength);
        } catch (NoSuchAlgorithmException e1) {
            // Each JCA exception becomes a PkiException that carries only the message text,
            // without the cause.
            throw new PkiException("NoSuchAlgorithmException: " + e1.getMessage());
        } catch (InvalidKeyException e1) {
            throw new PkiException("InvalidKeyException: " + e1.getMessage());
        } catch (NoSuchPaddingException e1) {
            throw new PkiException("NoSuchPaddingException: " + e1.getMessage());
        } catch (IllegalBlockSizeException e1) {
            throw new PkiException("IllegalBlockSizeException: " + e1.getMessage());
        } catch (BadPaddingException e1) {
            throw new PkiException("BadPaddingException: " + e1.getMessage());
        } catch (NoSuchProviderException e1) {
            throw new PkiException("NoSuchProviderException: " + e1.getMessage());
        } catch (InvalidAlgorithmParameterException e1) {
            throw new PkiException("InvalidAlgorithmParameterException: " + e1.getMessage());
        } finally {
            // 清除拼接后的临时密钥
            if (clearKey) {
                // Runs on success and on every failure, so the temporary RC4 key never outlives
                // the call.
                Arrays.fill(key, (byte) 0);
            }
        }
    }

}
