package net.belrerix.pki.crypto.android.api;

import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.PkiException;

public interface KeyInstaller {
    /**
     * Signs the PDF at srcPath with the certificate's key and a visible signature image, writing
     * the result to dstFilePath.
     */
    void signPdf(String srcPath, byte[] image, String dstFilePath, Certificate certificate, String signPwd,  List<byte[]> ocspResponses,  List<byte[]> crls, String tsaUrl, int page, String externalSignature, int dstRight,  int dstBottomMargin,  int signatureWidth,  int signatureHeight) throws PkiException;

    boolean isValid(String filePath, int index) throws PkiException;
}
