package app.lowercase.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the picked image off the main thread and hands it to the view model. */
suspend fun loadReceipt(vm: ExpensesViewModel, context: Context, uri: Uri) {
    val bitmap = withContext(Dispatchers.IO) { decode(context, uri) }
    // A null decode still reaches the view model, as an unreadable receipt.
    if (bitmap != null) vm.onReceipt(bitmap) else vm.onReceiptUnreadable()
}
