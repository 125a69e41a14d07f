/*
 * Tests the liveline library against ConsoleStub, a local HTTP console, and the LiveKit room
 * classes under Robolectric. Each test starts a call through LiveLine.call or LiveLineSession and
 * then pumps the main looper with waitFor until a callback has set a flag. The shared listener
 * records every state and label in log, error messages in errors, and the connected and ended
 * flags. Tests that need the media side reach the room through LiveKit.lastRoom: they read its ICE
 * servers and microphone, or act as the far side. The @After method stops the console so that its
 * port is freed.
 */
package com.telrara.liveline

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import console.ConsoleStub
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs what is posted to the main thread until [done] holds, for at most [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    // Wall-clock deadline; seconds is in whole seconds, so waitFor(30) allows 30000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Runs tasks posted to the main thread first, so done() can see results that the library
        // delivers there.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Throws IllegalStateException("timed out") once past the deadline. The check comes after
        // done(), so a condition met on the last pass still succeeds.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep lets HTTP and coroutine threads make progress between passes.
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveLineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance per test, so each test gets its own console, port and calls
     * map.
     */
    private val console = ConsoleStub()
    private val log = mutableListOf<Pair<CallState, String>>()
    private val errors = mutableListOf<String>()
    private var connected = false
    private var ended = false
    private val listener = object : CallListener {
        override fun onState(state: CallState, label: String) { log += state to label }
        override fun onConnected() { connected = true }
        override fun onEnded() { ended = true }
        override fun onError(message: String) { errors += message }
    }
    /**
     * Drops repeats but keeps first-seen order; for example, CONNECTING, DIALING, DIALING, RINGING
     * gives CONNECTING, DIALING, RINGING.
     */
    private val states get() = log.map { it.first }.distinct()

    @After fun stop() = console.stop()

    /**
     * Signs in directly against the console and returns the app token that /api/app/call expects
     * as a Bearer token.
     */
    private fun login(user: String = "ana", pass: String = "lima2024") = httpPostJson("${console.url}/api/app/login",
        JSONObject().put("username", user).put("password", pass), null).getString("token")

    private fun humanCall(token: String = login()): Call {
        // Fetches a call grant for the number. fromResponse turns the JSON into a CallGrant, and
        // the listener's method references record the outcome as the other tests do.
        val grant = httpPostJson("${console.url}/api/app/call", JSONObject().put("to", "51987654321"), token)
        return LiveLine.call(ctx, CallGrant.fromResponse(console.url, grant),
            listener::onState, listener::onConnected, listener::onEnded, listener::onError)
    }

    @Test fun `agentLogin gives the seat and token on the main thread, or the console's refusal`() {
        var seat: SeatInfo? = null
        var onMain = false
        var token = ""
        var refusal = ""
        val session = LiveLineSession(ctx)
        session.agentLogin(console.url, "ana", "lima2024", { s, t ->
            seat = s; token = t; onMain = Looper.myLooper() == Looper.getMainLooper()
        })
        // Both sign-ins are in flight together; the waitFor below holds until each has answered.
        session.agentLogin(console.url, "ana", "nope", { _, _ -> }, { refusal = it })
        waitFor { seat != null && refusal.isNotEmpty() }
        assertEquals(SeatInfo("Ana Quispe", "A-07", "PE", "Perú", "🇵🇪", "lima"), seat)
        assertTrue(onMain && token.isNotBlank())
        assertEquals("wrong username or password", refusal)
    }

    @Test fun `an agent call dials, rings, goes active and hangs up`() {
        val call = LiveLine.call(ctx, console.url + "/", "ana", "lima2024", "51987654321",
            listener::onState, listener::onConnected, listener::onEnded, listener::onError)
        waitFor { CallState.ACTIVE in states }
        // The exact order in which the states first appeared, from the first connection to an
        // answered call.
        assertEquals(listOf(CallState.CONNECTING, CallState.DIALING, CallState.RINGING, CallState.ACTIVE), states)
        assertTrue(connected)
        call.hangup()
        waitFor { ended }
        assertEquals(CallState.ENDED to "已结束", log.last())
        // The hangup reached the console, which marks a call "ended" only on its hangup path.
        assertEquals("ended", console.calls.values.single().status)
    }

    @Test fun `startCallWithToken calls the number with the token from agentLogin`() {
        // The trailing slash on the console url must still give a working call.
        val call = LiveLineSession(ctx).startCallWithToken(console.url + "/", login(), "51987654321", listener)
        waitFor { CallState.DIALING in states }
        // The console received the number exactly as passed, with nothing added.
        assertEquals("51987654321", console.calls.values.single().to)
        call.hangup()
        waitFor { ended }
    }

    @Test fun `a grant's ice servers reach the room, and an unreachable line joins none`() {
        val call = humanCall()
        waitFor { connected }
        // Room.connect stores the options it receives, so these are the ICE servers that liveline
        // built from ana's grant.
        val ice = LiveKit.lastRoom!!.options!!.iceServers!!
        assertEquals(listOf(listOf("stun:stun.console.example:3478"), listOf("turn:turn.console.example:3478")), ice.map { it.urls })
        assertEquals("lima" to "s3cret", ice[1].username to ice[1].password)
        call.hangup()
        waitFor { ended }

        // Cleared so that assertNull below proves no room was created for luis's line.
        LiveKit.lastRoom = null
        log.clear(); ended = false
        humanCall(login("luis", "cusco2024"))
        waitFor { ended }
        // luis's grant marks the line as unreachable from outside, so the call ends with this
        // error and never creates a room.
        assertEquals(listOf("该线路 LiveKit 未对公网开放,软电话不可用(仅内网)"), errors)
        assertEquals(CallState.ERROR, log.last().first)
        assertNull(LiveKit.lastRoom)
    }

    @Test fun `setMuted turns the room's microphone off and on`() {
        val call = humanCall()
        waitFor { connected }
        val mic = LiveKit.lastRoom!!.localParticipant
        assertTrue(mic.microphoneEnabled)
        call.setMuted(true)
        waitFor { !mic.microphoneEnabled }
        call.setMuted(false)
        waitFor { mic.microphoneEnabled }
        call.hangup()
        waitFor { ended }
    }

    @Test fun `the far side leaving the room ends the call`() {
        humanCall()
        waitFor { CallState.DIALING in states }
        val room = LiveKit.lastRoom!!
        // A MutableSharedFlow with no subscriber drops what tryEmit sends, so the far side may
        // join only after liveline is collecting events.
        waitFor { room.events.events.subscriptionCount.value > 0 }
        room.remoteJoin("phone")
        room.remoteLeave("phone")
        waitFor { ended }
        // The far side leaving first gives the "hung up by the other party" label; the final entry
        // is the library's own ENDED label.
        assertTrue(CallState.ENDED to "对方已挂断" in log)
        assertEquals(CallState.ENDED to "已结束", log.last())
        assertEquals("ended", console.calls.values.single().status)
    }

    @Test fun `the phone hanging up ends the call`() {
        humanCall()
        waitFor { CallState.ACTIVE in states }
        // The console's next status answer for this number says "hangup".
        console.phoneHangsUp("51987654321")
        waitFor { ended }
        assertEquals(CallState.ENDED to "已结束", log.last())
    }

    @Test fun `a dial the console refuses, or a hangup while connecting, leaves the room`() {
        // The grant's call token is unknown to the console, so the dial request gets a 404 with
        // "unknown call".
        LiveLine.call(ctx, CallGrant(console.url, "no-such-call", "wss://lk.example", "lk", null),
            listener::onState, listener::onConnected, listener::onEnded, listener::onError)
        waitFor { ended }
        assertEquals(listOf("接入失败: unknown call"), errors)
        assertEquals(CallState.ERROR, log.last().first)
        // After the refused dial, the room the library joined has been disconnected again.
        assertEquals(Room.State.DISCONNECTED, LiveKit.lastRoom!!.state)

        ended = false
        humanCall().hangup()
        waitFor { ended }
        // Gives a connect that was still under way, with its 200 ms delay, time to finish, so the
        // check below catches a room reconnecting after the hangup.
        Thread.sleep(500)
        assertEquals(Room.State.DISCONNECTED, LiveKit.lastRoom!!.state)
        // No dial was sent, because the hangup came during connecting.
        assertEquals(0, console.calls.values.last().dials)
    }

    @Test fun `a number that never answers is redialled once, then fails`() {
        // Keeps every call at "dialing", so the phone never rings.
        console.answers = false
        val start = System.currentTimeMillis()
        humanCall()
        waitFor(30) { ended }
        // More than 21 s passed and the console counted two dials: one redial, then failure.
        assertTrue(System.currentTimeMillis() - start > 21000)
        assertEquals(2, console.calls.values.single().dials)
        assertEquals(listOf("线路暂时无法接通(被叫未拨出),请重拨"), errors)
        assertEquals(CallState.ENDED to "已结束", log.last())
    }

    @Test fun `fromResponse trims the base url and falls back`() {
        // Trailing slashes are trimmed. A missing call_token or livekit_url gives "", the plain
        // token serves as the LiveKit token, and ICE servers are null.
        assertEquals(CallGrant("https://c.example", "", "", "lk", null),
            CallGrant.fromResponse("https://c.example//", JSONObject().put("token", "lk")))
        // When livekit_token is present it wins over token, and public_reachable is read as given.
        val g = CallGrant.fromResponse("", JSONObject().put("token", "lk").put("livekit_token", "lk2").put("public_reachable", false))
        assertEquals("lk2" to false, g.livekitToken to g.publicReachable)
    }

    @Test fun `maskPhone keeps the digits and hides the middle four`() {
        // Non-digits are dropped before masking. Ten digits 5551234567 keep three at each end:
        // 555****567.
        assertEquals("555****567", maskPhone("555-123-4567"))
        // A four-digit number comes back with no mask.
        assertEquals("1234", maskPhone("12-34"))
        // Input with no digits gives an empty string.
        assertEquals("", maskPhone("n/a"))
    }

    @Test fun `httpPostJson reads errors from detail, status code or body`() {
        // Port 0 takes any free port; the real one is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/detail" -> 400 to """{"detail":"no seat"}"""
                "/json" -> 503 to "{}"
                "/empty" -> 200 to ""
                else -> 502 to "<html>bad gateway</html>"
            }
            // A length of -1 tells HttpServer the response has no body.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Returns "" when the request succeeds, or else the RuntimeException's message.
        fun error(path: String) = try { httpPostJson(base + path, JSONObject(), "t"); "" } catch (e: RuntimeException) { e.message }
        assertEquals("no seat", error("/detail"))
        // A JSON error without detail gives only "HTTP" and the code.
        assertEquals("HTTP 503", error("/json"))
        // A body that is not JSON is appended to the status code.
        assertEquals("HTTP 502: <html>bad gateway</html>", error("/html"))
        // An empty 200 body yields an empty JSONObject rather than an error.
        assertEquals(0, httpPostJson("$base/empty", JSONObject(), null).length())
        server.stop(0)
    }
}
