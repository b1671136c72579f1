/*
 * Renders a diagnostic screen from one UI state object that UnderTheHoodViewModel exposes through
 * its ui flow. The screen keeps no state of its own. It reads everything from that state and sends
 * user actions back as calls to refresh, startDownload and setOverride. The state fills a single
 * LazyColumn: the on-device model panel, the route override, a reachability row for each feature,
 * and a list of AI receipts. ReceiptRow and ReachabilityRow are stateless helpers, and each
 * formats one entry.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.lowercase.ai.AIReceipt
import app.lowercase.ai.DeviceStatus
import app.lowercase.ai.RouteOverride
import app.lowercase.ui.theme.LowercaseTheme

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Route override choices: [RouteOverride] to its label and screen-reader description. */
private val OVERRIDES =
    listOf(
        Triple(RouteOverride.AUTO, "Auto", "Auto"),
        Triple(RouteOverride.FORCE_DEVICE, "On-device", "On-device only"),
        Triple(RouteOverride.FORCE_CLOUD, "Cloud", "Cloud only"),
        Triple(RouteOverride.OFFLINE, "Offline", "Simulate offline"),
    )

/**
 * Built once with the default locale. The pattern holds only the 24-hour time with seconds and no
 * date, so receipts from different days are told apart only by their order in the list.
 */
private val RECEIPT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.getDefault())

/**
 * Under the hood: the on-device model status and button, the route override, the resolved
 * remote config, and the AI receipts.
 */
@Composable
fun UnderTheHoodScreen(
    vm: UnderTheHoodViewModel,
    onClose: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so changes made while the screen is
    // hidden are drawn when it becomes visible again. Each new value recomposes the column.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val c = LowercaseTheme.colors
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(LcIcons.Back, contentDescription = "Back", tint = c.ink)
                }
                Text(
                    "Under the hood",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f).semantics { heading() },
                )
            }
        }
        // The banner shows only when the configuration is incomplete, and ui.missing is passed in
        // to say what is absent.
        if (!ui.configured) item { NotConfiguredBanner(ui.missing) }
        // A non-null emulator host adds this banner. The same value also adds the emulator
        // sentence to the Remote Config hint further down.
        ui.emulatorHost?.let { host -> item { EmulatorBanner(host) } }
        item {
            Panel(Modifier.fillMaxWidth()) {
                SectionTitle("Gemini Nano on this device")
                // A null device status shows an ellipsis. The download suffix is appended only
                // when download is non-null, so with device null and no download the text reads
                // "Status: …".
                Text(
                    "Status: ${ui.device?.id ?: "…"}" + (ui.download?.let { " · download $it" } ?: ""),
                    style = MaterialTheme.typography.bodyMedium,
                    color = c.ink,
                )
                ButtonRow {
                    SecondaryButton("Check again", onClick = vm::refresh)
                    // The download action is offered only in the DOWNLOADABLE state. Every other
                    // status shows just "Check again".
                    if (ui.device == DeviceStatus.DOWNLOADABLE) {
                        PrimaryButton("Download the on-device model", onClick = vm::startDownload)
                    }
                }
                Hint("Needs a phone with Gemini Nano (AICore). Without it every feature still works through the cloud or rules.")
            }
        }
        item {
            Panel(Modifier.fillMaxWidth()) {
                SectionTitle("Route")
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // Each Triple is destructured into mode, label and description. Passing index
                    // with OVERRIDES.size gives each button the shape for its position, so only
                    // the outer ends are rounded. A button is selected by equality with
                    // ui.override, so at most one is highlighted.
                    OVERRIDES.forEachIndexed { index, (mode, label, desc) ->
                        SegmentedButton(
                            selected = ui.override == mode,
                            onClick = { vm.setOverride(mode) },
                            shape = SegmentedButtonDefaults.itemShape(index, OVERRIDES.size),
                            colors =
                                SegmentedButtonDefaults.colors(
                                    activeContainerColor = c.ink,
                                    activeContentColor = c.bg,
                                    activeBorderColor = c.ink,
                                    inactiveContainerColor = c.surface,
                                    inactiveContentColor = c.ink2,
                                    inactiveBorderColor = c.lineStrong,
                                ),
                            icon = {},
                            label = {
                                Text(
                                    label,
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                )
                            },
                            modifier = Modifier.semantics { contentDescription = desc },
                        )
                    }
                }
                Hint("“On-device only” never falls back to the cloud: without Nano it says so instead.")
                // A null cloudBlocked means the cloud is usable. Otherwise its text is shown as
                // the reason.
                Text(
                    "Cloud: ${ui.cloudBlocked ?: "available"}",
                    style = MaterialTheme.typography.bodySmall,
                    color = c.ink2,
                )
            }
        }
        item { SectionTitle("Server reachability") }
        // LazyColumn keys must be unique, so two rows with the same feature string would throw at
        // composition. Keying by feature lets rows keep their identity when the table changes.
        items(ui.table, key = { it.feature }) { row -> ReachabilityRow(row) }
        item {
            Hint(
                "Modes, models (${ui.modelMain}, ${ui.modelLite}) and prompts come from Remote Config. " +
                    "Cloud features: ${if (ui.cloudEnabled) "on" else "paused"}." +
                    (if (ui.emulatorHost != null) " Emulator mode: Remote Config is not fetched, the bundled defaults answer." else ""),
            )
        }
        item { SectionTitle("AI receipts (${ui.receipts.size})") }
        // On an empty list the header above reads "(0)" and this hint takes the place of the rows.
        if (ui.receipts.isEmpty()) item { Hint("Nothing has run yet.") }
        // Keyed by receipt id, so ids must be unique, for the same reason as the reachability
        // rows.
        items(ui.receipts, key = { it.id }) { receipt -> ReceiptRow(receipt) }
    }
}

/**
 * Shows one receipt: time, feature and source chip on a wrapping first line, then what left the
 * device, the requested mode with token usage, and an optional note.
 */
@Composable
private fun ReceiptRow(r: AIReceipt) {
    val c = LowercaseTheme.colors
    Panel(Modifier.fillMaxWidth(), border = c.line, padding = PaddingValues(6.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Epoch milliseconds are converted in the system zone at render time, so a change of
            // zone shifts the displayed times on the next composition.
            Text(
                RECEIPT_TIME.format(Instant.ofEpochMilli(r.at).atZone(ZoneId.systemDefault())),
                style = LowercaseTheme.type.monoSmall,
                color = c.ink3,
            )
            Text(r.feature.id, style = MaterialTheme.typography.labelMedium, color = c.ink)
            AiChip(r.source, r.latencyMs, r.model)
        }
        // A null leftDevice is shown as nothing having left the device. Otherwise the value is
        // shown after "sent:".
        Text(
            r.leftDevice?.let { "sent: $it" } ?: "nothing left this device",
            style = MaterialTheme.typography.bodySmall,
            color = c.ink2,
        )
        // The token suffix is added only when usage is present. For example, with 120 input and 30
        // output tokens the text reads "asked <mode id> · 120 in / 30 out tokens".
        Text(
            "asked ${r.requestedMode.id}" +
                (r.usage?.let { " · ${it.inputTokens} in / ${it.outputTokens} out tokens" } ?: ""),
            style = LowercaseTheme.type.meta,
            color = c.ink3,
        )
        // The note line is drawn only when a note exists.
        r.note?.let { Text(it, style = LowercaseTheme.type.meta, color = c.ink3) }
    }
}

/** One row of the routing table: the feature, the mode it runs in, why, and what happens without the on-device model. */
@Composable
private fun ReachabilityRow(row: RouteRowUi) {
    val c = LowercaseTheme.colors
    // Spacing of 2.dp keeps the four lines of a row tight, compared with the 14.dp gap between
    // items in the outer list.
    Panel(Modifier.fillMaxWidth(), border = c.line, spacing = 2.dp) {
        Text(row.feature, color = c.ink, style = MaterialTheme.typography.labelLarge)
        Text(row.mode, color = c.ink2, style = LowercaseTheme.type.monoSmall)
        Hint(row.why)
        Hint("Without the on-device model: ${row.withoutOnDevice}")
    }
}
