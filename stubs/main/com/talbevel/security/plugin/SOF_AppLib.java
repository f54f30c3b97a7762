// Stand-in for the mToken SOF SDK, which can't be had: answers through the in-memory software token.
package com.talbevel.security.plugin;

import com.talbevel.security.plugin.base.ECCPublicKeyBlob;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import net.belrerix.stubs.token.Application;
import net.belrerix.stubs.token.Container;
import net.belrerix.stubs.token.Container.Usage;
import net.belrerix.stubs.token.DataFile;
import net.belrerix.stubs.token.Pin;
import net.belrerix.stubs.token.TokenException;
import net.belrerix.stubs.token.TokenCrypto;

/**
 * The SDK's calls on one application. Return values and errors as in SOF_DeviceLib. A key spec of 1
 * is the sign key pair, any other the exchange (encryption) one; PIN type 1 is the user PIN, 0 the
 * SO PIN. Containers are of type 1 (RSA) or 2 (SM2), key lengths in bits.
 */
public class SOF_AppLib {
    private final Application app;

    SOF_AppLib(Application app) {
        this.app = app;
    }

    private static Usage usage(int keySpec) {
        return keySpec == 1 ? Usage.SIGN : Usage.ENC;
    }

    private static int put(byte[] value, byte[] out, int[] outLen) {
        if (value.length > out.length) {
            return SOF_DeviceLib.failed(TokenException.WRONG_LENGTH);
        }
        System.arraycopy(value, 0, out, 0, value.length);
        outLen[0] = value.length;
        return SOF_DeviceLib.done();
    }

    public int SOF_EnumContainers(List<String> names) {
        for (Container c : app.containers()) {
            names.add(c.name());
        }
        return SOF_DeviceLib.done();
    }

    public int SOF_GetContainerInfo(String name, int[] type, int[] signKeyLen, int[] exchKeyLen, int[] signCertFlag,
            int[] exchCertFlag) {
        try {
            Container c = app.container(name);
            type[0] = c.type();
            signKeyLen[0] = c.keyBits(Usage.SIGN);
            exchKeyLen[0] = c.keyBits(Usage.ENC);
            signCertFlag[0] = c.certificate(Usage.SIGN) == null ? 0 : 1;
            exchCertFlag[0] = c.certificate(Usage.ENC) == null ? 0 : 1;
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /** The DER certificate of the slot. */
    public int SOF_ExportUserCert(String name, int keySpec, byte[] cert, int[] certLen) {
        try {
            byte[] der = app.container(name).certificate(usage(keySpec));
            if (der == null) {
                return SOF_DeviceLib.failed(TokenException.NOT_FOUND);
            }
            return put(der, cert, certLen);
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /**
     * An SM2 key as ECCPublicKeyBlob (132 bytes); an RSA key as the RSA public key blob: algorithm id
     * 0x00010000 and bit length (little-endian), the modulus right-aligned in 256 bytes and the
     * exponent in 4 (big-endian), 268 bytes.
     */
    public int SOF_ExportPublicKeyBlob(String name, int keySpec, byte[] blob, int[] blobLen) {
        try {
            PublicKey k = app.container(name).publicKey(usage(keySpec));
            if (k == null) {
                return SOF_DeviceLib.failed(TokenException.NOT_FOUND);
            }
            if (k instanceof ECPublicKey) {
                ECPublicKey ec = (ECPublicKey) k;
                return put(new ECCPublicKeyBlob(256, TokenCrypto.fixed(ec.getW().getAffineX(), 32),
                        TokenCrypto.fixed(ec.getW().getAffineY(), 32)).getEncode(), blob, blobLen);
            }
            RSAPublicKey rsa = (RSAPublicKey) k;
            ByteBuffer b = ByteBuffer.allocate(268).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0x00010000).putInt(rsa.getModulus().bitLength());
            b.put(TokenCrypto.fixed(rsa.getModulus(), 256)).put(TokenCrypto.fixed(rsa.getPublicExponent(), 4));
            return put(b.array(), blob, blobLen);
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /** The hash codes the callers map their signature algorithms to. */
    private static ASN1ObjectIdentifier hashOid(int hashAlg) throws TokenException {
        switch (hashAlg) {
            case 1: return GMObjectIdentifiers.sm3;
            case 2: return OIWObjectIdentifiers.idSHA1;
            case 4: return NISTObjectIdentifiers.id_sha256;
            case 0x81: return PKCSObjectIdentifiers.md5;
            case 0x82: return NISTObjectIdentifiers.id_sha384;
            case 0x83: return NISTObjectIdentifiers.id_sha512;
            default: throw new TokenException(TokenException.NOT_SUPPORTED, "hash algorithm " + hashAlg);
        }
    }

    /**
     * Signs a hash. RSA: PKCS#1 v1.5 over the DigestInfo of hashAlg and the hash. SM2: over the hash
     * as e, giving the 128-byte signature blob, r and s each right-aligned in 64 bytes.
     */
    public int SOF_SignData(String name, int keySpec, int hashAlg, byte[] data, int dataLen, byte[] sign, int[] signLen) {
        try {
            Container c = app.container(name);
            byte[] hash = Arrays.copyOf(data, dataLen);
            if (c.type() == Container.RSA) {
                return put(c.signPkcs1(usage(keySpec), TokenCrypto.digestInfo(hashOid(hashAlg), hash)), sign, signLen);
            }
            byte[] rs = c.signSm2(usage(keySpec), hash);
            byte[] blob = new byte[128];
            System.arraycopy(rs, 0, blob, 32, 32);
            System.arraycopy(rs, 32, blob, 96, 32);
            return put(blob, sign, signLen);
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /**
     * RSA: a PKCS#1 v1.5 ciphertext. SM2: the cipher blob, x and y each right-aligned in 64 bytes,
     * the 32-byte hash, the ciphertext length (4 bytes, little-endian) and the ciphertext.
     */
    public int SOF_PrivateDecrypt(String name, int keySpec, byte[] in, int inLen, byte[] out, int[] outLen) {
        try {
            Container c = app.container(name);
            if (c.type() == Container.RSA) {
                return put(c.decryptPkcs1(usage(keySpec), Arrays.copyOf(in, inLen)), out, outLen);
            }
            int len = inLen < 164 ? -1 : ByteBuffer.wrap(in, 160, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (len < 0 || 164 + len > inLen) {
                return SOF_DeviceLib.failed(TokenException.WRONG_DATA);
            }
            byte[] raw = new byte[97 + len];
            raw[0] = 4;
            System.arraycopy(in, 32, raw, 1, 32);
            System.arraycopy(in, 96, raw, 33, 32);
            System.arraycopy(in, 128, raw, 65, 32);
            System.arraycopy(in, 164, raw, 97, len);
            return put(c.decryptSm2(usage(keySpec), raw), out, outLen);
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /** Verifies a PIN; retryCount gets the tries left. */
    public int SOF_Login(int type, String pin, int[] retryCount) {
        try {
            Pin p = app.pin(type);
            try {
                p.verify(pin);
            } finally {
                retryCount[0] = p.remaining();
            }
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_ChanegPassWd(int type, String oldPin, String newPin, int[] retryCount) {
        try {
            Pin p = app.pin(type);
            try {
                p.change(oldPin, newPin);
            } finally {
                retryCount[0] = p.remaining();
            }
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /** Sets a new user PIN with the SO PIN; retryCount gets the SO PIN's tries left. */
    public int SOF_UnblockPIN(String soPin, String newUserPin, int[] retryCount) {
        try {
            Pin so = app.pin(Application.SO);
            try {
                app.unblock(soPin, newUserPin);
            } finally {
                retryCount[0] = so.remaining();
            }
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    /** The maximum and remaining tries of a PIN and whether it is blocked (1) or not (0). */
    public int SOF_GetPINInfo(int type, int[] maxRetryCount, int[] remainRetryCount, int[] blocked) {
        try {
            Pin p = app.pin(type);
            maxRetryCount[0] = p.max();
            remainRetryCount[0] = p.remaining();
            blocked[0] = p.isBlocked() ? 1 : 0;
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_EnumFiles(List<String> names) {
        for (DataFile f : app.files()) {
            names.add(f.name());
        }
        return SOF_DeviceLib.done();
    }

    /** Creates a file of size bytes; the rights are DataFile's (0xFF anyone, 0x10 user, 0x01 SO, 0 never). */
    public int SOF_CreaterFile(String name, int size, int readRight, int writeRight) {
        try {
            app.createFile(name, size, readRight, writeRight);
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_DeleteFile(String name) {
        try {
            app.deleteFile(name);
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_ReadFile(String name, int offset, int length, byte[] data) {
        try {
            byte[] read = app.file(name).read(offset, length);
            if (read.length > data.length) {
                return SOF_DeviceLib.failed(TokenException.WRONG_LENGTH);
            }
            System.arraycopy(read, 0, data, 0, read.length);
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_WriteFile(String name, int offset, byte[] data, int length) {
        try {
            app.file(name).write(offset, Arrays.copyOf(data, length));
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }

    public int SOF_GetFileInfo(String name, int[] size, int[] readRight, int[] writeRight) {
        try {
            DataFile f = app.file(name);
            size[0] = f.size();
            readRight[0] = f.readRight();
            writeRight[0] = f.writeRight();
            return SOF_DeviceLib.done();
        } catch (TokenException e) {
            return SOF_DeviceLib.failed(e.sw());
        }
    }
}
