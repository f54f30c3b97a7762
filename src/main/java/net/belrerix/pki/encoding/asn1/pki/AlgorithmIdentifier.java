/*
 * Builds and reads the ASN.1 AlgorithmIdentifier structure: a Sequence whose index 0 is an
 * algorithm OID and whose optional index 1 is a parameter value. Next to a large set of OID string
 * constants, its factories fill the parameter slot in one of three ways: they leave it out, put an
 * ASN.1 Null in it, or put a structured value in it (the DSA p, q, g sequence or an EC curve OID).
 * Parsed input comes in through decode or the Sequence constructor, and both are tied to the
 * registry type named "AlgorithmIdentifier". getOid, getParam, hasParam and hasNullParam look only
 * at the wrapped sequence's size and its first two slots. Some constants hold the same string,
 * such as P256_OID and SECP256R1Curve_OID, so a string comparison treats them as one algorithm.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import lombok.SneakyThrows;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.NullType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * The constants are plain dotted-decimal strings. They become ObjectIdentifier values only when
 * passed to a constructor or factory below, and they are meant to be compared with the string
 * getOid returns.
 */
public final class AlgorithmIdentifier{
	
	/**
	 * pkcs1-MGF 1.2.840.113549.1.1.8
	 */
	public static final String PKCS1_MGF1_OID = "1.2.840.113549.1.1.8";
	
	/**
	 * pkcs1-PSpecified 1.2.840.113549.1.1.9
	 */
	public static final String PKCS1_PSPECIFIED_OID = "1.2.840.113549.1.1.9";
	
	
	/**
	 * 算法: rsaEncryption
	 */
	public static final String RSAEncrypt_OID = "1.2.840.113549.1.1.1";

	/**
	 * MD2DigestWithRSA 1.2.840.113549.1.1.2
	 */
	public static final String MD2WithRSA_OID = "1.2.840.113549.1.1.2";
	
	/**
	 * MD5DigestWithRSA 1.2.840.113549.1.1.4
	 */
	public static final String MD5WithRSA_OID = "1.2.840.113549.1.1.4";
	
	/**
	 * SHA1DigestWithRSA 1.2.840.113549.1.1.5
	 **/
	public static final String SHA1WithRSA_OID = "1.2.840.113549.1.1.5";
	
	/**
	 * id-RSAES-OAEP RSAES with Optimal Asymmetric Encryption Padding (OAEP) 1.2.840.113549.1.1.7
	 */
	public static final String RSAES_OAEP_OID = "1.2.840.113549.1.1.7";
	
	/**
	 * SHA224DigestWithRSA 1.2.840.113549.1.1.14
	 */
	public static final String SHA224WithRSA_OID = "1.2.840.113549.1.1.14";
	
	/**
	 * SHA256DigestWithRSA 1.2.840.113549.1.1.11
	 */
	public static final String SHA256WithRSA_OID = "1.2.840.113549.1.1.11";
	
	/**
	 * SHA384DigestWithRSA 1.2.840.113549.1.1.12
	 */
	public static final String SHA384WithRSA_OID = "1.2.840.113549.1.1.12";
	
	/**
	 * SHA512DigestWithRSA 1.2.840.113549.1.1.13
	 */
	public static final String SHA512WithRSA_OID = "1.2.840.113549.1.1.13";
	
	/**
	 * SHA512_224DigestWithRSA 1.2.840.113549.1.1.15
	 */
	public static final String SHA512_224WithRSA_OID = "1.2.840.113549.1.1.15";
	
	/**
	 * SHA512_256DigestWithRSA 1.2.840.113549.1.1.16
	 */
	public static final String SHA512_256WithRSA_OID = "1.2.840.113549.1.1.16";
	

	/**
	 * id-RSASSA-PSS RSASSA Probabilistic Signature Scheme (PSS) 1.2.840.113549.1.1.10
	 */
	public static final String RSASSA_PSS_OID = "1.2.840.113549.1.1.10";
		
	/**
	 * SHA1-AlgorithmIdentifier  id-sha1 as specified in NIST FIPS180-1 1.3.14.3.2.26
	 */
	public static final String SHA1_OID = "1.3.14.3.2.26";
	
	/**
	 * SHA224-AlgorithmIdentifier  id-sha224 as specified in NIST FIPS180-2 2.16.840.1.101.3.4.2.4
	 */
	public static final String SHA224_OID = "2.16.840.1.101.3.4.2.4";
	
	/**
	 * SHA256-AlgorithmIdentifier  id-sha256 as specified in NIST FIPS180-2 2.16.840.1.101.3.4.2.1
	 */
	public static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	
	/**
	 * SHA384-AlgorithmIdentifier  id-sha384 as specified in NIST FIPS180-2 2.16.840.1.101.3.4.2.2
	 */
	public static final String SHA384_OID = "2.16.840.1.101.3.4.2.2";
	
	/**
	 * SHA512-AlgorithmIdentifier  id-sha512 as specified in NIST FIPS180-2 2.16.840.1.101.3.4.2.3
	 */
	public static final String SHA512_OID = "2.16.840.1.101.3.4.2.3";
	
	/**
	 * SHA512/224  2.16.840.1.101.3.4.2.5
	 */
	public static final String SHA512_224_OID = "2.16.840.1.101.3.4.2.5";
	
	/**
	 * SHA512/256  2.16.840.1.101.3.4.2.6
	 */
	public static final String SHA512_256_OID = "2.16.840.1.101.3.4.2.6";
	
	/**
	 * SHA3-224  2.16.840.1.101.3.4.2.7
	 */
	public static final String SHA3_224_OID = "2.16.840.1.101.3.4.2.7";
	
	/**
	 * SHA3-256  2.16.840.1.101.3.4.2.8
	 */
	public static final String SHA3_256_OID = "2.16.840.1.101.3.4.2.8";
	
	/**
	 * SHA3-384  2.16.840.1.101.3.4.2.9
	 */
	public static final String SHA3_384_OID = "2.16.840.1.101.3.4.2.9";
	
	/**
	 * SHA3-512  2.16.840.1.101.3.4.2.10
	 */
	public static final String SHA3_512_OID = "2.16.840.1.101.3.4.2.10";
	

	/**
	 * MD5-AlgorithmIdentifier  id-md5 MD5DigestAlgorithm 1.2.840.113549.2.5
	 */
	public static final String MD5_OID = "1.2.840.113549.2.5";
	
	/**
	 * MD2-AlgorithmIdentifier  id-md2 MD2DigestAlgorithm 1.2.840.113549.2.2
	 */
	public static final String MD2_OID = "1.2.840.113549.2.2";
	
	
	/**
	 * hmac-SHA1 1.3.6.1.5.5.8.1.2
	 */
	public static final String HMAC_SHA1_OID = "1.3.6.1.5.5.8.1.2";
	
	/**
	 * DSA_OID:1.2.840.10040.4.1
	 */
	public static final String DSA_OID = "1.2.840.10040.4.1";
	
	/**
	 * DSAWithSHA1_OID:1.2.840.10040.4.3
	 */
	public static final String DSAWithSHA1_OID = "1.2.840.10040.4.3";
	
	/**
	 * DSAWithSHA224_OID:2.16.840.1.101.3.4.3.1
	 */
	public static final String DSAWithSHA224_OID = "2.16.840.1.101.3.4.3.1";
	
	/**
	 * DSAWithSHA256_OID:2.16.840.1.101.3.4.3.2
	 */
	public static final String DSAWithSHA256_OID = "2.16.840.1.101.3.4.3.2";
	
	/**
	 * ECDH_OID:1.3.132.1.12
	 */
	public static final String ECDH_OID = "1.3.132.1.12";

	/**
	 * ECMQV_OID:1.3.132.1.13
	 */
	public static final String ECMQV_OID = "1.3.132.1.13";
	
	/**
	 * ECC公钥加密算法密钥OID 1.2.840.10045.2.1
	 */
	public static final String ECPubKey_OID = "1.2.840.10045.2.1";
	
	/**
	 * ECC签名算法OID 1.2.840.10045.4.1
	 */
	public static final String ECDSAWithSHA1_OID = "1.2.840.10045.4.1";
	
	/** 
	 * 
	   ecdsa-with-SHA224 OBJECT IDENTIFIER ::= {
		iso(1) member-body(2) us(840) ansi-X9-62(10045)
		signatures(4) ecdsa-with-SHA2(3) 1
	   }
	 */		
	public static final String ECDSAWithSHA224_OID = "1.2.840.10045.4.3.1";
	
	/**
	 * 
	   ecdsa-with-SHA256 OBJECT IDENTIFIER ::= {
		iso(1) member-body(2) us(840) ansi-X9-62(10045)
		signatures(4) ecdsa-with-SHA2(3) 2
	   }
	 */
	public static final String ECDSAWithSHA256_OID = "1.2.840.10045.4.3.2";

	/**
	 * 
	   ecdsa-with-SHA384 OBJECT IDENTIFIER ::= {
		iso(1) member-body(2) us(840) ansi-X9-62(10045)
		signatures(4) ecdsa-with-SHA2(3) 3
	   }
	 */
	public static final String ECDSAWithSHA384_OID = "1.2.840.10045.4.3.3";
	
	/**
	 * ECDSAWithSHA512_OID:1.2.840.10045.4.3.4
	 */
	public static final String ECDSAWithSHA512_OID = "1.2.840.10045.4.3.4";
	
	
	/**
	 * 签名证书里的
	 * id-SM2-SIGN OBJECT IDENTIFIER ::= {
		　　　iso(1) member-body(2) cn(156) ccsr(10197) sm(1)
		     sm2(301) sign(1)  //SM2Sign 1.2.156.10197.1.301.1
		}
	 * 加密证书里的
	 * id-SM2-ENC OBJECT IDENTIFIER ::= {
		　　　iso(1) member-body(2) cn(156) ccsr(10197) sm(1)
		     sm2(301) encrypt(3)  //SM2Enc 1.2.156.10197.1.301.3
		}
	 * 
	 */	
	
	public static final String SM2SIGN_OID = "1.2.156.10197.1.301.1";
	
	/**
	 * Both SM2 identifiers begin with the SM2Curve_OID string and differ from each other only in
	 * the final arc, 1 for signing versus 3 for encryption. A test for either one must therefore
	 * compare the whole string.
	 */
	public static final String SM2ENC_OID = "1.2.156.10197.1.301.3";

	/**
	 * ECC密钥OID 1.2.156.10197.1.301
	 */
	public static final String SM2Curve_OID = "1.2.156.10197.1.301";
	
	/**
	 * SM3WithSM2_OID:1.2.156.10197.1.501
	 */
	public static final String SM3WithSM2_OID = "1.2.156.10197.1.501";
	
	/**
	 * SHA1WithSM2_OID:	1.2.156.10197.1.502
	 */
	public static final String SHA1WithSM2_OID = "1.2.156.10197.1.502";
	
	/**
	 * SHA256WithSM2_OID:	1.2.156.10197.1.503
	 */
	public static final String SHA256WithSM2_OID = "1.2.156.10197.1.503";
	
	/**
	 *SM3WithRSA_OID::	 1.2.156.10197.1.504
	 */
	public static final String SM3WithRSA_OID = "1.2.156.10197.1.504";
	
	/**
	 * P192_OID:1.2.840.10045.3.1.1
	 */
	public static final String P192_OID = "1.2.840.10045.3.1.1";
	
	/**
	 * P224_OID:1.3.132.0.33
	 */
	public static final String P224_OID = "1.3.132.0.33";
	
	/**
	 * P256_OID:1.2.840.10045.3.1.7
	 */
	public static final String P256_OID = "1.2.840.10045.3.1.7";
	
	/**
	 * P384_OID:1.3.132.0.34
	 */
	public static final String P384_OID = "1.3.132.0.34";
	
	/**
	 * P521_OID:1.3.132.0.35
	 */
	public static final String P521_OID = "1.3.132.0.35";
	
	/**
	 * SECT113R1Curve_OID:1.3.132.0.4	 
	 */	
	public static final String SECT113R1Curve_OID = "1.3.132.0.4";
	
	/**
	 * SECT113R2Curve_OID:1.3.132.0.5
	 */
	public static final String SECT113R2Curve_OID = "1.3.132.0.5";
	
	/**
	 * SECT131R1Curve_OID:1.3.132.0.22	 
	 */	
	public static final String SECT131R1Curve_OID = "1.3.132.0.22";
	
	/**
	 * SECT131R2Curve_OID:1.3.132.0.23
	 */	
	public static final String SECT131R2Curve_OID = "1.3.132.0.23";
	
	/**
	 * SECT163K1Curve_OID:1.3.132.0.1
	 */
	public static final String SECT163K1Curve_OID = "1.3.132.0.1";
		
	/**
	 * SECT163R1Curve_OID 1.3.132.0.2   
	 */
	public static final String SECT163R1Curve_OID = "1.3.132.0.2";
	
	/**
	 * SECT163R2Curve_OID:1.3.132.0.15
	 */
	public static final String SECT163R2Curve_OID = "1.3.132.0.15";
	
	/**
	 * SECT193R1Curve_OID:1.3.132.0.24	 
	 */	
	public static final String SECT193R1Curve_OID = "1.3.132.0.24";
	
	/** 
	 * SECT193R2Curve_OID:1.3.132.0.25
	 */	
	public static final String SECT193R2Curve_OID = "1.3.132.0.25";
	
	/**
	 * SECT233K1Curve_OID:1.3.132.0.26
	 */
	public static final String SECT233K1Curve_OID = "1.3.132.0.26";
				
	/**
	 * SECT233R1Curve_OID:1.3.132.0.27
	 */	
	public static final String SECT233R1Curve_OID = "1.3.132.0.27";
	
	/**
	 * SECT239K1Curve_OID:1.3.132.0.3
	 */	
	public static final String SECT239K1Curve_OID = "1.3.132.0.3";
	
	/**
	 * SECT283K1Curve_OID:1.3.132.0.16
	 */
	public static final String SECT283K1Curve_OID = "1.3.132.0.16";
				
	/**
	 * SECT283R1Curve_OID:1.3.132.0.17
	 */	
	public static final String SECT283R1Curve_OID = "1.3.132.0.17";
	
	/**
	 * SECT409K1Curve_OID:1.3.132.0.36
	 */	
	public static final String SECT409K1Curve_OID = "1.3.132.0.36";
				
	/**
	 * SECT409R1Curve_OID:1.3.132.0.37
	 */	
	public static final String SECT409R1Curve_OID = "1.3.132.0.37";
	
	/**
	 * SECT571K1Curve_OID:1.3.132.0.38
	 */
	public static final String SECT571K1Curve_OID = "1.3.132.0.38";
				
	/**
	 * SECT571R1Curve_OID:1.3.132.0.39
	 */	
	public static final String SECT571R1Curve_OID = "1.3.132.0.39";
	
	/**
	 * 		secp112r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 6 }
	 */	
	
	public static final String SECP112R1Curve_OID = "1.3.132.0.6";
	
	/**
	 *		secp112r2 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 7 }
	 */
	
	public static final String SECP112R2Curve_OID = "1.3.132.0.7";
	
	/**
	 * 		secp128r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 28 }
	 */
	
	public static final String SECP128R1Curve_OID = "1.3.132.0.28";
	
	
	/**
	 * 		secp128r2 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 29 }
	 */
	
	public static final String SECP128R2Curve_OID = "1.3.132.0.29";
	
	/**
	 * 		secp160k1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 9 }
	 */
	
	public static final String SECP160K1Curve_OID = "1.3.132.0.9";
	
	/**
	 * 		secp160r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 8 }
	 */
	
	public static final String SECP160R1Curve_OID = "1.3.132.0.8";
	
	
	
	/**
	 * 		secp160r2 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 30 }
	 */
	
	public static final String SECP160R2Curve_OID = "1.3.132.0.30";
	
	/**
	 * 		secp192k1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 31 }
	 */
	
	public static final String SECP192K1Curve_OID = "1.3.132.0.31";
	
	/**
	 * 		secp192r1 1.2.840.10045.3.1.1
	 */
	
	public static final String SECP192R1Curve_OID = "1.2.840.10045.3.1.1";
	
	/**
	 * 		secp224k1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 32 }
	 */
	
	public static final String SECP224K1Curve_OID = "1.3.132.0.32";
	
	/**
	 * 		secp224r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 33 }
	 */
	
	public static final String SECP224R1Curve_OID = "1.3.132.0.33";
	
	/**
	 * 		secp256k1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 10 }
	 */
	
	public static final String SECP256K1Curve_OID = "1.3.132.0.10";
	
	/**
	 * 		secp256r1 1.2.840.10045.3.1.7
	 */
	
	public static final String SECP256R1Curve_OID = "1.2.840.10045.3.1.7";
	
	/**
	 * 		secp384r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 34 }
	 */
	
	public static final String SECP384R1Curve_OID = "1.3.132.0.34";
	
	/**
	 * 		secp521r1 OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) 
			certicom(132) curve(0) 35 }
	 */
	
	public static final String SECP521R1Curve_OID = "1.3.132.0.35";
	
	/**
	 * 		id-WAPI-ECDSA-192WITHSHA256
	 */
	
	public static final String WAPI_ECDSA192WITHSHA256 = "1.2.156.11235.1.1.1";
	
	/**
	 * 		id-SMS4-CBC 0X2A,0X81,0X1C,0XCF,0X55,0X01,0X68,0X01
	 */
	
	public static final String GM_SM4CBC_OID = "1.2.156.10197.1.104.1";
	
	
	/**
	 * 		WAPI 曲线
	 */
	
	public static final String WAPI_CURVE_OID = "1.2.156.11235.1.1.2.1";
	
	/**
	 * 		sm1
	 */
	
	public static final String SM1CBC_OID = "1.3.6.1.4.1.18760.8.1";
		
	/**
	 * 		sm3
	 */
	
	public static final String SM3_OID = "1.2.156.10197.1.401";
	
	/**
	 * 		hamc-sm3
	 */
	
	public static final String HMAC_SM3_OID = "1.2.156.10197.1.401.3.1";
	
	/**
	 * 		ssf33
	 */
	
	public static final String SSF33CBC_OID = "1.3.6.1.4.1.18760.8.2";
	
	/**
	 * 		sm4
	 */
	
	public static final String SM4CBC_OID = "1.3.6.1.4.1.18760.8.3";

	/**
	 * 		sha3-224WithRSAEncryption
	 */
	
	public static final String SHA3_224WithRSA_OID = "2.16.840.1.101.3.4.3.13";
	
	/**
	 * 		sha3-256WithRSAEncryption
	 */
	
	public static final String SHA3_256WithRSA_OID = "2.16.840.1.101.3.4.3.14";
	
	/**
	 * 		sha3-384WithRSAEncryption
	 */
	
	public static final String SHA3_384WithRSA_OID = "2.16.840.1.101.3.4.3.15";
	
	/**
	 * 		sha3-512WithRSAEncryption
	 */
	
	public static final String SHA3_512WithRSA_OID = "2.16.840.1.101.3.4.3.16";
	
	
	/**
	 * 		sha3-224WithECDSA
	 */
	
	public static final String ECDSAWithSHA3_224_OID = "2.16.840.1.101.3.4.3.9";
	
	/**
	 * 		sha3-256WithECDSA
	 */
	
	public static final String ECDSAWithSHA3_256_OID = "2.16.840.1.101.3.4.3.10";
	
	/**
	 * 		sha3-384WithECDSA
	 */
	
	public static final String ECDSAWithSHA3_384_OID = "2.16.840.1.101.3.4.3.11";
	
	/**
	 * 		sha3-512WithECDSA
	 */

	public static final String ECDSAWithSHA3_512_OID = "2.16.840.1.101.3.4.3.12";
	
	/**
	 * 		id-hmacWithSHA1
	 */
	
	public static final String PKCS5_HMAC_SHA1_OID = "1.2.840.113549.2.7";
	
	/**
	 * 		HMAC_WITH_SHA224
	 */
	
	public static final String HMAC_SHA224_OID = "1.2.840.113549.2.8";
	
	/**
	 * 		 HMAC_WITH_SHA256
	 */
	
	public static final String HMAC_SHA256_OID = "1.2.840.113549.2.9";
	
	/**
	 * 		HMAC_WITH_SHA384
	 */
	
	public static final String HMAC_SHA384_OID = "1.2.840.113549.2.10";

	/**
	 * 		HMAC_WITH_SHA512
	 */
	
	public static final String HMAC_SHA512_OID = "1.2.840.113549.2.11";
	
	/**
	 * 		HMAC_WITH_SHA512_224
	 */
	
	public static final String HMAC_SHA512_224_OID = "1.2.840.113549.2.12";

	/**
	 * 		HMAC_WITH_SHA512_256
	 */
	
	public static final String HMAC_SHA512_256_OID = "1.2.840.113549.2.13";
	
	/**
	 * 		HMAC_WITH_SHA3_224
	 */
	
	public static final String HMAC_SHA3_224_OID = "2.16.840.1.101.3.4.2.13";

	/**
	 * 		 HMAC_WITH_SHA3_256
	 */
	
	public static final String HMAC_SHA3_256_OID = "2.16.840.1.101.3.4.2.14";
	
	/**
	 * 		HMAC_WITH_SHA3_384
	 */
	
	public static final String HMAC_SHA3_384_OID = "2.16.840.1.101.3.4.2.15";

	/**
	 * 		HMAC_WITH_SHA3_512
	 */
	
	public static final String HMAC_SHA3_512_OID = "2.16.840.1.101.3.4.2.16";
	
	/**
	 * desCBC 1.3.14.3.2.7
	 */
	
	public static final String DESCBC_OID = "1.3.14.3.2.7";

	/**
	 * des-ede3-cbc "1.2.840.113549.3.7"
	 */

	public static final String DESEDE3CBC_OID = "1.2.840.113549.3.7";

	/**
	 * id-PBKDF2
	 */
	
	public static final String PBKDF2 = "1.2.840.113549.1.5.12";

	/**
	 * Sits on the same arc as PBKDF2 and PBMAC1, with final arcs 12, 13 and 14. Like every
	 * constant here it is only a string and carries no parameters.
	 */
	public static final String PBES2 = "1.2.840.113549.1.5.13";
	
	/**
	 * id-PBMAC1
	 */
	
	public static final String PBMAC1 = "1.2.840.113549.1.5.14";
	
	/**
	 * PKCS12 pbeWithSHAAnd128BitRC4 OBJECT IDENTIFIER ::= { pkcs-12PbeIds 1 }
	 */
	public static final String PBE_WITH_SHA_AND_128BIT_RC4 = "1.2.840.113549.1.12.1.1";
	
	/**
	 * pbeWithSHAAnd40BitRC4 OBJECT IDENTIFIER ::= { pkcs-12PbeIds 2 }
	 */
	public static final String PBE_WITH_SHA_AND_40BIT_RC4 = "1.2.840.113549.1.12.1.2";
	
	/**
	 * pbeWithSHAAnd3-KeyTripleDES-CBC OBJECT IDENTIFIER ::= { pkcs-12PbeIds 3 }
	 */
	public static final String PBE_WITH_SHA_AND_3KEY_TRIPLEDES_CBC = "1.2.840.113549.1.12.1.3";
	
	/**
	 * pbeWithSHAAnd2-KeyTripleDES-CBC OBJECT IDENTIFIER ::= { pkcs-12PbeIds 4 }
	 */
	public static final String PBE_WITH_SHA_AND_2KEY_TRIPLEDES_CBC = "1.2.840.113549.1.12.1.4";
	
	/**
	 * pbeWithSHAAnd128BitRC2-CBC OBJECT IDENTIFIER ::= { pkcs-12PbeIds 5 }
	 */
	public static final String PBE_WITH_SHA_AND_128BIT_RC2_CBC = "1.2.840.113549.1.12.1.5";
	
	/**
	 * pbeWithSHAAnd40BitRC2-CBC OBJECT IDENTIFIER ::= { pkcs-12PbeIds 6 }
	 */
	public static final String PBE_WITH_SHA_AND_40BIT_RC2_CBC = "1.2.840.113549.1.12.1.6";
	
	
	/**
	 * pbeWithMD2AndDES-CBC OBJECT IDENTIFIER ::= { pkcs-5 1 }
	 */

	public static final String PBE_WITH_MD2_AND_DES_CBC = "1.2.840.113549.1.5.1";
	
	/**
	 * pbeWithMD5AndDES-CBC OBJECT IDENTIFIER ::= { pkcs-5 3 }
	 */

	public static final String PBE_WITH_MD5_AND_DES_CBC = "1.2.840.113549.1.5.3";
	
	/**
	 * pbeWithMD2AndRC2-CBC OBJECT IDENTIFIER ::= { pkcs-5 4 }
	 */

	public static final String PBE_WITH_MD2_AND_RC2_CBC = "1.2.840.113549.1.5.4";
	
	/**
	 * pbeWithMD5AndRC2-CBC OBJECT IDENTIFIER ::= { pkcs-5 6 }
	 */

	public static final String PBE_WITH_MD5_AND_RC2_CBC = "1.2.840.113549.1.5.6";
	
	/**
	 * pbeWithSHA1AndDES-CBC OBJECT IDENTIFIER ::= { pkcs-5 10 }
	 */

	public static final String PBE_WITH_SHA1_AND_DES_CBC = "1.2.840.113549.1.5.10";
	
	/**
	 * pbeWithSHA1AndRC2-CBC OBJECT IDENTIFIER ::= { pkcs-5 11 }
	 */

	public static final String PBE_WITH_SHA1_AND_RC2_CBC = "1.2.840.113549.1.5.11";
	
	/**
	 * algorithm Identifiers for rc4OID 1.2.840.113549.3.4
	 */
	public static final String RC4_OID = "1.2.840.113549.3.4";
	
	/**
	 * GM PBKDF
	 */
	
	public static final String GM_PBKDF = "1.2.156.10197.6.1.4.1.5.1";
	
	
	/**
	 * P160R1节点 1.3.36.3.3.2.8.1.1.1
	 */
	public static final String BRAINPOOLP160R1Curve_OID = "1.3.36.3.3.2.8.1.1.1";	
	
	/**
	 * P160T1节点 1.3.36.3.3.2.8.1.1.2
	 */
	public static final String BRAINPOOLP160T1Curve_OID = "1.3.36.3.3.2.8.1.1.2";
	
	/**
	 * P192R1节点 1.3.36.3.3.2.8.1.1.3
	 */
	public static final String BRAINPOOLP192R1Curve_OID = "1.3.36.3.3.2.8.1.1.3";	
	
	/**
	 * P192T1节点 1.3.36.3.3.2.8.1.1.4
	 */
	public static final String BRAINPOOLP192T1Curve_OID = "1.3.36.3.3.2.8.1.1.4";	
	
	/**
	 * P224R1节点 1.3.36.3.3.2.8.1.1.5
	 */
	public static final String BRAINPOOLP224R1Curve_OID = "1.3.36.3.3.2.8.1.1.5";	
	
	/**
	 * P224T1节点 1.3.36.3.3.2.8.1.1.6
	 */
	public static final String BRAINPOOLP224T1Curve_OID = "1.3.36.3.3.2.8.1.1.6";		

	/**
	 * P256R1节点 1.3.36.3.3.2.8.1.1.7
	 */
	public static final String BRAINPOOLP256R1Curve_OID = "1.3.36.3.3.2.8.1.1.7";		

	/**
	 * P256T1节点 1.3.36.3.3.2.8.1.1.8
	 */
	public static final String BRAINPOOLP256T1Curve_OID = "1.3.36.3.3.2.8.1.1.8";

	/**
	 * P320R1节点 1.3.36.3.3.2.8.1.1.9
	 */
	public static final String BRAINPOOLP320R1Curve_OID = "1.3.36.3.3.2.8.1.1.9";		

	/**
	 * P320T1节点 1.3.36.3.3.2.8.1.1.10
	 */
	public static final String BRAINPOOLP320T1Curve_OID = "1.3.36.3.3.2.8.1.1.10";	
	
	/**
	 * P384R1节点 1.3.36.3.3.2.8.1.1.11
	 */
	public static final String BRAINPOOLP384R1Curve_OID = "1.3.36.3.3.2.8.1.1.11";	
	
	/**
	 * P384T1节点 1.3.36.3.3.2.8.1.1.12
	 */
	public static final String BRAINPOOLP384T1Curve_OID = "1.3.36.3.3.2.8.1.1.12";	

	/**
	 * P512R1节点 1.3.36.3.3.2.8.1.1.13
	 */
	public static final String BRAINPOOLP512R1Curve_OID = "1.3.36.3.3.2.8.1.1.13";	

	/**
	 * P512T1节点 1.3.36.3.3.2.8.1.1.14
	 */
	public static final String BRAINPOOLP512T1Curve_OID = "1.3.36.3.3.2.8.1.1.14";

	/**
	 * FRP256V1节点 1.2.250.1.223.101.256.1
	 */
	public static final String FRP256V1Curve_OID = "1.2.250.1.223.101.256.1";
	
	/**
	 *	id-alg-CMS3DESwrap  "1.2.840.113549.1.9.16.3.6"
	 */
	
	public static final String TDES_WRAP = "1.2.840.113549.1.9.16.3.6";
	
	/**
	 * id-alg-CMSRC2wrap 1.2.840.113549.1.9.16.3.7
	 */
	public static final String RC2_WRAP = "1.2.840.113549.1.9.16.3.7";
	
	/**
	 * id-alg-HMACwith3DESwrap  1.2.840.113549.1.9.16.3.11 	
	 */
	public static final String HMAC_3DES_WRAP = "1.2.840.113549.1.9.16.3.11";
		
	/** 
	 *  id-alg-HMACwithAESwrap  1.2.840.113549.1.9.16.3.12
	 */
	public static final String HMAC_AES_WRAP = "1.2.840.113549.1.9.16.3.12";
	
	/** 
     * id-aes128-wrap 2.16.840.1.101.3.4.1.5
	 */
	public static final String AES128_WRAP = "2.16.840.1.101.3.4.1.5";
	
	/** 
     * id-aes192-wrap 2.16.840.1.101.3.4.1.25
	 */
	public static final String AES192_WRAP = "2.16.840.1.101.3.4.1.25";
		
	/** 
     * id-aes256-wrap 2.16.840.1.101.3.4.1.45
	 */
	public static final String AES256_WRAP = "2.16.840.1.101.3.4.1.45";
	
	/**
	 * RC2-CBC
	 */
	public static final String RC2CBC_OID = "1.2.840.113549.3.2";
	
		
	/**
	 * RC5-CBCPad
	 */
	public static final String RC5CBCPAD_OID = "1.2.840.113549.3.9";
	
	
	/**
	 * aes128CBCPad
	 */
	public static final String AES128CBCPAD_OID = "2.16.840.1.101.3.4.1.2";
	
	/**
	 * aes192CBCPad
	 */
	public static final String AES192CBCPAD_OID = "2.16.840.1.101.3.4.1.22";
	
	/**
	 * aes256CBCPad
	 */
	public static final String AES256CBCPAD_OID = "2.16.840.1.101.3.4.1.42";
	
	/**
	 * KEA "2.16.840.1.101.2.1.1.22"
	 */
	public static final String KEA_OID = "2.16.840.1.101.2.1.1.22";
	
	/**
	 * dhpublicnumber 1.2.840.10046.2.1
	 */
	public static final String DHPublicNumber_OID = "1.2.840.10046.2.1";
	
	/**
	 * DH_SINGLE_PASS_STDDH_SHA1KDF_SCHEME The id-dhSinglePass-stdDH-sha1kdf-scheme 1.3.133.16.840.63.0.2
	 */
	public static final String DHSINGLEPASS_STDDH_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.2";
	
	/**
	 * The SHA-2 forms of the standard single-pass DH scheme use arc 1.3.132.1.11, with final arcs
	 * 0 to 3 for 224, 256, 384 and 512. The SHA-1 form above sits under a different root, so these
	 * cannot be made from it by changing one digit.
	 */
	public static final String DHSINGLEPASS_STDDH_SHA224KDF_SCHEME_OID = "1.3.132.1.11.0";
	
	public static final String DHSINGLEPASS_STDDH_SHA256KDF_SCHEME_OID = "1.3.132.1.11.1";
	
	public static final String DHSINGLEPASS_STDDH_SHA384KDF_SCHEME_OID = "1.3.132.1.11.2";
	
	public static final String DHSINGLEPASS_STDDH_SHA512KDF_SCHEME_OID = "1.3.132.1.11.3";
	
	/**
	 * id-dhSinglePass-cofactorDH-sha1kdf-scheme 1.3.133.16.840.63.0.3
	 */
	public static final String DHSINGLEPASS_COFACTORDH_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.3";
	
	/**
	 * The cofactor variants follow the same 0-to-3 pattern as the standard ones, but under
	 * 1.3.132.1.14. For example, the SHA-384 form ends in .2.
	 */
	public static final String DHSINGLEPASS_COFACTORDH_SHA224KDF_SCHEME_OID = "1.3.132.1.14.0";
	
	public static final String DHSINGLEPASS_COFACTORDH_SHA256KDF_SCHEME_OID = "1.3.132.1.14.1";
	
	public static final String DHSINGLEPASS_COFACTORDH_SHA384KDF_SCHEME_OID = "1.3.132.1.14.2";
	
	public static final String DHSINGLEPASS_COFACTORDH_SHA512KDF_SCHEME_OID = "1.3.132.1.14.3";
	
	/**
	 * id-mqvSinglePass-sha1kdf-scheme 1.3.133.16.840.63.0.16
	 */
	public static final String MQVSINGLEPASS_SHA1KDF_SCHEME_OID = "1.3.133.16.840.63.0.16";
	
	/**
	 * The MQV variants repeat the 0-to-3 pattern under 1.3.132.1.15, and again the SHA-1 form uses
	 * a separate root.
	 */
	public static final String MQVSINGLEPASS_SHA224KDF_SCHEME_OID = "1.3.132.1.15.0";
	
	public static final String MQVSINGLEPASS_SHA256KDF_SCHEME_OID = "1.3.132.1.15.1";
	
	public static final String MQVSINGLEPASS_SHA384KDF_SCHEME_OID = "1.3.132.1.15.2";
	
	public static final String MQVSINGLEPASS_SHA512KDF_SCHEME_OID = "1.3.132.1.15.3";

	//AlgorithmIdentifier和Dss-Parms是ASN1类型
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("AlgorithmIdentifier");
	/**
	 * Parameter shape used only by the DSA factory. Like type, it is resolved once when the class
	 * loads and shared by every instance.
	 */
	private static final SequenceType dsaParamType = (SequenceType) ASN1TypeManager.getInstance().get("Dss-Parms");	
	
	/**
	 * The wrapped sequence: index 0 holds the algorithm ObjectIdentifier and index 1, when
	 * present, the parameter. Every accessor reads from it, and getASN1Object hands out this same
	 * object.
	 */
	private Sequence algo;	
	
	/**
	 * Build AlgorithmIdentifier
	 */
	public AlgorithmIdentifier(String oid, ASN1Object param){
		algo = new Sequence(type);
		// The OID is added first so that it always lands at index 0, where getOid casts and reads
		// it.
		algo.add(new ObjectIdentifier(oid));
		// A null param gives a one-element sequence, which is not the same as passing
		// Null.getInstance(). The first has no parameter slot at all; the second encodes an
		// explicit ASN.1 NULL in slot 1, and hasParam and hasNullParam tell the two apart.
		if (param != null)
			algo.add(param);
	}
	
	/**
	 * Lombok's SneakyThrows lets the checked PkiException escape even though the constructor
	 * declares no throws clause, so callers are not forced to catch it at compile time.
	 */
	@SneakyThrows
	public AlgorithmIdentifier(Sequence algo){
		// A sequence that fails the AlgorithmIdentifier type match is never wrapped.
		if (!type.match(algo))
			throw new PkiException("not AlgorithmIdentifier");
		// The caller's sequence is kept by reference, so later changes made through any other
		// holder of it show up in this identifier.
		this.algo = algo;
	}
	
	/**
	 * Private, so DER input goes through the static decode. The decoded object is cast to
	 * Sequence, so a result of any other class throws ClassCastException.
	 */
	private AlgorithmIdentifier(byte[] der) throws ASN1Exception{
		this.algo = (Sequence)ASN1Object.decode(der, type);
	}
	
	/**
	 * Produces a one-element sequence. For example, CreateAlgorithmIdentifier(SHA256_OID) gives
	 * size 1, so hasParam and hasNullParam both return false.
	 */
	public static AlgorithmIdentifier CreateAlgorithmIdentifier(String oid)
	{
		return new AlgorithmIdentifier(oid, null);
	}
	
	//CreateAlgorithmIdentifierNullParam当有NULL参数时
	public static AlgorithmIdentifier CreateAlgorithmIdentifierNullParam(String oid)
	{
		// Null.getInstance() fills slot 1 with ASN.1 NULL. The size becomes 2, so hasParam and
		// hasNullParam both return true.
		return new AlgorithmIdentifier(oid, Null.getInstance());
	}
		
	/**
	 * Builds a Dss-Parms sequence from the three integers and uses it as the parameter of DSA_OID.
	 * The result is a two-element identifier whose slot 1 is itself a three-element sequence.
	 */
	public static AlgorithmIdentifier CreateDSAPublicKeyAlgorithmIdentifier(BigInteger p, BigInteger q, BigInteger g)
	{
		// Typed with dsaParamType rather than the AlgorithmIdentifier type, because this inner
		// sequence is the parameter value, not an identifier.
		Sequence dsaparam = new Sequence(dsaParamType);
		// The asn1 Integer is written with its full name because an unqualified Integer would
		// resolve to java.lang.Integer. The add order p, q, g fixes the positions 0, 1, 2 inside
		// the parameter.
		dsaparam.add(new net.belrerix.pki.encoding.asn1.Integer(p));
		dsaparam.add(new net.belrerix.pki.encoding.asn1.Integer(q));
		dsaparam.add(new net.belrerix.pki.encoding.asn1.Integer(g));
		
		// getParam on the result returns the Dss-Parms sequence, with p at its index 0, q at 1 and
		// g at 2.
		return new AlgorithmIdentifier(DSA_OID,dsaparam);
	}
	
	/**
	 * The curve is carried as an ObjectIdentifier parameter under ECPubKey_OID, not as the
	 * algorithm OID. getOid returns ECPubKey_OID for every curve, and getParam returns the curve
	 * identifier.
	 */
	public static AlgorithmIdentifier CreateECCPublicKeyAlgorithmIdentifier(String curveoid)
	{
		return new AlgorithmIdentifier(ECPubKey_OID,new ObjectIdentifier(curveoid));
	}
	
	/**
	 * RSA keys use rsaEncryption with an explicit NULL parameter, so the result has size 2 and
	 * hasNullParam returns true.
	 */
	public static AlgorithmIdentifier CreateRSAPublicKeyAlgorithmIdentifier()
	{
		return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(RSAEncrypt_OID);
	}
	
	/**
	 * SM2 is expressed as an EC public key whose curve parameter is SM2Curve_OID, not as a
	 * separate algorithm OID. getOid on the result therefore returns ECPubKey_OID.
	 */
	public static AlgorithmIdentifier CreateSM2PublicKeyAlgorithmIdentifier(){
		return CreateECCPublicKeyAlgorithmIdentifier(SM2Curve_OID);
	}

	/**
	 * 从 DER 编码数据中创建 AlgorithmIdentifier
	 * @param der DER 编码数据
	 * @return  AlgorithmIdentifier
	 * @throws ASN1Exception
	 */
	public static AlgorithmIdentifier decode(byte[] der) throws ASN1Exception{
		// Delegates to the private byte constructor, so any decoding failure reaches the caller as
		// ASN1Exception.
		return new AlgorithmIdentifier(der);
	}
	
	/**
	 * 获取该类型的 ASN1Type
	 * @return ASN1Type该类型的 ASN1Type
	 */
	public static SequenceType getASN1Type(){
		// Returns the single type instance resolved when the class loads, which is the same one
		// used to check adopted sequences.
		return type;
	}

	/**
	 * 获取该类型的 ASN1Object
	 * @return ASN1Object
	 */
	public Sequence getASN1Object(){
		// Returns the wrapped sequence itself, so changes made to it change this identifier.
		return algo;
	}

	/**
	 * 获取 AlgorithmIdentifier 包含的算法 oid 值字符串
	 * @return oid 值字符串
	 */
	
	public String getOid(){
		// Casts slot 0 to ObjectIdentifier and returns its string form, which is the form the
		// constants use.
		return ((ObjectIdentifier)algo.get(0)).getString();
	}

	/**
	 * 获取 AlgorithmIdentifier 包含的算法参数
	 * @return ASN1Object
	 */
	public ASN1Object getParam(){
		// Reads slot 1 without a size check. For a one-element identifier, such as one from
		// CreateAlgorithmIdentifier, there is no slot 1; hasParam tells whether it exists.
		return algo.get(1);
	}

	/**
	 * 判断 AlgorithmIdentifier 中的参数是否为 NULL
	 * @return 如果参数为 NULL 返回 true
	 */
	public boolean hasNullParam(){
		// Only a two-element sequence can carry a NULL parameter, so an absent parameter and a
		// longer sequence both give false.
		if (algo.size() != 2)
			return false;
		// Any ASN1Exception from the conversion is caught below rather than passed on, which lets
		// the method stay free of a throws clause.
		try {
			// The conversion to NullType decides the answer: a non-null result means slot 1 is
			// NULL. When the conversion throws instead, the exception is swallowed, so a non-NULL
			// parameter such as a curve OID gives false rather than an error.
			if(algo.get(1).to(NullType.getInstance()) != null)
				return true;
		} catch (ASN1Exception e) {
		}
		return false;
	}
	
	public boolean hasParam(){
		// Counts elements without looking at their content, so an explicit NULL counts as a
		// parameter. RSA identifiers from the factory give true, while digest identifiers from
		// CreateAlgorithmIdentifier give false.
		return algo.size() > 1;
	}
}
