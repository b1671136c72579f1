/*
 * Sets up an edge-to-edge window with transparent, light-styled system bars, then takes the shared
 * graph from LowercaseApp, starts its device member and renders LowercaseNav with that graph
 * inside the app theme.
 */
package app.lowercase

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import app.lowercase.ui.LowercaseNav
import app.lowercase.ui.theme.LowercaseTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        // Reading graph here is valid because Application.onCreate, which assigns it, runs before
        // any activity is created.
        val graph = (application as LowercaseApp).graph
        graph.device.start()

        setContent {
            LowercaseTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    LowercaseNav(graph)
                }
            }
        }
    }
}
