package deferred

interface Deferred {
    interface Handler {
        fun onSessionReady(provider: Provider)
    }
}

fun interface Provider {
    fun get(): Any?
}
