/*
 * Forms a singly linked chain of nodes, each pairing a base CRL with an optional delta CRL. The
 * aggregate methods start at the node they are called on and follow next to the end, so calling
 * them on a middle node ignores the nodes before it.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo3;

class CRLInfo {
    private X509CRL baseCrl;
    private X509CRL deltaCrl;
    private CRLInfo next;
    
    CRLInfo(final X509CRL base, final X509CRL delta) {
        this.baseCrl = base;
        this.deltaCrl = delta;
        this.next = null;
    }
    
    /**
     * Replaces the link rather than appending, so any chain already hanging off this node is
     * dropped.
     */
    void add(final CRLInfo next) {
        this.next = next;
    }
    
    X509CRL getBaseCRL() {
        return this.baseCrl;
    }
    
    X509CRL getDeltaCRL() {
        return this.deltaCrl;
    }
    
    CRLInfo getNext() {
        return this.next;
    }
    
    RevokeInfo3 getOneRevokeInfoSource(final X509CRL crl) {
        return new RevokeInfo3(1, crl.derEncode());
    }
    
    int getReasonsMask() {
        int ret = 0;
        for (CRLInfo ptr = this; ptr != null; ptr = ptr.next) {
            // a CRL whose reasons mask cannot be read adds nothing
            try {
                if (false) {
                    throw (PkiException) null;
                }
                // Only base CRLs are consulted; with masks 0x03 and 0x0C on two nodes the result
                // is 0x0F.
                ret |= ptr.baseCrl.getReasonsMask();
            }
            catch (PkiException e) {}
        }
        return ret;
    }
    
    RevokeInfo3[] getRevokeInfoSource() {
        // The array is sized by getRevokeSourceCount, which walks the same chain and counts one
        // slot per base CRL and one per delta CRL, so both loops must stay in step.
        final RevokeInfo3[] ret = new RevokeInfo3[this.getRevokeSourceCount()];
        int index = 0;
        for (CRLInfo ptr = this; ptr != null; ptr = ptr.next) {
            ret[index] = this.getOneRevokeInfoSource(ptr.baseCrl);
            ++index;
            if (ptr.deltaCrl != null) {
                ret[index] = this.getOneRevokeInfoSource(ptr.deltaCrl);
                ++index;
            }
        }
        return ret;
    }
    
    int getRevokeSourceCount() {
        int ret = 0;
        for (CRLInfo ptr = this; ptr != null; ptr = ptr.next) {
            // For three nodes where only one has a delta CRL, the count is 2 + 1 + 1 = 4.
            if (ptr.deltaCrl != null) {
                ret += 2;
            }
            else {
                ++ret;
            }
        }
        return ret;
    }
    
    void setDeltaCrl(final X509CRL delta) {
        this.deltaCrl = delta;
    }
}
