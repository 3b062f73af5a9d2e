/*
 * Wraps one real-time bid: a decoded bid response plus, for bids made through a loader, the
 * KPBidManager whose state flags it reads. A managed bid gets its response later through
 * setBidResponse, which also starts its expiry clock. A bid built from a response string is in
 * server-to-server mode and has no manager, so its state flags read false and its confirm and
 * close calls do nothing. processLoadFromBid is the gate before an ad load, turning the bid's
 * state into the response text or an error.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class KPBid {
    private var bidResponse: KPBidResponse?  = null
    /**
     * Seconds since the epoch, with fractions; it stays null until setBidResponse, and while null
     * the bid never counts as expired.
     */
    private var expirationTimestamp: Double? = null
    private var bidManager: KPBidManager? = null
    private var s2sBidMode = false

    constructor()

    protected constructor(bidManager: KPBidManager) {
        this.bidManager = bidManager
    }

    constructor(bidResponseStr: String){
        // decode can yield null, which leaves id, price and the response text at their empty
        // defaults; no expiry is set in this mode.
        this.bidResponse = KPBidResponse.decode(bidResponseStr)
        this.s2sBidMode = true
    }
    internal val isClosed: Boolean
        get() = bidManager?.isClosed ?: false

    internal val isLoaded: Boolean
        get() = bidManager?.isLoaded ?: false

    /**
     * A WON manager state no longer counts once the expiry time has passed.
     */
    internal val isWon: Boolean
        get() = (bidManager?.isWon ?: false) && !isExpired
    internal val isS2SBidMode: Boolean
        get() = this.s2sBidMode

    /**
     * Example: a response with exp 300 set at 1000.0 s gives 1300.0, so the bid is expired from
     * 1300.0 s on, inclusive.
     */
    val isExpired: Boolean
        get() = this.expirationTimestamp
            ?.let { System.currentTimeMillis() / 1_000.0 >= it } ?: false

    internal val isLost: Boolean
        get() = bidManager?.isLost ?: false

    internal val contextId: Int
        get() = bidManager?.contextId ?: 0

    internal fun expirationDate(): Date? =
        this.expirationTimestamp?.let { Date((it*1_000).toLong()) }

    internal fun expirationDateStr(): String {
        return expirationDate()?.let {
            val df = SimpleDateFormat("MMM dd, yyyy, hh:mm:ss a", Locale.getDefault())
            df.timeZone = TimeZone.getDefault()
            df.format(it)
        }?:"---"
    }

    val adType: String
        get() = bidManager?.adType?.name?:""

    val id: String
        get() = bidResponse?.bidid?:""

    val price: Double
        get() = bidResponse?.price?:0.0

    val currency: String
        get() = bidResponse?.cur?:""

    val rtbResponse: String
        get() = bidResponse?.jsonStr?:""

    override fun toString(): String {
        return "\nid: $id,\nprice: $price,\ncurrency: $currency,\nexpiration: ${expirationDateStr()}"
    }

    internal fun requestBid(){
        bidManager?.load()
    }

    fun confirmWin(price: Double){
        bidManager?.confirmWin(price)
    }

    fun confirmLoss(price: Double, code: Int){
        bidManager?.confirmLoss(price, code)
    }

    internal fun close(){
        bidManager?.close()
    }

    // Succeeds with the RTB response only for a won bid or in server-to-server mode
    fun processLoadFromBid(): Result<String>{
        // A won bid past its expiry is no longer isWon, so it reports 10416 before any other
        // cause. After close() a managed bid reads as closed, so a second call fails with 10417,
        // while a server-to-server bid succeeds each time.
        return if (this.isWon || this.isS2SBidMode) {
            this.close()
            Result.success(this.rtbResponse)
        } else {
            val code: Int
            val message: String
            if (this.isExpired) {
                code = 10416
                message = "Bid expired"
            } else if (this.isLoaded) {
                code = 10415
                message = "Bid win not confirmed"
            } else if (this.isClosed) {
                code = 10417
                message = "Bid session closed. Ad was either loaded already or bid was lost."
            } else {
                code = 10400
                message = "Bid load error"
            }
            Result.failure(KPError(code,message))
        }
    }

    internal fun setBidResponse(bidResponse: KPBidResponse) {
        this.bidResponse = bidResponse
        this.expirationTimestamp = (System.currentTimeMillis() / 1_000.0) + bidResponse.exp
    }

    enum class LostReason(val code: Int, val description: String){
        IMPRESSION_OPPORTUNITY_EXPIRED(2, "Impression Opportunity Expired"),
        MISSING_BID_PRICE(9, "Missing Bid Price"),
        MISSING_MINIMUM_CREATIVE_APPROVAL_DATA(10, "Missing Minimum Creative Approval Data"),
        BID_BELOW_AUCTION_FLOOR(100, "Bid was Below Auction Floor"),
        BID_BELOW_DEAL_FLOOR(101, "Bid was Below Deal Floor"),
        LOST_TO_HIGHER_BID(102, "Lost to Higher Bid"),
        LOST_TO_PMP_BID(103, "Lost to a Bid for a PMP Deal"),
        BUYER_SEAT_BLOCKED(104, "Buyer Seat Blocked");

        companion object {
            /**
             * Scans the values in order; a code not listed, such as 1, gives null.
             */
            fun fromCode(code: Int): LostReason? {
                for (reason in values()) {
                    if (reason.code == code) {
                        return reason
                    }
                }
                return null
            }
        }
    }
}
