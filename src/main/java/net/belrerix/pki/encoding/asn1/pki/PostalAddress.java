package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * A sequence of DirectoryString address lines. The count is only enforced when it is encoded.
 */
public final class PostalAddress {
    private static final SequenceOfType type;

    private SequenceOf seqOf;

    static {
        // Looked up once by name from the shared type registry. Every instance checks against and
        // decodes with this type.
        type = (SequenceOfType) ASN1TypeManager.getInstance().get("PostalAddress");
    }

    /**
     * Creates an empty Postal Address.
     */
    public PostalAddress() {
        seqOf = new SequenceOf(type);
    }

    /**
     * Creates a Postal Address object from SequenceOf object.
     * @param seqOf  the SequenceOf object
     * @exception PkiException  if not a postal address
     */
    public PostalAddress(SequenceOf seqOf) throws PkiException {
        // Rejects a SequenceOf that does not match the registered type, so later casts in get()
        // can assume its shape.
        if (!type.match(seqOf))
            throw new PkiException("not PostalAddress");
        this.seqOf = seqOf;
    }

    private PostalAddress(byte[] value) throws ASN1Exception {
        seqOf = (SequenceOf) ASN1Object.decode(value, type);
    }

    /**
     * Decodes a postal address from ASN.1 DER encoded bytes.
     * @param value  the postal address
     * @return the postal address
     * @exception ASN1Exception  on decoding error
     */
    public static PostalAddress decode(byte[] value) throws ASN1Exception {
        return new PostalAddress(value);
    }

    /**
     * Gets the ASN.1 type of Postal Address.
     * @return the ASN.1 type
     */
    public static SequenceOfType getASN1Type() {
        return type;
    }

    /**
     * Adds a part of Postal Address.
     * @param part  the part of Postal Address
     * @exception ASN1Exception  if the part cannot be added
     */
    public void add(DirectoryString part) throws ASN1Exception {
        // Adding is not limited here; a seventh line is only rejected by getASN1Object.
        seqOf.add(part.getASN1Object());
    }

    /**
     * Gets a part of Postal Address.
     * @param index  the index of part
     * @return the part of Postal Address
     * @exception PkiException  on internal error
     */
    public DirectoryString get(int index) throws PkiException {
        ASN1Object object = seqOf.get(index);
        // Returns null when the underlying sequence yields no element at that index.
        if (object == null)
            return null;
        return new DirectoryString(object);
    }

    /**
     * Casts this into an ASN.1 object.
     * @return the ASN.1 object
     * @exception PkiException if size > 6 or < 1
     */
    public ASN1Object getASN1Object() throws PkiException {
        // Enforces 1 to 6 lines before handing the object out, so an empty address or one with 7
        // lines never gets encoded.
        int n = size();
        if (n < 1 || n > 6)
            throw new PkiException("not DirectoryString");
        return seqOf;
    }

    /**
     * Returns the number of address lines.
     * @return the number of address lines
     */
    public int size() {
        return seqOf.size();
    }
}
