package net.belrerix.pki.keyx.error;

import java.util.Collection;

import net.belrerix.pki.Freeable;

public class FreeUtils {
    /**
     * Frees every non-null element, then clears the list so the same objects cannot be freed again
     * through it. The collection must support clear().
     */
    public static void freeAll(Collection<? extends Freeable> issueList) {
        if (issueList == null) {
            return;
        }

        for (Freeable f : issueList) {
            if (f != null) {
                f.free();
            }
        }
        issueList.clear();
    }

    /**
     * Null-tolerant single free.
     */
    public static void free(Freeable t) {
        if (t != null) {
            t.free();
        }
    }
}
