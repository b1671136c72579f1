/*
 * Builds the app's object graph once from a context. It reads the settings and the bundled config
 * defaults, and creates the Firebase services only when every required setting is present. Those
 * services are wired into the family session, the AI router and the device watcher. A single
 * main-thread coroutine scope is shared by the session, the device watcher and the push-token
 * saves. Properties initialise in declaration order: the router needs `hybrid` and `online`, and
 * the device watcher needs `router.gateway`, so these declarations must stay in this order.
 */
package app.lowercase

import android.content.Context
import android.net.ConnectivityManager
import app.lowercase.ai.CloudTuning
import app.lowercase.ai.DeviceWatch
import app.lowercase.ai.Hybrid
import app.lowercase.ai.NoModelGateway
import app.lowercase.ai.Receipts
import app.lowercase.ai.Router
import app.lowercase.config.Config
import app.lowercase.config.ConfigKey
import app.lowercase.data.AuthRepo
import app.lowercase.data.FamilyRepo
import app.lowercase.data.FamilySession
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.ai.FirebaseAI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * What the app is built from: config, settings, the family session and the AI router. Without the
 * Firebase settings, the session has no repo, the model gateway is [NoModelGateway] and the cloud reads
 * as "Not configured".
 */
class AppGraph(context: Context, val settings: Settings = Settings.load(context)) {
    private val app = context.applicationContext
    /**
     * The SupervisorJob lets one failing child, such as a token save, fail without cancelling its
     * siblings. Dispatchers.Main.immediate runs a launch at once when the caller is already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Read synchronously during construction, so a missing or unreadable config_defaults.json
     * asset makes the graph throw before anything else exists.
     */
    val config = Config(Config.parseDefaults(app.assets.open("config_defaults.json").bufferedReader().use { it.readText() }))
    /**
     * True only when the project id, application id and API key are all non-blank after trimming.
     */
    val configured: Boolean = settings.missing().isEmpty()
    val emulators: Boolean = settings.emulatorHost != null
    val receipts = Receipts()

    /**
     * Reuses the default app if one is already initialised, because `initializeApp` throws when an
     * app with the default name already exists.
     */
    private val firebase: FirebaseApp? = if (!configured) null else
        FirebaseApp.getApps(app).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME } ?: FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setProjectId(settings.projectId).setApplicationId(settings.applicationId)
                .setApiKey(settings.apiKey).build(),
        )
    private val auth = firebase?.let { AuthRepo(FirebaseAuth.getInstance(it)) }
    private val repo = firebase?.let { FamilyRepo(FirebaseFirestore.getInstance(it), FirebaseFunctions.getInstance(it)) }
    val session = FamilySession(app, repo, auth, scope)

    val hybrid: Hybrid? = firebase?.let {
        // The model name and cloud tuning are passed as lambdas, so Hybrid can read the current
        // config values instead of values fixed at construction.
        Hybrid(FirebaseAI.getInstance(it), { config.cfg(ConfigKey.MODEL_LIVE) }, {
            CloudTuning(config.cfg(ConfigKey.THINKING_CHECK), config.cfg(ConfigKey.THINKING_ASSIST), config.cfgNum(ConfigKey.CLOUD_TIMEOUT_MS).toLong())
        })
    }

    /**
     * A missing ConnectivityManager or no active network both read as offline, because anything
     * but true fails the `== true` check.
     */
    @Suppress("DEPRECATION")
    private fun online(): Boolean = app.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    /**
     * The last lambda gives the router a reason string while unconfigured and null once
     * configured.
     */
    val router = Router(config, hybrid ?: NoModelGateway, receipts, ::online, { if (configured) null else "Not configured" })
    /**
     * The device watcher gets the same gateway the router uses, which is NoModelGateway when
     * Firebase is absent.
     */
    val device = DeviceWatch(router.gateway, hybrid, ::online, scope)

    /** Saves this device's push token on the signed-in user's document; without a token nothing is saved. */
    suspend fun registerPushToken() {
        val uid = auth?.uid ?: return
        // A CancellationException is rethrown so the caller's cancellation still propagates. Any
        // other failure to fetch the token ends the call quietly with nothing saved.
        val token = try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        repo?.saveFcmToken(uid, token)
    }

    /** A rotated token, saved for the signed-in user. */
    fun onPushToken(token: String) {
        val uid = auth?.uid ?: return
        // The callback isn't suspending, so the save runs in the graph's scope. runCatching drops
        // any failure, so a rotated token that fails to save is not retried here.
        scope.launch { runCatching { repo?.saveFcmToken(uid, token) } }
    }
}
