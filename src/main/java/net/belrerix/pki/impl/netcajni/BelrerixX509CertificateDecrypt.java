/*
 * Decrypts buffers with the private key behind a certificate through the native decrypt call. It
 * works on its own clone of the certificate, so it stays usable after the source wrapper is freed,
 * and free releases that clone.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.global.IPrivateKeyDecrypt;
import net.belrerix.pki.PkiException;

public class BelrerixX509CertificateDecrypt implements Freeable, IPrivateKeyDecrypt
{
    private Certificate cert;
    
    BelrerixX509CertificateDecrypt(Certificate tmp) throws PkiException
    {
        try
        {   
            cert = (Certificate)tmp.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new PkiException("clone cert fail");
        }
    }
    
    @Override
    public byte[] decrypt(byte[] buf)
    {
        return cert.decrypt(buf);
    }
    
    @Override
    public void free()
    {
        cert.free();
    }
}
