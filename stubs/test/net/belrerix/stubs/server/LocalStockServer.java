// Stand-in for the stock-signing server, on 127.0.0.1: serves the sign-area config and the PDF, takes the signed PDF's upload (multipart) and checks its signatures.
package net.belrerix.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * One job of the given type: GET ValidStock/getSignArea?type= answers {type: config} (one sign step over the areas),
 * GET pdf gives the PDF (with authCode= when a code is set), POST upload takes merchantId, clientId and pdfFile and
 * answers status 200 only when every area is signed, every signature verifies over its byte range and the last one
 * covers the whole file. signed() holds, per area, the subject of its verified signer.
 */
public final class LocalStockServer implements Closeable {

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final HttpServer server;
    private final String type;
    private final byte[] pdf;
    private final String authCode;
    private final String[] areas;
    private final Map<String, String> signed = new ConcurrentHashMap<String, String>();

    public LocalStockServer(String type, byte[] pdf, String authCode, String... areas) throws Exception {
        this.type = type;
        this.pdf = pdf;
        this.authCode = authCode;
        this.areas = areas;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            int status = 200;
            byte[] reply;
            try {
                String path = ex.getRequestURI().getPath();
                String query = String.valueOf(ex.getRequestURI().getQuery());
                if (path.endsWith("/ValidStock/getSignArea") && query.contains("type=" + type)) {
                    reply = config().getBytes(StandardCharsets.UTF_8);
                } else if (path.endsWith("/pdf") && (authCode == null || query.contains("authCode=" + authCode))) {
                    reply = pdf;
                } else if (path.endsWith("/upload")) {
                    reply = check(read(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"))
                            .getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 403;
                    reply = "{\"status\":403,\"msg\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 500;
                reply = ("{\"status\":500,\"msg\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(status, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
            ex.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address the app reads the sign-area config from. */
    public String configUrl() {
        return url() + "ValidStock/getSignArea";
    }

    public String pdfUrl() {
        return url() + "pdf";
    }

    /** Area name to the subject of its verified signer, from the last upload. */
    public Map<String, String> signed() {
        return signed;
    }

    private String config() {
        StringBuilder names = new StringBuilder();
        for (String a : areas) {
            names.append(names.length() == 0 ? "" : ",").append("{\"name\":\"").append(a).append("\"}");
        }
        return "{\"" + type + "\":{\"postSignedPDFUrl\":\"" + url() + "upload\",\"successTips\":\"uploaded\",\"signAreas\":"
                + "[{\"area\":[" + names + "],\"needed\":true,\"createIfNotExit\":false,\"showTips\":\"sign the contract\"}]}}";
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            body.write(b);
        }
        return body.toByteArray();
    }

    private String check(byte[] body, String contentType) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int head = part.indexOf("\r\n\r\n");
            String value = head < 0 ? "" : part.substring(head + 4, part.length() - 2);
            if (part.contains("name=\"merchantId\"") && !value.equals(type)) {
                return "{\"status\":400,\"msg\":\"wrong type\"}";
            } else if (part.contains("name=\"pdfFile\"")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        signed.clear();
        try (PDDocument doc = PDDocument.load(file)) {
            int lastEnd = 0;
            for (PDSignatureField field : doc.getSignatureFields()) {
                PDSignature sig = field.getSignature();
                if (sig == null) {
                    continue;
                }
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(file)),
                        new ASN1InputStream(sig.getContents(file)).readObject().getEncoded());
                SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                        .iterator().next();
                boolean ok;
                try {
                    ok = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert));
                } catch (CMSException e) {
                    ok = false;
                }
                if (!ok) {
                    return "{\"status\":400,\"msg\":\"bad signature on " + field.getPartialName() + "\"}";
                }
                signed.put(field.getPartialName(), cert.getSubject().toString());
                int[] range = sig.getByteRange();
                lastEnd = Math.max(lastEnd, range[2] + range[3]);
            }
            if (!signed.keySet().containsAll(Arrays.asList(areas)) || lastEnd != file.length) {
                return "{\"status\":400,\"msg\":\"not signed: " + signed.keySet() + "\"}";
            }
        }
        return "{\"status\":200,\"msg\":\"ok\"}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
