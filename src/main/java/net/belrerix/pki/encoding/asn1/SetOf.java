package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 集合(SET OF)值。
 * DER requires the items in ascending order of their encodings; sort() puts them so and the
 * encoder calls it. A set made with keepOrder (as decoding does) keeps the order it was given.
 */
public final class SetOf extends ASN1Object {

    private SetOfType type;

    private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

    private boolean keepOrder;

    public SetOf(SetOfType type) {
        this(type, false);
    }

    /**
     * @param type 集合类型
     * @param keepOrder true时保持添加顺序，编码时不排序
     */
    public SetOf(SetOfType type, boolean keepOrder) {
        this.type = type;
        this.keepOrder = keepOrder;
    }

    /**
     * Checks the item type and the maximum count, as SequenceOf does.
     */
    public void add(ASN1Object obj) throws ASN1Exception {
        if (list.size() >= type.getMaxItemCount()) {
            throw new ASN1Exception("too much item");
        }
        if (!type.getItemType().match(obj)) {
            throw new ASN1Exception("item type mismatch");
        }
        list.add(obj);
    }

    /**
     * Equal when both hold equal items in the same order.
     */
    public boolean equals(Object v) {
        if (!(v instanceof SetOf)) {
            return false;
        }
        SetOf s = (SetOf) v;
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

    public ASN1Object get(int index) {
        return list.get(index);
    }

    public ASN1Type getASN1Type() {
        return type;
    }

    public long getContentLength() {
        long ret = 0;
        for (int i = 0; i < list.size(); i++) {
            ASN1Object o = list.get(i);
            ret += o.getASN1Type().getEncodeLength(o);
        }
        return ret;
    }

    public int getTagClass() {
        return Universal;
    }

    public int getTagNumber() {
        return 17;
    }

    public boolean isConstructed() {
        return true;
    }

    public boolean isIndefiniteFormLength() {
        return false;
    }

    public int size() {
        return list.size();
    }

    /**
     * Orders the items by their encodings compared as unsigned octet strings, a shorter one
     * padded with trailing zero octets (X.690 11.6). Does nothing for a set with keepOrder.
     */
    public void sort() throws ASN1Exception {
        if (keepOrder || list.size() < 2) {
            return;
        }
        ArrayList<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < list.size(); i++) {
            entries.add(new Entry(list.get(i)));
        }
        // The sort is stable, so items with equal encodings keep their order.
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return compareEncode(a.encode, b.encode);
            }
        });
        ArrayList<ASN1Object> sorted = new ArrayList<ASN1Object>();
        for (int i = 0; i < entries.size(); i++) {
            sorted.add(entries.get(i).item);
        }
        list = sorted;
    }

    private static final class Entry {
        final ASN1Object item;
        final byte[] encode;

        Entry(ASN1Object item) throws ASN1Exception {
            this.item = item;
            this.encode = item.encode();
        }
    }

    private static int compareEncode(byte[] a, byte[] b) {
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] & 0xff : 0;
            int y = i < b.length ? b[i] & 0xff : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }
}
