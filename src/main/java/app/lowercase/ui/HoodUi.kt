/*
 * Carries one snapshot of setup, device, routing, cloud, model and receipt state for display.
 */
package app.lowercase.ui

import androidx.compose.runtime.Immutable

import app.lowercase.ai.AIReceipt
import app.lowercase.ai.DeviceStatus
import app.lowercase.ai.RouteOverride

@Immutable
data class HoodUi(
    val configured: Boolean,
    val missing: List<String>,
    val emulatorHost: String?,
    val device: DeviceStatus?,
    val download: String?,
    val override: RouteOverride,
    val cloudBlocked: String?, // why cloud is off, or null
    val cloudEnabled: Boolean,
    val modelMain: String,
    val modelLite: String,
    val table: List<RouteRowUi>,
    val receipts: List<AIReceipt>,
)
