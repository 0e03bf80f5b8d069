/*
 * Draws the sign-in form, which flips between login and registration in place, and hands each
 * action to AppState: login, register, sendCode or guestLogin. The fields live in remembered
 * state, so switching modes keeps what was typed. Every call is launched in the state's
 * viewModelScope. The local busy flag dims the main button and blocks guest login while a call
 * runs. What AppState.remote reports decides whether the maintenance banner and the guest button
 * appear.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Sign in, register with the e-mail code, or sign in as a guest. */
@Composable
fun AuthScreen(state: AppState) {
    // Signing in replaces this screen, so its work runs in the state's scope, not the screen's.
    val scope = state.viewModelScope
    // False shows login; true adds the code and invite fields and switches the titles and the main
    // action.
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val remote = state.remote
    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Header(if (register) "注册账号" else "欢迎回来", if (register) "用邮箱注册，验证码会发到你的邮箱" else "登录后即可连接", null)
        // remote may still be null, and then, as when maintenance is off, no banner shows.
        if (remote?.maintenanceEnabled == true) {
            T(remote.maintenanceMessage ?: "系统维护中，请稍后再试", fontSize = 13, color = C.bad,
                modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), C.bad).padding(14.dp))
        }
        GlassField(email, { email = it }, "邮箱")
        GlassField(password, { password = it }, "密码", secret = true)
        if (register) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) { GlassField(code, { code = it }, "邮箱验证码") }
                // Sends a code to the trimmed address; this tap does not set busy.
                T("发送验证码", fontSize = 14, weight = FontWeight.SemiBold, color = C.accent,
                    modifier = Modifier.press { scope.launch { state.sendCode(email.trim()) } }.padding(10.dp))
            }
            GlassField(invite, { invite = it }, "邀请码（选填）")
        }
        PrimaryButton(if (register) "注册" else "登录", busy) {
            scope.launch {
                busy = true
                // E-mail, code and invite are trimmed, but the password is passed exactly as
                // typed, so leading or trailing spaces stay part of it.
                if (register) state.register(email.trim(), password, code.trim(), invite.trim())
                else state.login(email.trim(), password)
                busy = false
            }
        }
        T(if (register) "已有账号？去登录" else "没有账号？注册", fontSize = 14, color = C.accent,
            modifier = Modifier.press { register = !register }.padding(vertical = 6.dp))
        // Shown only when remote is loaded and allows guests; the busy check keeps a second tap
        // from starting another guest login while one runs.
        if (remote?.guestEnabled == true) {
            T("游客登录", fontSize = 14, weight = FontWeight.SemiBold, color = C.ink2,
                modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp))
                    .press { if (!busy) scope.launch { busy = true; state.guestLogin(); busy = false } }
                    .padding(14.dp))
        }
    }
}
