/*
 * Hands ML Kit a written description of QuickToneOut_MlKitCompanion: which class to build, then
 * each field by name and type, with guide text and allowed values.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.guided.GenerableDetail
import com.google.mlkit.genai.schema.guided.GenerableProvider
import kotlin.reflect.KClass

/** Describes [QuickToneOut_MlKitCompanion] for ML Kit guided generation. */
class QuickToneOut_MlKitCompanionProvider : GenerableProvider {
  /**
   * Ties this description to the companion class, so guided generation knows which type to build.
   */
  override val targetClass: KClass<*>
    get() = QuickToneOut_MlKitCompanion::class

  override val generableDetail: GenerableDetail<*>
    get() =
      GenerableDetail(
        "",
        listOf(
          GenerableDetail.GuideDetail(
            "level",
            String::class,
            false,
            "calm, tense, hostile or threat",
            null,
            null,
            null,
            null,
            arrayOf("calm", "tense", "hostile", "threat"),
            false,
            null,
          ),
          GenerableDetail.GuideDetail(
            "spans",
            List::class,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            true,
            SpanOut_MlKitCompanion::class,
          ),
        ),
      )
}
