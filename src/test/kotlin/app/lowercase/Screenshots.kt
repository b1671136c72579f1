package app.lowercase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import java.io.File

/**
 * Screenshot of everything on screen: the activity's window and any dialog or sheet window above
 * it, drawn by Robolectric. Run under @GraphicsMode(NATIVE), else the bitmap stays blank.
 * (Compose's onRoot().captureToImage() times out under Robolectric at SDK >= 29: it waits for a
 * frame-commit callback that Robolectric never sends.)
 */
fun screenshot(): Bitmap {
    val wm = WindowManagerGlobal.getInstance()
    val roots: List<View> = wm.viewRootNames.map { wm.getRootView(it) }.filter { it.isShown && it.width > 0 }
    check(roots.isNotEmpty()) { "no window on screen" }
    val screen = roots.first().rootView
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val frame = Rect()
    for (root in roots) {
        val params = root.layoutParams as? WindowManager.LayoutParams
        if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
        }
        // Robolectric does not place windows: put a dialog where its gravity says (e.g. centred)
        Gravity.apply(params?.gravity ?: 0, root.width, root.height, Rect(0, 0, bitmap.width, bitmap.height),
            params?.x ?: 0, params?.y ?: 0, frame)
        canvas.save()
        canvas.translate(frame.left.toFloat(), frame.top.toFloat())
        root.draw(canvas)
        canvas.restore()
    }
    return bitmap
}

fun Bitmap.savePng(path: String): File {
    val file = File(path).absoluteFile
    file.parentFile.mkdirs()
    file.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
