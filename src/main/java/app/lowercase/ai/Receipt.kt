package app.lowercase.ai

import android.graphics.Bitmap
import app.lowercase.config.ConfigKey
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ReceiptResult
import app.lowercase.shared.jsRegex
import app.lowercase.shared.jsTrim
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

private val ISO_DATE = jsRegex("\\d{4}-\\d{2}-\\d{2}")
private val CURRENCY = jsRegex("[A-Z]{3}")

/**
 * Coerce a receipt read to typed rails: a finite positive amount rounded to cents, a
 * YYYY-MM-DD date (or null), a category from the closed enum, and a 3-letter currency
 * defaulting to USD. The model transcribes; the app decides what is plausible.
 */
fun normaliseReceipt(raw: JsonObject?): ReceiptResult? {
    if (raw == null) return null
    fun str(k: String): String? = stringOrNull(raw[k])
    fun num(k: String): Double? = numberOrNull(raw[k])

    // Non-finite, zero or negative amounts become null; the rest round to cents, so 43.256 becomes
    // 4325.6, rounds to 4326, then 43.26.
    val amount = num("amount")?.takeIf { it.isFinite() && it > 0 }
        ?.let { Math.round(it * 100) / 100.0 }
    val dateRaw = str("date")
    // Checks the whole string's shape only, not calendar validity, so month 13 still passes.
    val date = dateRaw?.takeIf { ISO_DATE.matcher(it).matches() }
    val category = ExpenseCategory.of(str("category")) ?: ExpenseCategory.OTHER
    // Only exactly three uppercase letters pass; "usd" falls back to USD rather than being
    // upper-cased.
    val currency = str("currency")?.takeIf { CURRENCY.matcher(it).matches() } ?: "USD"
    // Blank names become null, and long ones are cut to 200 characters.
    val merchant = str("merchant")?.jsTrim()?.takeIf { it.isNotEmpty() }?.take(200)

    return ReceiptResult(amount, currency, merchant, date, category)
}

/**
 * Downscale so the long side is at most 1024px; smaller images are returned as they are.
 */
fun prepareReceiptImage(bitmap: Bitmap): Bitmap {
    val longSide = maxOf(bitmap.width, bitmap.height)
    if (longSide <= 1024) return bitmap
    // A 4032x3024 photo scales by 1024/4032 to 1024x768, keeping the aspect ratio.
    val scale = 1024f / longSide
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt(),
        (bitmap.height * scale).roundToInt(),
        true,
    )
}

/**
 * Read a receipt photo into an expense entry (amount, currency, merchant, date, category).
 */
suspend fun Router.readReceipt(image: Bitmap): AIResult<ReceiptResult> {
    val spec = CallSpec(
        feature = FeatureId.RECEIPT,
        modeKey = ConfigKey.MODE_RECEIPT,
        modelKey = ConfigKey.MODEL_MAIN,
        system = config.cfg(ConfigKey.PROMPT_RECEIPT),
        output = StructuredOutput.RECEIPT,
        image = prepareReceiptImage(image),
        maxOutputTokens = 300,
        uploadDescription = "the receipt photo (resized, location data removed)",
    )
    val result = runJson(spec, "Read this receipt.")
    return result.withData(normaliseReceipt(result.data))
}
