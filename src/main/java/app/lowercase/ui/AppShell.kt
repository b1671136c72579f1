/*
 * Lays out the main screen for a loaded family: a header, a tab row that switches between screens,
 * and two sheets opened from the messages tab. AppShell collects the ShellViewModel flows, leaves
 * when the session loses its family id, family or seat, and works out every value the header
 * shows. Header only arranges those values and has no state of its own. The selected tab and which
 * sheet is open are kept with rememberSaveable, so they survive recreation.
 */
package app.lowercase.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.lowercase.AppGraph
import app.lowercase.shared.Seat
import app.lowercase.ui.theme.LowercaseTheme

/**
 * The loaded family: the app header, the tab row with the current tab's screen, and the
 * safety and cooldown sheets on top.
 */
@Composable
fun AppShell(graph: AppGraph, onUnderTheHood: () -> Unit, onLeft: () -> Unit) {
    // Both view models are scoped to the nearest ViewModelStoreOwner. The same ThreadViewModel is
    // passed to ThreadScreen and CooldownSheet, so a cooldown chat opened from the thread is the
    // one the sheet shows.
    val vm: ShellViewModel = viewModel { ShellViewModel(graph) }
    val thread: ThreadViewModel = viewModel { ThreadViewModel(graph) }

    val session by vm.session.collectAsStateWithLifecycle()
    val status by vm.status.collectAsStateWithLifecycle()
    val warm by vm.warm.collectAsStateWithLifecycle()
    val online by vm.online.collectAsStateWithLifecycle()
    val releasing by vm.releasing.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()

    // A non-null cooldownContext means the cooldown sheet is open, and its value is the context
    // that was passed to openChat.
    var tab by rememberSaveable { mutableStateOf(Tab.MESSAGES) }
    var safety by rememberSaveable { mutableStateOf(false) }
    var cooldownContext by rememberSaveable { mutableStateOf<String?>(null) }

    // The effect is keyed on four session fields, so it runs again when any of them changes. A
    // null fid leaves at once without calling close; only a loaded session whose family or seat
    // has gone is closed first.
    LaunchedEffect(session.fid, session.loaded, session.family, session.mySeat) {
        if (session.fid == null) return@LaunchedEffect onLeft()
        // Once loaded, a missing family or a seat that no longer resolves closes the
        // session and leaves.
        if (session.loaded && (session.family == null || session.mySeat == null)) {
            graph.session.close()
            onLeft()
        }
    }

    val family = session.family
    val seat = session.mySeat
    // Until the family and seat resolve, a placeholder is shown and the function returns early.
    // Nothing below this point can read a null family or seat.
    if (family == null || seat == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Hint("Opening your family…") }
        return
    }
    Column(Modifier.fillMaxSize()) {
        // names is indexed by Seat, so seat and seat.other give this parent's name and the other
        // parent's name.
        Header(
            mine = family.names[seat],
            theirs = family.names[seat.other],
            demoTag = when {
                // Non-demo families get no tag, and Header then draws nothing for it.
                !family.demo -> null
                family.botSeated -> "demo · Dan is played by the cloud model"
                else -> "demo · Dan is a person now"
            },
            chip = deviceChip(status, warm),
            cloudPaused = graph.router.cloudBlocked() == "cloud features paused",
            emulators = graph.emulators,
            // Only seat B of a demo family can give its seat back.
            canGiveBack = family.demo && seat == Seat.B,
            releasing = releasing,
            onGiveBack = vm::releaseSeat,
            online = online,
            onUnderTheHood = onUnderTheHood,
        )
        // The notice stays until clearNotice runs, which Notice receives as its dismiss action.
        notice?.let { Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) { Notice(it, vm::clearNotice) } }
        // selectedTabIndex uses the enum ordinal, which matches the tab order because the tabs are
        // built from Tab.entries in that same order.
        PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = LowercaseTheme.colors.bg, contentColor = LowercaseTheme.colors.ink, divider = {}) {
            Tab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t },
                    text = { Text(t.label, style = MaterialTheme.typography.labelLarge) },
                    selectedContentColor = LowercaseTheme.colors.ink,
                    unselectedContentColor = LowercaseTheme.colors.ink3,
                )
            }
        }
        // weight(1f) gives the tab content whatever height is left below the header, the notice
        // and the tab row.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                // Opening a cooldown does two things: it opens the COOLDOWN chat and stores the
                // context, which shows the sheet. The sheet's onClose undoes both.
                Tab.MESSAGES -> ThreadScreen(thread, onExplanations = { safety = true }, onOpenCooldown = { ctx ->
                    thread.openChat(ChatKind.COOLDOWN, ctx)
                    cooldownContext = ctx
                })
                // Each screen's view model is created the first time its tab is shown. It then
                // stays in the store owner while the user switches to other tabs.
                Tab.CALENDAR -> CalendarScreen(viewModel { CalendarViewModel(graph) })
                Tab.EXPENSES -> ExpensesScreen(viewModel { ExpensesViewModel(graph) })
                // Deleting the record leaves in the same way as losing the family.
                Tab.RECORD -> RecordScreen(viewModel { RecordViewModel(graph) }, onDeleted = onLeft)
            }
        }
    }
    // The sheets are emitted after the column, not inside the tab content, so they stay open
    // whatever tab is selected.
    if (safety) SafetySheet(onClose = { safety = false })
    cooldownContext?.let { ctx ->
        CooldownSheet(thread, ctx, onClose = {
            thread.closeChat(ChatKind.COOLDOWN)
            cooldownContext = null
        })
    }
}

/**
 * Draws the wordmark and buttons, then the two names with any tags, then the status chips. Tags
 * and chips sit in FlowRows, so they wrap onto new lines when space runs out.
 */
@Composable
private fun Header(
    mine: String,
    theirs: String,
    demoTag: String?,
    chip: ChipSpec,
    online: Boolean,
    cloudPaused: Boolean,
    emulators: Boolean,
    canGiveBack: Boolean,
    releasing: Boolean,
    onGiveBack: () -> Unit,
    onUnderTheHood: () -> Unit,
) {
    val c = LowercaseTheme.colors
    Column(
        Modifier.fillMaxWidth().background(c.bg).padding(start = 16.dp, end = 8.dp, bottom = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the buttons to the end of the row. The heading semantics mark the
            // wordmark as a heading for accessibility services.
            Text("lowercase", Modifier.weight(1f).semantics { heading() }, color = c.ink, style = LowercaseTheme.type.wordmark)
            if (canGiveBack)
                // While releasing is true, the button is disabled and its label changes, so a
                // second release can't be started.
                GhostButton(
                    text = if (releasing) "Giving it back…" else "Give the seat back",
                    onClick = onGiveBack,
                    enabled = !releasing,
                    color = c.ink2,
                )
            SecondaryButton("Under the hood", onUnderTheHood)
        }
        FlowRow(Modifier.padding(end = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), itemVerticalAlignment = Alignment.CenterVertically) {
            Text(
                // Mixed static weight: "with" recedes, the two names stay primary.
                text = buildAnnotatedString {
                    append(mine)
                    withStyle(SpanStyle(color = c.ink3)) { append(" with ") }
                    append(theirs)
                },
                color = c.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            demoTag?.let { Tag(it) }
            if (emulators) Tag("emulators")
        }
        FlowRow(Modifier.padding(top = 8.dp, end = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusChip(chip.text, chip.tone)
            // The cloud-paused chip needs online to be true, so at most one of these two chips
            // shows. Offline takes precedence.
            if (!online) StatusChip("offline", ChipTone.RULES)
            if (online && cloudPaused) StatusChip("cloud features paused", ChipTone.RULES)
        }
    }
}
