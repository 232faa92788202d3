package com.mellerix.pda

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreStandIn
import stubs.StandInServer

/** Runs the stand-in server and installs the keystore stand-in before the activity starts. */
class StandIn : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        AndroidKeyStoreStandIn.install()
        server = StandInServer()
    }

    override fun after() = server.close()
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.vm: PdaViewModel get() = ViewModelProvider(activity)[PdaViewModel::class.java]

fun AppRule.waitText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitIdle(timeout: Long = 15_000) = waitUntil(timeout) { !vm.busy }

fun AppRule.click(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
    waitIdle()
}

fun AppRule.type(label: String, value: String) {
    onNodeWithText(label, substring = true).performScrollTo().performTextReplacement(value)
}

fun AppRule.login(server: StandInServer, user: String = "worker", password: String = "secret1") {
    type("服务器地址", server.address)
    type("用户名", user)
    type("密码", password)
    click("登录")
    waitUntil(15_000) { vm.loggedIn && vm.profile.length() > 0 && !vm.busy }
}
