/*
 * Shared Compose building blocks for the app's screens: status chips and tags, small text styles,
 * a bordered panel, five pill-shaped buttons, two build banners, and a factory that builds view
 * models from the AppGraph. Colors, shapes and type styles all come from LowercaseTheme, so a
 * theme change reaches every piece here. Chips draw a dot whose color toneColor picks from a
 * ChipTone, and AiChip turns an AI result's source, latency and model into such a chip. Every
 * button has a minimum height of TouchTarget, and three of the five share ButtonPadding.
 */
package app.lowercase.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.lowercase.AppGraph
import app.lowercase.ai.AIResult
import app.lowercase.ai.Source
import app.lowercase.ui.theme.LowercaseTheme

import java.util.Locale

/** Minimum height of the buttons below. */
internal val TouchTarget = 48.dp

/** A [ViewModelProvider.Factory] that builds the view model from the [AppGraph]. */
internal inline fun <reified VM : ViewModel> graphFactory(
    graph: AppGraph,
    noinline create: (AppGraph) -> VM,
): ViewModelProvider.Factory = viewModelFactory { initializer { create(graph) } }

/** A pill with a status dot and a label; [spoken] replaces the semantics of the whole chip. */
@Composable
internal fun StatusChip(
    text: String,
    tone: ChipTone?,
    modifier: Modifier = Modifier,
    spoken: String = text,
) {
    // Colors are read once into c; the border and the fill both use the pill shape, and padding
    // comes last so the 9 by 5 dp inset sits inside both.
    val c = LowercaseTheme.colors
    // clearAndSetSemantics discards the dot and Text semantics, so screen readers announce only
    // spoken, once; callers can therefore give a fuller phrase than the visible label, as AiChip
    // does.
    Row(
        modifier =
        modifier
            .clearAndSetSemantics { contentDescription = spoken }
            .border(1.dp, c.line, LowercaseTheme.shapes.pill)
            .background(c.surface, LowercaseTheme.shapes.pill)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null tone still gets a dot, which toneColor colors the same as RULES.
        Dot(toneColor(tone))
        // The label wraps to at most two lines; anything longer is cut off.
        Text(text, color = c.ink2, maxLines = 2, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun AiChip(source: Source, latencyMs: Long?, model: String?, modifier: Modifier = Modifier) {
    // The visible text comes from aiChipLabel and the dot tone from toneOf(source) alone; a null
    // latency or model is passed through to aiChipLabel unchanged.
    val label = aiChipLabel(source, latencyMs, model)
    // Screen readers hear the label after an "Answered: " prefix, while the chip itself shows only
    // the label.
    StatusChip(label, toneOf(source), modifier, spoken = "Answered: $label")
}

/**
 * Unpacks any AIResult into the field-based overload; the result's payload type is irrelevant here
 * and is never read.
 */
@Composable
internal fun AiChip(result: AIResult<*>, modifier: Modifier = Modifier) {
    AiChip(source = result.source, latencyMs = result.latencyMs, model = result.model, modifier = modifier)
}

@Composable
internal fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LowercaseTheme.colors.ink3,
    mono: Boolean = false,
    lock: Boolean = false,
    spoken: String? = null,
) {
    val c = LowercaseTheme.colors
    // Semantics are replaced only when spoken is given; with null, the Text keeps its own
    // semantics and is read as shown.
    val speak = if (spoken != null) modifier.clearAndSetSemantics { contentDescription = spoken } else modifier
    // Unlike StatusChip, no background is drawn, so whatever lies behind the tag shows inside its
    // border.
    Row(
        modifier =
        speak
            .border(1.dp, c.line, LowercaseTheme.shapes.pill)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lock icon has a null content description, so it adds nothing to what screen readers
        // announce.
        if (lock) Icon(LcIcons.Lock, contentDescription = null, modifier = Modifier.size(10.dp), tint = color)
        // The text is limited to one line; mono swaps the meta style for the theme's small
        // monospace style, and color tints both the text and the lock.
        Text(text, color = color, maxLines = 1, style = if (mono) LowercaseTheme.type.monoSmall else LowercaseTheme.type.meta)
    }
}

@Composable
internal fun Overline(text: String, modifier: Modifier = Modifier, color: Color = LowercaseTheme.colors.ink3) {
    // Locale.ROOT makes the uppercasing independent of the device language; for example, "i"
    // becomes "I" even under a Turkish locale, which would otherwise produce a dotted capital.
    Text(text.uppercase(Locale.ROOT), modifier, color = color, style = LowercaseTheme.type.overline)
}

/** A section heading. */
@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // heading() marks the text as a heading for accessibility, so screen-reader users can jump
    // between sections.
    Text(text, modifier.semantics { heading() }, color = LowercaseTheme.colors.ink, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun Hint(text: String, modifier: Modifier = Modifier, color: Color = LowercaseTheme.colors.ink3) {
    Text(text, modifier, color = color, style = MaterialTheme.typography.bodySmall)
}

/** A bordered hairline panel, the container for a block of content. */
@Composable
internal fun Panel(
    modifier: Modifier = Modifier,
    border: Color = LowercaseTheme.colors.lineStrong,
    background: Color = LowercaseTheme.colors.surface,
    large: Boolean = false,
    padding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    spacing: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape feeds the border and the background, so the fill follows the outline's
    // corners.
    val shape = if (large) LowercaseTheme.shapes.lg else LowercaseTheme.shapes.md
    // Padding comes after the border and background, so the fill reaches the border while the
    // children sit inset by 14 by 12 dp by default and are spaced by spacing.
    Column(
        modifier =
        modifier
            .border(1.dp, border, shape)
            .background(background, shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** The filled primary action; shows a spinner while busy. */
@Composable
internal fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val c = LowercaseTheme.colors
    // A busy button cannot be tapped.
    val canTap = enabled && !busy
    // When the button is disabled or busy, the container drops to 35% alpha, but the content keeps
    // full onPrimary so the spinner and label stay readable.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = TouchTarget),
        enabled = canTap,
        shape = LowercaseTheme.shapes.pill,
        colors =
        ButtonDefaults.buttonColors(
            containerColor = c.primary,
            contentColor = c.onPrimary,
            disabledContainerColor = c.primary.copy(alpha = 0.35f),
            disabledContentColor = c.onPrimary,
        ),
        contentPadding = ButtonPadding,
    ) {
        // While busy, a 16 dp spinner and an 8 dp spacer sit before the label, widening the button
        // by 24 dp rather than replacing the text.
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), color = c.onPrimary, strokeWidth = 2.dp)
            Box(Modifier.size(8.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Bordered, ink on surface. */
@Composable
internal fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = LowercaseTheme.colors
    // The border is passed separately from the colors, so it switches by hand: lineStrong when
    // enabled and the fainter line when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = TouchTarget),
        enabled = enabled,
        shape = LowercaseTheme.shapes.pill,
        colors =
        ButtonDefaults.outlinedButtonColors(
            containerColor = c.surface,
            contentColor = c.ink,
            disabledContentColor = c.ink3,
        ),
        border = BorderStroke(1.dp, if (enabled) c.lineStrong else c.line),
        contentPadding = ButtonPadding,
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Borderless text action, tinted ink by default. */
@Composable
internal fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = LowercaseTheme.colors.ink,
) {
    // No container color is set, so the text button's default transparent container applies; its
    // 12 by 10 dp padding is narrower than ButtonPadding.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = TouchTarget),
        enabled = enabled,
        shape = LowercaseTheme.shapes.pill,
        colors =
        ButtonDefaults.textButtonColors(
            contentColor = color,
            disabledContentColor = LowercaseTheme.colors.ink3,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** An underlined accent text action. */
@Composable
internal fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = LowercaseTheme.colors.accent,
) {
    // There is no enabled parameter, so a link is always tappable; its 4 dp side padding keeps it
    // close to nearby text while heightIn still enforces TouchTarget.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = TouchTarget),
        colors =
        ButtonDefaults.textButtonColors(
            contentColor = color,
        ),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge.copy(textDecoration = TextDecoration.Underline))
    }
}

/** The filled-red destructive action. */
@Composable
internal fun DangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = LowercaseTheme.colors
    // Only the enabled colors are set here; when disabled, the Material defaults apply rather than
    // a dimmed threat color.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = TouchTarget),
        enabled = enabled,
        shape = LowercaseTheme.shapes.pill,
        colors =
        ButtonDefaults.buttonColors(
            containerColor = c.threat,
            contentColor = c.onAccent,
        ),
        contentPadding = ButtonPadding,
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Actions in a row, 8 dp apart. */
@Composable
internal fun ButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // Children are vertically centred, so buttons of different heights line up.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Shown when the build lacks the listed Firebase settings. */
@Composable
internal fun NotConfiguredBanner(missing: List<String>, modifier: Modifier = Modifier) {
    val c = LowercaseTheme.colors
    // The threat border and threatSoft fill set this banner apart as a warning, unlike the neutral
    // EmulatorBanner.
    Panel(modifier = modifier.fillMaxWidth(), border = c.threat, background = c.threatSoft) {
        Text("Not configured", color = c.threat, style = MaterialTheme.typography.titleSmall)
        // Missing names are joined with ", ", so listOf("A", "B") reads "Add A, B to..."; an empty
        // list leaves nothing between "Add" and "to".
        Text(
            "This build has no Firebase settings, so sign-in, sync and cloud models are off. " +
                "Rules-only checks still work. Add ${missing.joinToString(", ")} to android/local.properties and rebuild.",
            color = c.ink2,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Shown on emulator builds. */
@Composable
internal fun EmulatorBanner(host: String, modifier: Modifier = Modifier) {
    val c = LowercaseTheme.colors
    // The tighter 12 by 8 dp padding, 2 dp spacing and the neutral line and field colors make this
    // a low-key note.
    Panel(
        modifier = modifier.fillMaxWidth(),
        border = c.line,
        background = c.field,
        padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        spacing = 2.dp,
    ) {
        Text("Emulator mode", color = c.ink, style = MaterialTheme.typography.labelMedium)
        // host is inserted into the message exactly as given.
        Text(
            "Auth, Firestore and Functions use the local emulators at $host (project demo-lowercase). " +
                "Cloud AI calls fail here, so checks fall back to rules.",
            color = c.ink2,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The color of a chip's status dot for its tone. */
@Composable
internal fun toneColor(tone: ChipTone?): Color {
    val c = LowercaseTheme.colors
    // The when is exhaustive over ChipTone plus null, so adding a new tone will not compile until
    // it gets a color here; null shares the RULES color.
    return when (tone) {
        ChipTone.ON_DEVICE -> c.device
        ChipTone.IN_CLOUD -> c.cloud
        ChipTone.RULES -> c.rules
        ChipTone.PENDING -> c.pending
        null -> c.rules
    }
}

@Composable
private fun Dot(color: Color) {
    // A 6 dp filled circle in the given color, with no semantics of its own.
    Box(Modifier.size(6.dp).background(color, CircleShape))
}

/**
 * Shared by PrimaryButton, SecondaryButton and DangerButton: 16 dp at the sides and 10 dp above
 * and below, the same vertical padding as GhostButton and LinkButton.
 */
private val ButtonPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
