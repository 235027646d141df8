// Stand-in for the mediation core SDK: errors, network names and banner sizes.
package com.cleversolutions.ads

class AdError(val code: Int, val message: String?) {
    constructor(message: String?) : this(0, message)

    companion object {
        @JvmField
        val NO_FILL = AdError(3, "No Fill")
    }
}

object AdNetwork {
    fun getDisplayName(sourceId: Int): String = "Network #$sourceId"
}

/** A banner's size in dp. */
class AdSize(val width: Int, val height: Int)
