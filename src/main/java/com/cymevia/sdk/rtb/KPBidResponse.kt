package com.cymevia.sdk.rtb

import org.json.JSONException
import org.json.JSONObject

/**
 * A bidder's answer: bid id, price, currency and expiry in seconds from receipt; jsonStr keeps the
 * whole answer, ad markup included.
 */
class KPBidResponse(
    val bidid: String,
    val price: Double,
    val cur: String,
    val exp: Long,
    val jsonStr: String,
) {
    companion object {
        /** Null when the string is not a bid answer with all four fields. */
        fun decode(jsonStr: String): KPBidResponse? = try {
            // Text that is not a JSON object throws here, so it gives null too.
            val json = JSONObject(jsonStr)
            // A missing field, or one that cannot be read as its type, throws JSONException; extra
            // fields are ignored but kept in jsonStr.
            KPBidResponse(json.getString("bidid"), json.getDouble("price"), json.getString("cur"), json.getLong("exp"), jsonStr)
        } catch (e: JSONException) {
            null
        }
    }
}
