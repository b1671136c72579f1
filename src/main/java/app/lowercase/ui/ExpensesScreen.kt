/*
 * Renders the expenses screen from three view-model flows: ui drives the balance line, the form
 * panel and the expense list; form holds the entry being edited; notice holds an optional
 * dismissible message. The composables keep no expense data of their own and route every change
 * back to the view model. Field edits go through vm.edit with a copy transform, a picked receipt
 * uri goes to loadReceipt, and saving and settling go through submit and markPaid. Nothing is
 * drawn until ui emits a non-null value. The expense date is held as an ISO day string and is
 * converted to UTC epoch millis only while the picker dialog is open.
 */
package app.lowercase.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.lowercase.data.Expense
import app.lowercase.data.dollars
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ExpenseStatus
import app.lowercase.shared.Seat
import app.lowercase.ui.theme.LowercaseTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * Expenses screen:
 *
 *   1. The balance line — who owes whom and how much, with the split as a hint.
 *   2. Receipt capture — pick a photo from the system photo picker.
 *   3. Manual entry (always present): amount, merchant, date and category.
 *   4. The expense list with a "mark paid" action for the non-payer.
 */
@Composable
fun ExpensesScreen(vm: ExpensesViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates that arrive while the screen is in the background are picked up when it returns.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val form by vm.form.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    // While ui is still null the whole screen, including any notice, composes to nothing.
    val u = ui ?: return
    val c = LowercaseTheme.colors

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 1. The balance.
        BalanceLine(u)

        // A dismissible notice.
        notice?.let { Notice(it, onDismiss = vm::clearNotice) }

        // 2 + 3. Receipt capture + manual entry.
        ExpenseFormPanel(u = u, f = form, vm = vm)

        // 4. The list.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // forEach inside a scrolling Column composes every row at once rather than lazily, in
            // the order the view model supplies.
            u.rows.forEach { e ->
                ExpenseRow(e, u, onPaid = vm::markPaid)
            }
        }
    }
}

/**
 * Shows who owes whom and the split, merged into one heading node so screen readers announce it as
 * a single unit. With owedBy = A, who is names[A] and to is names[A.other], so the line reads
 * "A-name owes B-name" followed by the amount.
 */
@Composable
private fun BalanceLine(u: ExpensesUi) {
    val c = LowercaseTheme.colors
    val b = u.balance
    Column(
        Modifier.semantics(mergeDescendants = true) { heading() },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // This one check covers both a missing balance and a balance with no debtor, and
        // smart-casts b and owedBy to non-null for the branch.
        if (b?.owedBy != null) {
            val who = u.names[b.owedBy]
            val to = u.names[b.owedBy.other]
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(who) }
                    append(" owes ")
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(to) }
                },
                color = c.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(dollars(b.cents), color = c.ink, style = LowercaseTheme.type.amount)
        } else {
            Text("All settled.", color = c.ink, style = MaterialTheme.typography.titleMedium)
        }
        // The split hint appears in both branches; with split a = 60 and b = 40 it reads "split
        // 60/40".
        Hint("split ${u.split.a}/${u.split.b}")
    }
}

/**
 * Enum entries in declaration order, which fixes the order of the category chips.
 */
private val CATEGORIES = ExpenseCategory.entries

/** Decodes the picked image as a software bitmap; null when it can't be read. */
internal fun decode(context: Context, uri: Uri): Bitmap? = runCatching {
    // ImageDecoder exists only from API 28. Older devices use the deprecated MediaStore call. Any
    // failure on either path ends up as null, which loadReceipt hands to onReceiptUnreadable.
    if (Build.VERSION.SDK_INT >= 28) {
        // The software allocator yields a bitmap whose pixels can be read directly, which a
        // hardware bitmap does not allow.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
    }
}.getOrNull()

/**
 * Lays out receipt capture, the manual fields, the date button, the category chips, the error line
 * and the submit button inside one panel, plus a date dialog outside it. Every input writes back
 * through vm.edit, so the form value f is the only state shown; the panel itself remembers only
 * whether the date dialog is open. The receipt card is disabled while f.reading is true, which
 * keeps a second pick from starting during a read.
 */
@Composable
private fun ExpenseFormPanel(
    u: ExpensesUi,
    f: ExpenseForm,
    vm: ExpensesViewModel,
) {
    val c = LowercaseTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    var pickingDate by rememberSaveable { mutableStateOf(false) }
    // Receipt photo: the system photo picker, then the picked image is decoded and
    // handed to the view model to be read.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadReceipt(vm, context, uri) }
    }
    // The seat opposite mine. When mySeat is null this falls back to Seat.A only for the button
    // label, since the button is disabled in that case.
    val nonPayer = u.mySeat?.other ?: Seat.A
    // Copied into a local so the draw lambda uses a plain colour value.
    val line = c.lineStrong

    Panel(Modifier.fillMaxWidth(), border = c.line, padding = PaddingValues(12.dp)) {
        // 2. Receipt capture — the whole card is the tap target.
        Column(
            Modifier.fillMaxWidth()
                .heightIn(min = 64.dp)
                // A dashed "add receipt" border.
                .drawBehind {
                    // A 14dp corner radius converted to pixels for the current density, matching
                    // the card's 14dp inner padding.
                    val r = 14.dp.toPx()
                    drawRoundRect(
                        color = line,
                        cornerRadius = CornerRadius(r, r),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), phase = 0f),
                        ),
                    )
                }
                .clickable(
                    enabled = !f.reading,
                    onClickLabel = "Choose a receipt photo",
                    role = Role.Button,
                ) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner and the "Reading" label track the same flag that disables the card's
                // click.
                if (f.reading) {
                    CircularProgressIndicator(modifier = Modifier.heightIn(max = 14.dp), strokeWidth = 1.5.dp, color = c.pending)
                }
                Text(
                    if (f.reading) "Reading the receipt…" else "Add a receipt photo",
                    color = c.ink,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Hint("read on this device when it can; location data is removed and the photo is never uploaded")
        }

        // Show what was read, with its AI badge, before it's saved.
        f.receipt?.let { r ->
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // The chips wrap onto new lines when the label, the AI badge and the optional note
                // do not fit in one row.
                Hint("Receipt read")
                AiChip(r)
                r.note?.let { Hint(it) }
            }
        }

        // 3. Manual entry — always present.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The amount stays raw text here; the decimal keyboard only suggests input, so any
            // parsing and checking lies behind f.valid.
            OutlinedTextField(
                value = f.amount,
                onValueChange = { v -> vm.edit { it.copy(amount = v) } },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Amount (USD)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = LowercaseTheme.shapes.md,
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = f.merchant,
                onValueChange = { v -> vm.edit { it.copy(merchant = v.take(200)) } },
                modifier = Modifier.weight(1.4f),
                singleLine = true,
                label = { Text("Merchant") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                shape = LowercaseTheme.shapes.md,
                colors = fieldColors(),
            )
        }

        // Date; the picker dialog opens below the panel.
        SecondaryButton("Date: ${f.date}", { pickingDate = true })

        // Category.
        Text("Category", color = c.ink2, style = MaterialTheme.typography.labelMedium)
        // One chip per category; a chip is selected when it equals f.category, so at most one is
        // highlighted.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CATEGORIES.forEach { cat ->
                FilterChip(
                    selected = f.category == cat,
                    onClick = { vm.edit { it.copy(category = cat) } },
                    label = { Text(cat.id) },
                    shape = LowercaseTheme.shapes.pill,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = c.surface,
                        labelColor = c.ink2,
                        selectedContainerColor = c.ink,
                        selectedLabelColor = c.bg,
                    ),
                )
            }
        }

        // The form error is shown in the threat colour beneath the chips, and only when one is
        // set.
        f.error?.let {
            Text(it, color = c.threat, style = MaterialTheme.typography.bodySmall)
        }

        // Enabled only with a valid form and a known seat; busy shows progress while f.saving is
        // true.
        PrimaryButton(
            "Request ${u.names[nonPayer]}’s share",
            onClick = vm::submit,
            enabled = f.valid && u.mySeat != null,
            busy = f.saving,
        )
    }

    // Date picker; the stored date is a UTC calendar day.
    if (pickingDate) {
        val zone = ZoneOffset.UTC
        // LocalDate.parse expects the ISO yyyy-MM-dd form; the day is turned into millis at UTC
        // midnight, the form the Material date picker uses for its selection.
        val init = LocalDate.parse(f.date).atStartOfDay(zone).toInstant().toEpochMilli()
        // Because the dialog sits inside the if, this state is created anew on each opening and so
        // always starts from the current f.date.
        val dstate = rememberDatePickerState(initialSelectedDateMillis = init)
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                GhostButton("OK", onClick = {
                    dstate.selectedDateMillis?.let { ms ->
                        vm.edit { it.copy(date = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()) }
                    }
                    pickingDate = false
                })
            },
            dismissButton = { GhostButton("Cancel", onClick = { pickingDate = false }) },
        ) { DatePicker(state = dstate) }
    }
}

/**
 * Draws one expense with its amount, merchant, category, date and payer, plus either a "Mark paid"
 * action or a status label.
 */
@Composable
private fun ExpenseRow(
    e: Expense,
    u: ExpensesUi,
    onPaid: (Expense) -> Unit,
) {
    val c = LowercaseTheme.colors
    // The seat that owes the share is always the one opposite the payer.
    val nonPayer = e.paidBy.other
    Panel(Modifier.fillMaxWidth(), padding = PaddingValues(6.dp)) {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(dollars(e.amountCents)) }
                        append(" ${e.merchant}")
                    },
                    color = c.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Hint("${e.category.id} · ${e.date} · paid by ${u.names[e.paidBy]}")
            }
            // Only the owing seat sees the button, and only while the expense is still REQUESTED;
            // the payer and any settled row get the status label instead.
            if (e.status == ExpenseStatus.REQUESTED && u.mySeat == nonPayer) {
                SecondaryButton("Mark paid", onClick = { onPaid(e) })
            } else {
                Text(
                    e.status.id,
                    color = if (e.status == ExpenseStatus.PAID) c.ok else c.ink3,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}
