/*
 * Shows the daily check-in trial card and the payment QR dialog, with two helpers that turn text
 * into a QR bitmap and save that bitmap to the shared Pictures collection. CheckinCard reads
 * check-in and subscription data from AppState, ticks a local clock every second to show the trial
 * countdown, and calls AppState.doCheckin from a composition-bound coroutine scope.
 * PaymentQrDialog builds the bitmap once per content string with qrBitmap and passes it to
 * saveToGallery when saving. The dialog never checks payment status itself; completion is reported
 * only when the user taps the confirm button, which calls onDone.
 */
package cc.hk2026.glasswing.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CheckinCard(state: AppState) {
    // The card renders nothing when check-in data is missing or the user is not eligible.
    val c = state.checkin ?: return
    if (!c.eligible) return

    val sub = state.subscribe
    // A user who already has a plan sees the card only while a trial window is running, that is,
    // while activeUntil is set.
    if (sub != null && sub.hasPlan && c.activeUntil == null) return

    val scope = rememberCoroutineScope()
    // Whole seconds since the epoch, the same unit that activeUntil is compared in.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    val activeUntil = c.activeUntil
    // Keying on activeUntil restarts the loop when a new trial window arrives. The loop stops when
    // the card leaves composition, because the effect's coroutine is then cancelled.
    androidx.compose.runtime.LaunchedEffect(activeUntil) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis() / 1000
        }
    }

    // With no activeUntil this is 0 minus now, which is negative, so the check-in prompt shows
    // instead of a countdown. For example, activeUntil 1000 and now 875 give 125.
    val remaining = (activeUntil ?: 0L) - now

    Row(
        Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(22.dp), C.accent)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(C.line),
            contentAlignment = Alignment.Center,
        ) {
            T("🎁", fontSize = 17)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            if (remaining > 0) {
                // For 125 seconds this gives m = 2 and s = "05", so the card shows "2:05". Minutes
                // are not capped at 59.
                val m = remaining / 60
                val s = "%02d".format(remaining % 60)
                T("体验中 · 剩余 $m:$s", fontSize = 15, weight = FontWeight.SemiBold, softWrap = false)
            } else {
                T(
                    "每日签到 · 免费体验 ${c.minutes} 分钟",
                    fontSize = 15,
                    weight = FontWeight.SemiBold,
                )
            }
            // When c.reason is present, it replaces the days-used progress text.
            T(
                c.reason ?: "新用户专享，已签到 ${c.daysUsed}/${c.maxDays} 天",
                fontSize = 12,
                color = C.ink3,
                maxLines = 1,
            )
        }

        // Taps are ignored while checkingIn is true, so repeated presses don't launch overlapping
        // doCheckin calls.
        if (c.canCheckin) {
            T(
                if (state.checkingIn) "签到中" else "签到",
                fontSize = 14,
                weight = FontWeight.Bold,
                color = C.accentInk,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(C.accent)
                    .press { if (!state.checkingIn) scope.launch { state.doCheckin() } }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
        }
    }
}

/** 用 ZXing 把一段文本编码成二维码位图 */
fun qrBitmap(content: String, size: Int = 720): Bitmap {
    // The matrix is read as [x, y] and mapped one module bit to one pixel, black for set and white
    // for clear.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // At the default size of 720, this makes 518,400 setPixel calls. PaymentQrDialog therefore
    // caches the result with remember.
    for (y in 0 until size) {
        for (x in 0 until size) {
            bmp.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
        }
    }
    return bmp
}

/** 把二维码保存到系统相册（MediaStore），返回是否成功，方便「带去微信扫」 */
fun saveToGallery(ctx: Context, bmp: Bitmap): Boolean = runCatching {
    // The millisecond timestamp keeps repeated saves from sharing a display name.
    val name = "TangGate-pay-${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // RELATIVE_PATH files the image under Pictures/TangGate. MediaStore supports this column
        // from Android 10.
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/TangGate")
    }
    // If the resolver creates no row, the function returns false. Any exception thrown inside
    // runCatching also turns into false through getOrDefault.
    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: return@runCatching false
    ctx.contentResolver.openOutputStream(uri)?.use { os ->
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os)
    }
    true
}.getOrDefault(false)

/**
 * 显示本地生成的付款二维码：
 * - 可把二维码保存到相册
 * - 支付宝链接可直接打开支付宝付款
 * - 付款完成后由用户手动确认
 */
@Composable
fun PaymentQrDialog(
    state: AppState,
    content: String,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The bitmap is regenerated only when content changes, not on every recomposition.
    val bmp = remember(content) { qrBitmap(content) }
    val isAlipay = content.contains("alipay")
    val isWeChat = content.startsWith("weixin://")
    GlassDialog(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            T(
                when {
                    // WeChat is checked first, so it wins the title if both tests match.
                    isWeChat -> "微信扫码支付"
                    isAlipay -> "支付宝支付"
                    else -> "扫码支付"
                },
                fontSize = 19,
                weight = FontWeight.SemiBold,
            )
            // FilterQuality.None keeps module edges crisp when the 720-pixel bitmap is scaled into
            // 220 dp.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(220.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .padding(12.dp),
                filterQuality = FilterQuality.None,
            )
            T(
                if (isWeChat) "保存二维码后，在微信「扫一扫」里从相册选择；或用另一台手机扫码"
                else "可以直接打开支付宝付款，也可以用另一台手机扫码",
                fontSize = 13,
                color = C.ink2,
            )
            if (isAlipay) {
                PrimaryButton(
                    "打开支付宝付款",
                    onClick = {
                        runCatching {
                            // runCatching swallows failures such as no installed app handling the
                            // URI, so the button then does nothing visible.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(content)),
                            )
                        }
                    },
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The save result appears only as a message through state.show. The dialog stays
                // open either way.
                DialogButton(
                    "保存二维码",
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val ok = saveToGallery(context, bmp)
                        state.show(if (ok) "二维码已保存到相册" else "保存失败")
                    },
                )
                DialogButton(
                    "我已完成付款",
                    modifier = Modifier.weight(1f),
                    primary = !isAlipay,
                    onClick = { onDone() },
                )
            }
        }
    }
}
