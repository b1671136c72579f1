/*
 * Builds the app's navigation graph with three destinations and picks the start screen from
 * whether the session already has a family. A listener tied to the hosting activity forwards later
 * intents to the controller, so deep links still reach the seat destination while the app is
 * running. The seat and hood destinations each build a view model through a factory that receives
 * the shared `AppGraph`. Claiming a seat or leaving from the shell clears the whole back stack, so
 * Back cannot return to the screen just left.
 */
package app.lowercase.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import app.lowercase.AppGraph
import app.lowercase.ui.theme.LowercaseTheme

// The app's navigation: the seat-claim launch screen, the app shell, and the
// "under the hood" page.
@Composable
fun LowercaseNav(
    graph: AppGraph,
    navController: NavHostController = rememberNavController(),
) {
    // Keep the nav graph in sync with deep links when the app is already
    // running: each new intent is passed to `handleDeepLink`.
    val activity = LocalContext.current as? ComponentActivity
    // The effect is keyed on the activity and the controller, so if either changes, the old
    // listener is removed before a new one is added; when the context is not a
    // `ComponentActivity`, the safe calls make this a no-op and new intents are not forwarded.
    DisposableEffect(activity, navController) {
        val consumer = Consumer<Intent> { intent -> navController.handleDeepLink(intent) }
        activity?.addOnNewIntentListener(consumer)
        // Removing the listener on dispose stops the activity from passing intents to a controller
        // that has left composition.
        onDispose { activity?.removeOnNewIntentListener(consumer) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(LowercaseTheme.colors.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart,
    ) {
        // Returning user with a family goes straight to the app; everyone else
        // begins at the (deep-link-aware) launch screen.
        val start = if (graph.session.hasFamily) Routes.APP else Routes.SEAT

        NavHost(navController = navController, startDestination = start) {
            composable(
                route = Routes.SEAT,
                arguments = listOf(
                    navArgument("code") {
                        type = NavType.StringType
                        // Nullable with a null default lets the seat route open without a code, as
                        // on a normal launch; the screen then receives a null `linkCode`.
                        nullable = true
                        defaultValue = null
                    },
                ),
                deepLinks = listOf(
                    navDeepLink { uriPattern = "lowercase://seat/{code}" },
                    // HTTPS link that resolves straight to the claim screen.
                    navDeepLink { uriPattern = "https://seats.example/seat/{code}" },
                ),
            ) { backStack ->
                val vm = viewModel<SeatClaimViewModel>(
                    factory = viewModelFactory { initializer { SeatClaimViewModel(graph) } },
                )
                // Holds the `{code}` path segment when a deep link opened this entry, otherwise
                // null.
                val code = backStack.arguments?.getString("code")
                SeatClaimScreen(
                    vm = vm,
                    linkCode = code,
                    // Clear the whole back stack and land on the app.
                    onClaimed = {
                        navController.navigate(Routes.APP) {
                            // `popUpTo(0)` with `inclusive` pops every entry down to and including
                            // the graph root, so pressing Back from the app exits instead of
                            // returning to the claim screen.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onUnderTheHood = { navController.navigate(Routes.HOOD) },
                )
            }

            composable(Routes.APP) {
                AppShell(graph = graph, onUnderTheHood = { navController.navigate(Routes.HOOD) }, onLeft = { toSeat(navController) })
            }

            composable(Routes.HOOD) {
                // The view model is scoped to this destination's back stack entry, so each new
                // visit after a pop gets a fresh instance built from the shared graph.
                val vm = viewModel<UnderTheHoodViewModel>(
                    factory = viewModelFactory { initializer { UnderTheHoodViewModel(graph) } },
                )
                // Popping returns to whichever screen opened this page, either the seat screen or
                // the app shell.
                UnderTheHoodScreen(vm = vm, onClose = { navController.popBackStack() })
            }
        }
    }
}

/**
 * Used when the user leaves from the shell; it clears the stack so Back cannot return to the app.
 */
private fun toSeat(navController: NavHostController) =
    navController.navigate("seat") {
        popUpTo(0) { inclusive = true }
        // Prevents a second seat entry from being stacked when the seat screen is already on top.
        launchSingleTop = true
    }
