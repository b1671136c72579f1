package app.lowercase.data

import app.lowercase.ai.Source

/**
 * Who checked a line.
 * ids are the stored strings - never rename.
 */
enum class CheckedBy(val id: String) {
    ON_DEVICE("ON_DEVICE"),
    IN_CLOUD("IN_CLOUD"),
    /**
     * Never produced by from; only reached through of.
     */
    DEVICE_THEN_CLOUD("DEVICE_THEN_CLOUD"),
    RULES("RULES"),
    NONE("NONE");

    companion object {
        fun of(id: String?): CheckedBy? = entries.find { it.id == id }

        /** maps what the checker ran on to what gets filed on the line. */
        fun from(source: Source?): CheckedBy = when (source) {
            Source.ON_DEVICE -> ON_DEVICE
            Source.IN_CLOUD -> IN_CLOUD
            Source.RULES -> RULES
            // No source means nothing checked the line.
            null -> NONE
        }
    }
}
