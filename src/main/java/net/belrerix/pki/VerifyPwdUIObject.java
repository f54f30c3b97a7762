package net.belrerix.pki;

/**
 * {@link PwdVerifier} under the name that the native Util.setVerifyPwdUIObject takes.
 */
public interface VerifyPwdUIObject extends PwdVerifier {
}
