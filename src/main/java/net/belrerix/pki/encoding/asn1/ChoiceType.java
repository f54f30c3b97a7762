/*
 * Models an ASN.1 CHOICE as an ordered list of uniquely named alternative types. It has no
 * encoding of its own: encode hands the value to the first alternative whose type matches it, and
 * the content decode, encode and match hooks either throw or return false. The tag, constructed
 * and length-form checks pass when any alternative passes. getMatchItem resolves a tag to a
 * concrete alternative type, descending into nested choices. Every search scans the list in
 * insertion order, so the order of add calls decides which alternative wins when several fit.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * CHOICE类型
 */
public final class ChoiceType extends ASN1Type {

    private boolean nameIsExist(String name) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            if (item.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加类型
     * @param name 成员名字
     * @param type 此成员的类型
     * @throws ASN1Exception
     */
    public void add(String name, ASN1Type type) throws ASN1Exception {
        // Duplicate names are rejected with ASN1Exception. Duplicate types are allowed, and the
        // earlier one takes precedence.
        if (nameIsExist(name)) {
            throw new ASN1Exception("name " + name + " exist");
        }
        ChoiceItem item = new ChoiceItem(name, type);
        list.add(item);
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeContent(boolean constructed, byte[] contentsOctets) throws ASN1Exception {
        throw new ASN1Exception("choice unsupport decode content");
    }

    /**
     * {@inheritDoc}
     */
    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam contentsLength) throws ASN1Exception {
        throw new ASN1Exception("choice's encodeContent does not implement");
    }

    /**
     * {@inheritDoc}
     */
    public void encode(OutputStream s, ASN1Object value) throws java.io.IOException, ASN1Exception {
        // The first matching alternative encodes the value with its own tag; if none matches,
        // ASN1Exception is raised.
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            // 尝试将item的类型与实际类型匹配
            if (item.type.match(value)) {
                // 如果类型匹配,则直接调用item对应的类型编码value
                item.type.encode(s, value);
                return;
            }
        }
        throw new ASN1Exception("value mismatch");
    }

    /**
     * {@inheritDoc}
     */
    protected void encodeContent(OutputStream s, ASN1Object value) throws ASN1Exception {
        throw new ASN1Exception("choice's encodeContent does not implement");
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ChoiceType)) {
            return false;
        }
        ChoiceType that = (ChoiceType) obj;
        // Two choices are equal only if they list the same names and equal types in the same
        // order, so the same alternatives added in another order compare unequal.
        if (list.size() != that.list.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem thisItem = list.get(i);
            ChoiceItem thatItem = that.list.get(i);
            if (!thisItem.name.equals(thatItem.name)) {
                return false;
            }
            if (!thisItem.type.equals(thatItem.type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when no member has that name.
     */
    ChoiceItem get(String name) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first alternative whose tag test passes, or null if none does. A nested choice
     * is never returned itself; its own first matching member is returned instead. The result is
     * therefore non-null whenever this choice's matchTag is true.
     */
    ASN1Type getMatchItem(int tagClass, boolean constructed, int tagNumber) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            if (item.type.matchTag(tagClass, constructed, tagNumber)) {
                if (item.type instanceof ChoiceType) {
                    return ((ChoiceType) item.type).getMatchItem(tagClass, constructed, tagNumber);
                } else {
                    return item.type;
                }
            }
        }
        return null;
    }

    /**
     * This is the value check, separate from the package-private type overload below; it is true
     * when any alternative's type accepts the object.
     */
    public boolean match(ASN1Object obj) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            if (item.type.match(obj)) {
                return true;
            }
        }
        return false;
    }

    boolean match(ASN1Type type) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            // Passes when the alternative's class is the same as, or a superclass of, the given
            // type's class.
            if (item.type.getClass().isAssignableFrom(type.getClass())) {
                return true;
            }
            // 对于嵌套的ChoiceType，递归调用
            if (item.type instanceof ChoiceType && ((ChoiceType) item.type).match(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchConstructed(boolean constructed) {
        // True if at least one alternative would accept this form.
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            boolean temp = item.type.matchConstructed(constructed);
            if (temp) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchContent(boolean constructed, boolean allowIndefiniteFormLength, InputStream is, long contentLength) {
        // Always false, because a choice has no content form of its own.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam contentLength) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchLengthForm(boolean indefiniteFormLength) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            boolean temp = item.type.matchLengthForm(indefiniteFormLength);
            if (temp) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
        for (int i = 0; i < list.size(); i++) {
            ChoiceItem item = list.get(i);
            boolean temp = item.type.matchTag(tagClass, constructed, tagNumber);
            if (temp) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<ChoiceItem> list;

    public ChoiceType() {
        list = new ArrayList<ChoiceItem>();
    }
}
