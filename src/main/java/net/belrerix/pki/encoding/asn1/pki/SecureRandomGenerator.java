package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/*该接口用于生成安全随机数*/
public interface SecureRandomGenerator {
	/*
		计算出nBytes个随机字节
		nBytes=字节个数
		返回随机字节
	*/
	byte[] generate(int nBytes) throws PkiException;
}
