/*
 * Wraps an ASN.1 SEQUENCE of an algorithm identifier and an octet-string hash, with the schema
 * resolved by name from the type registry. It is built from DER, from a Sequence that must match
 * the schema, or from an identifier and raw bytes, and the getters read the two elements back by
 * name.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.PkiException;

/**
<pre>
HashValue ::=
   SEQUENCE {
      algorithm        AlgorithmIdentifier,
      value            OCTET STRING }
</pre>
**/
public final class HashValue
{
    private final static SequenceType type =
        (SequenceType) ASN1TypeManager.getInstance().get("SCVPHashValue");

    private Sequence seq;

    public static HashValue decode(byte[] der) throws ASN1Exception
    {
        return new HashValue(der);
    }

    public static SequenceType getASN1Type()
    {
        return type;
    }


    public HashValue(Sequence seq) throws PkiException
    {
        // Rejects a sequence that does not match the schema, so the getters' casts hold.
        if(!type.match(seq))
            throw new PkiException("not HashValue");
        this.seq = seq;
    }

    /**
     * A null identifier is replaced by a fixed default created from a dotted OID, so the sequence
     * always holds both elements.
     */
    public HashValue(AlgorithmIdentifier algorithmIdentifier, byte[] value)
    {
        this.seq = new Sequence(type);
        if(algorithmIdentifier == null)
            algorithmIdentifier =
                AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        seq.add(algorithmIdentifier.getASN1Object());
        seq.add(new OctetString(value));
    }

    private HashValue(byte[] der) throws ASN1Exception
    {
        seq = (Sequence) ASN1Object.decode(der, type);
    }

    public ASN1Object getASN1Object()
    {
        return this.seq;
    }

    public AlgorithmIdentifier getAlgorithm()
    {
        // A new AlgorithmIdentifier wrapper is made over the stored element on each call.
        return new AlgorithmIdentifier
        (
            (Sequence) seq.get("algorithm")
        );
    }

    public byte[] getValue()
    {
        return ((OctetString)seq.get("value")).getValue();
    }

}
