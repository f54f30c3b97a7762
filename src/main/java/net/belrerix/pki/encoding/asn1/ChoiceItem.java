/*
 * Pairs a member name with its type inside a ChoiceType list.
 */
package net.belrerix.pki.encoding.asn1;

/**
 * CHOICE类型的项
 */
class ChoiceItem {

    ChoiceItem(String name, ASN1Type type) {
        this.name = name;
        this.type = type;
    }

    String name;
    ASN1Type type;
}
