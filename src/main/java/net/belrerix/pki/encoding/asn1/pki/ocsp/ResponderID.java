/*
 * Represents an OCSP responder identifier, a choice held as one tagged value. Tag 1 holds the
 * responder's subject name, and tag 2 holds a hash of its public key. The tag number doubles as
 * the type constant, so getType reads it directly and the name or key-hash getters return null for
 * the other form. match recomputes the same form from a certificate and compares bytes.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class ResponderID {
    /**
     * These values equal the tag numbers returned by getType, so they can be compared with it
     * directly.
     */
    public static final int BYNAME_TYPE=1;
    public static final int BYKEY_TYPE=2;

    private static final ChoiceType type=(ChoiceType)ASN1TypeManager.getInstance().get("OCSPResponderID");
    private static final TaggedType byNameType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPResponderID.byName");
    private static final TaggedType byKeyType=(TaggedType)ASN1TypeManager.getInstance().get("OCSPResponderID.byKey");

    private TaggedValue value;

/**
     Create a ResponderID from a certificate, either by its subject name or by the SHA-1 hash of its public key.
     @param type BYNAME_TYPE or BYKEY_TYPE.
     */

    public ResponderID(int type,X509Certificate cert,Hashable hashable) throws PkiException {
        // Any other int fails here, before the certificate or hasher is touched.
        if (type!=BYNAME_TYPE && type!=BYKEY_TYPE) {
            throw new PkiException("bad type "+type);
        }
        if (type==BYNAME_TYPE) {
            this.value=new TaggedValue(byNameType,cert.getSubject().getASN1Object());
        } else {
            // The hash input is the bit-string contents of the subject public key, not the whole
            // public-key-info structure.
            byte[] publicKey=cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
            // This is the same algorithm identifier that match uses, so a key hash built here
            // matches on comparison.
            AlgorithmIdentifier algId=AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
            byte[] hash=hashable.hash(algId,publicKey,0,publicKey.length);
            this.value=new TaggedValue(byKeyType,new OctetString(hash));
        }
    }


    /**
     * Accepts only a tagged value that matches one of the choice's alternatives.
     */
    public ResponderID(TaggedValue value) throws PkiException {
        if (!type.match(value)) {
            throw new PkiException("not ResponderID");
        }
        this.value=value;
    }

    private ResponderID(X500Name name) throws ASN1Exception {
        this.value=new TaggedValue(byNameType,name.getASN1Object());
    }

    private ResponderID(byte[] keyHash) throws ASN1Exception {
        this.value=new TaggedValue(byKeyType,new OctetString(keyHash));
    }

    public static ResponderID NewKeyHash(byte[] keyHash) throws ASN1Exception {
        return new ResponderID(keyHash);
    }

    public static ResponderID NewName(X500Name name) throws ASN1Exception {
        return new ResponderID(name);
    }

    public static ResponderID decode(byte[] der) throws PkiException {
        // The decoded object is cast to TaggedValue, and the constructor then checks it against
        // the choice type.
        TaggedValue value=(TaggedValue)ASN1Object.decode(der,type);
        return new ResponderID(value);
    }

    public static ChoiceType getASN1Type() {
        return type;
    }

    public ASN1Object getASN1Object() {
        return this.value;
    }

    public byte[] getKeyHash() {
        // Returns null for a by-name identifier rather than throwing.
        if (this.getType()!=BYKEY_TYPE)  return null;
        OctetString hash=(OctetString)this.getValue();
        return  hash.getValue();
    }

    public X500Name getName() throws PkiException {
        if (this.getType()!=BYNAME_TYPE) return null;
        // The name is stored as a sequence-of and rewrapped as an X500Name on every call.
        SequenceOf name=(SequenceOf)this.getValue();
        return new X500Name(name);
    }

    public int getType() {
        return this.value.getTagNumber();
    }

    public ASN1Object getValue() {
        return this.value.getInnerValue();
    }

    /**
     * For by-name identifiers, match compares the DER encodings of the stored name and the
     * certificate subject. For by-key identifiers, it hashes the certificate's public key and
     * compares that with the stored hash. Any other tag returns false.
     */
    public boolean match(X509Certificate cert,Hashable hashable) throws PkiException {
        int type=this.getType();
        if (type==BYNAME_TYPE) {
            byte[] name1=this.getName().getASN1Object().encode();
            byte[] name2=cert.getSubject().getASN1Object().encode();
            // Checking lengths first keeps the loop index inside both arrays. For example, 20
            // bytes against 32 returns false without looping.
            if (name1.length!=name2.length)
                return false;
            for (int i=0;i<name1.length;i++) {
                if (name1[i]!=name2[i]) {
                    return false;
                }
            }
            return true;
        } else if (type==BYKEY_TYPE) {
            byte[] keyHash1=this.getKeyHash();
            byte[] publicKey=cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue();
            AlgorithmIdentifier algId=AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
            byte[] keyHash2=hashable.hash(algId,publicKey,0,publicKey.length);
            if (keyHash1.length!=keyHash2.length)
                return false;
            for (int i=0;i<keyHash1.length;i++) {
                if (keyHash1[i]!=keyHash2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
