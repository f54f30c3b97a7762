/*
 * Adapts a native Certificate to the X509Certificate abstraction. Each instance owns one native
 * certificate, created from a file path, a JDK certificate or DER bytes, or cloned from another
 * native object. It also lazily caches a device and holds a sign-algorithm map that is handed to
 * device creation and signing setup. Optional attribute getters look up fixed numeric attribute
 * ids and turn NonExistentException into null. Native objects obtained along the way, such as key
 * pairs, devices and certificate arrays, are wrapped by cloning and then freed, and free releases
 * the certificate and any cached device.
 */
package net.belrerix.pki.impl.netcajni;

import java.util.Date;
import java.util.Map;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo2;
import net.belrerix.pki.Signature;
import net.belrerix.pki.Util;
import net.belrerix.pki.global.Device;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IPrivateKeyDecrypt;
import net.belrerix.pki.global.IPublicKeyEncrypt;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.IVerify;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.global.X509Certificate;

public class BelrerixX509Certificate extends X509Certificate implements Freeable
{
    private Certificate cert;//证书对象
    /**
     * Stored by reference, not copied; it may be null, and dup shares the same map with the new
     * instance.
     */
    private Map<String, Integer> signAlgoMap = null;
    /**
     * Created lazily by getDevice, owned by this instance, and released in free; dup gives the
     * copy its own clone.
     */
    private BelrerixDevice device = null;
    
    public BelrerixX509Certificate(String path) throws PkiException
    {
        cert = new Certificate(path);
    }
    
    public BelrerixX509Certificate(java.security.cert.X509Certificate x509) throws PkiException
    {
        cert = new Certificate(x509);
    }
    
    /**
     * The argument stays owned by the caller, which must still free it; this instance keeps an
     * independent clone.
     */
    public BelrerixX509Certificate(Certificate tmp) throws PkiException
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
    
    /**
     * Used by dup to copy the certificate and device and share the map; on clone failure it frees
     * whatever was already cloned before throwing.
     */
    BelrerixX509Certificate(Certificate tmp, Map<String, Integer> signAlgoMap, BelrerixDevice device) throws PkiException
    { 
        try
        {   
            cert = (Certificate)tmp.clone();
            if( device != null )
                this.device = device.clone();
            this.signAlgoMap = signAlgoMap;
        }
        catch (CloneNotSupportedException e)
        {
            // If the device clone fails, cert has already been cloned and would otherwise leak.
            if( cert != null )
                cert.free();
            if( this.device != null )
                this.device.free();
            throw new PkiException("clone cert fail");
        }
    }
    
    public BelrerixX509Certificate(byte[] tmp ) throws PkiException
    { 
        cert = new Certificate(tmp);
    }
    
    public BelrerixX509Certificate(byte[] tmp, int offset, int size) throws PkiException
    { 
        cert = new Certificate(tmp, offset, size);
    }
    
    //由密钥用法推算查找密钥对时的用途标志
    private int getPurposeFromKeyUsage(int keyUsage, boolean isInValidity)
    {
        // Builds a bit set from three key-usage masks. For example, keyUsage 0x31 within validity
        // gives 0x31&0x63=0x21 (adds 2), 0x31&0xc=0 (adds nothing) and 0x31&0x10 (adds 4), so the
        // result is 6. The same input outside validity gives 4.
        int useType = 0;
        
        if( (keyUsage & 0x63) != 0 )
        {
            // Flag 2 is added only while the certificate is within its validity period.
            if( isInValidity )
            {
                useType |= 2;
            }
        }
        
        if( (keyUsage & 0xc) != 0 )
        {
            useType |= 1;
        }
        
        if( (keyUsage & 0x10) != 0 )
        {
            useType |= 4;
        }
        
        return useType;
    }
    
    public static BelrerixX509Certificate getUserCert(int location, String containerName) throws PkiException
    {
        Certificate cert = Certificate.getUserCert(location, containerName);
        // A missing certificate becomes an exception here rather than a null return.
        if( cert == null )
            throw new PkiException("no such cert");
        
        try
        {   
            // The wrapper clones the native certificate, so the local one is freed in finally on
            // every path.
            return new BelrerixX509Certificate(cert);
        }
        finally
        {
            cert.free();
        }
    }
    
    @Override
    public X509Certificate[] buildCertPath() throws PkiException
    {
        Certificate[] certArray = this.cert.buildCertPath();
        if( certArray == null )
            throw new PkiException("build cert fail");
        
        try
        {
            X509Certificate array[] = new X509Certificate[ certArray.length ];
            for( int i = 0; i < certArray.length; i++ )
    	    {
                Certificate cert = certArray[i];
                // Each element is cloned into its own wrapper, so the returned array does not
                // depend on the native array.
                array[i] = new BelrerixX509Certificate(cert);
            }
            
            return array;
        }
        finally
        {
            // Every native element is freed after wrapping, including when a wrapper constructor
            // throws partway through.
            for( int i = 0; i < certArray.length; i++ )    
                certArray[i].free();
        }
    }
    
    @Override
    public byte[] computeThumbprint(String digestAlgorithm) throws PkiException
    {
        // The thumbprint is the digest of the DER encoding.
        byte[] der = this.derEncode();
        
        IHash hash = null;
        try
        {
            hash = new BelrerixHash(digestAlgorithm);
            hash.update(der, 0, der.length);
            return hash.doFinal();
        }
        finally
        {
            // The instanceof check handles both a null hash, when the constructor threw, and hash
            // objects that hold no native resources.
            if( hash instanceof Freeable )
                ((Freeable)hash).free();
        }
    }
    
    @Override
    public byte[] derEncode()
    {
        return cert.derEncode();
    }
    
    @Override
    public BelrerixX509Certificate dup() throws PkiException
    {
        return new BelrerixX509Certificate(this.cert, this.signAlgoMap, this.device);
    }
    
    @Override
    public void free()
    {
        cert.free();
        if( this.device != null )
            this.device.free();
    }
    
    @Override
    public String getC() throws PkiException
    {
        try
        {
            // Absent optional attributes are reported as null. The getters for issuer, subject and
            // serial number do not catch NonExistentException and let it propagate.
            return cert.getAttribute( 17 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getCN() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 20 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public int getCertClass()
    {
        int certClass = cert.getCertClass();
        // Native certificate class 11 is reported as 0, and every other value is passed through
        // unchanged.
        if( certClass == 11 )
            return 0;
        else
            return certClass;
    }
    
    public Certificate getCertificateObject()
    {
        // Returns the internal object itself, which free releases; callers must not free it or use
        // it after this wrapper is freed.
        return this.cert;
    }
    
    @Override
    public String[] getDNS() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 60 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public Device getDevice() throws PkiException
    {
        // The device is cached after the first successful lookup. If no key pair or device is
        // found, the field stays null and the lookup is retried on the next call.
        if( this.device == null )
        {
            net.belrerix.pki.Device belrerixDevice = null;
            KeyPair keyPair = null;
            try
            {
                int keyUsage = cert.getKeyUsage();
                int useType = getPurposeFromKeyUsage(keyUsage, this.cert.isInValidity());
                
                // The key pair is looked up with the purpose flags derived from the certificate's
                // key usage and validity.
                keyPair = cert.getKeyPair(0, useType, null);
                if( keyPair != null )   
                {
                    belrerixDevice = keyPair.getDevice();
                    if( belrerixDevice != null )
                        this.device = new BelrerixDevice(belrerixDevice, this.signAlgoMap);
                }
                else
                    this.device = null;
            }
            finally
            {
                // The temporary native device and key pair are freed on every path, including when
                // BelrerixDevice construction throws.
                if( belrerixDevice != null )
                    belrerixDevice.free();
                if( keyPair != null )
                    keyPair.free();
            }
        }
        
        // The returned device is the cached instance owned by this wrapper, and it is released
        // when this wrapper is freed.
        return this.device;
    }
    
    @Override
    public String[] getEmail() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 21 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getExtKeyUsage() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 62 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getIP() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 59 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getIssuer() throws PkiException
    {
        return cert.getAttribute( 48 );
    }
    
    @Override
    public String getIssuerC() throws PkiException
    {
        try
        {
            return cert.getAttribute( 10 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getIssuerCN() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 13 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getIssuerL() throws PkiException
    {
        try
        {
            return cert.getAttribute( 38 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getIssuerO() throws PkiException
    {
        try
        {
            return cert.getAttribute( 11 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getIssuerOU() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 12 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getIssuerST() throws PkiException
    {
        try
        {
            return cert.getAttribute( 37 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public int getKeyUsage()
    {
        return cert.getKeyUsage();
    }
    
    @Override
    public String getL() throws PkiException
    {
        try
        {
            return cert.getAttribute( 40 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getO() throws PkiException
    {
        try
        {
            return cert.getAttribute( 18 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String[] getOU() throws PkiException
    {
        try
        {
            return cert.getMultipleValueAttribute( 19 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public void getPrivateKey(String pin) throws PkiException
    {
        // Only checks that the key pair can be opened with the PIN; the key pair is freed at once
        // and nothing is returned.
        KeyPair keyPair = cert.getKeyPair(pin);
        if( keyPair == null )
            throw new PkiException("getPrivateKey fail");
        else
            keyPair.free();
    }
    
    @Override
    public int getPublicKeyBits()
    {
        return cert.getPublicKeyBits();
    }
    
    @Override
    public int getPublicKeyType()
    {
        // Maps native public-key algorithm codes to interface constants, returning -1 for anything
        // unmapped. For the codes 4, 20 and 36 the result depends on attribute 43. For example,
        // code 36 with value 0x03 gives 3, code 4 with 0x07 gives 2, and code 20 with 0x07 gives
        // -1 because only code 4 maps 0x07.
        int type = cert.getPublicKeyAlgorithm();
        
        if( type == 1 )
        {
            return 1;
        }
        else if( type == 3 )
        {
            return 8;
        }
        else if( type == 2 )
        {
            return 9;
        }
        else if( type == 17 )
        {
            return 7;
        }
        else if( type == 33 )
        {
            return 6;
        }
        else if( type == 4 || type == 20 || type == 36 )
        {
            // The attribute is read as a long and narrowed to int before it is compared.
            int point = (int)cert.getIntegerAttribute( 43 );
            if( point == 0x07 )
            {
                if( type == 4 )
                    return 2;
            }
            else if( point == 0x03 )
                return 3;
            else if( point == 0x04 )
                return 4;
            else if( point == 0x05 )
                return 5;
            else if( point == 0x02 )
                return 10;
        }
        
        return -1;
    }
    
    @Override
    public RevokeInfo getRevokeInfo() throws PkiException
    {
        RevokeInfo2 info = cert.getRevokeInfo();
        if( info == null )
            throw new PkiException("not call verify or cert not revoked");
        
        // Only the date and index are copied into the returned RevokeInfo.
        return new RevokeInfo(info.getDate(), info.getIndex());
    }
    
    @Override
    public String getST() throws PkiException
    {
        try
        {
            return cert.getAttribute( 39 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getSerialNumber() throws PkiException
    {
        return cert.getSerialNumber();
    }
    
    @Override
    public String getStringExtension(String oid) throws PkiException
    {
        try
        {
            return cert.getStringExtension(oid);
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getSubject() throws PkiException
    {
        return cert.getAttribute( 50 );
    }
    
    @Override
    public byte[] getSubjectPublicKeyIdentifier() throws PkiException
    {
        try
        {
            // The stored identifier is a hex string, which is decoded to raw bytes.
            String skid = cert.getAttribute( 66 );

            return Util.fromHex(skid);
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public String getUPN() throws PkiException
    {
        try
        {
            return cert.getAttribute( 36 );
        }
        catch( NonExistentException e )
        {
            return null;
        }
    }
    
    @Override
    public Date getValidityEnd() throws PkiException
    {
        return cert.getValidityEnd();
    }
    
    @Override
    public Date getValidityStart() throws PkiException
    {
        return cert.getValidityStart();
    }
    
    @Override
    public IPrivateKeyDecrypt newPrivateKeyDecryptObject() throws PkiException
    {
        // The decrypt object clones the certificate, so it has its own lifetime and must be freed
        // separately.
        return new BelrerixX509CertificateDecrypt(cert);
    }
    
    @Override
    public IPublicKeyEncrypt newPublicKeyEncryptObject() throws PkiException
    {
        // The encrypt object also works on its own clone and must be freed separately.
        return new BelrerixX509CertificateEncrypt(cert);
    }
    
    @Override
    public ISign newSignObject() throws PkiException
    {
        Signature sign = null;
        try
        {
            // The sign-algorithm map is applied before the sign object is obtained.
            BelrerixPki.initSign(signAlgoMap);
            
            sign = cert.getSignObject();
            if( sign == null )  
                throw new PkiException("getSignObject fail");
        
            return new BelrerixSign(sign);
        }
        catch(Exception e)
        {
            if( sign != null )
                sign.free();
            
            throw new PkiException(e);
        }
    }
    
    @Override
    public IVerify newVerifyObject() throws PkiException
    {
        Signature sign = cert.getVerifyObject();
        if( sign == null )  
            throw new PkiException("getVerifyObject fail");

        try
        {
            return new BelrerixVerify(sign);
        }
        catch(Exception e)
        {
            // If the wrapper cannot be built, the native verify object is freed so it does not
            // leak.
            sign.free();
            throw new PkiException(e);
        }
    }
    
    @Override
    public String pemEncode()
    {
        return cert.pemEncode();
    }
    
    void setSignAlgoMap(Map<String, Integer> signAlgoMap)
    {
        // The change affects later newSignObject calls and any device not yet cached; an already
        // cached device keeps the map it was built with.
        this.signAlgoMap = signAlgoMap;
    }
    
    @Override
    public int verify(int validityType) throws PkiException
    {
        return cert.verify(validityType);
    }
}
