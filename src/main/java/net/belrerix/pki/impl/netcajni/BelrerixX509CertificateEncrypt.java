package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.global.IPublicKeyEncrypt;
import net.belrerix.pki.PkiException;

public class BelrerixX509CertificateEncrypt implements Freeable, IPublicKeyEncrypt
{
    private Certificate cert;

    /**
     * Encrypts buffers with a certificate's public key through the native encrypt call. It keeps
     * its own clone of the certificate, so it outlives the source wrapper, and free releases only
     * that clone.
     */
    BelrerixX509CertificateEncrypt(Certificate tmp) throws PkiException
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
    public byte[] encrypt(byte[] buf)
    {
        return cert.encrypt(buf);
    }
    
    @Override
    public void free()
    {
        cert.free();
    }
}
