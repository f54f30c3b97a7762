/*
 * Releases Freeable objects. freeAll frees each non-null element and then clears the collection,
 * so its items cannot be freed again through it. free handles a single, possibly null, item.
 */
package net.belrerix.pki.keyx.error;

import java.util.Collection;

import net.belrerix.pki.Freeable;

public class FreeUtils {
    public static void freeAll(Collection<? extends Freeable> freeables) {
        if (freeables == null) {
            return;
        }

        for (Freeable f : freeables) {
            if (f != null) {
                f.free();
            }
        }
        freeables.clear();
    }

    public static void free(Freeable t) {
        if (t != null) {
            t.free();
        }
    }
}
