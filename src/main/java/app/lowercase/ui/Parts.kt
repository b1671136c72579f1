/*
 * Shared Compose pieces drawn in LowercaseTheme colours: a dismissible notice, the outlined text
 * field colours, a quoted original panel and a chat panel. ChatPanel keeps only the typed question
 * as its own saveable state. The log and the busy flag come from the caller's ChatState, and each
 * question leaves through onSend, so the caller owns the conversation.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lowercase.ui.theme.LowercaseTheme

/** A dismissible one-line notice, e.g. a failed store write. */
@Composable
internal fun Notice(text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val c = LowercaseTheme.colors
    // The threat border and soft threat background mark the notice as a problem rather than plain
    // information.
    Panel(modifier.fillMaxWidth(), border = c.threat, background = c.threatSoft, padding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all the width left over, so the Dismiss button stays at
            // the row's end however long the text is.
            Text(text, Modifier.weight(1f), color = c.ink, style = MaterialTheme.typography.bodySmall)
            GhostButton("Dismiss", onDismiss)
        }
    }
}

/** The text fields' colours: ink on the field colour, accent when focused. */
@Composable
internal fun fieldColors(): TextFieldColors {
    val c = LowercaseTheme.colors
    // Used both by ChatPanel and by the thread composer, so every field looks the same.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.ink, unfocusedTextColor = c.ink,
        focusedContainerColor = c.field, unfocusedContainerColor = c.field,
        focusedBorderColor = c.accent, unfocusedBorderColor = c.line,
        focusedLabelColor = c.accent, unfocusedLabelColor = c.ink3, cursorColor = c.accent,
    )
}

/** The original words of a message, quoted as written. */
@Composable
internal fun Original(text: String, modifier: Modifier = Modifier) {
    val c = LowercaseTheme.colors
    Panel(modifier.fillMaxWidth(), border = c.line, background = c.field, spacing = 2.dp) {
        Overline("Original")
        Text(text, color = c.ink2, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A chat: its lines (answers with their source chip), and one question at a time. */
@Composable
internal fun ChatPanel(
    state: ChatState,
    caption: String,
    placeholder: String,
    onSend: (String) -> Unit,
    prompt: String? = null,
) {
    val c = LowercaseTheme.colors
    // rememberSaveable keeps an unsent question across recreation. The chat log itself lives in
    // ChatState, not here.
    var question by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Hint(caption)
        state.log.forEach { line ->
            Column(Modifier.fillMaxWidth(), horizontalAlignment = if (line.fromMe) Alignment.End else Alignment.Start) {
                Text(line.text, color = if (line.fromMe) c.ink2 else c.ink, style = MaterialTheme.typography.bodyMedium)
                // Only lines that carry a source get a chip, so lines with a null source render as
                // plain text.
                line.source?.let { AiChip(it, line.latencyMs, line.model) }
            }
        }
        if (state.busy) Hint("Thinking…")
        // The prompt is offered as a one-tap starter only before the first line and while idle.
        // Tapping it sends the prompt text directly and leaves the typed field untouched.
        if (prompt != null && state.log.isEmpty() && !state.busy) LinkButton(prompt, { onSend(prompt) })
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(placeholder) },
                shape = LowercaseTheme.shapes.md,
                colors = fieldColors(),
            )
            // The field clears only after the question is handed over. The button stays disabled
            // for blank input and while busy, which keeps the chat to one question at a time.
            PrimaryButton("Ask", onClick = {
                onSend(question)
                question = ""
            }, enabled = question.isNotBlank() && !state.busy)
        }
    }
}
