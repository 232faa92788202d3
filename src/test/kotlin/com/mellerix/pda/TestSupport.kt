package com.mellerix.pda

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Runs the stand-in server and installs the keystore stand-in before the activity starts. */
class StandIn : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        // Each test has a new Application and data folder, but AndroidViewModelFactory and FileProvider
        // keep the first ones in statics.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // install removes any earlier AndroidKeyStore provider first, so running it for every test
        // leaves exactly one.
        AndroidKeyStoreStandIn.install()
        server = StandInServer()
    }

    override fun after() = server.close()
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** MainActivity under Robolectric against a running stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    // A getter, because the server only exists once StandIn.before has run.
    protected val server get() = standIn.server
}

/** An AppTest that starts logged in as the worker. */
abstract class LoggedInTest : AppTest() {
    @Before
    fun logIn() = app.login(server)
}

/**
 * Asking a ViewModelProvider on the activity gives the same instance the activity holds, so tests
 * read live state.
 */
val AppRule.vm: PdaViewModel get() = ViewModelProvider(activity)[PdaViewModel::class.java]

fun AppRule.waitText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the request to end, then lets Compose settle, so the next tap lands on enabled controls. */
fun AppRule.waitIdle(timeout: Long = 15_000) { waitUntil(timeout) { !vm.busy }; waitForIdle() }

fun AppRule.click(text: String, substring: Boolean = false) {
    // The top bar does not scroll.
    onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    waitIdle()
}

fun AppRule.type(label: String, value: String, exact: Boolean = false) {
    // Labels match as substrings unless exact is set, which is needed for a label that is part of
    // another.
    onNodeWithText(label, substring = !exact).performScrollTo().performTextReplacement(value)
}

fun AppRule.login(server: StandInServer, user: String = "worker", password: String = "secret1") {
    waitText("服务器地址")
    type("服务器地址", server.address)
    type("用户名", user)
    type("密码", password)
    click("登录")
    // Waits for the profile as well as loggedIn, and for busy to clear, so the next step starts
    // from a settled home screen.
    waitUntil(15_000) { vm.loggedIn && vm.profile.length() > 0 && !vm.busy }
}

/** Answers the activity the app started last for a result (camera scan, photo) as the user would. */
fun AppRule.answerLastRequest(resultCode: Int, data: Intent? = null) {
    waitForIdle()
    val shadow = shadowOf(activity)
    // nextStartedActivityForResult takes the intent off Robolectric's queue, so each request can
    // be answered only once.
    val started = checkNotNull(shadow.nextStartedActivityForResult) { "nothing was started for a result" }
    // A picture is written where the camera was asked to put it.
    started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)?.let { uri ->
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", File(activity.cacheDir, "evidence/${uri.lastPathSegment}"))
    }
    shadow.receiveResult(started.intent, resultCode, data)
    waitIdle()
}

fun AppRule.scan(code: String) = answerLastRequest(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))

/** A code read by the PDA's hardware scanner, which broadcasts it. */
fun AppRule.hardwareScan(code: String) = activity.sendBroadcast(Intent(SCAN_ACTION).putExtra(SCAN_EXTRA, code))

/** With the camera permission granted: taps the photo button and returns a picture from the camera. */
fun AppRule.takePhoto() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    onNodeWithText("拍摄照片", substring = true).performScrollTo().performClick()
    answerLastRequest(Activity.RESULT_OK)
}
