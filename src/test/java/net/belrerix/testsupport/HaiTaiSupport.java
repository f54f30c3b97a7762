/*
 * Registers a fake USB token with Robolectric and gives tests independent Bouncy Castle checks of
 * what the token returns. plugOtg adds a device whose bulk transfers are routed, by its device
 * path, to a link that answers from the token. publicKey reads the key from a DER certificate and
 * feeds verify, encrypt and sm2E. encrypt picks SM2 for any EC key and RSA for every other key.
 */
package net.belrerix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

import net.belrerix.stubs.haitai.HaiTaiUsbLink;
import net.belrerix.stubs.token.SoftToken;
import net.belrerix.stubs.token.TokenCrypto;
import net.belrerix.stubs.usb.ShadowUsbBulkConnection;

/** Plugs emulated HaiTai tokens into Robolectric's USB service and checks their results with JCA. */
public final class HaiTaiSupport {
    private HaiTaiSupport() {
    }

    /** A USB device (one interface, a bulk IN and a bulk OUT endpoint) with permission granted, answered by the token. */
    public static void plugOtg(Context ctx, int vid, int pid, final SoftToken token) {
        UsbInterface intf = new UsbInterface(0, 0, "bulk", 0xFF, 0, 0);
        // 0x81 has the direction bit set, so it is IN endpoint 1, while 0x02 is OUT endpoint 2;
        // both carry 64-byte bulk packets.
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[] {intf});
        // The path keys both the USB manager's device and the bulk link attached below; pid 785
        // gives 785 % 90 = 65, so "/dev/bus/usb/001/075". Tokens whose pids agree modulo 90 share
        // a path.
        String name = "/dev/bus/usb/001/0" + (10 + pid % 90);
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "HaiTai", "HaiKey", "1.0",
                new UsbConfiguration[] {config}, token.serial(), false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Every package asking for the serial gets the token's own serial, the
                        // same one set on the builder.
                        return token.serial();
                    }
                });
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        ShadowUsbBulkConnection.attach(name, new HaiTaiUsbLink(token));
    }

    public static PublicKey publicKey(byte[] certDer) throws Exception {
        return CertificateFactory.getInstance("X.509", TokenCrypto.BC)
                .generateCertificate(new ByteArrayInputStream(certDer)).getPublicKey();
    }

    public static boolean verify(String alg, byte[] certDer, byte[] data, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, TokenCrypto.BC);
        s.initVerify(publicKey(certDer));
        s.update(data);
        return s.verify(sig);
    }

    /** RSA PKCS#1 v1.5, or SM2 in the app's raw form C1 || C2 || C3, to the certificate's key. */
    public static byte[] encrypt(byte[] certDer, byte[] plain) throws Exception {
        PublicKey k = publicKey(certDer);
        if (k instanceof ECPublicKey) {
            SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C2C3);
            e.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(k), new SecureRandom()));
            return e.processBlock(plain, 0, plain.length);
        }
        // Any key that is not EC lands here and is used as an RSA key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", TokenCrypto.BC);
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(plain);
    }

    /** e = SM3(Z || message), Z over the default user id 1234567812345678 (GM/T 0003). */
    public static byte[] sm2E(byte[] certDer, byte[] message) throws Exception {
        ECPublicKey k = (ECPublicKey) publicKey(certDer);
        SM3Digest d = new SM3Digest();
        byte[] id = "1234567812345678".getBytes("US-ASCII");
        d.update((byte) 0);
        // The user id length goes in as a two-byte bit count: 16 bytes are 128 bits, so the high
        // byte is 0 and the low byte 128.
        d.update((byte) (id.length * 8));
        d.update(id, 0, id.length);
        // Z covers the curve's a and b, the base point's x and y, then the public key's x and y,
        // each written as exactly 32 bytes.
        BigInteger[] v = {TokenCrypto.SM2_CURVE.getCurve().getA().toBigInteger(),
                TokenCrypto.SM2_CURVE.getCurve().getB().toBigInteger(),
                TokenCrypto.SM2_CURVE.getG().getAffineXCoord().toBigInteger(),
                TokenCrypto.SM2_CURVE.getG().getAffineYCoord().toBigInteger(), k.getW().getAffineX(), k.getW().getAffineY()};
        for (BigInteger x : v) {
            d.update(TokenCrypto.fixed(x, 32), 0, 32);
        }
        byte[] z = new byte[32], e = new byte[32];
        d.doFinal(z, 0);
        // doFinal resets the SM3 digest, so the same object next hashes Z followed by the message
        // to give e.
        d.update(z, 0, 32);
        d.update(message, 0, message.length);
        d.doFinal(e, 0);
        return e;
    }
}
