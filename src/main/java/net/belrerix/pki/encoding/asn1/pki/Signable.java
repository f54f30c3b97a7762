package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/*
该接口用于签名
*/
public interface Signable {
	//签名
	byte[] sign(AlgorithmIdentifier alg,/*签名算法*/byte[] data,/*待签原文*/int offset,/*数据起始*/int len/*数据长度*/) throws PkiException;
}
