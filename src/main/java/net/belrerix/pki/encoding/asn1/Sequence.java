/*
 * Holds the element values of an ASN.1 SEQUENCE (universal, constructed, tag number 16) together
 * with the type that governs them. For a SequenceType, the backing list is positional: slot i
 * belongs to item i of the type, and an omitted optional or defaulted item is stored as a null
 * slot. add fills slots by walking the type forward with the pos cursor, and set writes a slot by
 * name. get, size and getContentLength read those null slots either as skipped entries or as
 * default values. For InstanceOfType and SequenceWithAnyDefinedByType the list is a plain ordered
 * list, and names map to fixed indices.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;

public final class Sequence extends ASN1Object {

    /**
     * Set only by a constructor; every method branches on which of the three type kinds it is.
     */
    private ASN1Type type;

    private ArrayList<ASN1Object> list = new ArrayList<ASN1Object>();

    /**
     * Index of the next SequenceType item that add will try; only add advances it and setValue
     * resets it, so set leaves it unchanged.
     */
    private int pos = 0;

    /**
     * When true, getContentLength also counts items that equal their default value.
     */
    private boolean isDecode = false;

    public Sequence(InstanceOfType type) {
        this.type = type;
    }

    public Sequence(SequenceType type) {
        this.type = type;
    }

    /**
     * Setting isDecode here makes getContentLength count every present item, including those equal
     * to their default.
     */
    Sequence(SequenceType type, boolean isDecode) {
        this.type = type;
        this.isDecode = isDecode;
    }    

    public Sequence(SequenceWithAnyDefinedByType type) {
        this.type = type;
    }

    /**
     * Matches obj against the type's items starting at pos, padding skipped optional or defaulted
     * items with null so list indices stay equal to item indices. Example: items a (optional) and
     * b, pos 0, obj matching only b: a fails but is optional, so null is added and pos becomes 1;
     * b matches, pos becomes 2, and the list is [null, obj].
     */
    public void add(ASN1Object obj) {
        try {
            if (type instanceof SequenceType) {
                SequenceType t = (SequenceType) type;
                int sz = t.size();
                if (pos >= sz) {
                    throw new ASN1Exception("too much item");
                }
                for (; pos < sz; pos++) {
                    SequenceItem item = t.get(pos);
                    if (item.type.match(obj)) {
                        break;
                    }

                    if (item.isOptional || item.defaultValue != null) {
                        list.add(null);
                        continue;
                    }

                    throw new ASN1Exception("bad item,mismatch");
                }

                // The loop ran past the last item without a match, so no later item can take obj.
                if (pos == sz) {
                    throw new ASN1Exception("bad item,mismatch");
                } else {
                    pos += 1;
                }
            }

            list.add(obj);
        } catch (Throwable e) {
            // Rethrows the checked ASN1Exception unchanged, because add declares no exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Compares through the logical size and get, so an omitted defaulted item equals an explicitly
     * stored value equal to that default.
     */
    @Override
    public boolean equals(Object v) {
        if (!(v instanceof Sequence)) {
            return false;
        }

        Sequence s = (Sequence) v;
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
     * Index counts logical entries: a null slot without a default is skipped and a null slot with
     * a default yields that default. Example: slots [null (optional), null (default D), y] give
     * get(0)=D and get(1)=y; an index past the end returns null.
     */
    public ASN1Object get(int index) {
        if (type instanceof SequenceType) {
            SequenceType t = (SequenceType) type;
            int pos = 0;
            for (int i = 0; i < list.size(); i++) {
                ASN1Object o = list.get(i);
                if (o == null) {
                    if (t.get(i).defaultValue == null) {
                        continue;
                    }

                    if (pos == index) {
                        return t.get(i).defaultValue;
                    }
                } else {
                    if (pos == index) {
                        return o;
                    }
                }

                pos++;
            }

            return null;
        }

        if (index >= 0 && index < list.size()) {
            return list.get(index);
        }
        
        return null;
    }

    /**
     * With r set, reads the raw slot, which may be null, and an out-of-range index throws.
     */
    ASN1Object get(int index,boolean r) {
        if(r)
            return list.get(index);
        else
            return get(index);
    }    
    
    /**
     * For SequenceType, a missing or null slot falls back to the type's default for that name,
     * which may itself be null.
     */
    public ASN1Object get(String name) {
        if (type instanceof SequenceType) {
            SequenceType t = (SequenceType) type;
            int pos = t.getPos(name);
            if (pos < 0 || pos >= list.size()) {
                return t.getDefaultValue(name);
            }

            ASN1Object obj = list.get(pos);
            
            if (obj != null) {
                return obj;
            }

            return t.getDefaultValue(name);
        } else if (type instanceof InstanceOfType) {
            // Both "id" and "type" name the first element; "value" is unwrapped from a TaggedValue
            // and gives null otherwise.
            if (name.equals("id") || name.equals("type")) {
                return get(0);
            } else if (name.equals("value")) {
                ASN1Object o = get(1);
                if (o instanceof TaggedValue) {
                    return ((TaggedValue) o).getInnerValue();
                }
            }
        } else if (type instanceof SequenceWithAnyDefinedByType) {
            if (name.equals("type")) {
                return get(0);
            } else if (name.equals("value")) {
                // A one-element sequence has no value part.
                if(size() == 1)
                    return null;
                return get(1);
            }
        }

        return null;
    }

    @Override
    public ASN1Type getASN1Type() {
        return type;
    }

    @Override
    public long getContentLength() {
        if (type instanceof SequenceType) {
            SequenceType t = (SequenceType)type;
            long ret = 0;
            for (int i = 0; i < list.size(); i++) {
                ASN1Object obj = list.get(i);
                if(obj==null)
                    continue;
                SequenceItem item = t.get(i);
                /*
                 * When encoding, items equal to their default value are omitted;
                 * decoded items are always counted.
                */
                if(!isDecode && item.defaultValue!=null && item.defaultValue.equals(obj))
                    continue;
                
                // Adds each child's full encoded length (tag, length and content), not only its
                // content.
                ret += obj.getASN1Type().getEncodeLength(obj);
            }
            return ret;
        }

        // For the other type kinds, every non-null element is counted.
        long ret = 0;
        for (int i = 0; i < list.size(); i++) {
            ASN1Object obj = list.get(i);
                if(obj==null)
                    continue;            
            ret += obj.getASN1Type().getEncodeLength(obj);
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

    boolean isDecode() {
        return isDecode;
    }
    
    /**
     * Indefinite as soon as any present child uses indefinite length.
     */
    @Override
    public boolean isIndefiniteFormLength() {
        for (int i = 0; i < list.size(); i++) {
            ASN1Object o = list.get(i);
            if (o != null && o.isIndefiniteFormLength()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the name and the value's type, then pads the list with nulls up to the item's
     * position so list.set cannot go out of range.
     */
    public void set(String name, ASN1Object v) throws ASN1Exception {
        if (!(type instanceof SequenceType)) {
            throw new ASN1Exception("not SequenceType");
        }
        SequenceType t = (SequenceType) type;
        SequenceItem item = t.get(name);
        if (item == null) {
            throw new ASN1Exception("not such item,name is " + name);
        }

        if (!item.type.match(v)) {
            throw new ASN1Exception("vaule mismatch");
        }
        
        int pos = t.getPos(name);
        if (pos >= list.size()) {
            for (int i = list.size(); i <= pos; i++) {
                list.add(null);
            }
        }

        list.set(pos, v);
    }

    /**
     * Rebuilds from v's logical entries through add, so defaults that v only implied become stored
     * values and each entry is matched against this type again.
     */
    public void setValue(Sequence v) {
        list.clear();
        pos = 0;
        isDecode = false;
        int sz = v.size();
        for(int i=0;i<sz;i++)
            add(v.get(i));
    }
    
    /**
     * Counts the same logical entries that get indexes: present values plus null slots whose item
     * has a default.
     */
    public int size() {
        if (type instanceof SequenceType) {
            SequenceType t = (SequenceType)type;
            int ret = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null || t.get(i).defaultValue != null) {
                    ret += 1;
                }
            }

            return ret;
        }
        
        return list.size();
    }
    
    /**
     * With r set, returns the raw slot count, including null placeholders.
     */
    int size(boolean r) {
        if(r)
            return list.size();
        return size();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
