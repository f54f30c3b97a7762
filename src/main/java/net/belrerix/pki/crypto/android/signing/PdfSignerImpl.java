/*
 * Signs PDF files and checks their signatures with PDFBox, handing the cryptographic work to a
 * PdfSigner and to SignedData. signPdf validates its arguments, loads the source document and
 * works out the visible-signature position with computeVisibleY. It then passes everything to
 * writeSignature, which sizes the signature slot with estimateSignatureSize and writes an
 * incremental update to the destination. isValid walks every signature field of a file, verifies
 * each signed value according to its sub-filter, and can pass each signer certificate to a
 * CertInstaller.
 */
package net.belrerix.pki.crypto.android.signing;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.SignedData;
import net.belrerix.pki.crypto.android.api.CertInstaller;
import net.belrerix.pki.crypto.android.api.KeyInstaller;
import net.belrerix.pki.crypto.android.pdf.PdfSigner;
import net.belrerix.pki.crypto.android.pdf.VisibleSignConfig;
import net.belrerix.pki.crypto.android.util.CertificateUtil;
import net.belrerix.pki.crypto.android.util.ErrorMessages;
import net.belrerix.pki.crypto.android.util.LogUtil2;
import net.belrerix.pki.crypto.android.util.StreamUtil;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;

public class PdfSignerImpl implements KeyInstaller {

    /**
     * Filter name written in place of Adobe.PPKLite when the signing certificate is SM2.
     */
    public static final COSName DOC_VERIFY_FILTER = COSName.getPDFName("CNCA.DocVerify");

    /**
     * Returns a new PDSignature set as the value of the named field. Returns null when the
     * document has no AcroForm or no field of that name. A field that already holds a signature
     * raises IllegalStateException. The cast assumes the named field is a signature field.
     */
    private PDSignature findSignatureField(PDDocument doc, String field) {
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm != null) {
            PDSignatureField signatureField = (PDSignatureField) acroForm.getField(field);
            if (signatureField != null) {
                // refuse to sign a field that already holds a signature
                if (signatureField.getSignature() != null) {
                    throw new IllegalStateException("The externalSignature field " + field + " is already signed.");
                }
            } else {
                return null;
            }
            PDSignature signature = new PDSignature();
            // append the signature object
            signatureField.getCOSObject().setItem(COSName.V, signature);
            return signature;
        }
        return null;
    }


    /**
     * Gives the number of bytes reserved for the signature contents. It starts at 8192 and adds
     * 4192 when a timestamp URL is set. Each non-null OCSP response adds its length plus 2048, and
     * each non-null CRL adds its length plus 4192. Example: a timestamp URL, one 1000-byte OCSP
     * response and no CRLs give 8192 + 4192 + 3048 = 15432.
     */
    public int estimateSignatureSize(List<byte[]> ocspResponses, List<byte[]> crls, String timestampUrl) {
        int estimatedSize = 8192;
        if (!TextUtils.isEmpty(timestampUrl)) {
            estimatedSize += 4192;
        }
        if (ocspResponses != null) {
            for (byte[] ocsp : ocspResponses) {
                if (ocsp == null) {
                    continue;
                }
                estimatedSize += ocsp.length + 2048;
            }
        }
        if (crls != null) {
            for (byte[] crl : crls) {
                if (crl == null) {
                    continue;
                }
                estimatedSize += crl.length + 4192;
            }
        }
        return estimatedSize;
    }

    public int computeVisibleY(PDDocument document, int page, int dstBottomMargin, int imageHeight) {
        // page is 1-based here and is shifted to PDFBox's 0-based page index.
        PDPage pdPage = document.getPage(page - 1);
        PDRectangle cropBox = pdPage.getCropBox();
        int height = (int) cropBox.getHeight();

        // When the crop box is shorter than the bottom margin, the margin itself is returned.
        // Otherwise the result is height minus margin minus image height. Example: an 842-unit
        // page, a 100 margin and an 80-high image give 842 - 100 - 80 = 662.
        if (height < dstBottomMargin) {
            return dstBottomMargin;
        }

        return height - dstBottomMargin - imageHeight;
    }

    public void writeSignature(OutputStream outputStream, String signatureName,
                               String externalSignature,
                               VisibleSignConfig visibleSignConfig,
                               PdfSigner pdfSigner,
                               PDDocument pdfDocument,
                               String tsaUrl,
                               boolean isSm2) throws IOException {
        SignatureOptions options = new SignatureOptions();

        PDSignature signature = null;

        // signPdf always passes a config, so every signPdf call takes this visible branch. A null
        // config from another caller produces an invisible signature.
        if (visibleSignConfig != null) {

            ByteArrayInputStream in = new ByteArrayInputStream(visibleSignConfig.getImage());

            PDVisibleSignDesigner visibleSig = new PDVisibleSignDesigner(pdfDocument, in, visibleSignConfig.getPage());

            visibleSig.adjustForRotation();

            // The designer's constructor has already read the image, so the stream can be closed
            // here.
            in.close();

            // The config's position and size are applied only for a new signature. When an
            // existing field is named, the designer keeps its own values.
            if (TextUtils.isEmpty(externalSignature)) {
                visibleSig
                        .xAxis(visibleSignConfig.getX())
                        .yAxis(visibleSignConfig.getY())
                        .height(visibleSignConfig.getHeight())
                        .width(visibleSignConfig.getWidth());
            }

            PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();

            signatureProperties
                    .signerName(signatureName)
                    .signerLocation(null)
                    .signatureReason("Belrerix PDf sign")
                    .page(visibleSignConfig.getPage())
                    .visualSignEnabled(true)
                    .setPdVisibleSignature(visibleSig);

            signatureProperties.buildSignature();

            options.setVisualSignature(signatureProperties.getVisibleSignature());
            // PDVisibleSigProperties holds the 1-based page, while SignatureOptions takes a
            // 0-based index.
            options.setPage(signatureProperties.getPage() - 1);
        }

        // Must be set before addSignature, because the contents space is reserved when the
        // signature is added. An estimate that is too small leaves no room for the encoded
        // signature.
        options.setPreferredSignatureSize(
                estimateSignatureSize(pdfSigner.getOcspResponses(),
                        pdfSigner.getCrls(),
                        tsaUrl));

        if (!TextUtils.isEmpty(externalSignature)) {
            signature = findSignatureField(pdfDocument, externalSignature);
            if (signature == null) {
                // options is closed here because this throw leaves before reaching the try whose
                // finally closes it.
                options.close();
                throw new IOException("没有此名称的域");
            }
        } else {
            signature = new PDSignature();
        }

        signature.setFilter(isSm2 ? DOC_VERIFY_FILTER : PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);

        signature.setName(signatureName);
        signature.setLocation(null);
        signature.setReason("Belrerix PDf sign");
        signature.setSignDate(Calendar.getInstance());

        try {
            // addSignature registers pdfSigner as the interface that produces the signature bytes.
            // saveIncremental appends the changes after the original bytes, so earlier signatures
            // keep covering their byte ranges.
            pdfDocument.addSignature(signature, pdfSigner, options);

            pdfDocument.saveIncremental(outputStream);
        } finally {
            options.close();
        }
    }

    @Override
    public void signPdf(String srcPath, byte[] image, String dstFilePath, Certificate certificate, String signPwd, List<byte[]> ocspResponses, List<byte[]> crls, String tsaUrl, int page, String externalSignature, int dstRight, int dstBottomMargin, int signatureWidth, int signatureHeight) throws PkiException {

        // All argument checks run before any file is opened, so a missing path or certificate
        // leaves the destination untouched.
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstFilePath)) {
            throw ErrorMessages.errorFromMessage("文件路径为空");
        }

        if (certificate == null) {
            throw ErrorMessages.errorFromMessage("证书为空");
        }

        CertificateUtil.checkValidity(certificate);
        CertificateServiceImpl certificateService = new CertificateServiceImpl();

        boolean isEcc = certificateService.isSm2(certificate);


        String signatureName = certificate.getSubjectCN();

        // The signer gets the PEM-encoded certificate and the signing password. OCSP responses and
        // CRLs are copied into new lists only when they are non-empty.
        PdfSigner pdfSigner = new PdfSigner(certificate.pemEncode(), signPwd, tsaUrl, true, true);

        if (ocspResponses != null && !ocspResponses.isEmpty()) {
            pdfSigner.setOcspResponses(new ArrayList<>(ocspResponses));
        }

        if (crls != null && !crls.isEmpty()) {
            pdfSigner.setCrls(new ArrayList<>(crls));
        }

        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        PDDocument document = null;
        try {
            inputStream = new FileInputStream(srcPath);

            document = PDDocument.load(inputStream);

            // The destination is opened only after the source loads, so an unreadable source
            // neither creates nor truncates it. Once opened, FileOutputStream truncates any
            // existing destination file.
            outputStream = new FileOutputStream(dstFilePath);

            int visibleY = computeVisibleY(document, page, dstBottomMargin, signatureHeight);

            writeSignature(outputStream, signatureName, externalSignature, new VisibleSignConfig(page, dstRight, visibleY, signatureWidth, signatureHeight, image), pdfSigner, document, tsaUrl, isEcc);

        } catch (IOException e) {
            LogUtil2.logThrowable("PdfSignImpl", e);
            // IOExceptions are logged and turned into a PkiException with the same message. The
            // document and both streams are closed quietly in finally.
            throw ErrorMessages.errorFromMessage(e.getMessage());
        } finally {
            StreamUtil.closeQuietly(document);
            StreamUtil.closeQuietly(outputStream);
            StreamUtil.closeQuietly(inputStream);
        }
    }

    @Override
    public boolean isValid(String filePath, int index) throws PkiException {
        // Runs the same check with no CertInstaller, so no certificates are handed out.
        return isValid(filePath, index, null);
    }

    public boolean isValid(String filePath, int index, CertInstaller certInstaller) throws PkiException {
        FileInputStream inputStream = null;
        PDDocument document = null;
        try {
            inputStream = new FileInputStream(filePath);

            document = PDDocument.load(inputStream);

            boolean isValid = true;

            List<PDSignature> signatureDictionaries = document.getSignatureDictionaries();

            // A document with no signature dictionaries is reported as an error rather than
            // returning false.
            if (signatureDictionaries.size() == 0) {
                throw ErrorMessages.errorFromMessage("PDF 没有签章");
            }

            List<PDSignatureField> signatureFields = document.getSignatureFields();
            for (int i = 0, len = signatureFields.size(); i < len; i++) {
                PDSignatureField signatureField = signatureFields.get(i);

                COSBase dictionary = signatureField.getCOSObject().getDictionaryObject(COSName.V);
                // Fields without a value are unsigned and are skipped.
                if (dictionary == null) continue;


                PDSignature pdSignature = new PDSignature((COSDictionary) dictionary);
                COSString signCertsObject = (COSString) pdSignature.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                byte[] signedContent = pdSignature.getSignedContent(new FileInputStream(filePath));

                // Reads the first ASN.1 object out of the Contents string and re-encodes it. This
                // drops the padding that follows the signature inside the reserved space.
                byte[] encoded = new ASN1InputStream(new ByteArrayInputStream(signCertsObject.getBytes())).readObject().getEncoded();
                String subFilter = pdSignature.getSubFilter();


                SignedData signedData = new SignedData(false);

                signedData.setVerifyValidity(false);

                signedData.setVerifyLevel(1);

                // Detached signatures are verified over the signed byte ranges, and the
                // certificate is installed under the field's fully qualified name.
                if ("adbe.pkcs7.detached".equals(subFilter)) {

                    signedData.detachedVerifyInit(encoded, 0, encoded.length);

                    signedData.detachedVerifyUpdate(signedContent, 0, signedContent.length);

                    signedData.detachedVerifyFinal();

                    if (certInstaller != null) {
                        certInstaller.installCertificate(signatureField.getFullyQualifiedName(), signedData.getSignCertificate(0));
                    }

                } else {
                    if ("adbe.pkcs7.sha1".equals(subFilter)) {
                        signedData.verifyInit();

                        byte[] attached = signedData.verifyUpdate(encoded, 0, encoded.length);

                        signedData.verifyFinal();

                        // The content recovered from the attached signature is compared with a
                        // digest of the signed byte ranges computed with hash id 8192. On a match,
                        // the certificate is installed under the signature's name rather than the
                        // field name.
                        byte[] hashed = Hash.computeHash(8192, signedContent);

                        if (!Arrays.equals(attached, hashed))
                            isValid = false;
                        else if (certInstaller != null)
                            certInstaller.installCertificate(pdSignature.getName(), signedData.getSignCertificate(0));
                    } else {
                        throw ErrorMessages.errorFromMessage("不支持该算法的验证");
                    }
                }


                signedData.free();
                // Only a digest mismatch in the sha1 branch clears isValid, and the first mismatch
                // stops the loop. Sub-filters other than the two handled raise an error.
                if (!isValid) break;
            }
            return isValid;
        } catch (IOException e) {
            throw new PkiException(e.getMessage());
        } finally {
            StreamUtil.closeQuietly(document);
            StreamUtil.closeQuietly(inputStream);
        }
    }

}
