/*
 * The start command's host: Robolectric stands in for the Android device. It starts the backend
 * stand-in, points core/Api at it, launches MainActivity and reads commands, one a line, from
 * standard input:
 *   show                      print the texts now on screen
 *   tap <text>                tap the element showing <text>
 *   type <placeholder> = <v>  type <v> into the field with that placeholder
 *   wait <ms>                 let the app run for <ms>
 *   consent yes|no            how the VPN consent screen is answered (yes at start)
 *   screenshot <file.png>     save the window as a PNG (where Robolectric's native graphics allow)
 *   quit
 */
package cc.hk2026.glasswing.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import cc.hk2026.glasswing.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    @Test fun session() {
        val backend = SharedBackend.backend
        println("backend stand-in on ${backend.base} (demo account demo@glasswing.test / demo1234)")
        val host = AndroidHost.start()
        val activity = host.activity
        host.pump(1500)
        println("ready")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "show" -> host.texts().forEach { println("  $it") }
                    "tap" -> host.tap(arg)
                    "type" -> host.type(arg.substringBefore(" = ").trim(), arg.substringAfter(" = ", ""))
                    "wait" -> host.pump(arg.toLongOrNull() ?: 1000)
                    "consent" -> host.grantVpn = arg != "no"
                    "screenshot" -> screenshot(activity, File(arg.ifEmpty { "screen.png" }), host)
                    "quit" -> break
                    else -> println("  ? unknown command")
                }
            } catch (e: Exception) {
                println("  ! ${e.message}")
            }
        }
        backend.close()
    }

    private fun screenshot(activity: MainActivity, file: File, host: AndroidHost) {
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        host.pump(100)
        if (result != PixelCopy.SUCCESS) throw IllegalStateException("screenshot failed ($result)")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(HostSession::class.java, "session"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** One backend stand-in per JVM: core/Api reads its address once. */
object SharedBackend {
    val backend: Backend by lazy {
        Backend(System.getProperty("backend.port", "0").toInt()).also { System.setProperty("glasswing.api", it.base) }
    }
}
