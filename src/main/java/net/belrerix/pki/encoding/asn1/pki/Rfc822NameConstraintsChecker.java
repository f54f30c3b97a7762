/*
 * Enforces email name constraints on subject alternative names. The matches helper compares each
 * rfc822Name entry against the subtree bases, and entries of other name types are skipped.
 * Instances hold no state.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * rfc822Name (email) constraints of RFC 5280 4.2.1.10 on the subject alternative names: a
 * constraint with '@' names one mailbox, one starting with '.' every host of a domain, any other
 * one host.
 */
public class Rfc822NameConstraintsChecker implements NameConstraintsChecker {

    private Rfc822NameConstraintsChecker() {
    }

    public static Rfc822NameConstraintsChecker getInstance() {
        return new Rfc822NameConstraintsChecker();
    }

    private boolean matches(String base, String name) throws PkiException {
        int at = name.lastIndexOf('@');
        if (at <= 0 || at == name.length() - 1)
            throw new PkiException("bad rfc822 name");
        if (base.indexOf('@') >= 0)
            return base.equalsIgnoreCase(name);
        String host = name.substring(at + 1).toLowerCase();
        if (base.startsWith("."))
            return host.endsWith(base.toLowerCase());
        return host.equalsIgnoreCase(base);
    }

    @Override
    public boolean check(boolean isPermittedSubtree, GeneralSubtree[] subtrees, GeneralNames subjaltname,
                         X500Name subjectName) throws PkiException {
        if (subjaltname == null)
            return true;
        for (int i = 0; i < subjaltname.size(); i++) {
            GeneralName subName = subjaltname.get(i);
            if (subName.getType() != GeneralName.RFC822NAME_TYPE)
                continue;
            String name = subName.getRFC822Name();
            // flag records whether some subtree satisfied the name: a match for permitted
            // subtrees, a non-match for excluded ones.
            boolean flag = false;
            for (GeneralSubtree gs : subtrees) {
                GeneralName baseName = gs.getBase();
                // A base of any other name type aborts the check with
                // UnsupportedNameConstraintsException instead of returning a result.
                if (baseName.getType() != GeneralName.RFC822NAME_TYPE)
                    throw new UnsupportedNameConstraintsException("subtree not rfc822name");
                // A match is what a permitted subtree asks for and what an excluded one forbids.
                if (matches(baseName.getRFC822Name(), name) == isPermittedSubtree) {
                    flag = true;
                } else if (!isPermittedSubtree) {
                    // With excluded subtrees, a single match fails the whole check at once.
                    return false;
                }
            }
            if (!flag)
                return false;
        }
        return true;
    }

    @Override
    public boolean match(GeneralSubtree baseName) {
        try {
            return baseName.getBase().getType() == GeneralName.RFC822NAME_TYPE;
        } catch (PkiException e) {
            return false;
        }
    }
}
