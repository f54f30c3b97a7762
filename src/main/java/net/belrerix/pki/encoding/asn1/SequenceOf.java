/*
 * An ordered list of values checked against one SequenceOfType, encoded as universal constructed
 * tag 16. add enforces the type's maximum count and element type as each value arrives. The
 * minimum count is not checked here; SequenceOfType checks it when decoding or matching.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

public final class SequenceOf extends ASN1Object {

    private ASN1Type type;

    private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

    public SequenceOf(SequenceOfType type) {
        this.type = type;
    }

    /**
     * Feeds each item through add, so the first item that exceeds the maximum or has the wrong
     * type aborts construction.
     */
    SequenceOf(SequenceOfType type, ArrayList<ASN1Object> items) throws ASN1Exception {
        this.type = type;
        for(int i=0;i<items.size();i++)
            add(items.get(i));
    }    
    
    public void add(ASN1Object obj) throws ASN1Exception {
        if (type instanceof SequenceOfType) {
            SequenceOfType t = (SequenceOfType) type;
            // Checked before appending, so with max 2 a third add fails and the list stays at two.
            if (list.size() >= t.getMaxItemCount()) {
                throw new ASN1Exception("too much item");
            }

            if (!t.getItemType().match(obj)) {
                throw new ASN1Exception("item type mismatch");
            }
        }
        list.add(obj);
    }

    /**
     * Removing can leave fewer elements than the type's minimum, since no minimum check is made.
     */
    public void delete(int i) throws ASN1Exception {
        if (i < 0 || i >= size()) {
            throw new ASN1Exception("out of range");
        }

        list.remove(i);
    }

    @Override
    public boolean equals(Object v) {
        if (!(v instanceof SequenceOf)) {
            return false;
        }

        SequenceOf s = (SequenceOf) v;
        int sz = s.size();
        if (sz != this.size()) {
            return false;
        }

        for (int i = 0; i < sz; i++) {
            if (!s.get(i).equals(this.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike Sequence.get, a bad index throws IndexOutOfBoundsException instead of returning null.
     */
    public ASN1Object get(int index) {
        return list.get(index);
    }

    @Override
    public ASN1Type getASN1Type() {
        return type;
    }

    /**
     * Sums each element's full encoded length; elements are never null because add appends only
     * matched values.
     */
    @Override
    public long getContentLength() {
        long ret = 0;
        for (int i = 0; i < list.size(); i++) {
            ASN1Object o = list.get(i);
            ret += o.getASN1Type().getEncodeLength(o);
        }

        return ret;
    }

    @Override
    public int getTagClass() {
        return Universal;
    }

    @Override
    public int getTagNumber() {
        return 16;
    }

    @Override
    public boolean isConstructed() {
        return true;
    }

    /**
     * Always reports definite length, whatever the elements use.
     */
    @Override
    public boolean isIndefiniteFormLength() {
        return false;
    }

    public int size() {
        return list.size();
    }
}
