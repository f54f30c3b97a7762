/*
 * Describes a SEQUENCE OF: one element type plus inclusive count bounds min..max, by default
 * 0..Integer.MAX_VALUE. decodeContent reads definite-length content element by element until the
 * bytes run out. decodeIndefiniteFormContent reads until an end-of-contents marker. Both then
 * check the count bounds. matchContent and matchIndefiniteFormContent do the same walks without
 * building values, counting elements and consumed lengths. encodeContent writes each element with
 * its own type's encoder.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SequenceOfType extends ASN1Type {

    private ASN1Type type;
    private int min;
    private int max;

    public SequenceOfType(ASN1Type t) {
        min = 0;
        max = java.lang.Integer.MAX_VALUE;

        // Only this constructor rejects a null element type.
        if (t == null) {
            throw new NullPointerException("type must not null");
        }

        type = t;
    }

    /**
     * Only a lower bound; the upper bound stays unbounded.
     */
    public SequenceOfType(ASN1Type t, int minCount) {
        max = java.lang.Integer.MAX_VALUE;
        type = t;
        min = minCount;
    }

    public SequenceOfType(ASN1Type t, int minCount, int maxCount) {
        min = minCount;
        max = maxCount;
        type = t;
    }

    @Override
    protected ASN1Object decodeContent(boolean isConstructed, byte[] content) throws ASN1Exception {
        if (!isConstructed) {
            throw new ASN1Exception("sequenceof  must be constructed");
        }
        try {
            ByteArrayInputStream in;
            SequenceOf ret;
            ret = new SequenceOf(this);
            in = new ByteArrayInputStream(content);
            // ByteArrayInputStream.available gives the bytes still unread, so the loop stops
            // exactly at the end of the content.
            while (in.available() > 0) {
                ASN1Object.LongOutputParam len = new ASN1Object.LongOutputParam();
                ASN1Object obj = ASN1Object.decode(in, type, len);
                // add already rejects a count above max, so the max check below is reached only
                // with counts within the bound.
                ret.add(obj);
            }

            if (ret.size() < min) {
                throw new ASN1Exception("too little item");
            }

            if (ret.size() > max) {
                throw new ASN1Exception("too much item");
            }

            return ret;

        } catch (IOException e) {
            throw new ASN1Exception("read content fail");
        }
    }

    @Override
    protected ASN1Object decodeIndefiniteFormContent(InputStream in, ASN1Object.LongOutputParam len) throws IOException, ASN1Exception {
        // At each step the decoder may meet either an element or the end-of-contents marker, so
        // both are offered as alternatives.
        ChoiceType choice;
        choice = new ChoiceType();
        choice.add("type", type);
        choice.add("endofContents", EndofContentsType.getInstance());

        SequenceOf ret = new SequenceOf(this);
        ASN1Object.LongOutputParam l = new ASN1Object.LongOutputParam();
        long total = 0;
        for (;;) {
            ASN1Object obj = ASN1Object.decode(in, choice, l);
            // The total includes the end-of-contents marker's length, and that total is what len
            // reports.
            total += l.value;
            if (obj instanceof EndofContents) {
                if (ret.size() < min) {
                    throw new ASN1Exception("too little item");
                }

                if (ret.size() > max) {
                    throw new ASN1Exception("too much item");
                }

                len.value = total;
                return ret;
            } else {
                ret.add(obj);
            }
        }
    }

    @Override
    protected void encodeContent(OutputStream out, ASN1Object v) throws IOException, ASN1Exception {
        // Assumes v is a SequenceOf; any other object fails the cast.
        SequenceOf s = (SequenceOf) v;
        int size = s.size();
        for (int i = 0; i < size; i++) {
            ASN1Object item = s.get(i);
            item.getASN1Type().encode(out, item);
        }
    }

    @Override
    public boolean equals(Object v) {
        if (!(v instanceof SequenceOfType)) {
            return false;
        }

        SequenceOfType t = (SequenceOfType) v;
        if (!this.type.equals(t.type)) {
            return false;
        }

        if (min != t.min) {
            return false;
        }
        if (max != t.max) {
            return false;
        }

        return true;
    }

    public ASN1Type getItemType() {
        return type;
    }

    public int getMaxItemCount() {
        return max;
    }

    public int getMinItemCount() {
        return min;
    }

    /**
     * Checks an already built value: every element must match the element type and the count must
     * fall within min..max.
     */
    @Override
    public boolean match(ASN1Object obj) {
        if (!(obj instanceof SequenceOf)) {
            return false;
        }

        SequenceOf s = (SequenceOf) obj;
        int size = s.size();
        if (size < min) {
            return false;
        }

        if (size > max) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            if (!type.match(s.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean matchConstructed(boolean isConstructed) {
        if (isConstructed) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean matchContent(boolean isConstructed, boolean allowIndefiniteFormLength, InputStream in, long matchLen) throws IOException {
        if (!isConstructed) {
            return false;
        }

        // Subtracts each matched element's length from the expected content length. Example:
        // matchLen 10 with elements of 4 and 6 bytes leaves len 0 and c 2.
        long len = 0;
        len = matchLen;
        int c = 0;
        while (len > 0) {
            ASN1Object.LongOutputParam l = new ASN1Object.LongOutputParam();
            if (!ASN1Object.match(allowIndefiniteFormLength, in, type, l)) {
                return false;
            }

            len -= l.value;
            c += 1;
        }

        // An element that overshoots the content, such as 4 then 7 bytes for a length of 10,
        // leaves len at -1 and fails here.
        if (len != 0) {
            return false;
        }

        if (c < min) {
            return false;
        }

        if (c > max) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean matchIndefiniteFormContent(boolean allowIndefiniteFormLength, InputStream in, ASN1Object.LongOutputParam len) throws IOException {
        ChoiceType choice;
        choice = new ChoiceType();
        try {
            choice.add("type", type);
            choice.add("endofContents", EndofContentsType.getInstance());
        } catch (ASN1Exception e) {
            return false;
        }

        ASN1Object.LongOutputParam l = new ASN1Object.LongOutputParam();
        long matchLen = 0;
        int c = 0;
        for (; ;) {
            // A null result means the next bytes are neither an element nor an end-of-contents
            // marker.
            ASN1Type t = ASN1Object.getMatchType(allowIndefiniteFormLength, in, choice, l);
            if (t == null) {
                return false;
            }

            matchLen += l.value;
            if (t instanceof EndofContentsType) {
                if (c < min) {
                    return false;
                }

                if (c > max) {
                    return false;
                }

                len.value = matchLen;
                return true;
            }

            // Only real elements are counted; the terminating marker is not.
            c += 1;
        }
    }

    /**
     * Both definite and indefinite length forms are allowed.
     */
    @Override
    protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
        return true;
    }

    @Override
    protected boolean matchTag(int tagClass, boolean constructed, int tagNumber) {
        // This is the same tag a SEQUENCE uses, so only content matching can tell the two apart.
        return tagClass == ASN1Object.Universal
                && constructed
                && tagNumber == 16;
    }
}
