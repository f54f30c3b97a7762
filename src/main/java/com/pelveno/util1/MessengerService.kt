package com.pelveno.util1

import android.os.Messenger

/** What LocalAuthLauncher needs of the client once the service is bound. */
interface MessengerService {
    /** Takes the service's messenger and registers with the service as its client. */
    fun registerMessenger(messenger: Messenger)

    fun unregisterMessenger(messenger: Messenger)

    /** Unregisters from the service and tells it the operation is over, so it is released. */
    fun shutdown()
}
