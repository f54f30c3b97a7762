/*
 * Releases native-backed objects by calling free on each non-null one. A null collection or a null
 * object is ignored.
 */
package net.belrerix.pki.crypto.android.util;

import java.util.Collection;

import net.belrerix.pki.Freeable;

public class ObjectFreeUtils {

    public static void freeAll(Collection<? extends Freeable> freeableCollection) {
        if (freeableCollection == null) {
            return;
        }
        for (Freeable freeable : freeableCollection) {
            if (freeable != null)
                freeable.free();
        }
        // The collection is emptied after freeing so that freed objects cannot be reached through
        // it. It must therefore be modifiable.
        freeableCollection.clear();
    }

    public static void free(Freeable freeable) {
        if (freeable != null) {
            freeable.free();
        }
    }
}
