package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

/**
 * The token drivers' own SM2 r || s to DER encoders (private, reached here by reflection: their callers take r and s
 * from the token, whose signatures are random) on the values that break a naive encoding.
 */
public class TokenSignatureDerTest {
    @Test
    public void driversEncodeRAndSAsStrictDer() throws Exception {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        Arrays.fill(r, 1, 32, (byte) 0x12); // a leading zero byte: the INTEGER is 31 bytes
        Arrays.fill(s, (byte) 0x9A); // the top bit set: the INTEGER needs a 0x00 in front
        byte[] der = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(new BigInteger(1, s)) }).getEncoded();
        Object[][] encoders = {
                { new net.belrerix.pki.longmaigm3000.ble.DEVICE(null, "GM3000"), "encodeECCSignature" },
                { new net.belrerix.pki.longmaigm3000.otg.DEVICE(null), "encodeECCSignature" },
                { new net.belrerix.pki.talbevel3000.tf.Gm3000Token(null), "encodeSignatureDer" },
                { new net.belrerix.pki.haitai.otg.SPI_DEVICE_HANDLE(null), "encodeECCSignature" },
                { new net.belrerix.pki.haikeyble.HaikeyDevice(null, "00:11:22:33:44:55"), "encodeECCSignature" },
                { new net.belrerix.pki.esbluetoothkey.SPI_DEVICE(null, "00:11:22:33:44:55", "ES"), "encodeECCSignature" },
                { new net.belrerix.pki.feitianbluetooth.FeiTianBluetoothDevice(), "encodeECCSignature" },
        };
        for (Object[] e : encoders) {
            Method m = e[0].getClass().getDeclaredMethod((String) e[1], byte[].class, byte[].class);
            m.setAccessible(true);
            byte[] got = (byte[]) m.invoke(e[0], r.clone(), s.clone());
            assertArrayEquals(e[0].getClass().getName(), der, got);
        }
    }
}
