// Stand-in for ML Kit GenAI's schema types (com.google.mlkit.genai.schema), which no registry serves:
// the annotations and the guided-generation description that the *_MlKitCompanion files use.
@file:Suppress("PackageDirectoryMismatch")

package com.google.mlkit.genai.schema.annotations

@Target(AnnotationTarget.CLASS)
annotation class Generable(val description: String = "")

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Guide(val description: String = "", val enumValues: Array<String> = [])
