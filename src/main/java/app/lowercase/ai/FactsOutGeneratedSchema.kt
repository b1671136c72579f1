package app.lowercase.ai

import com.google.firebase.ai.type.JsonSchema

/** Keys mirror FactsOut, which readFactsView reads. */
fun FactsOut.Companion.firebaseAISchema(): JsonSchema<FactsOut> =
    JsonSchema.obj(
        mapOf(
            "asks" to JsonSchema.array(JsonSchema.string("one thing the sender asks for"), "what the sender asks for", title = "asks"),
            "deadlines" to JsonSchema.array(JsonSchema.string("a date or time, as written"), "deadlines and times", title = "deadlines"),
            "amounts" to JsonSchema.array(JsonSchema.string("an amount, as written"), "money amounts", title = "amounts"),
            "hostility" to JsonSchema.enumeration(listOf("none", "some", "high"), "how hostile the message is", title = "hostility"),
            "threat" to JsonSchema.boolean("whether the message threatens", title = "threat"),
        ),
        FactsOut::class,
        description = "The facts of an incoming message, without its tone.",
        nullable = false,
    )
