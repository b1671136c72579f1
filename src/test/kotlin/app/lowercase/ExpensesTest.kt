/*
 * Exercises the expenses screen for a seated demo family: the balance line, the receipt form with
 * manual entry, requesting a share and marking paid. Results are checked on screen and in the
 * family's expenses and messages collections. The second test skips the UI and hands a bitmap
 * straight to ExpensesViewModel, to see how a read receipt fills the form.
 */
package app.lowercase

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.lowercase.data.ExtractedBy
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.Seat
import app.lowercase.ui.ExpensesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExpensesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    /**
     * Taps the receipt button, then answers the activity it started for a result with RESULT_OK
     * and the given Uri, as the photo picker would.
     */
    private fun pickPhoto(uri: Uri) {
        rule.onNodeWithText("Add a receipt photo").performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun balanceReceiptManualEntryAndMarkPaid() {
        val demo = rule.takeDemoSeat(web)
        rule.onNodeWithText("Expenses").performClick()
        rule.waitForText("All settled.")
        // Maya (seat A) records a 4,000-cent expense straight through the repository, and the
        // screen must pick it up from the store.
        runBlocking { web.repo.addExpense(demo.fid, Seat.A, 4_000, "Pharmacy", "2026-01-09", ExpenseCategory.MEDICAL, ExtractedBy.MANUAL) }
        rule.waitForText("Dan owes Maya")
        // Half of 4,000 cents is 2,000, so Dan owes $20.00.
        rule.onNodeWithText("$20.00").assertExists()

        // The file does not exist, so the photo cannot be opened, and the form is then filled in
        // by hand.
        pickPhoto(Uri.fromFile(File(app.cacheDir, "missing.png")))
        rule.waitForText("Couldn’t open that photo.")
        val request = "Request Maya’s share"
        rule.onNodeWithText("Amount (USD)").performTextClearance()
        // Two decimal points do not parse as an amount, so the request button stays disabled.
        rule.onNodeWithText("Amount (USD)").performTextInput("12.3.4")
        rule.onNodeWithText("Merchant").performTextClearance()
        rule.onNodeWithText("Merchant").performTextInput("School shoes")
        rule.onNodeWithText(request).assertIsNotEnabled()
        rule.onNodeWithText("Amount (USD)").performTextClearance()
        // A dollar sign and a thousands comma are accepted: $1,234.50 becomes 123,450 cents, as
        // asserted below.
        rule.onNodeWithText("Amount (USD)").performTextInput("$1,234.50")
        rule.onNodeWithText("clothing").performScrollTo().performClick()
        // Opening the date picker and pressing OK without a change keeps today's date.
        rule.onNodeWithText("Date: ", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Date: ${LocalDate.now()}").assertExists()
        rule.onNodeWithText(request).performScrollTo().assertIsEnabled().performClick()
        rule.waitUntil { web.db.store.children("families/${demo.fid}/expenses").size == 2 }
        // Dan's expense is the one with paidBy b; the other is Maya's pharmacy expense.
        val mine = web.db.store.children("families/${demo.fid}/expenses").map { it.second }.single { it["paidBy"] == "b" }
        assertEquals(listOf(123_450L, "School shoes", "clothing", "requested"), listOf(mine["amountCents"], mine["merchant"], mine["category"], mine["status"]))
        // Requesting a share also posts a thread message, and its amount is written without the
        // thousands comma.
        assertEquals("Expense: School shoes, $1234.50 on ${LocalDate.now()}.", web.db.store.children("families/${demo.fid}/messages").last().second["text"])
        // No node shows $1,234.50 any more, the amount field included.
        rule.onNodeWithText("$1,234.50").assertDoesNotExist()
        rule.waitForText("Maya owes Dan")
        // Dan's share owed by Maya is 123,450 / 2 = 61,725 cents; minus the 2,000 Dan owed, that
        // leaves 59,725 cents, or $597.25.
        rule.onNodeWithText("$597.25").assertExists()

        rule.onNodeWithText("Mark paid").performScrollTo().performClick()
        // $617.25 is $597.25 plus $20.00: once marked paid, the $40 expense's share no longer
        // offsets Dan's request.
        rule.waitForText("$617.25")
    }

    /** The photo picker's image, once decoded, is read into the form (Robolectric's graphics can't decode a file here). */
    @Test
    fun aReceiptPhotoIsReadIntoTheForm() {
        // The view model is built from the app graph directly, with no activity or screen.
        val vm = ExpensesViewModel(app.graph)
        // Passes a blank 1600x1200 bitmap as the receipt image.
        vm.onReceipt(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888))
        // Runs the work queued on the main looper, so the read has posted its result to the form
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val f = vm.form.value
        // Reading has ended, the category and extractedBy come from the cloud read, and the
        // receipt records what left the device.
        assertEquals(listOf(false, ExpenseCategory.MEDICAL, ExtractedBy.IN_CLOUD, "the receipt photo (resized, location data removed)"),
            listOf(f.reading, f.category, f.extractedBy, f.receipt?.leftDevice))
    }
}
