// Stand-in for a workspace's console server, which can't be had here. It serves on a free port of
// 127.0.0.1 what liveline posts (sign-in, call grants, dial, status, hangup), JSON in and out, with
// the seats, app tokens and lines of console.json beside this file; a refusal is a non-2xx status
// with {"detail": "..."}. The called phone is a stand-in too: it rings at the first status after a
// dial and answers at the next, or never when [answers] is false; [phoneHangsUp] hangs it up.
package console

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ConsoleStub(data: File = File("stubs/console/console.json")) {
    class PhoneCall(val to: String) {
        @Volatile var status = "created"
        @Volatile var dials = 0
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    private val conf = JSONObject(data.readText())
    private val signedIn = ConcurrentHashMap<String, JSONObject>()
    /** The calls by call_token. */
    val calls = ConcurrentHashMap<String, PhoneCall>()
    @Volatile var answers = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (code, out) = try {
                val body = JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" })
                200 to route(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"), body)
            } catch (e: Refused) {
                e.code to JSONObject().put("detail", e.message)
            }
            val bytes = out.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The called phone hangs up: the next status says "hangup". */
    fun phoneHangsUp(to: String) = calls.values.filter { it.to == to }.forEach { it.status = "hangup" }

    private fun route(path: String, auth: String?, body: JSONObject): JSONObject = when (path) {
        "/api/app/login" -> login(body.optString("username"), body.optString("password"))
        "/api/app/call" -> grant(seatFor(auth?.removePrefix("Bearer ")), body.optString("to"))
        "/api/tenant/v1/calls/dial", "/api/tenant/v1/calls/status", "/api/tenant/v1/calls/hangup" -> {
            val c = calls[body.optString("call_token")] ?: throw Refused(404, "unknown call")
            when (path.substringAfterLast('/')) {
                "dial" -> { c.dials++; if (c.status == "created") c.status = "dialing" }
                "hangup" -> c.status = "ended"
                else -> when (c.status) {
                    "dialing" -> if (answers) c.status = "ringing"
                    "ringing" -> c.status = "active"
                }
            }
            JSONObject().put("status", c.status).put("label", LABELS[c.status])
        }
        else -> throw Refused(404, "no such path")
    }

    private fun seats() = conf.getJSONArray("seats").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun login(username: String, password: String): JSONObject {
        val seat = seats().find { username.isNotBlank() && it.getString("username") == username && it.getString("password") == password }
            ?: throw Refused(401, "wrong username or password")
        val token = UUID.randomUUID().toString()
        signedIn[token] = seat
        val info = JSONObject(seat.toString())
        info.remove("username"); info.remove("password")
        return JSONObject().put("token", token).put("seat", info)
    }

    private fun seatFor(token: String?): JSONObject =
        token?.let { signedIn[it] ?: conf.getJSONObject("app_tokens").optString(it).let { u -> seats().find { s -> s.getString("username") == u } } }
            ?: throw Refused(401, "unknown token")

    private fun grant(seat: JSONObject, to: String): JSONObject {
        if (to.isBlank()) throw Refused(400, "no number to call")
        val line = conf.getJSONObject("lines").getJSONObject(seat.getString("line"))
        val callToken = UUID.randomUUID().toString()
        calls[callToken] = PhoneCall(to)
        return JSONObject().put("call_token", callToken)
            .put("livekit_url", conf.getString("livekit_url"))
            .put("livekit_token", UUID.randomUUID().toString())
            .put("ice_servers", line.optJSONArray("ice_servers"))
            .put("public_reachable", line.optBoolean("public_reachable", true))
            .put("note", line.optString("note"))
            .put("caller", line.optString("caller"))
    }

    companion object {
        private val LABELS = mapOf("created" to "", "dialing" to "外呼中", "ringing" to "响铃中",
            "active" to "通话中", "ended" to "已结束", "hangup" to "对方已挂断")
    }
}
