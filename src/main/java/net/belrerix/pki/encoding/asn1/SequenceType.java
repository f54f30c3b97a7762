package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * SEQUENCE类型描述：按顺序排列的命名成员，成员可为OPTIONAL或带DEFAULT值。
 * Decoding reads the elements in order and gives each to the first schema item from the current
 * position whose tag matches, skipping OPTIONAL and DEFAULT items; the result is a Sequence with
 * one slot per schema item up to the last present one, null for an absent item.
 */
public final class SequenceType extends ASN1Type {

    private ArrayList<SequenceItem> list = new ArrayList<SequenceItem>();

    public SequenceType() {
    }

    /**
     * 添加必选成员
     * @param name 成员名字
     * @param type 成员类型
     * @throws ASN1Exception 名字已存在
     */
    public void add(String name, ASN1Type type) throws ASN1Exception {
        add(name, type, false, null);
    }

    /**
     * 添加成员
     * @param name 成员名字
     * @param type 成员类型
     * @param isOptional 是否OPTIONAL
     * @throws ASN1Exception 名字已存在
     */
    public void add(String name, ASN1Type type, boolean isOptional) throws ASN1Exception {
        add(name, type, isOptional, null);
    }

    /**
     * 添加带DEFAULT值的成员
     * @param name 成员名字
     * @param type 成员类型
     * @param defaultValue 缺省值，须满足type
     * @throws ASN1Exception 名字已存在或缺省值与类型不匹配
     */
    public void add(String name, ASN1Type type, ASN1Object defaultValue) throws ASN1Exception {
        if (defaultValue == null) {
            throw new ASN1Exception("default value of " + name + " is null");
        }
        add(name, type, false, defaultValue);
    }

    private void add(String name, ASN1Type type, boolean isOptional, ASN1Object defaultValue) throws ASN1Exception {
        if (type == null) {
            throw new ASN1Exception("type of " + name + " is null");
        }
        if (getPos(name) >= 0) {
            throw new ASN1Exception("name " + name + " exist");
        }
        if (defaultValue != null && !type.match(defaultValue)) {
            throw new ASN1Exception("default value of " + name + " mismatch");
        }
        list.add(new SequenceItem(name, type, isOptional, defaultValue));
    }

    SequenceItem get(int index) {
        return list.get(index);
    }

    /**
     * Returns null when no item has this name.
     */
    SequenceItem get(String name) {
        int pos = getPos(name);
        if (pos < 0) {
            return null;
        }
        return list.get(pos);
    }

    /**
     * 返回成员位置，不存在时返回-1
     */
    public int getPos(String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 返回成员的缺省值，成员不存在或无缺省值时返回null
     */
    public ASN1Object getDefaultValue(String name) {
        SequenceItem item = get(name);
        if (item == null) {
            return null;
        }
        return item.defaultValue;
    }

    /**
     * 返回成员个数
     */
    public int size() {
        return list.size();
    }

    private boolean canBeAbsent(SequenceItem item) {
        return item.isOptional || item.defaultValue != null;
    }

    /**
     * Returns the position, at or after pos, of the item that takes an element with this tag.
     * Only OPTIONAL and DEFAULT items may be passed over.
     */
    private int findItem(int pos, ASN1Object.ASN1Tag tag) throws ASN1Exception {
        for (; pos < list.size(); pos++) {
            SequenceItem item = list.get(pos);
            if (item.type.matchTag(tag.tagClass, tag.isConstructed, tag.tagNumber)) {
                return pos;
            }
            if (!canBeAbsent(item)) {
                throw new ASN1Exception("item " + item.name + " missing");
            }
        }
        throw new ASN1Exception("too much item");
    }

    private void checkRest(int pos) throws ASN1Exception {
        for (; pos < list.size(); pos++) {
            SequenceItem item = list.get(pos);
            if (!canBeAbsent(item)) {
                throw new ASN1Exception("item " + item.name + " missing");
            }
        }
    }

    /**
     * Decodes elements until the reader has given end bytes, or, with end -1, up to and including
     * an end-of-contents. Returns null when an item decodes to null (an unknown OID under an
     * InstanceOfType).
     */
    private Sequence decodeItems(ItemReader in, long end) throws IOException, ASN1Exception {
        Sequence ret = new Sequence(this, true);
        ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
        int pos = 0;
        for (;;) {
            if (end >= 0 && in.count >= end) {
                break;
            }
            ASN1Object.ASN1Tag tag = in.peekTag();
            if (end < 0 && tag.tagClass == ASN1Object.Universal && tag.tagNumber == 0) {
                ASN1Object.decode(in, EndofContentsType.getInstance(), len);
                break;
            }
            pos = findItem(pos, tag);
            SequenceItem item = list.get(pos);
            ASN1Object obj = ASN1Object.decode(in, item.type, len);
            if (obj == null) {
                return null;
            }
            ret.set(item.name, obj);
            pos += 1;
        }
        if (end >= 0 && in.count != end) {
            throw new ASN1Exception("length error");
        }
        checkRest(pos);
        return ret;
    }

    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
        if (!isConstructed) {
            throw new ASN1Exception("sequence must be constructed");
        }
        try {
            return decodeItems(new ItemReader(new ByteArrayInputStream(content)), content.length);
        } catch (IOException e) {
            throw new ASN1Exception("read content fail");
        }
    }

    protected ASN1Object decodeIndefiniteFormContent(InputStream is, ASN1Object.LongOutputParam readBytes) throws IOException, ASN1Exception {
        ItemReader in = new ItemReader(is);
        Sequence ret = decodeItems(in, -1);
        readBytes.value = in.count;
        return ret;
    }

    /**
     * Writes the present items of the value. An item equal to its DEFAULT is left out, except in a
     * decoded value, as Sequence.getContentLength counts it.
     */
    protected void encodeContent(OutputStream out, ASN1Object value) throws IOException, ASN1Exception {
        Sequence s = (Sequence) value;
        ASN1Type t = s.getASN1Type();
        int count = s.size(true);
        for (int i = 0; i < count; i++) {
            ASN1Object obj = s.get(i, true);
            if (obj == null) {
                continue;
            }
            if (t instanceof SequenceType && !s.isDecode()) {
                ASN1Object def = ((SequenceType) t).get(i).defaultValue;
                if (def != null && def.equals(obj)) {
                    continue;
                }
            }
            obj.getASN1Type().encode(out, obj);
        }
    }

    /**
     * Equal when both have equal items (name, type, OPTIONAL, DEFAULT) in the same order.
     */
    public boolean equals(Object v) {
        if (this == v) {
            return true;
        }
        if (!(v instanceof SequenceType)) {
            return false;
        }
        SequenceType t = (SequenceType) v;
        if (list.size() != t.list.size()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).equals(t.list.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Sequence of this type matches slot by slot: each present item must match its schema item
     * and each absent one must be OPTIONAL or DEFAULT. A Sequence of another type matches when its
     * items can be placed in order on the schema, the way Sequence.add places them.
     */
    public boolean match(ASN1Object value) {
        if (!(value instanceof Sequence)) {
            return false;
        }
        Sequence s = (Sequence) value;
        int count = s.size(true);
        if (s.getASN1Type() == this) {
            if (count > list.size()) {
                return false;
            }
            for (int i = 0; i < list.size(); i++) {
                SequenceItem item = list.get(i);
                ASN1Object obj = i < count ? s.get(i, true) : null;
                if (obj == null) {
                    if (!canBeAbsent(item)) {
                        return false;
                    }
                } else if (!item.type.match(obj)) {
                    return false;
                }
            }
            return true;
        }
        int pos = 0;
        for (int i = 0; i < count; i++) {
            ASN1Object obj = s.get(i, true);
            if (obj == null) {
                continue;
            }
            for (;; pos++) {
                if (pos >= list.size()) {
                    return false;
                }
                SequenceItem item = list.get(pos);
                if (item.type.match(obj)) {
                    break;
                }
                if (!canBeAbsent(item)) {
                    return false;
                }
            }
            pos += 1;
        }
        for (; pos < list.size(); pos++) {
            if (!canBeAbsent(list.get(pos))) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchConstructed(boolean isConstructed) {
        return isConstructed;
    }

    /**
     * Matches elements until the reader has given end bytes, or, with end -1, up to and including
     * an end-of-contents. Each element is passed over by its full length, also where the item's
     * own match leaves part of it unread (a definite-length ANY).
     */
    private boolean matchItems(boolean allowIndefiniteFormLength, ItemReader in, long end) throws IOException {
        ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
        int pos = 0;
        try {
            for (;;) {
                if (end >= 0 && in.count >= end) {
                    break;
                }
                ASN1Object.ASN1Tag tag = in.peekTag();
                if (end < 0 && tag.tagClass == ASN1Object.Universal && tag.tagNumber == 0) {
                    ASN1Object.decode(in, EndofContentsType.getInstance(), len);
                    break;
                }
                pos = findItem(pos, tag);
                long start = in.count;
                if (!ASN1Object.match(allowIndefiniteFormLength, in, list.get(pos).type, len)) {
                    return false;
                }
                if (!in.skipTo(start + len.value)) {
                    return false;
                }
                pos += 1;
            }
            checkRest(pos);
        } catch (ASN1Exception e) {
            return false;
        }
        return end < 0 || in.count == end;
    }

    protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream is, long length) throws IOException {
        if (!isConstructed) {
            return false;
        }
        return matchItems(allowIndefiniteFormLength, new ItemReader(is), length);
    }

    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream is, ASN1Object.LongOutputParam readBytes) throws IOException {
        ItemReader in = new ItemReader(is);
        if (!matchItems(allowIndefiniteFormLength, in, -1)) {
            return false;
        }
        readBytes.value = in.count;
        return true;
    }

    protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
        return true;
    }

    /**
     * Universal class, constructed, tag 16.
     */
    protected boolean matchTag(int tagClass, boolean isConstructed, int tagNumber) {
        return tagClass == ASN1Object.Universal && isConstructed && tagNumber == 16;
    }

    /**
     * Counts the bytes taken from the stream and lets the next tag be read ahead and put back.
     * Every tag read ahead is taken again before the reader is left, so no byte stays behind in it.
     */
    private static final class ItemReader extends PushbackInputStream {

        long count = 0;

        ItemReader(InputStream in) {
            super(in, 8);
        }

        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                count += 1;
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }

        public void unread(byte[] b, int off, int len) throws IOException {
            super.unread(b, off, len);
            count -= len;
        }

        /**
         * Reads the identifier octets (at most 6, as decodeTag allows) and puts them back.
         */
        ASN1Object.ASN1Tag peekTag() throws IOException, ASN1Exception {
            byte[] raw = new byte[6];
            int n = 0;
            int b = read();
            if (b == -1) {
                throw new ASN1Exception("end of stream");
            }
            raw[n++] = (byte) b;
            if ((b & 0x1f) == 0x1f) {
                do {
                    b = read();
                    if (b == -1) {
                        throw new ASN1Exception("end of stream");
                    }
                    raw[n++] = (byte) b;
                } while ((b & 0x80) != 0 && n < raw.length);
            }
            unread(raw, 0, n);
            return ASN1Object.decodeTag(new ByteArrayInputStream(raw, 0, n), new ASN1Object.LongOutputParam());
        }

        /**
         * Reads on to the given count. False when the count is already past it or the stream ends.
         */
        boolean skipTo(long target) throws IOException {
            while (count < target) {
                if (read() == -1) {
                    return false;
                }
            }
            return count == target;
        }
    }
}
