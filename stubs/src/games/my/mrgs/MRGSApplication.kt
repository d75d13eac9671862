/*
 * Stands in for the game SDK's application, device and user singletons. Their values come from
 * Android, from the app id given at start-up, or from the current user id that the app sets.
 */
package games.my.mrgs

import java.util.Locale
import java.util.Optional

abstract class MRGSApplication(val appId: String) {
    companion object {
        @Volatile
        internal var current: MRGSApplication? = null

        @JvmStatic
        fun getInstance(): MRGSApplication = current!!
    }
}

object MRGSDevice {
    @JvmStatic
    fun getInstance() = this

    val country: String
        get() = Locale.getDefault().country
}

object MRGSUsers {
    @JvmStatic
    fun getInstance() = this

    /**
     * Set by the app when a player signs in; null while nobody is.
     */
    @Volatile
    var currentUserId: String? = null

    val currentUserIdOptional: Optional<String>
        get() = Optional.ofNullable(currentUserId)
}
