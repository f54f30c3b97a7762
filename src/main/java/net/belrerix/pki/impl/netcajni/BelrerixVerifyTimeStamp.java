/*
 * Verifies a time-stamp token against the original data through the native TimeStamp API and keeps
 * the verified result for later queries. verifyTimeToken must succeed before any accessor is
 * called; until then each accessor throws PkiException. The held TimeStamp belongs to this object
 * and is released by free or replaced by the next successful verification.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.TimeStamp;
import net.belrerix.pki.global.IVerifyTimeStamp;
import net.belrerix.pki.global.X509Certificate;
import net.belrerix.pki.PkiException;

public class BelrerixVerifyTimeStamp implements Freeable, IVerifyTimeStamp
{
    /**
     * Result of the most recent successful verification; null until verifyTimeToken succeeds.
     */
    private TimeStamp timeStamp;

    public BelrerixVerifyTimeStamp()
    {
    }
    
    @Override
    public void free()
    {
        if( timeStamp != null )
            timeStamp.free();
    }
    
    @Override
    public int getAccuracyMicros() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getAccuracyMicros();
    }

    @Override
    public int getAccuracyMillis() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getAccuracyMillis();
    }

    @Override
    public int getAccuracySeconds() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getAccuracySeconds();
    }

    @Override
    public String getPolicy() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getPolicy();
    }

    @Override
    public String getSerialNumber() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getSerialNumber();
    }

    @Override
    public Date getTime() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        return timeStamp.getTime();
    }

    @Override
    public X509Certificate getTsaCert() throws PkiException
    {
        if( timeStamp == null )
            throw new PkiException("not verifyTimeToken");
        
        // A TSA certificate is not always present, so null is passed through rather than turned
        // into an exception.
        Certificate cert = timeStamp.getTsaCertificate();
        if( cert == null )
            return null;
        
        try
        {
            // The wrapper keeps its own clone of the certificate, so the temporary native
            // certificate is freed in finally whether construction succeeds or throws.
            return new BelrerixX509Certificate(cert);
        }
        finally
        {
            cert.free();
        }
    }

    @Override
    public void verifyTimeToken(byte[] timeToken, int timeTokenOffset, int tokenLength, byte[] original, int originalOffset, int originalLength) throws PkiException
    {
        // The native call takes the original data first and the token second, the reverse of this
        // method's parameter order.
        TimeStamp tmp = TimeStamp.verifyTimeStamp(original, originalOffset, originalLength, timeToken, timeTokenOffset, tokenLength);
        if( tmp == null )
            throw new PkiException("TimeStamp.verifyTimeStamp fail");
     
        // The old result is freed only after the new verification has succeeded, so a failed call
        // keeps the previous result usable.
        if( timeStamp != null )
            timeStamp.free();
        timeStamp = tmp;
    }
}
