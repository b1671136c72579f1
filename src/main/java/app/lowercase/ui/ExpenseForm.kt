package app.lowercase.ui

import app.lowercase.ai.AIResult
import app.lowercase.data.ExtractedBy
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ReceiptResult
import java.time.LocalDate

/** Transient state of the expense-entry sheet. [amount] and [merchant] are the raw textfield text. */
data class ExpenseForm(
    val amount: String = "",
    val merchant: String = "",
    val date: String = LocalDate.now().toString(),
    val category: ExpenseCategory = ExpenseCategory.OTHER,
    /** Which source filled in the form. */
    val extractedBy: ExtractedBy = ExtractedBy.MANUAL,
    val reading: Boolean = false,
    val saving: Boolean = false,
    /** Result of reading the receipt photo, if one was picked. */
    val receipt: AIResult<ReceiptResult>? = null,
    val error: String? = null,
) {
    /** Cents the field parses to: `null` means the textfield isn't a number yet. */
    val amountCents: Long? get() = parseAmountCents(amount)

    /**
     * Saving needs an amount that parses to cents and a merchant that isn't only whitespace. Date
     * and category are not checked here.
     */
    val valid: Boolean get() = amountCents != null && merchant.isNotBlank()
}
