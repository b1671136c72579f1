/*
 * Describes the fields of ReceiptOut_MlKitCompanion to ML Kit guided generation, as a
 * GenerableProvider. targetClass names that class, and generableDetail lists its five fields. Each
 * field has a name, a type, a boolean flag and optional guide text. The category field also
 * carries a fixed array of seven labels.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.guided.GenerableDetail
import com.google.mlkit.genai.schema.guided.GenerableDetail.GuideDetail
import com.google.mlkit.genai.schema.guided.GenerableProvider
import kotlin.reflect.KClass

// Describes the receipt fields to ML Kit guided generation.
class ReceiptOut_MlKitCompanionProvider : GenerableProvider {
  /**
   * The class whose fields generableDetail describes.
   */
  override val targetClass: KClass<*>
    get() = ReceiptOut_MlKitCompanion::class

  /**
   * A new GenerableDetail is built on every read. Amount is the only Double field, and date is
   * guided toward the YYYY-MM-DD form.
   */
  override val generableDetail: GenerableDetail<*>
    get() =
      GenerableDetail<ReceiptOut_MlKitCompanion>(
        description = "",
        guideDetails = listOf(
          GuideDetail<ReceiptOut_MlKitCompanion, Double>(
            "amount", Double::class, true, "total in currency units, e.g. 43.2",
            null, null, null, null, null, false, null,
          ),
          GuideDetail<ReceiptOut_MlKitCompanion, String>(
            "currency", String::class, false, "ISO 4217 code, e.g. USD",
            null, null, null, null, null, false, null,
          ),
          GuideDetail<ReceiptOut_MlKitCompanion, String>(
            "merchant", String::class, true, null,
            null, null, null, null, null, false, null,
          ),
          GuideDetail<ReceiptOut_MlKitCompanion, String>(
            "date", String::class, true, "YYYY-MM-DD",
            null, null, null, null, null, false, null,
          ),
          GuideDetail<ReceiptOut_MlKitCompanion, String>(
            "category", String::class, false, null,
            null, null, null, null,
            arrayOf("medical", "school", "activities", "clothing", "food", "childcare", "other"),
            false, null,
          ),
        ),
      )
}
