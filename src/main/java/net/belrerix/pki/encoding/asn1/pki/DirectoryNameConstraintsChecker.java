/*
 * Checks certificate names against directoryName name-constraint subtrees, for either a permitted
 * or an excluded list. The public check walks each directoryName entry of the subject alternative
 * names and then the subject DN, and passes each to the private check. That private check turns
 * the result of match into pass or fail depending on the kind of list. match compares RDNs as a
 * leading prefix by their encoded bytes and applies the subtree's minimum and maximum depth. A
 * subtree whose base is not a directoryName makes the public check throw, and instances hold no
 * state.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

public class DirectoryNameConstraintsChecker implements NameConstraintsChecker {

    private DirectoryNameConstraintsChecker() {
    }

    /**
     * @param isPermittedSubtree
     * @param subtree
     * @param name
     *
     * @return true: 符合限制, false:违背限制
     */
    private boolean check(boolean isPermittedSubtree, GeneralSubtree subtree, X500Name name) throws PkiException {

        // A name inside the subtree satisfies a permitted subtree and violates an excluded one; a
        // name outside it is the reverse.
        if (match(subtree, name)) {
            if (isPermittedSubtree)
                return true;
            else
                return false;
        } else {
            if (isPermittedSubtree)
                return false;
            else
                return true;
        }

    }

    public static DirectoryNameConstraintsChecker getInstance() {

        return new DirectoryNameConstraintsChecker();
    }

    /**
     * @param baseName
     * @param name
     *
     * @return true : 一致 , false : 不一致; 限制名字错误时抛出异常
     */
    private boolean match(GeneralSubtree baseName, X500Name name) throws PkiException {

        X500Name subName = baseName.getBase().getDirectoryName();
        int subSize = subName.size();
        int size = name.size();

        // A base with more RDNs than the name can never be a prefix of it.
        if (subSize > size) {
            return false;
        }

        int min = baseName.getMinimum();
        if (min < 0) {
            throw new UnsupportedNameConstraintsException("directoryName Constraints,min<0");
        }

        // min counts RDNs required beyond the base: a base of 2 RDNs with minimum 1 needs a name
        // of at least 3 RDNs.
        if (min + subSize > size) {
            return false;
        }

        // A null maximum means no upper bound. With a base of 2 RDNs and maximum 1, a name of 4
        // RDNs fails because 2 + 1 < 4; BigInteger keeps a huge maximum from overflowing.
        BigInteger bi = baseName.getMaximumValue();

        if (bi != null) {
            if (bi.signum() < 0)
                throw new UnsupportedNameConstraintsException("directoryName Constraints,max<0");

            BigInteger biSub = BigInteger.valueOf(subSize);
            BigInteger biSize = BigInteger.valueOf(size);
            if (biSub.add(bi).compareTo(biSize) < 0) {
                return false;
            }
        }

        // Each base RDN must equal the name's RDN at the same position, compared by DER encoding,
        // so the base acts as a leading prefix.
        for (int i = 0; i < subSize; i++) {
            if (Arrays.equals(subName.get(i).getASN1Object().encode(), name.get(i).getASN1Object().encode()))
                continue;

            return false;
        }

        return true;
    }

    @Override
    public boolean check(boolean isPermittedSubtree, GeneralSubtree[] subtrees, GeneralNames subjaltname,
            X500Name subjectName) throws PkiException {

        // For each directoryName alternative name, a permitted list needs at least one covering
        // subtree (tracked in flag), while an excluded list fails as soon as any subtree covers
        // the name.
        if (subjaltname != null) {

            boolean result = false;
            int size = subjaltname.size();

            for (int i = 0; i < size; i++) {
                GeneralName subName = subjaltname.get(i);

                // 4: directoryName
                if (subName.getType() != GeneralName.DIRECTORYNAME_TYPE)
                    continue;

                X500Name name = subName.getDirectoryName();

                boolean flag = false;
                for (GeneralSubtree baseName : subtrees) {
                    int baseType = baseName.getBase().getType();
                    if (baseType != GeneralName.DIRECTORYNAME_TYPE)
                        throw new UnsupportedNameConstraintsException("subtree not directoryName");

                    result = check(isPermittedSubtree, baseName, name);
                    if (result) {
                        flag = true;
                    } else {
                        if (!isPermittedSubtree) {
                            return false;
                        }
                    }
                }

                // With a permitted list, a name covered by none of the subtrees is a violation.
                if (!flag)
                    return false;

            }
        }

        // Subject DN pass: an empty DN counts as satisfying every subtree, but with an empty
        // subtrees array result stays false and the method returns false.
        boolean result = false;

        for (GeneralSubtree baseName : subtrees) {
            int baseType = baseName.getBase().getType();
            if (baseType != GeneralName.DIRECTORYNAME_TYPE)
                throw new UnsupportedNameConstraintsException("subtree not directoryName");

            if (subjectName.size() == 0) {
                result = true;
            } else {
                if (check(isPermittedSubtree, baseName, subjectName)) {
                    result = true;
                } else {
                    if (!isPermittedSubtree) {
                        return false;
                    }
                }
            }

        }

        return result;
    }

    /**
     * Claims only subtrees whose base is a directoryName; a PkiException while reading the base is
     * treated as not handled.
     */
    @Override
    public boolean match(GeneralSubtree subtree) {
        try {
            if (subtree.getBase().getType() == GeneralName.DIRECTORYNAME_TYPE) {
                return true;
            }
        } catch (PkiException e) {
        }
        return false;
    }

}
