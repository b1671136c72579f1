/*
 * Hands ML Kit the guide details for ToneOut_MlKitCompanion: the class to build and, for each of
 * its three properties, the type, description and allowed values. These entries repeat that
 * class's @Guide annotations, so a change to one needs the same change in the other.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.guided.GenerableDetail
import com.google.mlkit.genai.schema.guided.GenerableProvider
import kotlin.reflect.KClass

class ToneOut_MlKitCompanionProvider : GenerableProvider {
    /**
     * Names the class the generator fills; it must match the class the details below describe.
     */
    override val targetClass: KClass<*>
        get() = ToneOut_MlKitCompanion::class
    /**
     * A new GenerableDetail is built on every read. All three properties are marked not required,
     * and none has numeric bounds. Level is limited to four values. Spans is flagged as a list
     * whose elements are SpanOut_MlKitCompanion. Suggestion carries only its description.
     */
    override val generableDetail: GenerableDetail<*>
        get() = GenerableDetail(
            "",
            listOf(
                GenerableDetail.GuideDetail(
                    propertyName = "level",
                    propertyType = String::class,
                    required = false,
                    guideDescription = "calm, tense, hostile or threat",
                    minValue = null,
                    maxValue = null,
                    explicitMinValue = null,
                    explicitMaxValue = null,
                    enumValues = arrayOf("calm","tense","hostile","threat"),
                    isList = false,
                    listClass = null,
                ),
                GenerableDetail.GuideDetail(
                    propertyName = "spans",
                    propertyType = List::class,
                    required = false,
                    guideDescription = null,
                    minValue = null,
                    maxValue = null,
                    explicitMinValue = null,
                    explicitMaxValue = null,
                    enumValues = null,
                    isList = true,
                    listClass = SpanOut_MlKitCompanion::class,
                ),
                GenerableDetail.GuideDetail(
                    propertyName = "suggestion",
                    propertyType = String::class,
                    required = false,
                    guideDescription = "calmer rewrite keeping every date, time, amount, place and name; empty for threats",
                    minValue = null,
                    maxValue = null,
                    explicitMinValue = null,
                    explicitMaxValue = null,
                    enumValues = null,
                    isList = false,
                    listClass = null,
                ),
            ),
        )
}
