/*
 * Holds the entries of a CRL as a list of CRLEntry wrappers. The list is filled either by hand
 * through add, or from a decoded or given SequenceOf whose elements are each wrapped. When the
 * object is built from a sequence, that source object is kept so getASN1Object can hand it back
 * unchanged until the list grows.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.PkiException;

public final class CRLEntries {
    private static final SequenceOfType type;
    private ArrayList<CRLEntry> list;
    private SequenceOf crlentries;
    
    /**
     * No source sequence is kept here, so getASN1Object always builds a new SequenceOf from the
     * list.
     */
    public CRLEntries() {
        this.list = new ArrayList<CRLEntry>();
    }
    
    public CRLEntries(final SequenceOf seqof) throws PkiException {
        this.list = new ArrayList<CRLEntry>();
        // The whole sequence is checked against the registered CRLEntries type before any element
        // is wrapped. The CRLEntry constructor then checks each element again.
        if (!CRLEntries.type.match(seqof)) {
            throw new PkiException("not crl entries");
        }
        for (int size = seqof.size(), i = 0; i < size; ++i) {
            this.add(new CRLEntry((Sequence)seqof.get(i)));
        }
        this.crlentries = seqof;
    }
    
    private CRLEntries(final byte[] der) throws PkiException {
        this.list = new ArrayList<CRLEntry>();
        this.crlentries = (SequenceOf)ASN1Object.decode(der, CRLEntries.type);
        for (int size = this.crlentries.size(), i = 0; i < size; ++i) {
            this.add(new CRLEntry((Sequence)this.crlentries.get(i)));
        }
    }
    
    public static CRLEntries decode(final byte[] der) throws PkiException {
        return new CRLEntries(der);
    }
    
    public static SequenceOfType getASN1Type() {
        return CRLEntries.type;
    }
    
    public void add(final CRLEntry crlentry) {
        this.list.add(crlentry);
    }
    
    /**
     * Delegates to ArrayList, so an index outside 0..size()-1 throws IndexOutOfBoundsException
     * rather than returning null.
     */
    public CRLEntry get(final int index) {
        return this.list.get(index);
    }
    
    public SequenceOf getASN1Object() throws ASN1Exception {
        // Built from a sequence or DER, this object returns that source object as is while no entry
        // has been added. Otherwise a new SequenceOf is built from the list on every call.
        if (this.crlentries != null && this.crlentries.size() == this.size()) {
            return this.crlentries;
        }
        final SequenceOf crlentries = new SequenceOf(CRLEntries.type);
        // Each entry contributes the Sequence object that CRLEntry.getASN1Object returns, so the
        // new SequenceOf shares the entries' objects rather than copying them.
        for (int size = this.size(), i = 0; i < size; ++i) {
            crlentries.add(this.get(i).getASN1Object());
        }
        return crlentries;
    }
    
    public int size() {
        return this.list.size();
    }
    
    static {
        type = (SequenceOfType)ASN1TypeManager.getInstance().get("CRLEntries");
    }
}
