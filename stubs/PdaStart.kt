/*
 * The start: runs the stand-in server, launches MainActivity under Robolectric and writes what it
 * shows to target/start.png. Not a test (the normal test run leaves it out); run it with
 *   mvn test -Dtest=PdaStart -Dsurefire.failIfNoSpecifiedTests=false
 * Optional: -Dpda.port=N for the server's port, -Dpda.user=worker -Dpda.password=secret1 to log in first.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.mellerix.pda.MainActivity
import com.mellerix.pda.PdaViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdaStart {
    @Test
    fun start() {
        StandInServer(Integer.getInteger("pda.port", 0)).use { server ->
            AndroidKeyStoreStandIn.install()
            println("Stand-in warehouse server: ${server.address} (accounts: worker / secret1, viewer / secret2)")
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val user = System.getProperty("pda.user").orEmpty()
            if (user.isNotBlank()) {
                val vm = ViewModelProvider(activity)[PdaViewModel::class.java]
                vm.server = server.address
                vm.login(user, System.getProperty("pda.password").orEmpty(), "")
                val until = System.currentTimeMillis() + 20_000
                do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while ((vm.busy || vm.loggedIn && vm.dashboard.length() == 0 && vm.error.isBlank()) && System.currentTimeMillis() < until)
            }
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/start.png")
            controller.pause().stop().destroy()
        }
    }
}
