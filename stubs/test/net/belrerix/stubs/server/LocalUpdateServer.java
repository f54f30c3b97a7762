// Stand-in for the software update server: answers an update request (XML) with a reply signed as CMS SignedData (Base64), and serves the APK.
package net.belrerix.stubs.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * A request whose softwareItem version is older than the offered one gets responsesCode 0 with the
 * version, the APK's address (this server), its SHA-256 and a hex-encoded description; any other gets
 * code 8. A request without a body (a GET) gets the APK. With tamper set, the signed reply's address
 * is altered after signing, as a man in the middle would.
 */
public final class LocalUpdateServer extends LocalServer {

    private final X509Certificate cert;
    private final PrivateKey key;
    private final String version;
    private final byte[] apk;
    public volatile boolean tamper;

    public LocalUpdateServer(X509Certificate cert, PrivateKey key, String version, byte[] apk) throws Exception {
        super("text/plain");
        this.cert = cert;
        this.key = key;
        this.version = version;
        this.apk = apk;
    }

    @Override
    byte[] answer(byte[] request) throws Exception {
        if (request.length == 0) {
            return apk;
        }
        String installed = XPathFactory.newInstance().newXPath().evaluate("//softwareItem/version",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request)));
        String xml = newer(version, installed)
                ? "<softwareUpdateResponse><responsesCode>0</responsesCode><version>" + version + "</version><url>" + url()
                        + "update.apk</url><fileSize>" + apk.length + "</fileSize><hashValue>"
                        + Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(apk)) + "</hashValue><algorithm>SHA-256"
                        + "</algorithm><description>" + Hex.toHexString(("Version " + version).getBytes(StandardCharsets.UTF_8))
                        + "</description></softwareUpdateResponse>"
                : "<softwareUpdateResponse><responsesCode>8</responsesCode><msg>up to date</msg></softwareUpdateResponse>";
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(sigAlg(key), key, cert));
        g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        byte[] signed = g.generate(new CMSProcessableByteArray(xml.getBytes(StandardCharsets.UTF_8)), true).getEncoded();
        if (tamper) {
            signed = new String(signed, StandardCharsets.ISO_8859_1).replace("update.apk", "tamper.apk").getBytes(StandardCharsets.ISO_8859_1);
        }
        return Base64.getEncoder().encode(signed);
    }

    private static boolean newer(String offered, String installed) {
        String[] a = offered.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
