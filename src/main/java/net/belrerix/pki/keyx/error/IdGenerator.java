/*
 * Returns a random UUID as 32 lowercase hex characters with the dashes removed.
 */
package net.belrerix.pki.keyx.error;

import java.util.UUID;

public class IdGenerator {
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
