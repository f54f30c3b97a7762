/*
 * Describes one component of a SEQUENCE type: its name, its type, whether it may be omitted, and
 * an optional default value. Sequence reads these fields directly when matching, padding and
 * supplying defaults.
 */
package net.belrerix.pki.encoding.asn1;

class SequenceItem {

    String name;
    ASN1Type type;
    boolean isOptional;
    /**
     * A non-null default also lets add skip this item, even when isOptional is false.
     */
    ASN1Object defaultValue;

    SequenceItem(String n, ASN1Type t, boolean op, ASN1Object def) {
        name = n;
        type = t;
        isOptional = op;
        defaultValue = def;
    }

    /**
     * Equal only when name, type, optional flag and default all match.
     */
    @Override
    public boolean equals(Object v) {
        if (!(v instanceof SequenceItem)) {
            return false;
        }

        SequenceItem s = (SequenceItem) v;
        if (!name.equals(s.name)) {
            return false;
        }

        if (!type.equals(s.type)) {
            return false;
        }

        if (isOptional != s.isOptional) {
            return false;
        }

        // The last branch runs only when this default is null and the other's is not, so that
        // object's equals is asked to compare with null.
        if (this.defaultValue == null && s.defaultValue == null) {
            return true;
        } else if (this.defaultValue != null) {
            return this.defaultValue.equals(s.defaultValue);
        } else {
            return s.defaultValue.equals(this.defaultValue);
        }
    }

    public ASN1Object getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return name;
    }

    public ASN1Type getType() {
        return type;
    }

    public boolean isOptionalItem() {
        return isOptional;
    }
}
