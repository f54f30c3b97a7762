// Stand-in part: the device side of an emulated USB token's bulk endpoints, which the USB connection shadow of the tests hands transfers to.
package net.belrerix.stubs.usb;

/** What an emulated USB device does with the packets the host sends and where its replies come from. */
public interface BulkFunction {
    /** Takes one OUT transfer of len bytes from buf at off. */
    void out(byte[] buf, int off, int len);

    /** Fills one IN transfer into buf at off, at most len bytes: the byte count, or -1 when the device has nothing to send. */
    int in(byte[] buf, int off, int len);
}
