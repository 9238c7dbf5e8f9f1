/*
 * Stand-in for the carrier's one-tap number-auth SDK, a sign-in service that no registry here
 * serves. It answers from the device's own SIM as the platform reports it (TelephonyManager), on
 * the main thread a moment after the request, as the service answers later: the number masked as
 * 3 digits, ****, the last 4, or a fresh token for it on each request; a failure with a message
 * when there is no SIM number.
 */
package numberauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.UUID

class NumberAuthClient(context: Context) {
    private val appContext = context.applicationContext

    fun requestMaskedNumber(callback: (Result<String>) -> Unit) =
        answer(callback) { number -> number.take(3) + "****" + number.takeLast(4) }

    fun requestLoginToken(callback: (Result<String>) -> Unit) =
        answer(callback) { UUID.randomUUID().toString().replace("-", "") }

    private fun answer(callback: (Result<String>) -> Unit, fromNumber: (String) -> String) {
        Handler(Looper.getMainLooper()).post {
            val number = simNumber()
            callback(
                if (number.isNullOrEmpty()) Result.failure(IllegalStateException("无法获取本机号码"))
                else Result.success(fromNumber(number))
            )
        }
    }

    private fun simNumber(): String? = try {
        @Suppress("DEPRECATION")
        appContext.getSystemService(TelephonyManager::class.java)?.line1Number
    } catch (e: SecurityException) {
        null
    }
}
