/*
 * Lists device states, each paired with a lowercase string id matching its name.
 */
package app.lowercase.ai

enum class DeviceStatus(val id: String) {
    AVAILABLE("available"),
    DOWNLOADABLE("downloadable"),
    DOWNLOADING("downloading"),
    UNAVAILABLE("unavailable"),
    UNSUPPORTED("unsupported"),
    ;
}
