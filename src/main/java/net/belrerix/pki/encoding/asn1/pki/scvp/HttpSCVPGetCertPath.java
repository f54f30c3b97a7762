/*
 * Runs one SCVP certificate-validation exchange over HTTP for a single certificate and returns the
 * certificate paths the server reports. The setters fill instance fields, and getCertPath then
 * runs the whole flow. It builds a CVRequest from those fields, wraps and posts it, and decodes
 * the CVResponse. It checks the response status, nonce, requestor text, request reference and the
 * single CertReply against the request. Finally it walks the reply's want-backs to collect paths
 * and, when asked for, revocation info. The revocation info and the response validation policy are
 * kept in fields that are read afterwards through getRevInfo and getValidationPolicy.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.ContentInfo;
import net.belrerix.pki.PkiException;

/*
 * 封装了SCVP协议
 * 向SCVP服务器询问证书路径与吊销状态
 */
public class HttpSCVPGetCertPath {
	// 请求的各项参数
	private SecureRandomGenerator randGenerator = JCESecureRandomGenerator.getInstance();
	/**
	 * One transport object serves every call, because getHttpResp reads the response content type
	 * from it after postData returns, so the two calls must stay in that order on the same object.
	 */
	private IHttp http = new SimpleHttp();
	private X509Certificate cert;
	private boolean getRevInfo = false;
	private ValidationPolicy validationPolicy;
	private byte[] nonce;

	// 请求参数
	private Hashable hasher = new JCEHasher();
	/**
	 * When left null, no hash algorithm is put in the request.
	 */
	private String hashAlgorithm;
	// 响应标志
	private boolean fullRequestInResponse = false;
	/**
	 * getSCVPReq sends the response flags only when they differ from fullRequestInResponse=false
	 * with the other three true. With these field defaults the flags are therefore sent unless
	 * both setters below are switched to true.
	 */
	private boolean responseValidationPolByRef = false;
	private boolean protectResponse = false;
	private boolean cachedResponse = true;

	// 吊销状态信息,解码时产生
	private ArrayList<RevocationInfo> revInfoList;
	// 响应的validationPolicy,解码时产生
	private ValidationPolicy respValidationPolicy;

	// 向收集列表list中添加infos成员
	private void addRevocationInfo(ArrayList<RevocationInfo> list, RevocationInfos infos) {
		// Copies every entry in index order and appends after whatever the list already holds. The
		// list is not cleared first.
		int n = infos.size();
		for (int i = 0; i < n; ++i)
			list.add(infos.get(i));
	}

	// certBundle转换成X509Certificate[],提取证书路径
	static X509Certificate[] certBundle2CertPath(CertBundle bundle) {
		// Keeps the bundle order, so arr[0] is whatever the server placed first in the bundle.
		int n = bundle.size();
		X509Certificate[] arr = new X509Certificate[n];
		for (int i = 0; i < n; ++i)
			arr[i] = bundle.get(i);
		return arr;
	}

	//
	// 检查nonce
	// 请求与响应的nonce一致
	//
	private void checkNonce(CVRequest req, CVResponse resp) throws PkiException {
		// The request nonce is the one getSCVPReq drew for this exchange, so a response to an
		// earlier request fails the Arrays.equals comparison.
		byte[] reqNonce = req.getRequestNonce();
		byte[] respNonce = resp.getRespNonce();

		// 请求未设置nonce
		if (reqNonce == null) {
			if (respNonce != null)
				throw new PkiException("request has not nonce,but response has");
		}
		// 请求设置了nonce,响应须带有相同的nonce
		else if (respNonce == null)
			throw new PkiException("request has nonce,but response has not");
		else if (!Arrays.equals(reqNonce, respNonce))
				throw new PkiException("nonce mismatch");
	}

	//
	// 检查复制的RequestRef
	// 一致性的要求,若响应中re目标对象为空或re目标与请求的匹配,则合格
	//
	private void checkRequestRef(CVRequest req, CVResponse resp) throws PkiException {
		RequestReference re = resp.getRequestRef();
		// A response without a request reference passes. One that carries a reference must match
		// the request under the configured hasher.
		if (re != null && !re.match(req, hasher))
			throw new PkiException("RequestRef mismatch");
	}

	//
	// 检查客户端信息的一致,
	// 若请求与响应都有客户端信息,两者须相同,
	// 若请求无客户端信息,则响应无客户端信息
	//
	private void checkRequestorText(CVRequest req, CVResponse resp) throws PkiException {
		// Only a response text that is present and different fails. A response that drops the
		// requestor text given in the request is accepted.
		String reqRequestorText = req.getRequestorText();
		String respRequestorText = resp.getRequestorText();

		// 请求未设置客户端信息
		if (reqRequestorText == null) {
			if (respRequestorText != null)
				throw new PkiException("request has not requestorText,but response has");
		}
		// 请求设置了客户端信息,比较一致性
		else if (respRequestorText != null && !reqRequestorText.equals(respRequestorText))
			throw new PkiException("requestorText mismatch");
	}

	// 向服务器发送内容,并返回响应内容
	private byte[] getHttpResp(String url, byte[] reqBuf) throws IOException, PkiException {
		// The whole request buffer is posted. The response type must equal the expected string
		// exactly, so any added parameters in the header make it fail.
		byte[] respBuf = http.postData(url, "application/scvp-cv-request", reqBuf, 0, reqBuf.length);
		if (!"application/scvp-cv-response".equals(http.getRespContentType()))
			throw new PkiException("bad resp content type:" + http.getRespContentType());
		return respBuf;
	}

	// 解释响应中ReplyStatus的值
	static String getReplyStatusString(int iReplyStatus) {
		// An unknown code falls through to its decimal text, so 9 yields "9". This keeps error
		// messages readable for any value.
		switch (iReplyStatus) {
		case 0:
			return "success";
		case 1:
			return "malformedPKC";
		case 2:
			return "malformedAC";
		case 3:
			return "unavailableValidationTime";
		case 4:
			return "referenceCertHashFail";
		case 5:
			return "certPathConstructFail";
		case 6:
			return "certPathNotValid";
		case 7:
			return "certPathNotValidNow";
		case 8:
			return "wantBackUnsatisfied";
		default:
			return "" + iReplyStatus;
		}
	}

	// 解释响应中ResponseStatus的值
	static String getResponseStatusString(int iStatusCode) {
		// Codes outside the listed set come back as plain decimal text, for example 13 gives "13".
		switch (iStatusCode) {
		case 0:
			return "okay";
		case 1:
			return "skipUnrecognizedItems";
		case 20:
			return "badStructure";
		case 21:
			return "unsupportedVersion";
		case 22:
			return "abortUnrecognizedItems";
		case 23:
			return "unrecognizedSigKey";
		case 24:
			return "badSignatureOrMAC";
		case 25:
			return "unableToDecode";
		case 26:
			return "notAuthorized";
		case 27:
			return "unsupportedChecks";
		case 28:
			return "unsupportedWantBacks";
		case 29:
			return "unsupportedSignatureOrMAC";
		case 30:
			return "invalidSignatureOrMAC";
		case 31:
			return "protectedResponseUnsupported";
		case 32:
			return "unrecognizedResponderName";
		case 40:
			return "relayingLoop";
		case 50:
			return "unrecognizedValPol";
		case 51:
			return "unrecognizedValAlg";
		case 52:
			return "fullRequestInResponseUnsupported";
		case 53:
			return "fullPolResponseUnsupported";
		case 54:
			return "inhibitPolicyMappingUnsupported";
		case 55:
			return "requireExplicitPolicyUnsupported";
		case 56:
			return "inhibitAnyPolicyUnsupported";
		case 57:
			return "validationTimeUnsupported";
		case 63:
			return "unrecognizedCritQueryExt";
		case 64:
			return "unrecognizedCritRequestExt";
		case 10:
			return "tooBusy";
		case 11:
			return "invalidRequest";
		case 12:
			return "internalError";
		default:
			return "" + iStatusCode;
		}
	}

	// 创建SCVP请求,随参数不同请求也会有变化
	private CVRequest getSCVPReq() throws PkiException {
		// 构造请求查询Query
		QueryBuilder qBuilder = QueryBuilder.getInstance();

		// 是否要求返回吊销信息
		qBuilder.setPkcDPD(getRevInfo ? 1 : 0);
		// 设置usrValPol
		if (validationPolicy != null)
			qBuilder.setValidationPolicy(validationPolicy);
		// 设置被查询证书
		qBuilder.addQueriedCert(cert);
		// 若请求的响应设置与默认设置不同,则在请求中进行设置,
		// 若设置与默认设置相同,则在请求中不用进行设置
		if (fullRequestInResponse || !responseValidationPolByRef
				|| !protectResponse || !cachedResponse)
			qBuilder.setResponseFlags(fullRequestInResponse, responseValidationPolByRef, protectResponse, cachedResponse);
		// 获得Query
		Query query = qBuilder.build();

		// 构造请求
		CVRequestBuilder builder = CVRequestBuilder.getInstance().setQuery(query);
		// 若设置了Nonce
		if (nonce != null) {
			// The stored nonce only fixes the length. Each request draws new random bytes of that
			// length from the current generator and overwrites the field with them.
			nonce = randGenerator.generate(nonce.length);
			builder.setRequestNonce(nonce);
		}
		// 若设置了hash算法
		if (hashAlgorithm != null)
			builder.setHashAlg(hashAlgorithm);

		// 生成请求
		return builder.build();
	}

	// 获取SCVP请求内容
	private byte[] getSCVPReqEncode(CVRequest req) throws ASN1Exception {
		// 获得ContentInfo对象,内容类型为id-ct-scvp-certValRequest
		ContentInfo contentInfo = new ContentInfo("1.2.840.113549.1.9.16.1.10", req.getASN1Object());
		// 获得缓冲内容
		return contentInfo.getASN1Object().encode();
	}

	// 获得SCVP响应信息
	private CVResponse getSCVPResp(String url, byte[] reqBuf) throws IOException, PkiException {
		// 从服务器获得响应内容
		byte[] respBuf = getHttpResp(url, reqBuf);
		// 解码
		ContentInfo contentInfo = ContentInfo.decode(respBuf);
		String contentType = contentInfo.getContentType();
		// 确认是CVResponse
		if (!contentType.equals("1.2.840.113549.1.9.16.1.11"))
			throw new PkiException("not CVResponse");

		// 从ContentInfo中提取CVResponse
		ASN1Object content = contentInfo.getContent();
		if (content == null)
			throw new PkiException("no CVResponse");
		// The content is converted to the CVResponse ASN.1 type before the cast, so the cast
		// relies on that conversion yielding a Sequence.
		return new CVResponse((Sequence) content.to(CVResponse.getASN1Type()));
	}

	/**
	 * Sends one validation query for the certificate set by setCert and returns one array per
	 * best-cert-path want-back. Any protocol or consistency failure throws a PkiException.
	 * revInfoList and respValidationPolicy are only replaced when the whole method succeeds, so
	 * after a failure the getters still return the previous values.
	 */
	public ArrayList<X509Certificate[]> getCertPath(String url) throws IOException, PkiException {
		// 编码请求
		CVRequest req = getSCVPReq();
		byte[] reqBuf = getSCVPReqEncode(req);
		// 从服务器获得响应
		CVResponse resp = getSCVPResp(url, reqBuf);

		// 获取请求的结果
		ResponseStatus rs = resp.getResponseStatus();
		// Status 0 (okay) and 1 (skipUnrecognizedItems) go on to the checks. Every other code
		// throws, with the server's error message appended when present.
		int iStatusCode = rs.getStatusCode();
		// 若结果不是okay或skipUnrecognizedItems
		if (iStatusCode != 0 && iStatusCode != 1) {
			// 抛出错误信息
			String errMsg = "response fail,return statusCode:" + getResponseStatusString(iStatusCode);
			String errorMessage = rs.getErrorMessage();
			if (errorMessage != null)
				errMsg += " errorMessage:" + errorMessage;
			throw new PkiException(errMsg);
		}

		// 与请求要素进行一致性检查
		checkNonce(req, resp);
		checkRequestorText(req, resp);
		checkRequestRef(req, resp);
		// 检查响应中是否有replyObjects
		ReplyObjects replyObjs = resp.getReplyObjects();
		if (replyObjs == null)
			throw new PkiException("no replyObjects");
		// 只允许有一个响应对象
		int count = replyObjs.size();
		// The request queries exactly one certificate, so anything other than one reply object is
		// rejected, including zero.
		if (count != 1)
			throw new PkiException("bad replyObject count:" + count);
		// 取出replyObject
		CertReply replyObject = replyObjs.get(0);

		// replyObject的cert与请求的cert要相同
		if (!replyObject.getCert().match(cert, hasher))
			throw new PkiException("no match cert");

		// 查看replyObject状态
		int iReplyStatus = replyObject.getReplyStatus();
		// Only a successful reply goes on to want-back extraction. For example, status 5 throws
		// with "certPathConstructFail".
		if (iReplyStatus != CertReply.SUCCESS)
			throw new PkiException("bad certReply replyStatus:" + getReplyStatusString(iReplyStatus));

		//
		// 提取证书路径与吊销状态
		//
		// 获取replyObject的replyWantBacks,内含要获取的服务“证书路径”与服务“吊销信息”
		ReplyWantBacks wantbs = replyObject.getReplyWantBacks();
		// count is reused here for the want-back total after holding the reply-object count.
		count = wantbs.size();
		if (count == 0)
			throw new PkiException("no replyWantBacks");

		// 结果列表
		ArrayList<X509Certificate[]> result = new ArrayList<X509Certificate[]>();
		ArrayList<RevocationInfo> aRevInfo = new ArrayList<RevocationInfo>();

		// Only a best-cert-path want-back sets this flag. A reply that carries only revocation
		// info still ends in "no replyWantBacks match".
		boolean bFindOid = false;

		for (int i = 0; i < count; ++i) {
			// 获取一条服务
			ReplyWantBack wantback = wantbs.get(i);
			// 获取服务名称与内容
			String wb = wantback.getWb();
			byte[] wantbackData = wantback.getValue();

			// 提取证书路径(id-swb-pkc-best-cert-path)
			if (wb.equals("1.3.6.1.5.5.7.18.1")) {
				// 解释证书Bundle
				CertBundle cb = CertBundle.decode(wantbackData);
				// 路径不能为空
				if (cb.size() == 0)
					throw new PkiException("id-swb-pkc-best-cert-path:cert path is empty");
				// 添加证书路径
				result.add(certBundle2CertPath(cb));
				// Several path want-backs each add their own array, so the result can hold more
				// than one path.
				bFindOid = true;
			}
			// 只有在要求吊销状态信息下,才提取吊销状态信息(id-swb-pkc-revocation-info)
			else if (getRevInfo && wb.equals("1.3.6.1.5.5.7.18.2")) {
				// 收集到ArrayList<RevocationInfo>
				RevocationInfos infos = RevInfoWantBack.decode(wantbackData).getRevocationInfo();
				// Revocation want-backs are decoded only when getRevInfo was requested. Otherwise
				// they are skipped silently, and an empty one throws instead of being ignored.
				if (infos.size() == 0)
					throw new PkiException("id-swb-pkc-revocation-info:revocationInfos is empty");
				addRevocationInfo(aRevInfo, infos);
			}
		}
		if (!bFindOid)
			throw new PkiException("no replyWantBacks match");

		// 收集吊销状态信息
		revInfoList = aRevInfo;
		// 生成validationPolicy
		respValidationPolicy = resp.getRespValidationPolicy();

		// 返回证书路径列表
		return result;
	}

	/**
	 * Returns null before the first successful getCertPath. After a success in which revocation
	 * info was not requested, it returns an empty list.
	 */
	public ArrayList<RevocationInfo> getRevInfo() {
		return revInfoList;
	}

	/**
	 * Holds the policy taken from the last successful response, or null before one exists.
	 */
	public ValidationPolicy getValidationPolicy() {
		return respValidationPolicy;
	}

	public HttpSCVPGetCertPath setCachedResponse(boolean cachedResponse) {
		this.cachedResponse = cachedResponse;
		return this;
	}

	/**
	 * Must be set before getCertPath. The same certificate is queried and is also matched against
	 * the reply's cert.
	 */
	public HttpSCVPGetCertPath setCert(X509Certificate cert) {
		this.cert = cert;
		return this;
	}

	public HttpSCVPGetCertPath setFullRequestInResponse(boolean fullRequestInResponse) {
		this.fullRequestInResponse = fullRequestInResponse;
		return this;
	}

	public HttpSCVPGetCertPath setGetRevInfo(boolean getRevInfo) {
		this.getRevInfo = getRevInfo;
		return this;
	}

	public HttpSCVPGetCertPath setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
		return this;
	}

	/**
	 * The hasher is used both to match the reply certificate and to match the echoed request
	 * reference.
	 */
	public HttpSCVPGetCertPath setHashImplement(Hashable hasher) {
		this.hasher = hasher;
		return this;
	}

	/**
	 * Sets the nonce length; a fresh nonce of this length is drawn for every request. Zero or a
	 * negative length throws.
	 */
	public HttpSCVPGetCertPath setNonceLength(int iLen) throws PkiException {
		// The first draw here uses the generator set at this moment. Later requests use whichever
		// generator is current when getSCVPReq runs.
		if (iLen > 0)
			this.nonce = randGenerator.generate(iLen);
		else
			throw new PkiException("bad nonce length:" + iLen);
		return this;
	}

	public HttpSCVPGetCertPath setResponseValidationPolByRef(boolean responseValidationPolByRef) {
		this.responseValidationPolByRef = responseValidationPolByRef;
		return this;
	}

	/**
	 * Replacing the generator affects every later nonce draw, including requests built after
	 * setNonceLength.
	 */
	public HttpSCVPGetCertPath setSecureRandomGenerator(SecureRandomGenerator randGenerator) {
		this.randGenerator = randGenerator;
		return this;
	}

	/**
	 * When null, the query carries no validation policy.
	 */
	public HttpSCVPGetCertPath setValidationPolicy(ValidationPolicy validationPolicy) {
		this.validationPolicy = validationPolicy;
		return this;
	}
}
