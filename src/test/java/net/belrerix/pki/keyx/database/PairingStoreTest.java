/*
 * Checks PairingStore on the Robolectric application: each device address has a name and a
 * connected flag.
 */
package net.belrerix.pki.keyx.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingStoreTest {

    @Test
    public void renameKeepsConnectedFlagAndUnknownAddressIsUnpaired() {
        PairingStore store = new PairingStore(RuntimeEnvironment.getApplication());
        String mac = "00:11:22:33:44:55";
        assertNull(store.getName(mac));

        // Marking an address connected creates its entry with an empty name, where before getName
        // gave null. Two renames keep only the last name, and the connected flag survives them.
        store.markConnected(mac);
        assertEquals("", store.getName(mac));
        store.saveName(mac, "Office key");
        store.saveName(mac, "My key");

        assertEquals("My key", store.getName(mac));
        assertTrue(store.isConnected(mac));
        // An address that was never stored reads as not connected.
        assertFalse(store.isConnected("66:77:88:99:AA:BB"));
    }
}
