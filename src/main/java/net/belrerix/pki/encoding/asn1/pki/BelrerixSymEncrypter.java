/*
 * Encrypts or decrypts a buffer with a symmetric cipher from a Device: the software pseudo-device,
 * or a duplicate of a given one. cipher maps the identifier's OID to a cipher mode, checks key
 * length for 3DES and each AES size, and reads the IV or extra parameters from the identifier. It
 * then creates, configures, runs and frees one Cipher per call. RC4 and the three ECB modes get no
 * IV and no padding. Every other mode gets the IV and PKCS5 padding, and RC2 also gets its
 * effective key bits.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Arrays;

import net.belrerix.pki.Cipher;
import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Null;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.Unknown;

public final class BelrerixSymEncrypter implements Freeable, SymEncrypter {
	private Device device;
	/** 使用软件设备 */
	public BelrerixSymEncrypter() throws PkiException {
		this.device=Device.getPseudoDevice();
		if(this.device==null) {
			throw new PkiException("get software device fail");
		}
	}
	public BelrerixSymEncrypter(Device device) throws PkiException {
		this.device=device.dup();
		if(this.device==null) {
			throw new PkiException("device dup fail");
		}
	}
	
	private byte[] getIV(AlgorithmIdentifier algorithm) throws PkiException {
		ASN1Object obj = algorithm.getParam();
		// An OCTET STRING parameter is used as is, and an unrecognized one is reinterpreted as
		// OCTET STRING. Any other parameter throws "bad algorithm param".
		if (obj instanceof OctetString) {
		} else if (obj instanceof Unknown) {
			// 未识别类型的参数按OCTET STRING解析
            obj = obj.to(OctetStringType.getInstance());
        } else {
            throw new PkiException("bad algorithm param");
        }

		return ((OctetString) obj).getValue();
	}

	/**
	 * key=密钥<br>
	 * buf=数据<br>
	 * algorithm=密钥加密算法<br>
	 */
	public byte[] cipher(boolean encrypting, byte[] key, AlgorithmIdentifier algorithm, byte[] buf, int offset,
			int length) throws PkiException {
		Cipher cipher=null;
		boolean bKey=false;
		String alg = algorithm.getOid();
		int belrerixAlg=0;
		byte[] iv = null;
		int effectbits=0;
		// cipherkey starts as the caller's key and is replaced only in the RC4 branches that
		// append a parameter. bKey records that replacement, so only the locally built array is
		// zeroed, never the caller's key.
		byte cipherkey[]=key;
		
		if (alg.equals("1.3.14.3.2.7")) {
			belrerixAlg=Cipher.DES_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("1.2.840.113549.3.7")) {
			//3des
			if(key.length!=24) {
				throw new PkiException("3des's key length must be 24");
			}
			belrerixAlg=Cipher.TDES_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("2.16.840.1.101.3.4.1.2")) {
			if(key.length!=16) {
				throw new PkiException("aes-128's key length must be 16");
			}
			belrerixAlg=Cipher.AES_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("2.16.840.1.101.3.4.1.22")) {
			if(key.length!=24) {
				throw new PkiException("aes-192's key length must be 24");
			}
			belrerixAlg=Cipher.AES_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("2.16.840.1.101.3.4.1.42")) {
			if(key.length!=32) {
				throw new PkiException("aes-256's key length must be 32");
			}
			belrerixAlg=Cipher.AES_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("1.2.840.113549.3.2")) {
			belrerixAlg=Cipher.RC2_CBC;
			// RC2 requires a parameter, which is converted to the RC2CBCParameter SEQUENCE type
			// and supplies both the IV and the effective key bits.
			ASN1Object objGet = algorithm.getParam();
	        if (objGet==null) {
	            throw new PkiException("no rc2 algorithm param");
	        }
	        objGet = objGet.to(RC2CBCParameter.getASN1Type());
	        Sequence seq = (Sequence) objGet;
	        RC2CBCParameter param = new RC2CBCParameter(seq);
	        iv=param.getIV();
	        effectbits=param.getEffectiveKeyBits();
		} else if (alg.equals("1.2.840.113549.3.4")) {
			belrerixAlg=Cipher.RC4;
			ASN1Object objGet = algorithm.getParam();
			if (objGet instanceof Unknown) {
				Unknown unknown = (Unknown) objGet;
				// Tag 4 is OCTET STRING. Its bytes are appended after the key, so a 5-byte key and
				// an 11-byte parameter give a 16-byte cipher key with the key bytes first. Tag 5,
				// NULL, leaves the key unchanged, and any other tag throws.
				if (unknown.getTagNumber() == 4) {
					objGet = objGet.to(OctetStringType.getInstance());
					OctetString octet = (OctetString) objGet;
					byte iv2[] = octet.getValue();
					cipherkey=new byte[key.length+iv2.length];
					System.arraycopy(key, 0, cipherkey, 0, key.length);
		       	    System.arraycopy(iv2, 0, cipherkey, key.length, iv2.length);
		       	    bKey=true;
				} else if (unknown.getTagNumber() == 5) {
					
				} else {
					throw new PkiException("bad rc4 algorithm param");
				}
			} else if (objGet instanceof OctetString) {
				OctetString octet = (OctetString) objGet;
				byte iv2[] = octet.getValue();
				cipherkey=new byte[key.length+iv2.length];
				System.arraycopy(key, 0, cipherkey, 0, key.length);
	       	    System.arraycopy(iv2, 0, cipherkey, key.length, iv2.length);
	       	    bKey=true;
			} else if (objGet instanceof Null) {
				
			} else {
				throw new PkiException("bad rc4 algorithm param");
			}
		} else if (alg.equals("1.3.6.1.4.1.18760.8.1")) {
			belrerixAlg=Cipher.SM1_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("1.3.6.1.4.1.18760.8.2")) {
			belrerixAlg=Cipher.SSF33_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("1.3.6.1.4.1.18760.8.3")||alg.equals("1.2.156.10197.1.104.1")||alg.equals("1.2.156.10197.1.104.2")) {
			belrerixAlg=Cipher.SM4_CBC;
			iv=getIV(algorithm);
		} else if (alg.equals("1.2.156.10197.1.102")) {
			belrerixAlg=Cipher.SM1_ECB;
		} else if (alg.equals("1.2.156.10197.1.103")) {
			belrerixAlg=Cipher.SSF33_ECB;
		} else if (alg.equals("1.2.156.10197.1.104")) {
			belrerixAlg=Cipher.SM4_ECB;
		} else {
			throw new PkiException("unknown algorithm");
		}

		try{
			cipher = device.newCipher(belrerixAlg);
			cipher.setKey(cipherkey);
			
			// This condition must list every mode for which no IV is read. Those modes leave iv
			// null, and they skip padding as well.
			if(belrerixAlg!=Cipher.RC4 && belrerixAlg!=Cipher.SM1_ECB && belrerixAlg!=Cipher.SSF33_ECB && belrerixAlg!=Cipher.SM4_ECB) {
				cipher.setIV(iv);
				cipher.setPadding(Cipher.PADDING_PKCS5);
			}
			if(belrerixAlg==Cipher.RC2_CBC)
				cipher.setEffectiveKeyBits(effectbits);
			// The same configuration serves both directions; encrypting true encrypts and false
			// decrypts.
			cipher.init(encrypting);

			buf = cipher.cipher(buf, offset, length);

			return buf;
		}catch(PkiException ex) {
			throw ex;
		}
		finally {
			// The Cipher is freed on every path, and a concatenated RC4 key is wiped even when the
			// operation throws.
			if(cipher!=null)
				cipher.free();
			
			if(bKey) {
				//需要擦除key
				Arrays.fill(cipherkey, (byte)0);
			}
		}
	}

	public void free() {
		device.free();
	}
}
