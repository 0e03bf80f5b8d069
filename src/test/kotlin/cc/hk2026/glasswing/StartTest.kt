package cc.hk2026.glasswing

import cc.hk2026.glasswing.stubs.AndroidHost
import cc.hk2026.glasswing.stubs.SharedBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun opensOnSignIn() {
        SharedBackend.backend
        val host = AndroidHost.start()
        assertTrue(host.waitFor("欢迎回来"))
        println(host.texts())
    }
}
