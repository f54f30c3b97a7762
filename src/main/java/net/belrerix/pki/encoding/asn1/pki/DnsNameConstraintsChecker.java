/*
 * Checks the dNSName entries of subject alternative names against dNSName name-constraint
 * subtrees. For each dNSName, the public check runs the private check against every subtree. A
 * name equal to the base, or ending in "." + base ignoring case, is inside the subtree. Being
 * inside satisfies a permitted list and violates an excluded one. The subject DN is ignored, a
 * null alternative-name list passes, and a non-dNSName subtree base throws.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class DnsNameConstraintsChecker implements NameConstraintsChecker {

    private DnsNameConstraintsChecker() {
    }

    /**
     * @param isPermittedSubtree
     * @param baseName
     * @param name
     *
     * @return true: 符合限制, false:违背限制
     */
    private boolean check(boolean isPermittedSubtree, String baseName, String name) throws PkiException {

        if (baseName.equalsIgnoreCase(name)) {
            if (isPermittedSubtree)
                return true;
            else
                return false;
        }

        String lowerName = name.toLowerCase();
        String suffix = ("." + baseName).toLowerCase();
        int i = lowerName.lastIndexOf(suffix);
        // The suffix found at index 0 means the name itself starts with a dot, such as
        // .example.com, and is rejected.
        if (i == 0)
            throw new PkiException("bad dns name,begin with .");
        // only a match at the end of the name is a subdomain
        if (i != -1 && i + suffix.length() != lowerName.length())
            i = -1;
        // A name outside the subtree fails a permitted subtree and falls through to pass an
        // excluded one.
        if (i == -1) {
            if (isPermittedSubtree)
                return false;
        } else {
            if (isPermittedSubtree)
                return true;
            else
                return false;
        }

        // not within an excluded subtree
        return true;

    }

    public static DnsNameConstraintsChecker getInstance() {

        return new DnsNameConstraintsChecker();
    }

    @Override
    public boolean check(boolean isPermittedSubtree, GeneralSubtree[] subtrees, GeneralNames subjaltname,
                         X500Name subjectName) throws PkiException {

        if (subjaltname == null)
            return true;

        int size = subjaltname.size();
        GeneralName subName;
        boolean result;
        boolean flag = false;

        for (int i = 0; i < size; i++) {
            subName = subjaltname.get(i);

            // 2: dNSName
            if (subName.getType() != GeneralName.DNSNAME_TYPE)
                continue;

            String name = subName.getDNSName();

            // flag is reset for each name: a permitted list needs one covering subtree, while an
            // excluded list returns false on the first hit. With an empty subtrees array any
            // dNSName fails, but a list with no dNSName passes.
            flag = false;
            for (GeneralSubtree gs : subtrees) {
                GeneralName baseName = gs.getBase();
                int baseType = baseName.getType();
                if (baseType != GeneralName.DNSNAME_TYPE)
                    throw new UnsupportedNameConstraintsException("subtree not dnsname");
                result = check(isPermittedSubtree, baseName.getDNSName(), name);
                if (result) {
                    flag = true;
                } else {
                    if (!isPermittedSubtree) {
                        return false;
                    }
                }
            }

            if (!flag) {
                return false;
            }

        }

        return true;
    }

    /**
     * Claims only subtrees whose base is a dNSName; a PkiException while reading the base counts
     * as not handled.
     */
    @Override
    public boolean match(GeneralSubtree baseName) {
        try {
            int baseType = baseName.getBase().getType();
            if (baseType == GeneralName.DNSNAME_TYPE) {
                return true;
            }
        } catch (PkiException e) {
        }

        return false;
    }

}
