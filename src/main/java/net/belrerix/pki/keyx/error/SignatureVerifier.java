/*
 * Verifies PKCS-style signed data through SignedData and returns a VerifyResult holding the
 * content and each signer's certificate in PEM. In attached mode the content is extracted while
 * verifying. In detached mode the given content is streamed against the separate signature.
 * Verification failures propagate as PkiException or IOException instead of being recorded in the
 * result.
 */
package net.belrerix.pki.keyx.error;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.belrerix.pki.SignedData;
import net.belrerix.pki.PkiException;

public class SignatureVerifier {
    /**
     * When isDetached, signedData is the detached signature and content the signed content.
     * Otherwise signedData holds the signed data with its content embedded, and content is
     * ignored.
     */
    public static VerifyResult verify(boolean isDetached, byte[] signedData, byte[] content) throws IOException, PkiException {
        String[] certs;
        byte[] data;
        if (isDetached) {
            data = content;

            ByteArrayInputStream contentInputStream = new ByteArrayInputStream(data);
            try {
                // Verification failures propagate; the returned data is content unchanged.
                certs = verifyDetached(signedData, contentInputStream);
            } finally {
                try {
                    contentInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ByteArrayInputStream contentInputStream = new ByteArrayInputStream(signedData);
            ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
            try {
                certs = verifyStream(contentInputStream, contentOutputStream);
                data = contentOutputStream.toByteArray();
            } finally {
                try {
                    contentOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    contentInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Signed is true only when at least one signer certificate came back. Status is always 0
        // here, because failures never reach this point. For example, two signers give two PEM
        // strings and signed=true.
        VerifyResult verifyResult = new VerifyResult();
        if (certs.length == 0) {
            verifyResult.setSigned(false);
        } else {
            verifyResult.setSigned(true);
        }
        verifyResult.setStatus(0);
        verifyResult.setData(data);
        verifyResult.setCertificates(certs);
        return verifyResult;
    }

    /**
     * SignedData must be used in the order verifyInit, verifyUpdate for each chunk, then
     * verifyFinal. Each update returns the content bytes it recovered, which are written to the
     * output, so after the loop the output holds the embedded content.
     */
    private static String[] verifyStream(InputStream contentInputStream, OutputStream contentOutputStream) throws IOException, PkiException {
        SignedData signedData = new SignedData(false);
        signedData.verifyInit();

        int len = 0;
        byte[] buffer = new byte[1024];
        while ((len = contentInputStream.read(buffer)) > 0) {
            byte[] verifyData = signedData.verifyUpdate(buffer, 0, len);
            contentOutputStream.write(verifyData);
        }
        signedData.verifyFinal();

        String certs[];
        if (signedData.getSignerCount() > 0) {
            certs = new String[signedData.getSignerCount()];
            for (int i = 0; i < signedData.getSignerCount(); i++) {
                certs[i] = signedData.getSignCertificate(i).pemEncode();
            }
        } else {
            certs = new String[0];
        }
        return certs;
    }

    /**
     * Follows the same init, update, final order as verifyStream, but starts from the detached
     * signature and only feeds it content bytes; nothing is written out.
     */
    private static String[] verifyDetached(byte[] detachedSignature, InputStream detachedDataStream) throws IOException, PkiException {
        SignedData signedData = new SignedData(false);
        signedData.detachedVerifyInit(detachedSignature);

        int len = 0;
        byte[] buffer = new byte[1024];
        while ((len = detachedDataStream.read(buffer)) > 0) {
            signedData.detachedVerifyUpdate(buffer, 0, len);
        }
        signedData.detachedVerifyFinal();

        String certs[];
        if (signedData.getSignerCount() > 0) {
            certs = new String[signedData.getSignerCount()];
            for (int i = 0; i < signedData.getSignerCount(); i++) {
                certs[i] = signedData.getSignCertificate(i).pemEncode();
            }
        } else {
            certs = new String[0];
        }
        return certs;
    }
}
