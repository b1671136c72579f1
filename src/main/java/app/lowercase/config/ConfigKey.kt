package app.lowercase.config

/**
 * Keys of the config surface: models, modes, thresholds, limits, timings, prompts and the opt-in switch.
 * `id` is the name under which each value is read.
 */
enum class ConfigKey(val id: String) {
    /**
     * Each id is the lookup name for both the reader and the defaults map. An id absent from both
     * makes cfg return "" and cfgNum NaN, so renaming an id orphans values stored under the old
     * one.
     */
    CLOUD_ENABLED("cloud_enabled"),
    MODEL_MAIN("model_main"),
    MODEL_LITE("model_lite"),
    MODEL_LIVE("model_live"),
    MODE_TONE_LIVE("mode_tone_live"),
    MODE_TONE_SEND("mode_tone_send"),
    MODE_TONE_CONFIRM("mode_tone_confirm"),
    SECOND_OPINION("second_opinion"),
    MODE_FACTS("mode_facts"),
    MODE_RECEIPT("mode_receipt"),
    MODE_REPLY("mode_reply"),
    MODE_CALENDAR("mode_calendar"),
    MODE_BOT("mode_bot"),
    TONE_DEBOUNCE_MS("tone_debounce_ms"),
    SEND_HOLD_MS("send_hold_ms"),
    THINKING_CHECK("thinking_check"),
    THINKING_ASSIST("thinking_assist"),
    CLOUD_TIMEOUT_MS("cloud_timeout_ms"),
    PRICE_IN_PER_MTOK("price_in_per_mtok"),
    PRICE_OUT_PER_MTOK("price_out_per_mtok"),
    THREAT_LEXICON("threat_lexicon"),
    FEATURE_COOLDOWN_CALL("feature_cooldown_call"),
    PROMPT_TONE("prompt_tone"),
    PROMPT_TONE_QUICK("prompt_tone_quick"),
    PROMPT_FACTS("prompt_facts"),
    PROMPT_RECEIPT("prompt_receipt"),
    PROMPT_REPLY("prompt_reply"),
    PROMPT_CALENDAR("prompt_calendar"),
    PROMPT_BOT("prompt_bot"),
    PROMPT_COOLDOWN("prompt_cooldown"),
}
