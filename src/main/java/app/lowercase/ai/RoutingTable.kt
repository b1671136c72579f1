package app.lowercase.ai

import app.lowercase.config.ConfigKey

/**
 * The per-feature routing table: which config key drives each feature's mode, why, and what happens
 * without the on-device model.
 */
val ROUTING_TABLE: List<RoutingRow> = listOf(
    RoutingRow(
        "Live tone check (per pause)", listOf(ConfigKey.MODE_TONE_LIVE), fixedMode = null,
        why = "Per-pause checks are only free on the device; unsent drafts never leave it.",
        withoutOnDevice = "No live check. On Send, one check (prefer on-device, so the cloud) on text you are already sending.",
    ),
    RoutingRow(
        "Calmer wording at send", listOf(ConfigKey.MODE_TONE_SEND), fixedMode = null,
        why = "One check on text that is being sent anyway.",
        withoutOnDevice = "Cloud, then the facts lock.",
    ),
    RoutingRow(
        "Second opinion at send", listOf(ConfigKey.MODE_TONE_CONFIRM), fixedMode = null,
        why = "Gemini Nano flagged a message you are sending as typed; the larger model confirms or clears it.",
        withoutOnDevice = "Nano's reading stands.",
    ),
    RoutingRow(
        "Facts lock", emptyList(), fixedMode = "code, no AI",
        why = "AI suggests, code enforces: a rewrite that drops a fact is rejected.",
        withoutOnDevice = "Same.",
    ),
    RoutingRow(
        "Threat stop", emptyList(), fixedMode = "code + model category",
        why = "Threats are never rewritten.",
        withoutOnDevice = "Same.",
    ),
    RoutingRow(
        "Incoming facts view", listOf(ConfigKey.MODE_FACTS), fixedMode = null,
        why = "Free and offline on the device; the original is one tap away.",
        withoutOnDevice = "Cloud.",
    ),
    RoutingRow(
        "Receipt to expense", listOf(ConfigKey.MODE_RECEIPT), fixedMode = null,
        why = "Receipts (pharmacy, therapy, school) stay on the device.",
        withoutOnDevice = "Cloud (resized, no location data).",
    ),
    RoutingRow(
        "Help me reply", listOf(ConfigKey.MODE_REPLY), fixedMode = null,
        why = "Multi-turn and long context need the cloud.",
        withoutOnDevice = "Offline: one on-device answer.",
    ),
    RoutingRow(
        "Calendar assistant", listOf(ConfigKey.MODE_CALENDAR), fixedMode = null,
        why = "Function calling is cloud-only (tools never fall back on Android).",
        withoutOnDevice = "Offline: the manual swap form.",
    ),
    RoutingRow(
        "Demo co-parent (Dan)", listOf(ConfigKey.MODE_BOT), fixedMode = null,
        why = "Role-play stays off the judge's device.",
        withoutOnDevice = "Dan is away.",
    ),
)
