package app.lowercase

import android.app.Application
import app.lowercase.data.PushService

// Process-scoped composition root: holds the app graph and registers the push channel.
class LowercaseApp : Application() {
    /**
     * Set in onCreate, before any activity is created; reading it earlier throws.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        PushService.createChannel(this)
    }
}
