// Stand-in for ML Kit GenAI's guided-generation types (see Schema.kt).
@file:Suppress("PackageDirectoryMismatch")

package com.google.mlkit.genai.schema.guided

import kotlin.reflect.KClass

interface GenerableProvider {
    val targetClass: KClass<*>
    val generableDetail: GenerableDetail<*>
}

/** A class's guided-generation description; T is the class described. */
class GenerableDetail<out T>(val description: String, val guideDetails: List<GuideDetail<T, *>>) {
    class GuideDetail<out T, P : Any>(
        val propertyName: String,
        val propertyType: KClass<P>,
        val required: Boolean,
        val guideDescription: String?,
        val minValue: Double?,
        val maxValue: Double?,
        val explicitMinValue: Boolean?,
        val explicitMaxValue: Boolean?,
        val enumValues: Array<String>?,
        val isList: Boolean,
        val listClass: KClass<*>?,
    )
}

/** The description of a class that the caller leaves untyped. */
fun GenerableDetail(description: String, guideDetails: List<GenerableDetail.GuideDetail<Any?, *>>): GenerableDetail<Any?> =
    GenerableDetail<Any?>(description, guideDetails)
