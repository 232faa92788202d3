package com.mellerix.pda

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun opensOnLoginAndRefusesPlainHttp() {
        app.waitText("请登录仓库作业账号")
        app.type("服务器地址", "http://localhost:8080")
        app.type("用户名", "worker")
        app.type("密码", "secret1")
        app.click("登录")
        app.waitText("请输入 HTTPS 地址（调试版支持 HTTP）")
        assertFalse(app.vm.loggedIn)
    }

    @Test
    fun logsInKeepsTheSessionAndLogsOut() {
        app.login(server)
        app.waitText("王小明")
        val token = app.vm.store.token()
        assertTrue(token.isNotBlank())
        val prefs = app.activity.getSharedPreferences("pda_session", 0).all.values.joinToString()
        assertFalse("token stored in plain text", token in prefs)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                val again = ViewModelProvider(it)[PdaViewModel::class.java]
                assertTrue(again.loggedIn)
                assertEquals("王小明", again.profile.getJSONObject("user").getString("name"))
            }
        }
        app.click("退出登录")
        app.waitText("请登录仓库作业账号")
        assertEquals("", app.vm.store.token())
    }

    @Test
    fun wrongPasswordShowsTheServersFieldMessage() {
        app.type("服务器地址", server.address)
        app.type("用户名", "worker")
        app.type("密码", "nope")
        app.click("登录")
        app.waitText("用户名或密码错误")
        assertFalse(app.vm.loggedIn)
    }
}
