/*
 * Requests an RFC 3161 timestamp over HTTP for a caller-supplied hash and checks the reply before
 * keeping it. Callers first set the hash algorithm, then either a hash value or the data to hash,
 * and then call getTimeStamp. That call builds a request with a fresh nonce and posts it. It
 * checks the content type, status and signature, then compares the imprint, nonce and policy with
 * what was sent. The response, signer certificate and TSTInfo are stored only after every check
 * passes, and the token getters read those stored results.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IHttp;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SimpleHttp;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.PkiException;

/**
 * http申请时间戳<br />
 * 用法:<br />
 * 1、设置http:setHttpImplement(httpImpl)<br />
 * 2、获取时间戳:getTimeStamp("http://timestampserver")<br />
 * 3、获取时间戳数据:getTimeStampToken()<b />
 * 
 * 默认:<br>
 * hasher:JCEHasher<br>
 * http:SimpleHttp<br>
 * verifier:JCEVerifier<br>
 * randGenerator:JCESecureRandomGenerator<br>
 * noncelength:32
 */
public final class HttpGetTimeStamp {
	private final static String contentType = "application/timestamp-query";
	private final static String replyContentType = "application/timestamp-reply";
	
	/**
	 * Nonce of the last request sent, as BigInteger bytes, kept so the reply's nonce can be
	 * compared against it.
	 */
	private byte[] nonce;
	
	private IHttp http = new SimpleHttp();
	private Hashable hasher = new JCEHasher();
	private Verifible verifier = new JCEVerifier();
	/**
	 * Algorithm and hash together form the message imprint. setHashAlgorithm clears hashValue, so
	 * the value must be set after the algorithm.
	 */
	private AlgorithmIdentifier hashAlgorithm = null;
	private byte[] hashValue = null;
	private String reqPolicy = null;
	private SecureRandomGenerator randGenerator = JCESecureRandomGenerator.getInstance();
	private int nonceLength = 32;
	
	private TSTInfo tsInfo = null;
	/**
	 * Passed to signature verification on each request, then replaced by the reply's signer
	 * certificate after a successful request.
	 */
	private X509Certificate cert = null;
	private boolean certReq = true;
	
	private TimeStampResp resp = null;
	
	private void checkMessageImprint(MessageImprint imprint) throws MessageImprintMisMatchException {
		if(!imprint.match(hashAlgorithm, hashValue))
			throw new MessageImprintMisMatchException("messageImprint mismatch");
	}
	
	/**
	 * Both sides come from BigInteger.toByteArray, so equal numbers give equal bytes. A reply with
	 * no nonce yields null here and fails the comparison.
	 */
	private void checkNonce(byte[] nonce) throws PkiException {
		if(!Arrays.equals(nonce, this.nonce))
			throw new PkiException("nonce mismatch");
	}
	
	/**
	 * A reply policy is checked only when a policy was requested; otherwise any TSA policy is
	 * accepted.
	 */
	private void checkPolicy(String policy) throws PkiException {
		if(reqPolicy != null && !reqPolicy.equals(policy))
			throw new PkiException("policy mismatch");
	}
	 
	private void checkReqData() throws PkiException {
		if(hasher == null)
			throw new PkiException("no hasher");
		if(http == null)
			throw new PkiException("no http implement");
		if(verifier == null)
			throw new PkiException("no verifier");
		if(randGenerator == null)
			throw new PkiException("no rand generator");
		if(hashAlgorithm == null)
			throw new PkiException("no hash algorithm");
		if(hashValue == null)
			throw new PkiException("no hash value");
	}
	
	private void checkTSTInfo(TSTInfo tstInfo) throws PkiException {
		checkMessageImprint(tstInfo.getMessageImprint());
		checkNonce(tstInfo.getNonce());
		checkPolicy(tstInfo.getPolicy());
	}
	
	/**
	 * Each call draws a fresh nonce of nonceLength from randGenerator. The policy is included only
	 * when one was set.
	 */
	private TimeStampReq createTimeStampReq() throws PkiException {
		TimeStampReqBuilder builder = new TimeStampReqBuilder();
		builder.setCertReq(true);
		builder.setMessageImprint(new MessageImprint(hashAlgorithm, hashValue));
		if(reqPolicy != null)
			builder.setReqPolicy(reqPolicy);
		builder.setCertReq(certReq);
		builder.setNonce(randGenerator, nonceLength);
		return builder.build();
	}
	
	/**
	 * 添加非签名属性,如加私有属性.
	 * @param attr 非签名属性
	 * @throws PkiException
	 */
	public void addUnsignedAttrs(Attribute attr) throws PkiException {
		// Attributes can be added only after a successful getTimeStamp, because they go onto the
		// stored response.
		if(resp == null)
			throw new PkiException("no timestamp response");
		resp.addUnsignedAttrs(attr);
	}
	
	/**
	 * 获取时间戳TSTInfo字段.
	 * @return 时间戳TSTInfo字段
	 */
	public TSTInfo getTSTInfo() {
		return tsInfo;
	}
	
	/**
	 * 申请时间戳.<br />
	 * 申请时间戳前必须指定申请数据的HASH算法标识和值.<br />
	 * HASH数据:setHashAlgorithm,setHashValue<br />
	 * HASH操作:
	 *     setHashAlgorithm,setData<br />
	 *     setHashAlgorithm,setHashImplement,setData<br />
	 * @param serverUrl 时间戳服务器地址
	 * @return 时间
	 * @throws PkiException
	 */
	public Date getTimeStamp(String serverUrl) throws PkiException {   
		try {
			checkReqData();
			TimeStampReq req = createTimeStampReq();
			// Recorded before sending so checkTSTInfo can later compare the reply's nonce with the
			// one in this request.
			nonce = req.getNonce().toByteArray();
			byte[] data = req.derEncode();
			data = http.postData(serverUrl, contentType, data, 0, data.length);
			String cType = http.getRespContentType();
			// Only the timestamp-reply content type is parsed; anything else ends the call before
			// decoding.
			if(!replyContentType.equals(cType))
				throw new PkiException("bad resp content-type:"+cType);
			TimeStampResp resp = new TimeStampResp(data);
			int status = resp.getStatus().getStatus();
			// Status 0 (granted) and 1 (granted with modifications) are accepted; values 2 through
			// 5 throw.
			if(status != PKIStatusInfo.GRANTED && status != PKIStatusInfo.GRANTEDWITHMODS)
				throw new PkiException("bad timestamp status:"+status);
			SignedData sd = resp.getTimeStampTokenObject();
			// Verification uses the currently stored certificate: the one set by setTimeStampCert,
			// or the signer of the previous successful reply.
			if(!TimeStampResp.verifyTimeStamp(sd, verifier, hasher, cert))
				throw new PkiException("verify timestamp signature fail");
			X509Certificate cert = sd.getSignCert(0);
			TSTInfo tstInfo = resp.getTstInfo();
			checkTSTInfo(tstInfo);
			// Fields are replaced only here, after all checks, so a failed request leaves the
			// previous successful result readable.
			this.resp = resp;
			this.cert = cert;
			this.tsInfo = tstInfo;
			return tstInfo.getTime();
		} catch (IOException e) {
			throw new PkiException ("io error", e);
		}
	}
	
	/**
	 * 获取时间戳证书.<br />
	 * 申请时间戳后才会有返回.
	 * @return 时间戳证书
	 */
	public X509Certificate getTimeStampCert() {
		return cert;
	}
	
	/**
	 * 获取时间戳.<br />
	 * 申请时间戳后才会有返回.
	 * @return 时间戳CMS数据
	 * @throws PkiException
	 */
	public byte[] getTimeStampToken() throws PkiException {
		if(resp == null)
			throw new PkiException("no timestamp resp,try getTimeStamp first");
		return resp.getTimeStampToken();
	}
	
	/**
	 * 获取时间戳,ASN1结构.<br />
	 * 申请时间戳后才会有返回.
	 * @return 时间戳ASN1结构
	 * @throws PkiException
	 */
	public ASN1Object getTimeStampTokenASN1Object() throws PkiException {
		if(resp == null)
			throw new PkiException("no timestamp resp,try getTimeStamp first");
		return resp.getTimeStampTokenASN1Object();
	}
	
	/**
	 * 设置是否需要TSA返回证书,默认:true
	 * @param flag 是否需要
	 */
	public void setCertReq(boolean flag) {
		certReq = flag;
	}
	
	/**
	 * 设置要申请时间戳的数据.
	 * @param data 要申请时间戳的数据
	 * @throws PkiException
	 */
	public void setData(byte[] data) throws PkiException {
		setData(data, 0, data.length);
	}
	
	/**
	 * 设置要申请时间戳的数据.
	 * @param data 要申请时间戳的数据
	 * @param offset 起始位置
	 * @param length 长度
	 * @throws PkiException
	 */
	public void setData(byte[] data, int offset, int length) throws PkiException {
		// The algorithm must be set first. The computed hash replaces any value given to
		// setHashValue.
		if(hasher == null)
			throw new PkiException("no hasher");
		if(hashAlgorithm == null)
			throw new PkiException("no hash algorithm");
		hashValue = hasher.hash(hashAlgorithm, data, offset, length);
	}
	
	/**
	 * 设置要申请时间戳数据的HASH算法标识.
	 * @param alg 要申请时间戳数据的HASH算法标识
	 */
	public void setHashAlgorithm(AlgorithmIdentifier alg) {
		hashAlgorithm = alg;
		hashValue = null;
	}
	
	/**
	 * 设置计算HASH的HASH实现.
	 * @param hasher 计算HASH的HASH实现
	 */
	public void setHashImplement(Hashable hasher) {
		this.hasher = hasher;
	}
	
	/**
	 * 设置要申请时间戳数据的HASH值.
	 * @param value 要申请时间戳数据的HASH值
	 */
	public void setHashValue(byte[] value) {
		hashValue = value;
	}
	
	/**
	 * 设置http的实现
	 * @param http http的实现
	 */
	public void setHttpImplement(IHttp http) {
		this.http = http;
	}
	
	/**
	 * 设置随机数长度
	 * @param length 随机数长度
	 * @throws PkiException
	 */
	public void setNonceLength(int length) throws PkiException {
		// Zero or negative lengths are rejected here, before any request is built.
		if(length <= 0)
			throw new PkiException("bad nonce length:"+length);
		nonceLength = length;
	}
	
	/**
	 * 设置时间戳策略OID
	 * @param oid 时间戳策略OID
	 */
	public void setReqPolicy(String oid) {
		// The ObjectIdentifier is discarded; it is built only so that its constructor sees the OID
		// string before the string is stored.
		new ObjectIdentifier(oid);
		reqPolicy = oid;
	}
	
	/**
	 * 设置随机数生成器实现.
	 * @param gen 随机数生成器实现
	 */
	public void setSecureRandomGenerator(SecureRandomGenerator gen) {
		randGenerator = gen;
	}
	
	/**
	 * 设置时间戳证书.
	 * @param cert 时间戳证书
	 */
	public void setTimeStampCert(X509Certificate cert) {
		this.cert = cert;
	}
	
	/**
	 * 设置签名数据验证实现.
	 * @param verifier 签名数据验证实现
	 */
	public void setVerifyImplement(Verifible verifier) {
		this.verifier = verifier;
	}
}
