/*
 * Builds the bottom sheets the user opens. Sheet is a shared shell that supplies theme colours, a
 * title row with a close button and a padded column. The safety and cooldown sheets pass their
 * bodies to it as ColumnScope lambdas. The safety sheet opens one telephone URI two ways: from an
 * inline link and from a button. The cooldown sheet reads chat state from the view model's flow
 * and sends typed text back through vm.ask under ChatKind.COOLDOWN, so the view model owns the
 * conversation and the sheet only renders it.
 */
package app.lowercase.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.lowercase.ui.theme.LowercaseTheme

/**
 * User-opened bottom sheets: the shared sheet shell, the safety sheet and
 * the cooldown chat sheet.
 */

private const val HOTLINE_TEL = "tel:18007997233"

/** Shared ModalBottomSheet shell: theme colours, a title row with a close button, then the content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The theme colours are read once and reused for the container, content and scrim.
    val c = LowercaseTheme.colors
    // skipPartiallyExpanded = true opens the sheet at full height instead of stopping halfway. A
    // swipe or scrim tap reaches onClose through onDismissRequest, and so does the close button,
    // so the caller decides when the sheet leaves composition.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surface,
        contentColor = c.ink,
        scrimColor = c.scrim,
    ) {
        // navigationBarsPadding keeps the last child above the system navigation bar.
        // spacedBy(12.dp) puts the same gap between the title row and each child the content adds.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width the button leaves, so a long title
                // wraps rather than pushing the close button off the row.
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        // Each sheet title is a heading for TalkBack navigation.
                        .semantics { heading() },
                )
                IconButton(onClick = onClose) {
                    Icon(LcIcons.Close, contentDescription = "Close", tint = c.ink2)
                }
            }
            // content runs in this Column's scope, so its children get the same 12 dp spacing and
            // start alignment.
            content()
        }
    }
}

/**
 * Safety sheet: emergency number, the domestic violence hotline as a tel:
 * link and call button, and a note on location and the record.
 */
@Composable
fun SafetySheet(onClose: () -> Unit) {
    val c = LowercaseTheme.colors
    // The handler is read during composition because a CompositionLocal can only be read there.
    // The button's click lambda uses it later.
    val uriHandler = LocalUriHandler.current
    Sheet("If you feel unsafe", onClose) {
        Text(
            "If you are in immediate danger, call your local emergency number (911 in the US).",
            style = MaterialTheme.typography.bodyLarge,
        )
        // Only the number span is a link. It has no interaction listener, so a tap hands
        // HOTLINE_TEL to the platform URI handler, the same path the button takes.
        Text(
            buildAnnotatedString {
                append("The National Domestic Violence Hotline is free and confidential, 24/7: call ")
                withLink(
                    LinkAnnotation.Url(
                        HOTLINE_TEL,
                        TextLinkStyles(
                            SpanStyle(color = c.accent, textDecoration = TextDecoration.Underline),
                        ),
                    ),
                ) { append("1-800-799-7233") }
                append(" or text START to 88788.")
            },
            style = MaterialTheme.typography.bodyLarge,
        )
        // This button opens the same URI as the inline link but gives a larger tap target.
        SecondaryButton(
            text = "Call 1-800-799-7233",
            onClick = { uriHandler.openUri(HOTLINE_TEL) },
        )
        Hint(
            "lowercase never shares your location and never asks for it. Threats stay in your record exactly as written; export the record for your lawyer from the Record tab.",
        )
    }
}

/**
 * Cooldown sheet: a private typed chat with a coach before replying,
 * shown alongside the start of the given context.
 */
@Composable
fun CooldownSheet(vm: ThreadViewModel, context: String, onClose: () -> Unit) {
    // The collector stops while the lifecycle is below STARTED, and each new chats map recomposes
    // the sheet.
    val chats by vm.chats.collectAsStateWithLifecycle()
    // getValue throws NoSuchElementException if the map has no COOLDOWN entry, so the view model
    // must always keep one.
    val cool = chats.getValue(ChatKind.COOLDOWN)
    Sheet("Talk it through first", onClose) {
        Text(
            "A short private conversation with a calm coach before you reply. It runs in the cloud while it is open; nothing is added to the record.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the first 300 characters of the context are shown.
        Original(context.take(300))
        // The max height caps the chat area, so a long conversation scrolls or clips inside it
        // instead of stretching the sheet.
        Column(Modifier.heightIn(max = 360.dp)) {
            // onSend forwards each typed message to the view model with the cooldown kind, and the
            // updated chat comes back through vm.chats.
            ChatPanel(
                cool,
                caption = "Private to you. The voice call is on the web app.",
                placeholder = "What do you want to say?",
                onSend = { vm.ask(ChatKind.COOLDOWN, it) },
                prompt = "Help me calm down before I reply.",
            )
        }
    }
}
