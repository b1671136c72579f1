/*
 * Renders the Messages tab from ThreadViewModel flows: thread data, chats, the notice, facts per
 * message and composer state, each collected with lifecycle awareness. Every action a user takes
 * goes back through a view-model method. The screen holds only small UI state of its own, namely
 * each message's saveable reveal flag. The thread scrolls in a weighted LazyColumn with the Help
 * me reply chat as its last item, and the composer sits below it outside the list.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.lowercase.ai.Source
import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy
import app.lowercase.data.MessageKind
import app.lowercase.data.ProposalStatus
import app.lowercase.data.dollars
import app.lowercase.data.proposalSummary
import app.lowercase.shared.ExpenseStatus
import app.lowercase.ui.theme.LowercaseTheme

/** The Messages tab: the thread, the composer with its checks, and the Help me reply chat. */
@Composable
fun ThreadScreen(vm: ThreadViewModel, onExplanations: () -> Unit, onOpenCooldown: (String) -> Unit) {
    val data by vm.data.collectAsStateWithLifecycle()
    val chats by vm.chats.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    // getValue throws when the key is absent, so the chats map must always hold an entry for HELP.
    val help = chats.getValue(ChatKind.HELP)
    Column(Modifier.fillMaxSize()) {
        notice?.let { Notice(it, vm::clearNotice, Modifier.padding(horizontal = 12.dp)) }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (data.rows.isEmpty()) item { Hint("No messages yet.") }
            // Keying by message id lets each bubble's saveable state, such as its reveal flag,
            // follow its message when rows are inserted or reordered.
            items(data.rows, key = { it.message.id }) { row -> MessageBubble(row, data, vm, onExplanations, onOpenCooldown) }
            // The help chat is the list's final item, so it scrolls with the thread instead of
            // taking fixed space.
            item {
                if (help.open) {
                    Panel(Modifier.fillMaxWidth(), border = LowercaseTheme.colors.line) {
                        SectionTitle("Help me reply")
                        ChatPanel(help, "Private to you; the other parent sees only what you send.", "What do you want to say?", { vm.ask(ChatKind.HELP, it) })
                        GhostButton("Close", { vm.closeChat(ChatKind.HELP) })
                    }
                } else {
                    // Opening the chat passes data.lastTheirs along to the view model.
                    LinkButton("Help me reply", { vm.openChat(ChatKind.HELP, data.lastTheirs) })
                }
            }
        }
        // The composer sits outside the lazy list, so the weighted list scrolls while the composer
        // stays at the bottom.
        Composer(vm, data.kidNames)
    }
}

@Composable
private fun MessageBubble(row: MessageRow, data: ThreadData, vm: ThreadViewModel, onExplanations: () -> Unit, onOpenCooldown: (String) -> Unit) {
    val c = LowercaseTheme.colors
    val m = row.message
    // The flag is keyed by message id, so revealing one message never reveals another, and a
    // revealed message stays shown across recreation.
    var revealed by rememberSaveable(m.id) { mutableStateOf(false) }
    // Every bubble collects the whole facts map and looks up its own entry by message id further
    // down.
    val facts by vm.facts.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (row.mine) Alignment.End else Alignment.Start) {
        // Bubbles take 85% of the width, and the column's alignment pushes the user's own bubbles
        // to the end.
        Panel(
            Modifier.fillMaxWidth(0.85f),
            border = if (row.threat) c.threat else c.line,
            background = if (row.mine) c.accentSoft else c.surface,
            spacing = 4.dp,
        ) {
            Text(row.author, color = c.ink2, style = LowercaseTheme.type.meta)
            // The threat banner shows whether or not the text is shielded, so a hidden threat is
            // still flagged.
            if (row.threat) {
                Text("Flagged as a threat", color = c.threat, style = MaterialTheme.typography.labelLarge)
                LinkButton("If you feel unsafe", onExplanations, color = c.threat)
            }
            // A shielded message shows a hint and a Show it button until revealed. An unshielded
            // one shows its text straight away.
            if (row.shield && !revealed) {
                Hint("This message reads as tense. It is hidden until you choose to read it.")
                SecondaryButton("Show it", { revealed = true })
            } else {
                Text(m.text, color = c.ink, style = MaterialTheme.typography.bodyLarge)
            }
            row.proposal?.let { p ->
                Text(proposalSummary(p, data.names), color = c.ink2, style = MaterialTheme.typography.bodySmall)
                // Accept and Decline appear only for a still-proposed proposal, only when the user
                // holds a seat, and only when the other seat proposed it. In every other case just
                // the status tag shows.
                if (p.status == ProposalStatus.PROPOSED && data.mySeat != null && p.proposedBy != data.mySeat) {
                    ButtonRow {
                        PrimaryButton("Accept", { vm.decide(p, true) })
                        SecondaryButton("Decline", { vm.decide(p, false) })
                    }
                } else {
                    Tag(p.status.id)
                }
            }
            row.expense?.let { e ->
                Text("${dollars(e.amountCents)} · ${e.merchant} · ${e.status.id}", color = c.ink2, style = MaterialTheme.typography.bodySmall)
                // Mark paid appears only on a requested expense that the other seat paid, and only
                // when the user holds a seat.
                if (e.status == ExpenseStatus.REQUESTED && data.mySeat != null && e.paidBy != data.mySeat) {
                    PrimaryButton("Mark paid", { vm.markPaid(e) })
                }
            }
            // Assist and check marks show only on the user's own messages.
            if (row.mine) Marks(m.assist, m.checkedBy)
            // Facts and Talk it through first are offered only on the other parent's plain text
            // messages.
            if (!row.mine && m.kind == MessageKind.TEXT) {
                ButtonRow {
                    GhostButton("Facts", { vm.readFacts(m) })
                    GhostButton("Talk it through first", { onOpenCooldown(m.text) })
                }
                // A null entry means facts were never requested for this message, so nothing is
                // drawn.
                when (val f = facts[m.id]) {
                    FactsEntry.Reading -> Hint("Reading the facts…")
                    is FactsEntry.Done -> FactsPanel(f)
                    null -> Unit
                }
            }
        }
    }
}

@Composable
private fun Marks(assist: Assist, checkedBy: CheckedBy) {
    // NONE on either side maps to null and is dropped below. When both are NONE, no tag is drawn
    // at all.
    val checked = when (checkedBy) {
        CheckedBy.ON_DEVICE -> "checked on this device"
        CheckedBy.IN_CLOUD -> "checked in the cloud"
        CheckedBy.DEVICE_THEN_CLOUD -> "checked on device, then cloud"
        CheckedBy.RULES -> "checked by rules"
        CheckedBy.NONE -> null
    }
    val assisted = when (assist) {
        Assist.ACCEPTED -> "suggested wording"
        Assist.EDITED -> "suggested wording, edited"
        Assist.NONE -> null
    }
    // For example, ON_DEVICE with EDITED produces one tag reading "checked on this device ·
    // suggested wording, edited".
    listOfNotNull(checked, assisted).takeIf { it.isNotEmpty() }?.let { Tag(it.joinToString(" · ")) }
}

@Composable
private fun FactsPanel(f: FactsEntry.Done) {
    val v = f.result.data
    // A failed read shows the result's note, or a fixed fallback when there is no note, and no
    // chip.
    if (v == null) {
        Hint(f.result.note ?: "No facts could be read.")
        return
    }
    // An empty list prints "none". For example, amounts [] becomes "Amounts: none", and asks
    // ["pick up", "call"] becomes "Asks: pick up; call".
    fun line(label: String, items: List<String>) = "$label: ${items.ifEmpty { listOf("none") }.joinToString("; ")}"
    Hint(line("Asks", v.asks))
    Hint(line("Deadlines", v.deadlines))
    Hint(line("Amounts", v.amounts))
    // " · threat" is appended only when the view marks a threat, which readFactsView also sets
    // from the lexicon.
    Hint("Hostility: ${v.hostility.id}" + if (v.threat) " · threat" else "")
    AiChip(f.result)
}

@Composable
private fun Composer(vm: ThreadViewModel, kidNames: List<String>) {
    val c = LowercaseTheme.colors
    val s by vm.composer.collectAsStateWithLifecycle()
    val ready by vm.deviceReady.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The calmer-version panel shows only while the composer state holds a suggestion. Use
        // this and Keep mine are the two ways out of it.
        s.suggestion?.let { sug ->
            Panel(Modifier.fillMaxWidth(), border = c.accent, background = c.accentSoft, spacing = 4.dp) {
                Overline("A calmer version")
                Text(sug.suggestion, color = c.ink, style = MaterialTheme.typography.bodyMedium)
                s.suggestionSource?.let { AiChip(it, s.suggestionLatencyMs, s.suggestionModel) }
                ButtonRow {
                    PrimaryButton("Use this", vm::useSuggestion)
                    GhostButton("Keep mine", vm::keepMine)
                }
            }
        }
        // All live spans are joined into one hint, each as its kind label and reason. The hint
        // turns threat-coloured when the draft reads as a threat.
        s.live?.spans?.takeIf { it.isNotEmpty() }?.let { spans ->
            Hint(spans.joinToString(" · ") { "${kindLabel(it.kind)}: ${it.why}" }, color = if (s.isThreat) c.threat else c.ink3)
        }
        // A threat draft gets no rewrite. The only way past the warning is send(force = true).
        if (s.isThreat) {
            Text("This reads as a threat. It won't be rewritten.", color = c.threat, style = MaterialTheme.typography.bodySmall)
            GhostButton("Send anyway", { vm.send(force = true) }, color = c.threat)
        }
        OutlinedTextField(
            value = s.draft,
            onValueChange = vm::onDraftChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Write a message") },
            visualTransformation = Highlights(draftMarks(s.draft, s.live?.located.orEmpty(), kidNames), c),
            shape = LowercaseTheme.shapes.md,
            colors = fieldColors(),
        )
        // The status line depends on both the composer's stage and whether the on-device model is
        // ready.
        Hint(composerStatus(s.stage, ready))
        // No chip is drawn when the live check came from RULES.
        s.liveSource?.takeIf { it != Source.RULES }?.let { AiChip(it, s.liveLatencyMs, s.liveModel) }
        s.note?.let { Hint(it) }
        s.error?.let { Text("Not sent: $it", color = c.threat, style = MaterialTheme.typography.bodySmall) }
        // Send is enabled by canSend and shows busy while a write is in flight.
        PrimaryButton("Send", { vm.send() }, enabled = s.canSend, busy = s.writing)
    }
}
