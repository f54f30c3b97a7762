package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.PkiException;

/**
 * 按照RFC3279,为DSA密钥定义改进算法标识符<br>
 * <blockquote><pre>
 * Dss-Parms ::= SEQUENCE {
 *    p             INTEGER,
 *    q             INTEGER,
 *    g             INTEGER
 *    }
 * </pre></blockquote>
 * <blockquote><pre>
 *
 * DSA public key:
 *
 *
 *   The DSA public key MUST be ASN.1 DER encoded as an INTEGER; this
 *   encoding SHALL be used in the subjectPublicKey field of the
 *   SubjectPublicKeyInfo structure.
 *   The DSA public key algorithm MUST be identified by the following
 *   object identifier:
 *    id-dsa OBJECT IDENTIFIER ::=  { iso(1) member-body(2)
 *    us(840) x9-57(10040) x9cm(4) 1 }
 *   When the id-dsa algorithm identifier appears in the algorithm field
 *   as an AlgorithmIdentifier, the encoding MUST omit the parameters
 *   field. That is, the AlgorithmIdentifier SHALL be a SEQUENCE of one
 *   component, the OBJECT IDENTIFIER id-dsa.
 *   When the id-dsa-with-sha1 algorithm identifier appears as the
 *   algorithm field in an AlgorithmIdentifier, the encoding MUST omit
 *   the parameters field. That is, the AlgorithmIdentifier SHALL be a
 *   SEQUENCE of one component, the OBJECT IDENTIFIER id-dsa-with-sha1.
 *   Were the parameters ever to be present, the parameters are as
 *   follows:
 *         Dss-Parms  ::=  SEQUENCE  {
 *                 p             INTEGER,
 *                 q             INTEGER,
 *                 g             INTEGER  }
 *
</pre></blockquote>
 *
 */
public final class DSAPublicKey extends PublicKey {
    /**
     * Type of the Dss-Parms SEQUENCE (p, q, g), used to reread the algorithm parameter when one is
     * present.
     */
    private static final SequenceType dsaParamType = (SequenceType) ASN1TypeManager.getInstance().get("Dss-Parms");

    private BigInteger y, p, q, g;

    /**
     * Set by every constructor that returns normally, and returned as is by
     * toSubjectPublicKeyInfo.
     */
    private SubjectPublicKeyInfo spki = null;

    /**
     * 创建DSA密钥
     *
     * @param p 参数
     * @param q 参数
     * @param g 参数
     * @param y 密钥值
     * @throws ASN1Exception
     */
    public DSAPublicKey(BigInteger p, BigInteger q, BigInteger g, BigInteger y) throws ASN1Exception {
        this.p = p;
        this.q = q;
        this.g = g;
        this.y = y;

        AlgorithmIdentifier algo = AlgorithmIdentifier.CreateDSAPublicKeyAlgorithmIdentifier(p, q, g);
        // y is DER-encoded as an INTEGER and wrapped in a BIT STRING with 0 unused bits, the form
        // the subjectPublicKey field uses for DSA.
        BitString key = new BitString(0, new net.belrerix.pki.encoding.asn1.Integer(y).encode());
        spki = new SubjectPublicKeyInfo(algo, key);
    }

    /**
     * @param spki 提取p,q,g,y,如果algo没有参数,则抛出异常
     * @throws PkiException
     */
    public DSAPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
        this(spki, null);
    }

    /**
     * @param spki oid须为1.2.840.10040.4.1,如果algo包含参数,则采用其内参数,如果algo没有参数,则从key中获取p,q,g参数,
     *             都没有,抛出异常
     * @param key  可以为null
     * @throws PkiException
     */
    public DSAPublicKey(SubjectPublicKeyInfo spki, DSAPublicKey key) throws PkiException {
        AlgorithmIdentifier algo = spki.getAlgorithm();
        final String oid = algo.getOid();

        // Only id-dsa is accepted, and the check runs before any parameter is read.
        if (!oid.equals("1.2.840.10040.4.1")) {
            throw new PkiException("unsuuported dsa pubkey algo oid " + oid);
        }
        // Parameters in the algorithm take priority over those of the given key, and in that case
        // the incoming spki is kept unchanged.
        if (algo.hasParam()) {
            Sequence dsaParam = (Sequence) algo.getParam().to(dsaParamType);
            p = ((net.belrerix.pki.encoding.asn1.Integer) dsaParam.get(0)).getValue();
            q = ((net.belrerix.pki.encoding.asn1.Integer) dsaParam.get(1)).getValue();
            g = ((net.belrerix.pki.encoding.asn1.Integer) dsaParam.get(2)).getValue();
            if (p.signum() <= 0)
                throw new PkiException("p is not positive number");

            if (q.signum() <= 0)
                throw new PkiException("q is not positive number");

            if (g.signum() <= 0)
                throw new PkiException("g is not positive number");

            this.spki = spki;
        } else if (key != null) {
            p = key.getP();
            q = key.getQ();
            g = key.getG();
        }

        // p is still null only when the algorithm has no parameters and no key was given.
        if (p == null)
            throw new PkiException("dsa pubkey algo no param");

        BitString bs = spki.getSubjectPublicKey();
        // An INTEGER encoding fills whole bytes, so nonzero unused bits mean a malformed key
        // field.
        if (bs.getUnusedBits() != 0)
            throw new PkiException("dsa pubkey unusedbits(" + bs.getUnusedBits() + ") is not zero");

        y = ((net.belrerix.pki.encoding.asn1.Integer) ASN1Object.decode(bs.getValue(), IntegerType.getInstance()))
                .getValue();

        if (y.signum() <= 0)
            throw new PkiException("g is not positive number");

        // Reached only on the path that took parameters from the given key. The new
        // SubjectPublicKeyInfo states p, q, g explicitly and reuses the original key bits.
        if (this.spki == null) {
            algo = AlgorithmIdentifier.CreateDSAPublicKeyAlgorithmIdentifier(p, q, g);
            this.spki = new SubjectPublicKeyInfo(algo, bs);
        }
    }

    /**
     * 获取参数g
     *
     * @return
     */
    public BigInteger getG() {
        return g;
    }

    /**
     * 获取参数p
     *
     * @return
     */
    public BigInteger getP() {
        return p;
    }

    /**
     * 获取参数q
     *
     * @return
     */
    public BigInteger getQ() {
        return q;
    }

    /**
     * 获取密钥值 y
     *
     * @return
     */
    public BigInteger getY() {
        return y;
    }

    @Override
    public SubjectPublicKeyInfo toSubjectPublicKeyInfo() {
        return spki;
    }
}
