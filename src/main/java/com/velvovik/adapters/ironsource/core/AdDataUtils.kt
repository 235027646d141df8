/*
 * Reads the price-floor text from an instance's configuration, giving null when either the key or
 * its value is missing.
 */
package com.velvovik.adapters.ironsource.core

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData

internal object AdDataUtils {
    /** The instance setting that carries the price floor. */
    const val FLOOR_KEY = "floor"

    fun readFloor(config: AdData): String? {
        return config.configuration?.get(FLOOR_KEY)?.toString()
    }
}
