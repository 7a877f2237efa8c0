package io.beltaro.nil

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part only. The launcher activity starts as on a device;
 * what the main screen shows is printed, and a picture of it is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launch()
        val root = activity.window.decorView
        waitFor { activity.findViewById<TextView>(R.id.currentNode).text.isNotEmpty() }
        fun show(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) println(view.text)
            if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
        show(root)
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/main-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + File("target/main-screen.png").absolutePath)
    }
}
