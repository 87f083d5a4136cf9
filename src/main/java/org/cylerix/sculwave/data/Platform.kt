package org.cylerix.sculwave.data

object Platform {
    // Folia is detected by the presence of its regionized server class
    private val folia by lazy {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer")
            true
        } catch (e: Exception) {
            // Class absent means not Folia; lazy caches this so lookup runs once.
            false
        }
    }

    fun isFolia() = folia
}
