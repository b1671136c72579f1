package app.lowercase.ai

import app.lowercase.config.Config
import app.lowercase.config.ConfigKey
import app.lowercase.shared.DEFAULT_THREAT_LEXICON
import app.lowercase.shared.FactsView
import app.lowercase.shared.Hostility
import app.lowercase.shared.detectThreat
import app.lowercase.shared.jsTrim
import com.google.firebase.ai.type.ThinkingLevel

/** The threat lexicon: the THREAT_LEXICON setting, one entry a line, else [DEFAULT_THREAT_LEXICON]. */
fun Config.threatLexicon(): List<String> =
    cfg(ConfigKey.THREAT_LEXICON).lines().map { it.jsTrim() }.filter { it.isNotEmpty() }.ifEmpty { DEFAULT_THREAT_LEXICON }

/** The SDK's thinking level for a config value such as "LOW"; null (the model's default) for anything else. */
fun thinkingLevelOf(value: String): ThinkingLevel? = ThinkingLevel.entries.firstOrNull { it.name == value.jsTrim().uppercase() }

/** The facts view of an incoming message; the threat lexicon marks a threat whatever the model says. */
suspend fun readFactsView(router: Router, text: String): AIResult<FactsView> {
    val r = router.runJson(
        CallSpec(
            feature = FeatureId.FACTS,
            modeKey = ConfigKey.MODE_FACTS,
            modelKey = ConfigKey.MODEL_MAIN,
            system = router.config.cfg(ConfigKey.PROMPT_FACTS),
            output = StructuredOutput.FACTS,
            uploadDescription = "the message (${text.length} characters)",
        ),
        "Message:\n$text",
    )
    val o = r.data ?: return r.withData(null)
    val threat = o["threat"].isTrue() || detectThreat(text, router.config.threatLexicon()).threat
    return r.withData(
        FactsView(
            asks = o["asks"].nonBlankStrings(),
            deadlines = o["deadlines"].nonBlankStrings(),
            amounts = o["amounts"].nonBlankStrings(),
            hostility = Hostility.of(stringOrNull(o["hostility"])) ?: Hostility.NONE,
            threat = threat,
        ),
    )
}
