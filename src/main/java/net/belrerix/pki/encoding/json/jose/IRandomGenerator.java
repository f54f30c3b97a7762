/*
 * Supplies random bytes of the length asked for, such as GCM IVs.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

/**
 * 随机数生成实现
 */
public interface IRandomGenerator {
	byte[] generate(int length) throws PkiException;
}
