package com.cymevia.general.database

/**
 * Keeps the server config the SDK last received; before any is saved, the properties are empty.
 */
class ServerConfigStorage private constructor() {

    /**
     * The link is empty until a config carrying one is saved.
     */
    class AppProperties(val rtbBidderHtmlLink: String = "")

    /**
     * Volatile so a save on one thread is seen by loads on others; the whole object is swapped,
     * and its field is read-only.
     */
    @Volatile
    private var appProperties = AppProperties()

    fun loadAppProperties(): AppProperties = appProperties

    fun saveAppProperties(properties: AppProperties) {
        appProperties = properties
    }

    companion object {
        /**
         * One instance for the process, made when the companion is first used.
         */
        private val instance = ServerConfigStorage()

        @JvmStatic
        fun getInstance(): ServerConfigStorage = instance
    }
}
