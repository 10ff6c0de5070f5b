// Stand-in for the Firebase Functions callable reference: POSTs {"data": ...} and reads "result".
package androidx.fragment.app

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import functionsplugin.FunctionsPlugin.Functions
import functions.CallOptions
import functions.CallResult
import java.net.HttpURLConnection
import java.net.URL
import model.plain
import org.json.JSONObject

class g0_2(functions: Functions, private val url: URL, val d: CallOptions) {
    constructor(functions: Functions, name: String, d: CallOptions) : this(functions, functions.urlOf(name), d)

    /**
     * Blocks the calling thread and sends no ID token, unlike the Functions SDK, which calls
     * asynchronously with the signed-in user's token.
     */
    fun c(data: Any?): Task<CallResult> = try {
        val http = url.openConnection() as HttpURLConnection
        http.connectTimeout = d.timeUnit.toMillis(d.timeout).toInt()
        http.readTimeout = http.connectTimeout
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(JSONObject(mapOf("data" to data)).toString().toByteArray()) }
        Tasks.forResult(CallResult(plain(JSONObject(http.inputStream.reader().readText()).opt("result"))))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
