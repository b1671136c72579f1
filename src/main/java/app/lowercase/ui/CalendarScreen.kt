/*
 * Draws a custody calendar in Compose from four state flows on a CalendarViewModel, and sends user
 * actions back through its methods. CalendarScreen collects the flows and lays out month
 * navigation, a legend, the day grid, a question box, an optional notice and a manual swap form.
 * MonthGrid pads the month's days into Monday-first weeks, and DayCell paints each day with owner
 * colour, handoff bar, pending outline and event chips. Typed text and picked dates stay in local
 * rememberSaveable state, so they survive recreation and are cleared only after a question is
 * handed off or when the swap caller invokes the reset callback.
 */
package app.lowercase.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.lowercase.data.Proposal
import app.lowercase.shared.GridDay
import app.lowercase.shared.Seat
import app.lowercase.ui.theme.LowercaseTheme

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Monday-first column order; MonthGrid puts u.lead empty cells before the first day, so lead has
 * to be counted in this same order or every date lands under the wrong weekday.
 */
private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
/**
 * Reads the default locale once, when this file's properties are first initialized, so a later
 * locale change does not reach the swap buttons; output looks like "Fri, Dec 5".
 */
private val PICKER_DATE = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())

@Composable
fun CalendarScreen(vm: CalendarViewModel) {
    // Lifecycle-aware collection stops reading the flows while the screen is below the started
    // state, and resumes with their latest values.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val asking by vm.asking.collectAsStateWithLifecycle()
    val answer by vm.answer.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val c = LowercaseTheme.colors
    // Copied into a plain local because a delegated property cannot be smart-cast after the null
    // check.
    val u = ui
    // A null ui state means there is no schedule to draw, so only the hint is shown and nothing
    // below runs.
    if (u == null) {
        Box(Modifier.fillMaxSize().padding(24.dp)) { Hint("No custody schedule yet.") }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.shiftMonth(-1) }) {
                Icon(LcIcons.ChevronLeft, "Previous month", tint = c.ink)
            }
            Text(
                u.month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).semantics { heading() },
                textAlign = TextAlign.Center,
            )
            IconButton(onClick = { vm.shiftMonth(1) }) {
                Icon(LcIcons.ChevronRight, "Next month", tint = c.ink)
            }
        }
        // legend
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The swatch colours here must match the per-owner backgrounds chosen in DayCell,
            // otherwise the legend misleads.
            Swatch(c.seatA); Text(u.names.a, style = MaterialTheme.typography.bodySmall, color = c.ink2)
            Swatch(c.seatB); Text(u.names.b, style = MaterialTheme.typography.bodySmall, color = c.ink2)
            HandoffBar(Modifier.heightIn(min = 12.dp))
            Text("handoffs at " + u.handoffTime, style = MaterialTheme.typography.bodySmall, color = c.ink2)
        }
        MonthGrid(u)
        AskTheCalendar(u.blocked, asking, answer, vm::ask)
        // Same local copy as above, so the delegated value can be smart-cast to non-null.
        val n = notice
        if (n != null) Notice(n, onDismiss = vm::clearNotice)
        // The view model receives a reset callback along with the two dates and decides when to
        // clear the form.
        SwapForm(onPropose = vm::proposeSwap)
    }
}

@Composable
private fun Swatch(color: Color) {
    val c = LowercaseTheme.colors
    Box(
        Modifier.size(12.dp).clip(LowercaseTheme.shapes.xs)
            .background(color).border(1.dp, c.line, LowercaseTheme.shapes.xs),
    )
}

@Composable
private fun HandoffBar(modifier: Modifier = Modifier) {
    // Callers can add their own modifiers ahead of the width and minimum height, as the legend and
    // DayCell do.
    Box(
        modifier.width(2.dp).heightIn(min = 14.dp)
            .background(LowercaseTheme.colors.ink3, LowercaseTheme.shapes.xs),
    )
}

@Composable
private fun MonthGrid(u: CalendarUi) {
    val c = LowercaseTheme.colors
    val lead = u.lead
    // Leading nulls shift day one into its weekday column; with lead = 3 the list starts null,
    // null, null, then day 1 under Thu.
    val cells: List<GridDay?> = List(lead) { null } + u.days
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Weekday header; each day cell below carries its own spoken description,
        // so keep the header out of the semantics tree.
        Row(Modifier.clearAndSetSemantics { }, verticalAlignment = Alignment.Top) {
            for (w in WEEKDAYS) {
                Text(w, Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = LowercaseTheme.type.meta, color = c.ink3)
            }
        }
        // The last chunk can hold fewer than seven cells; getOrNull fills the gap with empty
        // weighted boxes so every row keeps seven equal columns.
        for (week in cells.chunked(7)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (i in 0 until 7) {
                    val d = week.getOrNull(i)
                    if (d == null) Box(Modifier.weight(1f))
                    else DayCell(d, u, Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun DayCell(d: GridDay, u: CalendarUi, modifier: Modifier) {
    val c = LowercaseTheme.colors
    val shape = LowercaseTheme.shapes.sm
    // Dates are compared as strings here but parsed as ISO dates below, so u.today, u.pending and
    // the event keys must use the same ISO text form as d.date.
    val today = d.date == u.today
    val pending = d.date in u.pending
    val events: List<Proposal> = u.events[d.date] ?: emptyList()
    val date = LocalDate.parse(d.date)
    // TalkBack reads this single sentence instead of the visible pieces, for example "Friday
    // December 5: with" the owner's name, then optional handoff, today, pending and event titles.
    val spoken = buildString {
        append(date.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, Locale.getDefault()))
        append(' ')
        append(date.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.getDefault()))
        append(' ')
        append(date.dayOfMonth)
        append(": with ")
        append(u.names[d.owner])
        append('.')
        if (d.handoff) append(" Handoff at ").append(u.handoffTime).append('.')
        if (today) append(" Today.")
        if (pending) append(" A swap for this day is waiting for an answer.")
        // A missing title adds an empty entry.
        for (e in events) append(" ").append(e.payload["title"] ?: "").append('.')
    }
    // Every owner other than Seat.A gets the second seat colour.
    val bg = if (d.owner == Seat.A) c.seatA else c.seatB
    val ring = if (today) Modifier.border(1.dp, c.ink, shape) else Modifier
    val accent = c.accent
    Box(
        modifier.heightIn(min = 58.dp).clip(shape).background(bg)
            .then(ring)
            .drawBehind {
                if (pending) {
                    // The dashed outline is inset one pixel on each side, so the rect is 2px
                    // narrower and shorter and its stroke stays inside the clipped cell. The dash
                    // lengths are raw pixels, 6 drawn and 5 skipped.
                    drawRoundRect(
                        color = accent,
                        topLeft = Offset(1f, 1f),
                        size = Size(size.width - 2f, size.height - 2f),
                        cornerRadius = CornerRadius(8.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)),
                        ),
                    )
                }
            }
            .clearAndSetSemantics { contentDescription = spoken },
    ) {
        // The handoff bar sits on the cell's left edge, drawn beneath the date column.
        if (d.handoff) {
            HandoffBar(Modifier.align(Alignment.CenterStart).padding(vertical = 8.dp))
        }
        Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                date.dayOfMonth.toString(),
                color = c.ink,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = if (today) FontWeight.SemiBold else FontWeight.Normal,
                ),
            )
            // Each event title is limited to one ellipsized line, so cell height grows by one row
            // per event.
            for (e in events) {
                Text(
                    e.payload["title"] ?: "",
                    modifier = Modifier.background(c.surface, LowercaseTheme.shapes.xs)
                        .padding(horizontal = 3.dp),
                    style = LowercaseTheme.type.meta,
                    color = c.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun AskTheCalendar(
    blocked: String?,
    asking: Boolean,
    answer: AskAnswer?,
    onAsk: (String) -> Unit,
) {
    val c = LowercaseTheme.colors
    // The typed question is saveable, so it survives rotation and process recreation.
    var q by rememberSaveable { mutableStateOf("") }
    // Input is locked while any blocked reason is present or a question is already in flight.
    val ready = blocked == null && !asking
    // Blank or not-ready submits do nothing, including a keyboard Send. The field is cleared only
    // after the text has been handed to onAsk.
    val submit = { if (q.isNotBlank() && ready) { onAsk(q); q = "" } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Ask the calendar")
        OutlinedTextField(
            value = q, onValueChange = { q = it },
            label = { Text(if (blocked != null) "Unavailable: $blocked. Use the form below." else "Question") },
            placeholder = {
                Text(
                    if (blocked != null) "Unavailable: $blocked. Use the form below."
                    else "e.g. Can I swap my Dec 5 weekend for Dec 12?",
                )
            },
            enabled = ready,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { submit() }),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = LowercaseTheme.shapes.md,
            colors = fieldColors(),
        )
        // Uses the same submit lambda as the keyboard, so both paths share its guards.
        PrimaryButton(
            if (asking) "Asking…" else "Ask", onClick = submit,
            enabled = ready && q.isNotBlank(), busy = asking,
        )
        val a = answer
        if (a != null) {
            Panel(Modifier.fillMaxWidth()) {
                Text(a.text, style = MaterialTheme.typography.bodyMedium, color = c.ink)
                // Zero proposals shows no line; one uses the singular wording.
                if (a.proposals > 0) {
                    Text(
                        if (a.proposals == 1) "Proposal sent for approval."
                        else "${a.proposals} proposals sent for approval.",
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = c.ink,
                    )
                }
                AiChip(a.source, a.latencyMs, a.model)
            }
        }
        Hint("Uses the cloud with function calling. The calendar only changes when the other parent accepts.")
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwapForm(onPropose: (give: String, take: String, reset: () -> Unit) -> Unit) {
    var give by rememberSaveable { mutableStateOf("") }
    var take by rememberSaveable { mutableStateOf("") }
    // Says which date the picker dialog edits; null keeps the dialog closed, and every dialog
    // action sets it back to null.
    var picking by rememberSaveable { mutableStateOf<String?>(null) } // "give" | "take"
    Panel(Modifier.fillMaxWidth()) {
        SectionTitle("Swap without AI")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both dates are held as ISO strings, with empty meaning not yet picked, which is why
            // they are parsed before display.
            SecondaryButton(
                if (give.isEmpty()) "I give: pick a day"
                else "I give " + LocalDate.parse(give).format(PICKER_DATE),
                onClick = { picking = "give" },
            )
            SecondaryButton(
                if (take.isEmpty()) "I take: pick a day"
                else "I take " + LocalDate.parse(take).format(PICKER_DATE),
                onClick = { picking = "take" },
            )
        }
        // Disabled until both days are picked; the trailing lambda clears both fields whenever the
        // receiver calls it.
        PrimaryButton(
            "Propose",
            onClick = { onPropose(give, take) { give = ""; take = "" } },
            enabled = give.isNotEmpty() && take.isNotEmpty(),
        )
    }
    val which = picking
    if (which != null) {
        val current = if (which == "give") give else take
        // Starts on the chosen day, or on today when nothing is chosen yet, as UTC midnight
        // milliseconds because DatePicker state works in UTC. This state lives only while the
        // dialog is shown, so each opening starts again from the current value.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = LocalDate.parse(current.ifEmpty { LocalDate.now().toString() })
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                GhostButton("OK", onClick = {
                    val ms = state.selectedDateMillis
                    if (ms != null) {
                        // Converts back through UTC, matching the conversion above, so the picked
                        // day round-trips unchanged whatever the device time zone. Cancel or
                        // outside dismissal leaves the stored date untouched.
                        val day = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        if (which == "give") give = day else take = day
                    }
                    picking = null
                })
            },
            dismissButton = { GhostButton("Cancel", onClick = { picking = null }) },
        ) {
            DatePicker(state = state, title = {
                Text(if (which == "give") "Day you give" else "Day you take",
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp))
            })
        }
    }
}
