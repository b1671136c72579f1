/*
 * Renders the seat-claim form from the view model's UI state and sends code edits and claim
 * requests back to that view model. The optional link code is handed to the view model once per
 * distinct value. When the state carries a non-null claimedFid, the screen calls onClaimed so the
 * caller can navigate. The screen keeps no state of its own beyond scroll position; every field,
 * error, busy flag and banner comes from vm.ui.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.lowercase.ui.theme.LowercaseTheme

/**
 * Take the co-parent seat on this phone by entering the code shown on the web demo.
 *
 * [linkCode] is an optional code from a handoff link, used to prefill the code field.
 */
@Composable
fun SeatClaimScreen(
    vm: SeatClaimViewModel,
    linkCode: String?,
    onClaimed: () -> Unit,
    onUnderTheHood: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the screen.
    val ui by vm.ui.collectAsStateWithLifecycle()

    // Prefill from the handoff link, if the caller passed one.
    LaunchedEffect(linkCode) {
        // Keyed on linkCode, so this runs on first composition and again only when the value
        // changes, not on every recomposition; null is passed through unchanged.
        vm.prefill(linkCode)
    }
    // Once the seat is taken, move into the workspace.
    LaunchedEffect(ui.claimedFid) {
        // Keyed on claimedFid, so onClaimed fires once per distinct non-null id; the first run,
        // with null, does nothing.
        if (ui.claimedFid != null) onClaimed()
    }

    val c = LowercaseTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "lowercase",
            style = LowercaseTheme.type.wordmark,
            color = c.ink,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            "keeps the facts, drops the volume.",
            style = MaterialTheme.typography.bodyLarge,
            color = c.ink2,
        )

        // The banner appears only while configured is false, and the emulator banner only while
        // emulatorHost is non-null.
        if (!ui.configured) NotConfiguredBanner(missing = ui.missing)
        ui.emulatorHost?.let { EmulatorBanner(it) }

        Panel(
            modifier = Modifier.fillMaxWidth(),
            large = true,
            spacing = 12.dp,
        ) {
            SectionTitle("Take Dan\u2019s seat")
            Text(
                "Enter the 6-character code shown on the web demo (or open its QR link) to play the co-parent on this phone.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.ink2,
            )

            // Typed text goes to vm.onCodeChange as entered, and the field shows ui.code, so what
            // appears is whatever the view model stores. The IME Go key calls vm.claim directly,
            // without checking ui.canClaim.
            OutlinedTextField(
                value = ui.code,
                onValueChange = vm::onCodeChange,
                label = { Text("Seat code") },
                supportingText = { ui.error?.let { Text(it) } },
                isError = ui.error != null,
                singleLine = true,
                textStyle = LowercaseTheme.type.code,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { vm.claim() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("seatCode"),
                colors = fieldColors(),
                shape = LowercaseTheme.shapes.md,
            )

            // The button is enabled only while ui.canClaim is true, and busy shows an in-progress
            // claim.
            PrimaryButton(
                text = "Take the seat",
                onClick = vm::claim,
                enabled = ui.canClaim,
                busy = ui.busy,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Hands control to the caller through onUnderTheHood; this screen keeps no navigation of
        // its own.
        GhostButton("Under the hood", onUnderTheHood)
    }
}
