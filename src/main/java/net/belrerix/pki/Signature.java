/*
 * Signs and verifies data through native handles. Each object is either a signer or a verifier,
 * fixed by the constructor that builds it and recorded in isSign. A signer either streams data
 * into a native sign handle through update and finishes with sign. Or, when built with a SignHash
 * or CertReqSignHash callback, it digests data in Java Hash objects and passes the digest to that
 * callback. A verifier holds a cloned PublicKey and streams into a native verify handle checked by
 * verify. signHash and verifyHash skip streaming and take a digest the caller already computed.
 * free releases every key, certificate, hash and native handle the object owns, and finalize calls
 * it.
 */
package net.belrerix.pki;

/**
 * Freeable lets callers release native memory before garbage collection. After free the handles
 * are zero and the owned objects null, so update, sign and verify throw PkiException.
 */
public final class Signature
  implements Freeable
{
  /**
   * Algorithm codes taken by the constructors and native calls. The numbering does not follow
   * declaration order: SSL_RSA is 21 and RSA_PSS is 22, ECDSA is 44 and DSA is 45. Compare against
   * the names, not the positions.
   */
  public static final int MD5WITHRSA = 1;

  public static final int SHA1WITHRSA = 2;

  public static final int SHA224WITHRSA = 3;

  public static final int SHA256WITHRSA = 4;

  public static final int SHA384WITHRSA = 5;

  public static final int SHA512WITHRSA = 6;

  /**
   * Each _NOHASHID code maps to the same digest code as its plain twin in getHashAlgoFromSignAlgo.
   * For example, 7 and 1 both give 4096.
   */
  public static final int MD5WITHRSA_NOHASHID = 7;

  public static final int SHA1WITHRSA_NOHASHID = 8;

  public static final int SHA224WITHRSA_NOHASHID = 9;

  public static final int SHA256WITHRSA_NOHASHID = 10;

  public static final int SHA384WITHRSA_NOHASHID = 11;

  public static final int SHA512WITHRSA_NOHASHID = 12;

  public static final int DSAWITHSHA1 = 13;

  public static final int DSAWITHSHA224 = 14;

  public static final int DSAWITHSHA256 = 15;

  public static final int ECDSAWITHSHA1 = 16;

  public static final int ECDSAWITHSHA224 = 17;

  public static final int ECDSAWITHSHA256 = 18;

  public static final int ECDSAWITHSHA384 = 19;

  public static final int ECDSAWITHSHA512 = 20;

  /**
   * The digest for RSA_PSS does not come from the fixed table. It is read from an RsaPssParam,
   * given to the PSS constructors or passed as param to the callback constructors.
   */
  public static final int RSA_PSS = 22;

  public static final int SSL_RSA = 21;

  public static final int ECDSAWITHSM3 = 23;

  public static final int SM3WITHRSA_NOHASHID = 24;

  public static final int SM3WITHSM2 = 25;

  public static final int SHA1WITHSM2 = 26;

  public static final int SHA224WITHSM2 = 27;

  public static final int SHA256WITHSM2 = 28;

  public static final int SHA384WITHSM2 = 29;

  public static final int SHA512WITHSM2 = 30;

  public static final int SM3WITHRSA = 31;

  /**
   * This code, ECDSA and DSA are the three codes for which constructors create neither a native
   * streaming handle nor a Java Hash.
   */
  public static final int RSASSA_PKCS1_V1_5 = 32;

  public static final int SHA512_224WITHRSA = 34;

  public static final int SHA512_256WITHRSA = 35;

  public static final int SHA3_224WITHRSA = 36;

  public static final int SHA3_256WITHRSA = 37;

  public static final int SHA3_384WITHRSA = 38;

  public static final int SHA3_512WITHRSA = 39;

  public static final int ECDSAWITHSHA3_224 = 40;

  public static final int ECDSAWITHSHA3_256 = 41;

  public static final int ECDSAWITHSHA3_384 = 42;

  public static final int ECDSAWITHSHA3_512 = 43;

  public static final int DSA = 45;

  public static final int ECDSA = 44;

  public static final int DSAWITHSHA384 = 46;

  public static final int DSAWITHSHA512 = 47;

  public static final int DSAWITHSHA3_224 = 48;

  public static final int DSAWITHSHA3_256 = 49;

  public static final int DSAWITHSHA3_384 = 50;

  public static final int DSAWITHSHA3_512 = 51;

  /**
   * Holds -1 until a constructor sets it, and is reset to -1 by free.
   */
  private int algo = -1;

  /**
   * Selects which handle and which owned objects free releases. It also decides whether update
   * feeds a sign path or a verify path.
   */
  private boolean isSign = true;

  /**
   * Native streaming sign handle, where 0 means none. It stays 0 for the raw codes, for callback
   * signers, and for verifiers.
   */
  private long hSign = 0L;

  /**
   * Native streaming verify handle, 0 when absent. It is only set by verifier constructors or by
   * the handle-adopting constructor.
   */
  private long hVerify = 0L;

  /**
   * Private copy made by dup in a constructor, owned and freed by this object. The caller's
   * KeyPair is untouched.
   */
  private KeyPair keyPair = null;

  /**
   * Clone owned by this object. free releases it, and so does the catch block of a failed
   * constructor.
   */
  private PublicKey pubKey = null;

  /**
   * Held by reference; free does not release it.
   */
  private RsaPssParam pssParam = null;

  /**
   * Caller's callback, used by sign and signHash. free never releases it.
   */
  private SignHash signHashObj = null;

  /**
   * Certificate copy handed to signHashObj on every sign call.
   */
  private Certificate certObj = null;

  /**
   * Passed unchanged to whichever callback signs. For RSA_PSS it also supplies the digest code.
   */
  private Object signHashParam = null;

  /**
   * Java-side digest of all data given to update by a callback signer. It is null for the raw
   * codes, so sign then refuses and only signHash works.
   */
  private Hash hashObj = null;

  /**
   * Second digest used only for SSL_RSA. sign appends its output after hashObj's.
   */
  private Hash hashObj2 = null;

  /**
   * Callback used by the certificate-request constructor. Like signHashObj, it is never freed
   * here.
   */
  private CertReqSignHash certreqSignHashObj = null;

  private final Logger logger = LoggerFactory.getLogger(Signature.class);

  /**
   * The native library must be loaded before any native method below is called, which a static
   * initializer guarantees.
   */
  static
  {
    Util.loadNativeLibrary();
  }

  /**
   * Every native method that returns a long handle gives 0 on failure, and the constructors turn
   * that 0 into a JniException.
   */
  private static native long NewRsaPssSign(RsaPssParam param, long keyPair);

  private static native long NewRsaPssVerify(RsaPssParam param, long keyPair);

  private static native byte[] RsaPssSignHash(RsaPssParam param, long keyPair, byte[] hash);

  private static native boolean RsaPssVerifyHash(RsaPssParam param, long keyPair, byte[] hash, byte[] sign);

  private static native long NewSign(int algorithm, long keyPair);

  private static native void SignUpdate(long hSign, byte[] data, int offset, int num);

  private static native byte[] SignFinal(long hSign);

  private static native byte[] SignHash(int algorithm, long keyPair, byte[] hash);

  static native void freeSign(long hSign);

  private static native long NewVerify(int algorithm, long keyPair);

  private static native void VerifyUpdate(long hSign, byte[] data, int offset, int num);

  private static native boolean VerifyFinal(long hVerify, byte[] sign);

  private static native boolean VerifyHash(int algorithm, long keyPair, byte[] hash, byte[] sign);

  static native void freeVerify(long hVerify);

  /**
   * Streaming signer built with a private key. keyPair is copied, and for non-raw codes a native
   * sign handle is opened on that copy.
   */
  public Signature(int algorithm, KeyPair keyPair)
  throws PkiException
  {
    this.logger.debug("Enter Signature(int algo,KeyPair keyPair),algo={}", new Integer(algorithm));
    if (keyPair != null) {
      keyPair.log(this.logger);
    }
    this.isSign = true;
    this.algo = algorithm;
    // The native handle is bound to this object's own copy, so its lifetime is governed by free
    // rather than by the caller's key.
    this.keyPair = keyPair.dup();
    try {
      // RSASSA_PKCS1_V1_5, ECDSA and DSA carry no hash algorithm, so only hash signing is possible
      if ((algorithm != RSASSA_PKCS1_V1_5) && (algorithm != ECDSA) && (algorithm != DSA))
      {
        this.hSign = NewSign(algorithm, this.keyPair.hKeyPair);
        if (this.hSign == 0L) {
          this.logger.error("NewSign Fail");
          throw new JniException("NewSign fail");
        }
      } else {
        this.hSign = 0L;
      }
      this.logger.debug("Leave Signature(int algo,KeyPair keyPair),hSign={}", new Long(this.hSign));
    } catch (PkiException e) {
      this.logger.error("Signature(int algo,KeyPair keyPair) throw exception", e);
      this.logger.debug("Leave Signature(int algo,KeyPair keyPair)");
      if (this.keyPair != null) {
        this.keyPair.free();
        this.keyPair = null;
      }
      throw e;
    }
  }

  /**
   * Maps a signature code to the digest code given to new Hash, grouping codes that share a
   * digest. For example, SHA256WITHRSA (4), SHA256WITHRSA_NOHASHID (10), DSAWITHSHA256 (15),
   * ECDSAWITHSHA256 (18) and SHA256WITHSM2 (28) all yield 16384. Codes with no case, such as 21,
   * 22, 32, 44 and 45, return -1.
   */
  private static int getHashAlgoFromSignAlgo(int signAlgo)
  {
    int algo = -1;
    switch (signAlgo)
    {
    case 1:
    case 7:
      algo = 4096;
      break;
    case 16:
    case 2:
    case 8:
    case 26:
    case 13:
      algo = 8192;
      break;
    case 17:
    case 3:
    case 9:
    case 27:
    case 14:
      algo = 12288;
      break;
    case 18:
    case 4:
    case 10:
    case 28:
    case 15:
    case 52:
      algo = 16384;
      break;
    case 19:
    case 5:
    case 11:
    case 29:
    case 46:
      algo = 20480;
      break;
    case 20:
    case 6:
    case 12:
    case 30:
    case 47:
      algo = 24576;
      break;
    case 23:
    case 31:
    case 33:
    case 24:
    case 25:
      algo = 28672;
      break;
    case 34:
      algo = 32768;
      break;
    case 35:
      algo = 36864;
      break;
    case 40:
    case 36:
    case 48:
      algo = 40960;
      break;
    case 41:
    case 37:
    case 49:
      algo = 45056;
      break;
    case 42:
    case 38:
    case 50:
      algo = 49152;
      break;
    case 43:
    case 39:
    case 51:
      algo = 53248;
    }

    return algo;
  }

  /**
   * RSA_PSS takes its digest from the param when that param is an RsaPssParam. Anything else,
   * including null, yields -1, which the callback constructors reject with PkiException. Every
   * other code goes to the one-argument table.
   */
  private static int getHashAlgoFromSignAlgo(int signAlgo, Object param)
  {
    int algo = -1;
    switch (signAlgo)
    {
    case 22:
      if ((param instanceof RsaPssParam)) {
        RsaPssParam sparam = (RsaPssParam)param;
        algo = sparam.getHashAlgorithm();
      }
      break;
    default:
      algo = getHashAlgoFromSignAlgo(signAlgo);
    }
    return algo;
  }

  /**
   * Streaming verifier built with a public key. The key is cloned, and for non-raw codes a native
   * verify handle is opened on the clone.
   */
  public Signature(int algorithm, PublicKey pubKey)
  throws PkiException
  {
    this.logger.debug("Enter Signature(int algo,PublicKey pubKey),algo={}", new Integer(algorithm));

    this.isSign = false;
    this.algo = algorithm;
    try
    {
      // If cloning fails nothing is owned yet, so the constructor just converts the exception and
      // throws.
      this.pubKey = ((PublicKey)pubKey.clone());
    } catch (CloneNotSupportedException e) {
      this.logger.debug("Leave Signature(int algo,PublicKey pubKey),pubKey.clone Fail", e);
      throw new PkiException("PublicKey clone fail");
    }
    try {
      if ((algorithm != RSASSA_PKCS1_V1_5) && (algorithm != ECDSA) && (algorithm != DSA))
      {
        this.hVerify = NewVerify(algorithm, this.pubKey.hPublicKey);
        if (this.hVerify == 0L) {
          this.logger.error("NewVerify Fail");
          throw new JniException("NewVerify fail");
        }
      } else {
        this.hVerify = 0L;
      }

      this.logger.debug("Leave Signature(int algo,PublicKey pubKey),hVerify={}", new Long(this.hVerify));
    } catch (PkiException e) {
      this.logger.error("Signature(int algo,PublicKey pubKey) throw exception", e);
      this.logger.debug("Leave Signature(int algo,PublicKey pubKey)");
      if (this.pubKey != null) {
        this.pubKey.free();
        this.pubKey = null;
      }
      throw e;
    }
  }

  /**
   * Signer that delegates the private-key step to a CertReqSignHash. Data is digested in Java, and
   * only the final digest goes to the callback. The callback object is stored by reference, not
   * copied.
   */
  public Signature(CertReqSignHash signHashObj, int algorithm, Object param)
  throws PkiException
  {
    this.logger.debug("Enter Signature(ICertReqSignHash signHashObj,int algo,Object param),algo={}", new Integer(algorithm));
    if (signHashObj == null) {
      this.logger.error("signHashObj is null");
      this.logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");
      throw new PkiException("signHashObj is null");
    }
    try
    {
      this.isSign = true;
      this.algo = algorithm;
      this.certreqSignHashObj = signHashObj;
      this.signHashParam = param;
      if ((algorithm != RSASSA_PKCS1_V1_5) && (algorithm != ECDSA) && (algorithm != DSA))
      {
        // SSL_RSA signs the concatenated MD5 and SHA-1 digests
        if (algorithm == SSL_RSA) {
          this.hashObj = new Hash(Hash.MD5);
          this.hashObj2 = new Hash(Hash.SHA1);
        }
        else {
          // A -1 result means no digest is known for the code. The object would be unusable, so
          // construction fails here.
          int hashAlgo = getHashAlgoFromSignAlgo(algorithm, param);
          if (hashAlgo == -1) {
            this.logger.error("不支持的签名算法，不知道对应的Hash算法");
            this.logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param)");
            throw new PkiException("signHashObj is null");
          }

          this.hashObj = new Hash(hashAlgo);

          // SM2 signatures hash the signer's Z value ahead of the data
          if ((algorithm == SHA1WITHSM2) || (algorithm == SHA224WITHSM2) || 
            (algorithm == SHA256WITHSM2) || (algorithm == SHA384WITHSM2) || 
            (algorithm == SHA512WITHSM2) || 
            (algorithm == SM3WITHSM2))
          {
            // With no certificate available, Z comes from the callback object and uses the same
            // digest code as the data. It is fed before any update, so Z always precedes the data
            // in the digest.
            byte[] z = signHashObj.ComputeSM2Z(hashAlgo);
            this.hashObj.update(z);
          }

          // A null hashObj2 tells sign that a single digest is the whole input to the callback.
          this.hashObj2 = null;
        }
      } else {
        this.hashObj = null;
        this.hashObj2 = null;
      }
      this.logger.debug("Leave Signature(ICertReqSignHash signHashObj,int algo,Object param),success");
    } catch (PkiException e) {
      // Only the hashes created here are owned. The callback stays with the caller.
      if (this.hashObj != null) {
        this.hashObj.free();
        this.hashObj = null;
      }
      if (this.hashObj2 != null) {
        this.hashObj2.free();
        this.hashObj2 = null;
      }
      this.logger.debug("Leave Signature(ICertReqSignHash signHashObj,Certificate cert,int algo,Object param),fail", e);

      throw e;
    }
  }

  /**
   * Adapts a SignHash into a SignCallback, returning null for null input. When the SignHash also
   * provides error messages, the wrapper is a class that exposes getErrorMessage too. Otherwise a
   * plain wrapper holding the SignHash is returned.
   */
  public static SignCallback createISignFromISignHash(SignHash signHash)
  {
    if (signHash == null) {
      return null;
    }
    if ((signHash instanceof ErrorMessageProvider)) {
      class ErrorReportingSignCallback implements ErrorMessageProvider, SignCallback {
        private String errorMessage = "";
        final SignHash signHash;

        ErrorReportingSignCallback(SignHash signHash) {
          this.signHash = signHash;
        }

        @Override
        public String getErrorMessage() { return this.errorMessage; }
      }
      return new ErrorReportingSignCallback(signHash);
    }
    class SignHashCallback implements SignCallback {
      private final SignHash signHash;

      SignHashCallback(SignHash signHash) {
        this.signHash = signHash;
      }
    }
    return new SignHashCallback(signHash);
  }

  /**
   * Signer that delegates to a SignHash together with a signer certificate. The certificate is
   * copied and passed to the callback on every sign. For SM2 codes, the certificate's public key
   * supplies the Z value that is hashed before the data.
   */
  public Signature(SignHash signHashObj, Certificate cert, int algorithm, Object param)
  throws PkiException
  {
    this.logger.debug("Enter Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),algo={}", new Integer(algorithm));
    if (signHashObj == null) {
      this.logger.error("signHashObj is null");
      this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
      throw new PkiException("signHashObj is null");
    }
    if (cert == null) {
      this.logger.error("cert is null");
      this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
      throw new PkiException("cert is null");
    }
    try {
      this.isSign = true;
      this.algo = algorithm;
      this.signHashObj = signHashObj;
      this.certObj = cert.dup();
      this.signHashParam = param;
      if ((algorithm != RSASSA_PKCS1_V1_5) && (algorithm != ECDSA) && (algorithm != DSA))
      {
        if (algorithm == SSL_RSA) {
          this.hashObj = new Hash(Hash.MD5);
          this.hashObj2 = new Hash(Hash.SHA1);
        }
        else {
          int hashAlgo = getHashAlgoFromSignAlgo(algorithm, param);
          if (hashAlgo == -1) {
            this.logger.error("不支持的签名算法，不知道对应的Hash算法");
            this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
            throw new PkiException("signHashObj is null");
          }

          this.hashObj = new Hash(hashAlgo);
          if ((algorithm == SHA1WITHSM2) || (algorithm == SHA224WITHSM2) || 
            (algorithm == SHA256WITHSM2) || 
            (algorithm == SHA384WITHSM2) || 
            (algorithm == SHA512WITHSM2) || 
            (algorithm == SM3WITHSM2))
          {
            PublicKey pubKey = null;
            // The public key is needed only to compute Z. The finally block frees it whether Z
            // succeeds or throws.
            try {
              pubKey = cert.getPublicKey(2);
              if (pubKey == null) {
                this.logger.error("获取证书公钥失败");
                this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param)");
                throw new PkiException("signHashObj is null");
              }
              byte[] z = pubKey.ComputeSM2Z(hashAlgo);
              this.hashObj.update(z);
            } finally {
              if (pubKey != null) {
                pubKey.free();
              }
            }
          }
          this.hashObj2 = null;
        }
      } else {
        this.hashObj = null;
        this.hashObj2 = null;
      }
      this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),success");
    } catch (PkiException e) {
      // Releases the certificate copy and any hashes created before the failure. The SignHash
      // belongs to the caller and is left alone.
      if (this.certObj != null) {
        this.certObj.free();
        this.certObj = null;
      }
      if (this.hashObj != null) {
        this.hashObj.free();
        this.hashObj = null;
      }
      if (this.hashObj2 != null) {
        this.hashObj2.free();
        this.hashObj2 = null;
      }
      this.logger.debug("Leave Signature(ISignHash signHashObj,Certificate cert,int algo,Object param),fail", e);

      throw e;
    }
  }

  /**
   * RSA-PSS streaming signer. The null param check comes before dup, so an early failure leaves no
   * key copy behind.
   */
  public Signature(RsaPssParam param, KeyPair keyPair)
  throws PkiException
  {
    this.logger.debug("Enter Signature(RSAPSSParam param,KeyPair keyPair)");
    if (keyPair != null) {
      keyPair.log(this.logger);
    }
    this.isSign = true;
    this.algo = RSA_PSS;

    if (param == null) {
      this.logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),rsa pss param is null");
      throw new PkiException("rsa pss param is null");
    }
    this.pssParam = param;
    this.keyPair = keyPair.dup();
    try {
      // The native handle is built from both the PSS parameters and the copied key. The param
      // object must stay valid for the lifetime of this Signature.
      this.hSign = NewRsaPssSign(this.pssParam, this.keyPair.hKeyPair);
      if (this.hSign == 0L) {
        this.logger.error("NewSign Fail");
        throw new JniException("NewSign fail");
      }
      this.logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair),hSign={}", new Long(this.hSign));
    } catch (PkiException e) {
      this.logger.error("Signature(RSAPSSParam param,KeyPair keyPair) throw exception", e);
      this.logger.debug("Leave Signature(RSAPSSParam param,KeyPair keyPair)");
      if (this.keyPair != null) {
        this.keyPair.free();
        this.keyPair = null;
      }
      throw e;
    }
  }

  /**
   * RSA-PSS verifier. As in the signer, param is checked before the key is cloned.
   */
  public Signature(RsaPssParam param, PublicKey pubKey)
  throws PkiException
  {
    this.logger.debug("Enter Signature(RSAPSSParam param,PublicKey pubKey)");
    this.isSign = false;
    this.algo = RSA_PSS;

    if (param == null) {
      this.logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),rsa pss param is null");
      throw new PkiException("rsa pss param is null");
    }

    this.pssParam = param;

    try
    {
      this.pubKey = ((PublicKey)pubKey.clone());
    } catch (CloneNotSupportedException e) {
      this.logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),pubKey.clone Fail", e);
      throw new PkiException("PublicKey clone fail");
    }

    try {
      this.hVerify = NewRsaPssVerify(this.pssParam, this.pubKey.hPublicKey);
      if (this.hVerify == 0L) {
        this.logger.error("NewVerify Fail");
        throw new JniException("NewVerify fail");
      }

      this.logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey),hVerify={}", new Long(this.hVerify));
    } catch (PkiException e) {
      this.logger.error("Signature(RSAPSSParam param,PublicKey pubKey) throw exception", e);
      this.logger.debug("Leave Signature(RSAPSSParam param,PublicKey pubKey)");
      if (this.pubKey != null) {
        this.pubKey.free();
        this.pubKey = null;
      }
      throw e;
    }
  }

  /**
   * Adopts an existing native handle as either the sign or the verify handle, with no key or hash.
   * Only update with sign or verify can then work. signHash and verifyHash throw because keyPair
   * and pubKey stay null. free releases the adopted handle.
   */
  Signature(boolean isSign, int algorithm, long handle)
  {
    this.isSign = isSign;
    this.algo = algorithm;
    if (isSign) this.hSign = handle; else
      this.hVerify = handle;
  }

  /**
   * free zeroes every handle and nulls every field it releases. So an explicit free followed by
   * finalize does not release anything twice.
   */
  @Override
  protected void finalize()
  throws Throwable
  {
    try {
      synchronized (this) {
        free();
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  public void free()
  {
    this.logger.debug("Enter free()");
    if (this.isSign) {
      if (this.hSign != 0L) {
        this.logger.debug("hSign={}", new Long(this.hSign));
        freeSign(this.hSign);
        this.hSign = 0L;
      }
      if (this.keyPair != null) {
        this.keyPair.free();
        this.keyPair = null;
      }

      if (this.certObj != null) {
        this.certObj.free();
        this.certObj = null;
      }

      if (this.hashObj != null) {
        this.hashObj.free();
        this.hashObj = null;
      }

      if (this.hashObj2 != null) {
        this.hashObj2.free();
        this.hashObj2 = null;
      }
    }
    else {
      if (this.hVerify != 0L) {
        this.logger.debug("hVerify={}", new Long(this.hVerify));
        freeVerify(this.hVerify);
        this.hVerify = 0L;
      }
      if (this.pubKey != null) {
        this.pubKey.free();
        this.pubKey = null;
      }
    }
    this.algo = -1;
    this.logger.debug("Leave free()");
  }

  /**
   * Returns -1 once free has run.
   */
  public int getAlgorithm()
  {
    this.logger.debug("Enter getAlgorithm()");
    this.logger.debug("Leave getAlgorithm(),return {}", new Integer(this.algo));
    return this.algo;
  }

  /**
   * Finishes a streaming signature. Only one of the two paths applies, depending on whether a
   * callback was supplied.
   */
  public byte[] sign()
  throws PkiException
  {
    this.logger.debug("Enter sign(),hSign={}", new Long(this.hSign));
    if (!this.isSign) {
      throw new PkiException("不是进行签名");
    }

    byte[] sign = null;
    // When a SignHash or CertReqSignHash is set, the data was digested in Java and only the digest
    // goes to the callback. With codes 32, 44 and 45 no Hash exists, so only signHash(byte[]) can sign.
    if (this.signHashObj != null || this.certreqSignHashObj != null)
    {
      if (this.hashObj == null) {
        throw new PkiException("没有初始化签名");
      }

      byte[] hash = null;
      if (this.hashObj2 == null) {
        hash = this.hashObj.doFinal();
      } else {
        // For SSL_RSA the hashObj digest goes first and the hashObj2 digest second. With 16- and
        // 20-byte digests, the buffer is 36 bytes and the second digest starts at offset 16.
        byte[] hash1 = this.hashObj.doFinal();
        byte[] hash2 = this.hashObj2.doFinal();
        hash = new byte[hash1.length + hash2.length];

        System.arraycopy(hash1, 0, hash, 0, hash1.length);
        System.arraycopy(hash2, 0, hash, hash1.length, hash2.length);
      }

      sign = signWithCallback(hash);
    }
    else {
      if (this.hSign == 0L) {
        throw new PkiException("没有初始化签名");
      }
      sign = SignFinal(this.hSign);
      // keyPair is null for an adopted handle, hence the guard before updateTime.
      if (this.keyPair != null) {
        this.keyPair.updateTime();
      }
    }

    this.logger.debug("Leave sign()");
    return sign;
  }

  // The digest goes to whichever callback the constructor was given.
  private byte[] signWithCallback(byte[] hash)
  throws PkiException
  {
    if (this.signHashObj != null) {
      return this.signHashObj.sign(this.certObj, this.algo, this.signHashParam, hash);
    }
    return this.certreqSignHashObj.sign(this.algo, this.signHashParam, hash);
  }

  /**
   * Signs a digest the caller supplies. With a callback, the digest passes straight through and
   * hashObj is neither read nor reset. Otherwise the copied key is required, so adopted-handle
   * signers throw. RSA_PSS goes through the PSS native call with pssParam, and every other code
   * through SignHash with algo.
   */
  public byte[] signHash(byte[] hash)
  throws PkiException
  {
    this.logger.debug("Enter signHash(byte[] hash),hashLen={}", new Integer(hash.length));
    if (!this.isSign) {
      throw new PkiException("不是进行签名");
    }

    byte[] sign = null;
    if (this.signHashObj != null || this.certreqSignHashObj != null)
    {
      sign = signWithCallback(hash);
    }
    else {
      if (this.keyPair == null) {
        throw new PkiException("没有初始化签名");
      }
      if (this.algo == RSA_PSS) {
        sign = RsaPssSignHash(this.pssParam, this.keyPair.hKeyPair, hash);
      } else {
        sign = SignHash(this.algo, this.keyPair.hKeyPair, hash);
      }
      this.keyPair.updateTime();
    }

    this.logger.debug("Leave signHash(byte[] hash)");
    return sign;
  }

  /**
   * Feeds the whole array, from offset 0 to data.length.
   */
  public void update(byte[] data)
  throws PkiException
  {
    update(data, 0, data.length);
  }

  /**
   * Routes data by role. A callback signer feeds hashObj, plus hashObj2 for SSL_RSA. A native
   * signer feeds hSign, and a verifier feeds hVerify. A raw-code signer without a callback has
   * neither a hash nor a handle, so it throws; the same holds for a raw-code verifier.
   */
  public void update(byte[] data, int offset, int length)
  throws PkiException
  {
    this.logger.debug("Enter update(byte[]data,int offset,int length),offset={},length={}", new Integer(offset), new Integer(length));
    if (this.isSign) {
      if (this.hashObj != null) {
        this.hashObj.update(data, offset, length);
        if (this.hashObj2 != null)
          this.hashObj2.update(data, offset, length);
      }
      else {
        if (this.hSign == 0L) {
          throw new PkiException("没有初始化签名");
        }

        SignUpdate(this.hSign, data, offset, length);
      }
    } else {
      if (this.hVerify == 0L) {
        throw new PkiException("没有初始化验证签名");
      }

      VerifyUpdate(this.hVerify, data, offset, length);
    }
    this.logger.debug("Leave update(byte[]data,int offset,int length)");
  }

  /**
   * Checks the signature against all data streamed through update. Raw-code verifiers have no
   * handle and throw, so they must use verifyHash.
   */
  public boolean verify(byte[] sign)
  throws PkiException
  {
    this.logger.debug("Enter verify(byte[] signature),hVerify={},signatureLen={}", new Long(this.hVerify), new Integer(sign.length));
    if (this.isSign) {
      throw new PkiException("不是进行验证签名");
    }
    if (this.hVerify == 0L) {
      throw new PkiException("没有初始化验证签名");
    }
    boolean result = VerifyFinal(this.hVerify, sign);
    this.logger.debug("Leave verify(byte[] signature),return {}", new Boolean(result));
    return result;
  }

  /**
   * Checks a signature over a digest the caller supplies. It needs the cloned pubKey, so an
   * adopted-handle verifier throws. RSA_PSS uses the PSS native call with pssParam, and every
   * other code uses VerifyHash with algo.
   */
  public boolean verifyHash(byte[] hash, byte[] sign)
  throws PkiException
  {
    this.logger.debug("Enter verifyHash(byte[] hash,byte[] signature),hashLen={},signatureLen={}", new Integer(hash.length), new Integer(sign.length));
    if (this.isSign) {
      throw new PkiException("不是进行验证签名");
    }

    if (this.pubKey == null) {
      throw new PkiException("没有初始化验证签名");
    }

    boolean result = false;
    if (this.algo == RSA_PSS) {
      result = RsaPssVerifyHash(this.pssParam, this.pubKey.hPublicKey, hash, sign);
    } else {
      result = VerifyHash(this.algo, this.pubKey.hPublicKey, hash, sign);
    }
    this.logger.debug("Leave verifyHash(byte[] hash,byte[] signature),retrun {}", new Boolean(result));
    return result;
  }
}
