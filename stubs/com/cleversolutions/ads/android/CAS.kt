// Stand-in for the mediation core SDK: its global settings.
package com.cleversolutions.ads.android

object CAS {
    val settings = Settings()

    class Settings {
        var debugMode = false
    }
}
