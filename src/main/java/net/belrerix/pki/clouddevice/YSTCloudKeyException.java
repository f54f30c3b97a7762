/*
 * Exception for cloud-key operations, extending PkiException with four constructors that pass the
 * message and cause straight to the superclass; setCloudKeyLog throws it when the log path is
 * empty.
 */
package net.belrerix.pki.clouddevice;

import net.belrerix.pki.PkiException;

/**
 * 云KEY操作中抛出的异常
 */
public class YSTCloudKeyException extends PkiException {

    private static final long serialVersionUID = 1L;

    public YSTCloudKeyException() {
        super();
    }

    public YSTCloudKeyException(String message) {
        super(message);
    }

    public YSTCloudKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public YSTCloudKeyException(Throwable cause) {
        super(cause);
    }
}
