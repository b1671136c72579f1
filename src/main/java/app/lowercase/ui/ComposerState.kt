/*
 * Holds one immutable composer snapshot: the draft, its stage, and parallel live and suggestion
 * tone results, each with its source, latency and model, from which derived flags gate sending.
 */
package app.lowercase.ui

import app.lowercase.ai.Source
import app.lowercase.ai.ToneCheck
import app.lowercase.data.Assist
import app.lowercase.shared.ToneLevel
import app.lowercase.shared.jsTrim

data class ComposerState(
    val draft: String = "",
    val stage: ComposerStage = ComposerStage.IDLE,
    val live: ToneCheck? = null,
    val liveSource: Source? = null,
    val liveLatencyMs: Long? = null,
    val liveModel: String? = null,
    val suggestion: ToneCheck? = null,
    val suggestionSource: Source? = null,
    val suggestionLatencyMs: Long? = null,
    val suggestionModel: String? = null,
    val note: String? = null,
    val assist: Assist = Assist.NONE,
    val version: Int = 0,
    val writing: Boolean = false,
    val error: String? = null,
    val kept: String? = null,
    val secondOpinion: Boolean = false
) {
    /**
     * Sending needs a draft that is non-empty after jsTrim, no write in progress, and a stage of
     * IDLE or SUGGESTING.
     */
    val canSend get() = draft.jsTrim().isNotEmpty() &&
        stage != ComposerStage.CHECKING_SEND && stage != ComposerStage.CONFIRMING && !writing
    /**
     * False when there is no live check, because a null level never equals THREAT.
     */
    val isThreat get() = live?.level == ToneLevel.THREAT
}
