package app.lowercase

import android.content.Context
import java.util.Properties

/**
 * The values a build supplies, read from assets/settings.properties: the Firebase project, app id and
 * API key, the Google web client id, and the emulator host.
 */
class Settings(private val values: Map<String, String>) {
    private fun value(key: String): String = values[key].orEmpty().trim()

    val projectId: String get() = value(PROJECT_ID)
    val applicationId: String get() = value(APPLICATION_ID)
    val apiKey: String get() = value(API_KEY)
    val webClientId: String get() = value("google.webClientId")

    /** Null when unset. */
    val emulatorHost: String? get() = value("firebase.emulatorHost").ifEmpty { null }

    /** The names of the required values that are blank, as the banner prints them. */
    fun missing(): List<String> = listOf(PROJECT_ID, APPLICATION_ID, API_KEY).filter { value(it).isEmpty() }

    companion object {
        private const val PROJECT_ID = "firebase.projectId"
        private const val APPLICATION_ID = "firebase.applicationId"
        private const val API_KEY = "firebase.apiKey"

        fun load(context: Context): Settings =
            Settings(Properties().apply { context.assets.open("settings.properties").use { load(it) } }.let { p ->
                p.stringPropertyNames().associateWith { p.getProperty(it) }
            })
    }
}
