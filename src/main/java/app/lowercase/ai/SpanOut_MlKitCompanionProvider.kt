/*
 * Describes SpanOut_MlKitCompanion to ML Kit's guided generation: the target class, plus one
 * GuideDetail per field in declaration order, carrying the same descriptions and kind values as
 * the class's Guide annotations.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.guided.GenerableDetail
import com.google.mlkit.genai.schema.guided.GenerableProvider
import kotlin.reflect.KClass

internal class SpanOut_MlKitCompanionProvider : GenerableProvider {
    /**
     * Must name the same class that generableDetail describes.
     */
    override val targetClass: KClass<*>
        get() = SpanOut_MlKitCompanion::class

    /**
     * A new detail and list are built on every read; nothing is cached.
     */
    override val generableDetail: GenerableDetail<*>
        get() {
            // Arguments are positional: the fourth matches each field's Guide description and the
            // ninth matches the kind enumValues, so changing a field means editing both this list
            // and the annotation.
            val fieldDetails: List<GenerableDetail.GuideDetail<SpanOut_MlKitCompanion, *>> = listOf(
                GenerableDetail.GuideDetail(
                    "text",
                    String::class,
                    false,
                    "exact words from the message",
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                ),
                GenerableDetail.GuideDetail(
                    "kind",
                    String::class,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    arrayOf("blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"),
                    false,
                    null,
                ),
                GenerableDetail.GuideDetail(
                    "why",
                    String::class,
                    false,
                    "one short reason",
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                ),
            )
            // Typed to match the GuideDetail element type of fieldDetails.
            return GenerableDetail<SpanOut_MlKitCompanion>(
                "",
                fieldDetails,
            )
        }
}
