package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;

/**
 * Collects the optional parts of a ValidationPolicy and builds it. validationPolRef is the only
 * part that must be set before build() succeeds.
 */
public final class ValidationPolicyBuilder {

    public static ValidationPolicyBuilder getInstance() {
        return new ValidationPolicyBuilder();
    }

    private ArrayList<String> extendedKeyUsages;

    private Boolean inhibitAnyPolicy;

    private Boolean inhibitPolicyMapping;

    private ArrayList<BitString> keyUsages;

    private Boolean requireExplicitPolicy;

    private ArrayList<String> specifiedKeyUsages;
    private ArrayList<PKCReference> trustAnchors;

    private ArrayList<String> userPolicySet;

    private ValidationAlg validationAlg;

    private ValidationPolRef validationPolRef;

    /**
     * Constructor
     */
    private ValidationPolicyBuilder() {
        // The user policy set and trust anchors start as empty lists. The three key-usage lists
        // start as null and are created on first add, so a list never added to reaches
        // ValidationPolicy as null rather than as an empty list.
        this.userPolicySet = new ArrayList<>();
        this.trustAnchors = new ArrayList<>();
        this.keyUsages = null;
        this.extendedKeyUsages = null;
        this.specifiedKeyUsages = null;
    }

    /**
     * Add an extendedKeyUsage.
     *
     * @param extendedKeyUsage The extendedKeyUsage OID to add.
     * @return The builder instance.
     * @throws PkiException The exception.
     */
    public ValidationPolicyBuilder addExtendedKeyUsage(String extendedKeyUsage)
            throws PkiException {
        if (extendedKeyUsage == null) {
            throw new PkiException("extendedKeyUsage is empty");
        }

        // The instance is discarded. It is constructed only to parse the string, so the OID text
        // is checked when it is added rather than later.
        new ObjectIdentifier(extendedKeyUsage);

        if (this.extendedKeyUsages == null) {
            this.extendedKeyUsages = new ArrayList<>();
        }

        this.extendedKeyUsages.add(extendedKeyUsage);

        return this;
    }

    /**
     * Add a keyUsage.
     *
     * @param keyUsage The keyUsage to add.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder addKeyUsage(BitString keyUsage) {

        // No null check here, so a null BitString is stored as given.
        if (this.keyUsages == null) {
            this.keyUsages = new ArrayList<>();
        }

        this.keyUsages.add(keyUsage);

        return this;
    }

    /**
     * Add a specifiedKeyUsage.
     *
     * @param specifiedKeyUsage The specifiedKeyUsage OID to add.
     * @return The builder instance.
     * @throws PkiException The exception.
     */
    public ValidationPolicyBuilder addSpecifiedKeyUsage(String specifiedKeyUsage)
            throws PkiException {
        if (specifiedKeyUsage == null) {
            throw new PkiException("specifiedKeyUsage is empty");
        }

        new ObjectIdentifier(specifiedKeyUsage);

        if (this.specifiedKeyUsages == null) {
            this.specifiedKeyUsages = new ArrayList<>();
        }

        this.specifiedKeyUsages.add(specifiedKeyUsage);

        return this;
    }

    /**
     * Add a trustAnchor.
     *
     * @param trustAnchor The trust anchor.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder addTrustAnchor(PKCReference trustAnchor) {
        // No null check here. A null anchor fails in build() when its ASN.1 object is requested.
        this.trustAnchors.add(trustAnchor);
        return this;
    }

    /**
     * Add a user initial policy.
     *
     * @param userPolicy The user policy.
     * @return The builder instance.
     * @throws PkiException The exception.
     */
    public ValidationPolicyBuilder addUserPolicy(String userPolicy)
            throws PkiException {
        if (userPolicy == null) {
            throw new PkiException("userPolicy is null");
        }
        new ObjectIdentifier(userPolicy);

        this.userPolicySet.add(userPolicy);

        return this;
    }

    /**
     * Build the validation policy.
     *
     * @return The validation policy.
     * @throws PkiException The exception.
     */
    public ValidationPolicy build() throws PkiException {
        // This is checked before any other work, so a builder without a policy reference never
        // reaches the encoding steps.
        if (this.validationPolRef == null) {
            throw new PkiException("no validationPolRef");
        }

        // An empty user policy set is passed to ValidationPolicy as null. The builder keeps its
        // own list, so it can take more user policies and build again.
        ArrayList<String> userPolicySet = this.userPolicySet;
        if (userPolicySet.isEmpty()) {
            userPolicySet = null;
        }

        PKCReferences tas = null;

        // An empty anchor list is passed to ValidationPolicy as null, not as an empty
        // PKCReferences.
        if (!this.trustAnchors.isEmpty()) {
            SequenceOf seqOf = new SequenceOf(PKCReferences.getASN1Type());
            for (PKCReference trustAnchor : this.trustAnchors) {
                seqOf.add(trustAnchor.getASN1Object());
            }

            tas = new PKCReferences(seqOf);
        }

        // The key-usage lists are passed as they stand and may be null (see the constructor).
        return new ValidationPolicy(this.validationPolRef, this.validationAlg,
                userPolicySet, this.inhibitPolicyMapping,
                this.requireExplicitPolicy, this.inhibitAnyPolicy, tas,
                this.keyUsages, this.extendedKeyUsages,
                this.specifiedKeyUsages);
    }

    /**
     * Sets boolean that determines if the processing of the anyPolicy policy OID shall
     * be inhibited.
     *
     * @param inhibitAnyPolicy If true, the processing of the anyPolicy policy OID shall
     * be inhibited, false otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setInhibitAnyPolicy(
            Boolean inhibitAnyPolicy) {
        // The Boolean overload accepts null, which clears a value set earlier.
        this.inhibitAnyPolicy = inhibitAnyPolicy;

        return this;
    }

    /**
     * Sets boolean that determines if the processing of the anyPolicy policy OID shall
     * be inhibited.
     *
     * @param inhibitAnyPolicy If true, the processing of the anyPolicy policy OID shall
     * be inhibited, false otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setInhibitAnyPolicy(boolean inhibitAnyPolicy) {
        this.inhibitAnyPolicy = inhibitAnyPolicy;
        return this;
    }

    /**
     * Sets boolean that determines if the inhibition of policy mapping processing should
     * be performed.
     *
     * @param inhibitPolicyMapping If true, inhibit the mapping, false otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setInhibitPolicyMapping(
            Boolean inhibitPolicyMapping) {
        this.inhibitPolicyMapping = inhibitPolicyMapping;

        return this;
    }

    /**
     * Sets boolean that determines if the inhibition of policy mapping processing should
     * be performed.
     *
     * @param inhibitPolicyMapping If true, inhibit the mapping, false otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setInhibitPolicyMapping(
            boolean inhibitPolicyMapping) {
        this.inhibitPolicyMapping = inhibitPolicyMapping;

        return this;
    }

    /**
     * Sets boolean that determines if the explicit policy shall be required.
     *
     * @param requireExplicitPolicy true if the explicit policy shall be required, false
     * otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setRequireExplicitPolicy(
            Boolean requireExplicitPolicy) {
        this.requireExplicitPolicy = requireExplicitPolicy;

        return this;
    }

    /**
     * Sets boolean that determines if the explicit policy shall be required.
     *
     * @param requireExplicitPolicy true if the explicit policy shall be required, false
     * otherwise.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setRequireExplicitPolicy(
            boolean requireExplicitPolicy) {
        this.requireExplicitPolicy = requireExplicitPolicy;

        return this;
    }

    /**
     * Sets the validation algorithm.
     *
     * @param validationAlg The validation algorithm.
     * @return The builder instance.
     */
    public ValidationPolicyBuilder setValidationAlg(
            ValidationAlg validationAlg) {
        this.validationAlg = validationAlg;

        return this;
    }

    /**
     * Set the validation policy reference.
     *
     * @param validationPolRef The reference to the certificate validation policy used
     * when validating EE certificates.
     * @return The builder instance.
     * @throws PkiException The exception.
     */
    public ValidationPolicyBuilder setValidationPolRef(
            ValidationPolRef validationPolRef) throws PkiException {
        if (validationPolRef == null) {
            throw new PkiException("validationPolRef is null");
        }

        this.validationPolRef = validationPolRef;

        return this;
    }
}
