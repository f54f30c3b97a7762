/*
 * Runs one SCVP certificate validation exchange over HTTP for a single certificate and keeps the
 * answer for later queries. Chained setters fill configuration fields. getStatus then builds a
 * query from those fields, optionally signs it, and posts it. It accepts only a signed-data
 * response from the configured server certificate, and checks nonce, requestor text, request
 * reference and the single reply against the request. The reply, its status and the returned
 * validation policy are stored in fields, so getCertPath, getRevInfo and getValidationPolicy are
 * meaningful only after getStatus succeeds; setCert, and setSCVPServerCert for signed responses,
 * must come first.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.EncapsulatedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedDataBuilder;
import net.belrerix.pki.encoding.asn1.pki.cms.Signer;

public class HttpSCVPVerifyCert {
	/**
	 * Source of nonce bytes, used both by setNonceLength and by each request build.
	 */
	private SecureRandomGenerator randGenerator;
	/**
	 * Together with onlyGetStatus this picks the value passed to setPkcDPV, and it gates
	 * getRevInfo.
	 */
	private boolean verifyRevoke;
	/**
	 * When true, getCertPath and getRevInfo refuse to read want-backs.
	 */
	private boolean onlyGetStatus;
	private boolean fullRequestInResponse;
	private boolean responseValidationPolByRef;
	private boolean protectResponse;
	private boolean cachedResponse;
	/**
	 * Needed whenever the response is signed data: the signature is verified against it and the
	 * embedded signer certificate must equal it.
	 */
	private X509Certificate scvpServerCert;
	private IHttp http;
	private Hashable hasher;
	private String hashAlgorithm;
	private AlgorithmIdentifier signAlgorithm;

	private X509Certificate cert;
	private ValidationPolicy validationPolicy;
	private Date validationTime;
	/**
	 * Null means no nonce is sent; once set it holds the most recent request's nonce, and only its
	 * length carries into the next request.
	 */
	private byte[] nonce;
	private Verifible verifier;

	/**
	 * Set by a successful getStatus from the response and read back by getValidationPolicy.
	 */
	private ValidationPolicy respValidationPolicy;
	/**
	 * Reply status of the last accepted reply; getCertPath and getRevInfo compare it with
	 * CertReply.SUCCESS.
	 */
	private int status;
	private CertReply certReply;

	/**
	 * Defaults ask for revocation checking with status only, and set no nonce, no server
	 * certificate and no certificate to check, so setCert must be called before getStatus.
	 */
	public HttpSCVPVerifyCert() {
		randGenerator = JCESecureRandomGenerator.getInstance();
		http = new SimpleHttp();
		verifyRevoke = true;
		onlyGetStatus = true;
		hasher = new JCEHasher();
		fullRequestInResponse = false;
		responseValidationPolByRef = true;
		protectResponse = true;
		cachedResponse = true;
		verifier = new JCEVerifier();
	}

	/**
	 * Copies each entry of the decoded collection, in order, onto the end of the caller's list.
	 */
	private void addRevocationInfo(ArrayList<RevocationInfo> revocationInfos,
			RevocationInfos infos) {
		int size = infos.size();
		for (int i = 0; i < size; i++) {
			revocationInfos.add(infos.get(i));
		}
	}

	/**
	 * The nonce must be present in both messages or in neither; when present, the bytes are
	 * compared by content with Arrays.equals.
	 */
	private void checkNonce(CVRequest req, CVResponse cvResp)
			throws PkiException {
		byte[] nonce = req.getRequestNonce();
		byte[] responseNonce = cvResp.getRespNonce();

		if (nonce != null) {
			if (responseNonce == null) {
				throw new PkiException(
						"request has nonce,but response has not");
			}
			if (!Arrays.equals(nonce, responseNonce)) {
				throw new PkiException("nonce mismatch");
			}
		} else {
			if (responseNonce != null) {
				throw new PkiException(
						"request has not nonce,but response has");
			}
		}
	}

	/**
	 * An absent reference is accepted; a present one must pass RequestReference.match against the
	 * request using this object's hasher.
	 */
	private void checkRequestRef(CVRequest req, CVResponse cvResp)
			throws PkiException {
		RequestReference requestRef = cvResp.getRequestRef();
		if (requestRef != null) {
			if (!requestRef.match(req, hasher))
				throw new PkiException("RequestRef mismatch");
		}
	}

	/**
	 * Unlike the nonce, a response that leaves out requestor text is accepted even when the
	 * request had some; only a differing text, or text the request never sent, is rejected.
	 */
	private void checkRequestorText(CVRequest req, CVResponse cvResp)
			throws PkiException {
		String requestorText = req.getRequestorText();
		String responseRequestorText = cvResp.getRequestorText();
		if (requestorText != null) {
			if (responseRequestorText != null) {
				if (!requestorText.equals(responseRequestorText)) {
					throw new PkiException("requestorText mismatch");
				}
			}
		} else {
			if (responseRequestorText != null) {
				throw new PkiException(
						"request has not requestorText,but response has");
			}
		}
	}

	/**
	 * The body is accepted only if the reported content type equals the response media type
	 * exactly, so a missing type or one with extra parameters also fails.
	 */
	private byte[] getHttpResp(String url, byte[] reqData) throws IOException,
			PkiException {
		byte[] respData = http.postData(url,
				"application/scvp-cv-request", reqData, 0, reqData.length);
		if (!"application/scvp-cv-response".equals(http.getRespContentType()))
			throw new PkiException("bad resp content type:"
					+ http.getRespContentType());

		return respData;
	}

	/**
	 * Wraps the unsigned request in a ContentInfo under the same content type that signReq gives
	 * the signed form, then DER-encodes it.
	 */
	private byte[] getSCVPReqEncode(CVRequest req) throws ASN1Exception {
		ContentInfo conInfo = new ContentInfo("1.2.840.113549.1.9.16.1.10",
				req.getASN1Object());
		return conInfo.getASN1Object().encode();
	}

	/**
	 * Only the signed-data branch returns; an AuthenticatedData wrapper or any other content type
	 * ends in an exception, so an unprotected response is never accepted.
	 */
	private CVResponse getSCVPResp(String url, byte[] reqData)
			throws IOException, PkiException {
		byte[] respData = getHttpResp(url, reqData);

		ContentInfo contentInfo = ContentInfo.decode(respData);
		if (contentInfo.getContentType().equals("1.2.840.113549.1.7.2")) {
			// 签名包
			if (scvpServerCert == null) {
				throw new PkiException(
						"no scvpServerCert,please setSCVPServerCert first");
			}

			// The full response bytes are decoded again as SignedData; the ContentInfo above
			// served only to read the type.
			SignedData signedData = new SignedData(respData);
			if (signedData.isDetached()) {
				throw new PkiException("detached signeddata");
			}

			// Exactly one signer is required, so index 0 below always addresses it.
			if (signedData.getSignerInfoCount() != 1) {
				throw new PkiException("to much signerinfo");
			}

			if (!signedData.verify(0, verifier, hasher, scvpServerCert)) {
				throw new PkiException("verify signeddata fail");
			}

			// The signature check alone does not tie the signer to the server, so the embedded
			// signing certificate must also equal the configured one.
			X509Certificate x509Certificate = signedData.getSignCert(0);
			if (!x509Certificate.equals(scvpServerCert)) {
				throw new PkiException("sign cert is not scvpServerCert");
			}

			if (!signedData.hasSigningCertificateAttribute(0)
					&& !signedData.hasSigningCertificateV2Attribute(0)) {
				throw new PkiException(
						"no SigningCertificateAttribute or SigningCertificateV2Attribute");
			}

			EncapsulatedContentInfo encapsulatedContentInfo = signedData
					.getEncapContentInfo();
			// The signed content must carry the CVResponse content type before its bytes are
			// decoded.
			if (!encapsulatedContentInfo.getContentType().equals(
					"1.2.840.113549.1.9.16.1.11")) {
				throw new PkiException("tbs not CVResponse");
			}

			return CVResponse.decode(encapsulatedContentInfo.getTbs());
		} else if (contentInfo.getContentType().equals(
				"1.2.840.113549.1.9.16.1.2")) {
			throw new PkiException("unsupport AuthenticatedData");
		} else {
			throw new PkiException("not protected CVResponse");
		}
	}

	/**
	 * Checks run in order: status code, nonce, requestor text, request reference, then the reply
	 * list. The certReply, status and policy fields change only after all pass, so a failed call
	 * leaves the previous results in place.
	 */
	private int getStatus(CVRequest req, CVResponse cvResp) throws PkiException {
		// 检查响应
		ResponseStatus resStatus = cvResp.getResponseStatus();
		int statusCode = resStatus.getStatusCode();
		// Status codes 0 and 1 continue; any other value throws with its text from
		// HttpSCVPGetCertPath and any server error message appended.
		if (statusCode != 0 && statusCode != 1) {
			String errorString = "response fail,return statusCode:"
					+ HttpSCVPGetCertPath.getResponseStatusString(statusCode);
			String errorMessage = resStatus.getErrorMessage();
			if (errorMessage != null) {
				errorString += " errorMessage:" + errorMessage;
			}
			throw new PkiException(errorString);
		}

		checkNonce(req, cvResp);
		checkRequestorText(req, cvResp);
		checkRequestRef(req, cvResp);

		ReplyObjects replyObjects = cvResp.getReplyObjects();
		if (replyObjects == null)
			throw new PkiException("no replyObjects");

		int size = replyObjects.size();
		// Exactly one reply is expected, matching the single certificate added to the query.
		if (size != 1)
			throw new PkiException("bad replyObject count:" + size);

		CertReply certReply = replyObjects.get(0);
		if (!certReply.getCert().match(cert, hasher))// 判断是否是要验证的证书响应
			throw new PkiException("no match cert");

		this.certReply = certReply;
		status = certReply.getReplyStatus();
		respValidationPolicy = cvResp.getRespValidationPolicy();
		return status;
	}

	/**
	 * 生成SCVP请求
	 */
	private CVRequest getUnprotectedSCVPReq() throws PkiException {
		/* 产生query */
		QueryBuilder queryBuilder = QueryBuilder.getInstance();
		// Each flag pair gives one value: revocation on with status only gives 3, revocation on
		// otherwise gives 4, revocation off with status only gives 2, revocation off otherwise
		// gives 5.
		queryBuilder.setPkcDPV(verifyRevoke ? (onlyGetStatus ? 3 : 4)
				: (onlyGetStatus ? 2 : 5));

		if (validationPolicy != null)
			queryBuilder.setValidationPolicy(validationPolicy);

		queryBuilder.addQueriedCert(cert);

		// Flags are sent only if one differs from the defaults false, true, true, true; with all
		// defaults the query carries none.
		if (fullRequestInResponse || !responseValidationPolByRef
				|| !protectResponse || !cachedResponse)
			queryBuilder.setResponseFlags(fullRequestInResponse,
					responseValidationPolByRef, protectResponse, cachedResponse);

		if (validationTime != null)
			queryBuilder.setValidationTime(validationTime);

		Query query = queryBuilder.build();

		/* 产生scvp请求 */
		CVRequestBuilder cvRequestBuilder = CVRequestBuilder.getInstance()
				.setQuery(query);
		// A fresh nonce of the length given to setNonceLength goes into every request.
		if (nonce != null) {
			nonce = randGenerator.generate(nonce.length);
			cvRequestBuilder.setRequestNonce(nonce);
		}
		// Hash and signature algorithms are added only when set; the signature one comes from the
		// setHashAlgorithm overload taking an AlgorithmIdentifier.
		if (hashAlgorithm != null)
			cvRequestBuilder.setHashAlg(hashAlgorithm);
		if (signAlgorithm != null)
			cvRequestBuilder.setSignatureAlg(signAlgorithm);
		return cvRequestBuilder.build();
	}

	/**
	 * 给SCVPRequest签名
	 */
	private byte[] signReq(AlgorithmIdentifier signAlg,
			X509Certificate signCert, Signable signable, byte[] encodeReq)
			throws PkiException {
		/* 构建SignedData */
		SignedDataBuilder signedDataBuilder = new SignedDataBuilder();
		// Signed requests use the same content type as the unsigned wrapper in getSCVPReqEncode.
		signedDataBuilder.setContentType("1.2.840.113549.1.9.16.1.10");
		signedDataBuilder.setContent(encodeReq);

		/* 创建Signer对象并加入到SignedDataBuilder中 */
		Signer signer = new Signer(signCert, signable);
		signer.setSignatureAlgorithm(signAlg);
		signedDataBuilder.addSigner(signer);

		/* 设置计算数字签名摘要时所用的杂凑算法提供者 */
		signedDataBuilder.setHasher(hasher);

		/* 产生SignedData后进行编码 */
		return signedDataBuilder.sign().encode(true);
	}

	/**
	 * 当status返回0时表示验证成功才能调用该函数,否则抛出异常
	 */
	public ArrayList<X509Certificate[]> getCertPath() throws PkiException {
		// Requires a successful reply and onlyGetStatus set to false.
		if (status != CertReply.SUCCESS)
			throw new PkiException("verify fail");

		if (onlyGetStatus)
			throw new PkiException("not get cert path");

		ReplyWantBacks replyWantBacks = certReply.getReplyWantBacks();
		int size = replyWantBacks.size();
		// Unlike getRevInfo, an empty want-back list is an error here.
		if (size == 0)
			throw new PkiException("no replyWantBacks");

		ArrayList<X509Certificate[]> certPaths = new ArrayList<X509Certificate[]>();

		boolean find = false;
		for (int i = 0; i < size; i++) {
			ReplyWantBack replyWantBack = replyWantBacks.get(i);
			String wb = replyWantBack.getWb();
			byte[] value = replyWantBack.getValue();

			// Each best-cert-path want-back adds one path to the result; other want-back types are
			// skipped, and finding none of this type throws.
			if (wb.equals("1.3.6.1.5.5.7.18.1")) {
				CertBundle certBundle = CertBundle.decode(value);
				if (certBundle.size() == 0)
					throw new PkiException(
							"id-swb-pkc-best-cert-path:cert path is empty");
				certPaths.add(HttpSCVPGetCertPath.certBundle2CertPath(certBundle));
				find = true;
			}
		}

		if (!find) {
			throw new PkiException("no replyWantBacks match");
		}

		return certPaths;
	}

	/**
	 * 当status返回0时表示验证成功才能调用该函数,否则抛出异常<br>
	 * 必须调用setVerifyRevoke方法参数为true,否则抛出异常<br>
	 */
	public ArrayList<RevocationInfo> getRevInfo() throws PkiException {
		// Needs a successful reply, onlyGetStatus false and verifyRevoke true.
		if (status != CertReply.SUCCESS)
			throw new PkiException("verify fail");

		if (onlyGetStatus)
			throw new PkiException("not get revoke info");

		if (!verifyRevoke)
			throw new PkiException("not get revoke info");

		ReplyWantBacks replyWantBacks = certReply.getReplyWantBacks();
		int size = replyWantBacks.size();
		ArrayList<RevocationInfo> revInfos = new ArrayList<RevocationInfo>();
		// No want-backs gives an empty list rather than an error.
		if (size == 0)
			return revInfos;

		for (int i = 0; i < size; i++) {
			ReplyWantBack replyWantBack = replyWantBacks.get(i);
			String wb = replyWantBack.getWb();
			byte[] value = replyWantBack.getValue();

			// Every revocation-info want-back is decoded and its entries appended, so several
			// want-backs merge into one flat list; an empty one throws.
			if (wb.equals("1.3.6.1.5.5.7.18.2")) {
				RevocationInfos revocationInfos = RevInfoWantBack.decode(value)
						.getRevocationInfo();
				if (revocationInfos.size() == 0)
					throw new PkiException(
							"id-swb-pkc-revocation-info:revocationInfos is empty");

				addRevocationInfo(revInfos, revocationInfos);
			}
		}

		return revInfos;
	}

	/**
	 * 获得验证service所验证路径的状态码<br>
	 * 返回0,表示路径已验证<br>
	 */
	public int getStatus(String url) throws IOException, PkiException {
		// The request object is kept so its nonce, text and encoding can be checked against the
		// response.
		CVRequest cvReq = getUnprotectedSCVPReq();
		CVResponse cvResp = getSCVPResp(url, getSCVPReqEncode(cvReq));
		return getStatus(cvReq, cvResp);
	}

	/**
	 * 获得验证service所验证路径的状态码<br>
	 * 返回0,表示路径已验证<br>
	 */
	public int getStatus(String url, AlgorithmIdentifier signAlg,
			X509Certificate signCert, Signable signable) throws IOException,
			PkiException {
		CVRequest cvReq = getUnprotectedSCVPReq();
		// The bare request encoding becomes the signed content; signReq supplies the wrapper, so
		// getSCVPReqEncode is not used here.
		byte[] encodeReq = cvReq.getASN1Object().encode();
		byte[] respData = signReq(signAlg, signCert, signable, encodeReq);
		CVResponse cvResp = getSCVPResp(url, respData);
		return getStatus(cvReq, cvResp);
	}

	/**
	 * 获得验证的策略
	 */
	public ValidationPolicy getValidationPolicy() {
		// Null until a getStatus call succeeds.
		return respValidationPolicy;
	}

	/**
	 * 设置是否缓存响应,默认为true<br>
	 */
	public HttpSCVPVerifyCert setCachedResponse(boolean cachedResponse) {
		this.cachedResponse = cachedResponse;
		return this;
	}

	/**
	 * 设置待验证的证书
	 */
	public HttpSCVPVerifyCert setCert(X509Certificate cert) {
		this.cert = cert;
		return this;
	}

	/**
	 * 设置在响应中是否完整响应请求,默认为false<br>
	 */
	public HttpSCVPVerifyCert setFullRequestInResponse(
			boolean fullRequestInResponse) {
		this.fullRequestInResponse = fullRequestInResponse;
		return this;
	}

	/**
	 * 设置hash算法<br>
	 */
	public HttpSCVPVerifyCert setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
		return this;
	}

	/**
	 * 设置签名算法
	 */
	public HttpSCVPVerifyCert setHashAlgorithm(AlgorithmIdentifier signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
		return this;
	}

	/**
	 * 设置hash实现<br>
	 * 默认使用JCEHasher()<br>
	 */
	public HttpSCVPVerifyCert setHashImplement(Hashable hasher) {
		this.hasher = hasher;
		return this;
	}

	/**
	 * 设置nonce的长度(取随机数)<br>
	 * 
	 * @param nonceLength
	 *            取随机数nonce的长度<br>
	 */
	public HttpSCVPVerifyCert setNonceLength(int nonceLength)
			throws PkiException {
		// Every request draws a fresh nonce of this length from the current randGenerator.
		if (nonceLength <= 0)
			throw new PkiException("bad nonce length:" + nonceLength);
		// The generated bytes matter only for their length, since each request replaces them.
		nonce = randGenerator.generate(nonceLength);
		return this;
	}

	/**
	 * 设置只获得状态还是获得状态+证书路径<br>
	 * 默认为仅获得证书状态(即检验证书是否有效)<br>
	 */
	public HttpSCVPVerifyCert setOnlyGetStatus(boolean onlyGetStatus) {
		// Also decides whether getCertPath and getRevInfo may be called afterwards.
		this.onlyGetStatus = onlyGetStatus;
		return this;
	}

	/**
	 * 是否采用请求所使用的策略,默认true<br>
	 */
	public HttpSCVPVerifyCert setResponseValidationPolByRef(
			boolean responseValidationPolByRef) {
		this.responseValidationPolByRef = responseValidationPolByRef;
		return this;
	}

	/**
	 * 设置scvp服务器证书
	 */
	public HttpSCVPVerifyCert setSCVPServerCert(X509Certificate scvpServerCert) {
		this.scvpServerCert = scvpServerCert;
		return this;
	}

	/**
	 * 设置随机数生成器,默认使用JCESecureRandomGenerator.getInstance()<br>
	 */
	public HttpSCVPVerifyCert setSecureRandomGenerator(
			SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
		return this;
	}

	/**
	 * 设置验证策略
	 */
	public HttpSCVPVerifyCert setValidationPolicy(
			ValidationPolicy validationPolicy) {
		this.validationPolicy = validationPolicy;
		return this;
	}

	/**
	 * 设置验证时间
	 */
	public HttpSCVPVerifyCert setValidationTime(Date validationTime) {
		this.validationTime = validationTime;
		return this;
	}

	/**
	 * 设置验证签名数据实例<br>
	 * 默认使用JCEVerifier()<br>
	 */
	public HttpSCVPVerifyCert setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
		return this;
	}

	/**
	 * 设置是否获得撤销信息,默认为true<br>
	 */
	public HttpSCVPVerifyCert setVerifyRevoke(boolean verifyRevoke) {
		this.verifyRevoke = verifyRevoke;
		return this;
	}
}
