package com.cymevia.sdk

/**
 * An SDK error with the code that callers and the Unity side see; a Throwable so that it can be
 * carried by a Result.
 */
class KPError(val code: Int, message: String) : Throwable(message) {

    /**
     * Takes both code and message from the type, so each type always gives the same pair.
     */
    constructor(type: Type) : this(type.code, type.message)

    enum class Type(val code: Int, val message: String) {
        loadFailedWebViewInit(10400, "Failed to initialize the WebView")
    }

    /**
     * Includes the code, which Throwable's own toString would leave out.
     */
    override fun toString(): String = "KPError $code: $message"
}
