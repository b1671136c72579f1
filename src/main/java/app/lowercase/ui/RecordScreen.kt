/*
 * Renders a family's message record from four view-model flows: session, verification result, busy
 * flag and error. If the session has no family, the composable returns before drawing anything. It
 * shows the chain head, a verify button whose result is announced through a polite live region,
 * and a list of stamped messages. Erasure takes two steps: a toggle reveals the delete button, and
 * that button only opens a confirmation dialog. Only the dialog's confirm action calls
 * vm.deleteFamily, passing onDeleted through.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.lowercase.data.Assist
import app.lowercase.ui.theme.LowercaseTheme

/** The record view: the integrity chain made visible, an on-device verify, and erasure. */
@Composable
fun RecordScreen(vm: RecordViewModel, onDeleted: () -> Unit) {
    val session by vm.session.collectAsStateWithLifecycle()
    val check by vm.check.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Both flags use rememberSaveable, so an open danger panel or a pending confirmation survives
    // activity recreation.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var dangerOpen by rememberSaveable { mutableStateOf(false) }
    val c = LowercaseTheme.colors
    // This return comes before any layout, so a session without a family emits nothing, not even
    // the confirmation dialog further down.
    val family = session.family ?: return
    val head = family.chainHead

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Messages in lowercase can’t be edited or deleted by either parent. " +
                "The server stamps every message with a sequence number and a SHA-256 hash that " +
                "chains to the one before it, so any change to the record breaks every hash after it.",
            style = MaterialTheme.typography.bodyMedium, color = c.ink2,
        )

        Panel(Modifier.fillMaxWidth()) {
            Overline("Record head")
            // With no head a dash is shown. Otherwise the text is the sequence plus the first 16
            // hash characters, e.g. seq 42 gives "#42 · " followed by 16 characters and an
            // ellipsis.
            Text(
                if (head != null) "#${head.seq} · ${head.hash.take(16)}…" else "—",
                style = LowercaseTheme.type.mono, color = c.ink,
            )
            // The spinner shows only while busy and no result has been shown yet. Once check holds
            // a result, a busy state does not make this button spin.
            PrimaryButton("Verify this record", onClick = vm::verify, busy = busy && check == null)
            check?.let { result ->
                Text(
                    when {
                        // The pending clause appears only when pending is positive. For example,
                        // checked 10 with pending 2 reads "Verified: 10 messages … server chain (2
                        // waiting for a stamp)."
                        result.ok -> "Verified: ${result.checked} messages recomputed on this device match the " +
                            "server chain${if (result.pending > 0) " (${result.pending} waiting for a stamp)" else ""}."
                        else -> "Broken at message #${result.brokenAt}: the record was changed after it was stamped."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (result.ok) c.ok else c.threat,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }

        // Every stamped message with its sequence number and hash.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Messages without integrity data are filtered out, which is what lets the non-null
            // assertion on the next line hold.
            session.messages.filter { it.integrity != null }.forEach { m ->
                val ig = m.integrity!!
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("#${ig.seq}", Modifier.width(36.dp), style = LowercaseTheme.type.mono, color = c.ink)
                    Text(ig.hash.take(20) + "…", Modifier.weight(1f), style = LowercaseTheme.type.monoSmall, color = c.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                    // The author's name comes from indexing family.names with the message's
                    // authorSeat.
                    Text(family.names[m.authorSeat], style = MaterialTheme.typography.bodySmall, color = c.ink2)
                    // Any assist value other than NONE adds a small "suggested wording" tag to the
                    // row.
                    if (m.assist != Assist.NONE) {
                        Text("suggested wording", style = LowercaseTheme.type.meta, color = c.ink3)
                    }
                }
            }
        }

        Hint("A court-ready PDF of this record is exported from the web app.")

        // Erasure: hidden behind a toggle, then confirmed in a dialog.
        Panel(Modifier.fillMaxWidth(), border = c.line) {
            // The same button toggles the panel open and closed, and its label switches between
            // the two states.
            GhostButton(if (dangerOpen) "Hide" else "Delete this family’s data", onClick = { dangerOpen = !dangerOpen }, color = c.threat)
            if (dangerOpen) {
                Text(
                    "Erases the whole record for both parents. The other parent is notified. " +
                        "Export a PDF first if you may need it. This can’t be undone.",
                    style = MaterialTheme.typography.bodySmall, color = c.ink2,
                )
                // This button only raises the dialog flag. It is disabled whenever the view model
                // is busy, and that includes a running verify.
                DangerButton("Delete everything", onClick = { confirmDelete = true }, enabled = !busy)
            }
            // Errors from the view model appear inside the erasure panel even while it is
            // collapsed.
            error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = c.threat) }
        }
    }

    // The confirm action clears the flag before calling deleteFamily, so the dialog closes at
    // once. Dismissing or cancelling only clears the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { DangerButton("Delete", onClick = { confirmDelete = false; vm.deleteFamily(onDeleted) }) },
            dismissButton = { GhostButton("Cancel", onClick = { confirmDelete = false }) },
            title = { Text("Delete everything?") },
            text = { Text("The whole record is erased for both parents. This can’t be undone.") },
            containerColor = c.surface,
        )
    }
}
