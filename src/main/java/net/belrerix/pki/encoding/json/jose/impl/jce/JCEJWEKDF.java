package net.belrerix.pki.encoding.json.jose.impl.jce;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.json.jose.IJWEKDF;
import net.belrerix.pki.PkiException;

/**
 * JWE密钥派生实现
 * <p>
 * 基于JCE实现JWE(JSON Web Encryption)的密钥派生算法 支持的密钥派生算法:
 * <ul>
 * <li>ECC-KDF
 * <li>PKCS#5 PBKDF2
 * </ul>
 */
public class JCEJWEKDF implements IJWEKDF {
	/**
	 * PBKDF2密钥工厂提供者名称
	 */
	private String secretKeyFactoryProvider = null;

	/**
	 * 构造函数 - 使用默认JCE提供者
	 */
	public JCEJWEKDF() {
	}

	/**
	 * 构造函数 - 使用指定的密钥工厂提供者
	 * 
	 * @param secretKeyFactoryProvider - 密钥工厂提供者名称
	 */
	public JCEJWEKDF(String secretKeyFactoryProvider) {
		this.secretKeyFactoryProvider = secretKeyFactoryProvider;
	}

	/**
	 * 将整数按大端序编码到字节数组
	 * 
	 * @param value - 待编码的整数
	 * @param buf   - 输出缓冲区
	 */
	private void encodeint4be(int value, byte[] buf) {
		// Writes the value most significant byte first, so 1 becomes 00 00 00 01. buf must hold at
		// least 4 bytes.
		buf[0] = (byte) ((value >>> 24) & 0xFF);
		buf[1] = (byte) ((value >>> 16) & 0xFF);
		buf[2] = (byte) ((value >>> 8) & 0xFF);
		buf[3] = (byte) ((value >>> 0) & 0xFF);
	}

	@SuppressWarnings("deprecation")

	/**
	 * 将字节数组转换为字符数组
	 * 
	 * @param src - 待转换的字节数组
	 * @return 转换后的字符数组
	 * @throws UnsupportedEncodingException 编码不支持时抛出异常
	 */
	private static char[] getChars(byte[] src) throws UnsupportedEncodingException {
		byte[] dst = src;
		// PBEKeySpec takes chars, so the password bytes are decoded as UTF-8. Malformed sequences
		// are replaced with U+FFFD rather than rejected.
		return new String(dst, "UTF-8").toCharArray();
	}

	/**
	 * 获取哈希算法的输出长度
	 * 
	 * @param algo - 哈希算法标识符
	 * @return 哈希值的字节长度
	 * @throws PkiException 算法不支持时抛出异常
	 */
	private int getHashLength(String algo) throws PkiException {
		// These sizes must equal the real digest length of each hash, because eccKDF uses them to
		// place every block in the output key.
		if (algo.equals("SHA1")) {
			return 20;
		} else if (algo.equals("SHA256")) {
			return 32;
		} else if (algo.equals("SHA384")) {
			return 48;
		} else if (algo.equals("SHA512")) {
			return 64;
		} else if (algo.equals("SM3")) {
			return 32;
		} else {
			throw new PkiException("unsupport hash algo " + algo);
		}
	}
	/**
	 * 获取PBKDF2使用的JCE算法名称
	 * 
	 * @param algo - 哈希算法标识符
	 * @return 对应的JCE算法名称
	 * @throws PkiException 算法不支持时抛出异常
	 */
	private String getPBKDF2JCEAlgo(String algo) throws PkiException {
		if (algo.equals("SHA1")) {
			return "PBKDF2WithHmacSHA1";
		} else if (algo.equals("SHA1")) {
			return "PBKDF2WithHmacSHA256";
		} else if (algo.equals("SHA256")) {
			return "PBKDF2WithHmacSHA256";
		} else if (algo.equals("SHA384")) {
			return "PBKDF2WithHmacSHA384";
		} else if (algo.equals("SHA512")) {
			return "PBKDF2WithHmacSHA512";
		} else if (algo.equals("SM3")) {
			// This name resolves only if the chosen provider registers it; otherwise getInstance
			// throws and pkcs5PBKDF2 reports the failure.
			return "PBKDF2WithHmacSM3";
		} else {
			throw new PkiException("getPBKDF2JCEAlgo,no support hash algo " + algo);
		}
	}

	/**
	 * ECC密钥派生函数实现
	 * 
	 * @param algo      - 哈希算法标识符
	 * @param z         - 共享密钥
	 * @param otherInfo - 补充信息
	 * @param keyLen    - 需要派生的密钥长度
	 * @return 派生的密钥
	 * @throws PkiException 派生失败时抛出异常
	 */
	@Override
	public byte[] eccKDF(String algo, byte[] z, byte[] otherInfo, int keyLen) throws PkiException {
		AlgorithmIdentifier jceAlgo = JCEHash.getAlgorithmIdentifierAlgo(algo);
		int hlen = getHashLength(algo);
		// The block count is the ceiling of keyLen / hlen. For example, keyLen 40 with SHA256 (32)
		// gives 2 blocks. keyLen 0 gives 0 blocks and an empty key.
		int reps = ((keyLen + hlen) - 1) / hlen;
		byte[] key = new byte[keyLen];
		byte[] data = new byte[4];
		for (int i = 0; i < reps; i++) {
			JCEHasher h = new JCEHasher();
			h.init(jceAlgo);
			// The counter starts at 1 and is hashed before z and otherInfo. Changing the start
			// value or the order changes every derived key.
			encodeint4be(i + 1, data);
			h.update(data, 0, data.length);
			h.update(z, 0, z.length);
			if (otherInfo != null) {
				h.update(otherInfo, 0, otherInfo.length);
			}
			byte[] tmp = h.digest();

			// Full blocks are copied whole, and the last block is cut to fill keyLen. For example,
			// 40 - 32 = 8 bytes.
			if (i != reps - 1) {
				System.arraycopy(tmp, 0, key, i * hlen, hlen);
			} else {
				int n = i * hlen;
				System.arraycopy(tmp, 0, key, n, keyLen - n);
			}
		}
		return key;
	}

	/**
	 * PKCS#5 PBKDF2密钥派生实现
	 * 
	 * @param algo    - 哈希算法标识符
	 * @param pbk     - 口令
	 * @param salt    - 盐值
	 * @param c       - 迭代次数
	 * @param keyLen  - 需要派生的密钥长度
	 * @return 派生的密钥
	 * @throws PkiException 派生失败时抛出异常
	 */
	@Override
	public byte[] pkcs5PBKDF2(String algo, byte[] pbk, byte[] salt, int c, int keyLen) throws PkiException {
		try {
			// PBEKeySpec takes the key length in bits, hence keyLen * 8.
			PBEKeySpec spec = new PBEKeySpec(getChars(pbk), salt, c, keyLen * 8);
			SecretKeyFactory skf = null;
			if (secretKeyFactoryProvider != null) {
				skf = SecretKeyFactory.getInstance(getPBKDF2JCEAlgo(algo), secretKeyFactoryProvider);
			} else {
				skf = SecretKeyFactory.getInstance(getPBKDF2JCEAlgo(algo));
			}
			SecretKey key = skf.generateSecret(spec);
			return key.getEncoded();
		} catch (Exception e) {
			// Lookup, provider and derivation failures are all wrapped here, and the cause is
			// kept.
			throw new PkiException("pkcs5PBKDF2 fail: " + e.getMessage(), e);
		}
	}
}
