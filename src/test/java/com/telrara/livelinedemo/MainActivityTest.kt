/*
 * Starts MainActivity under Robolectric with ConsoleStub's url as the "console" extra. It then
 * uses the app as a person would, by setting text fields and calling performClick on the same ids
 * the activity uses. Sign-in and call progress finish after the click returns, so each check waits
 * with waitFor, which pumps the main looper. The microphone state is read from LiveKit.lastRoom's
 * local participant.
 */
package com.telrara.livelinedemo

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.telrara.liveline.waitFor
import console.ConsoleStub
import io.livekit.android.LiveKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the demo app against the console stand-in and uses it as a person would. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val console = ConsoleStub()
    /**
     * Built after console so that its url is known; setup() runs onCreate through onResume.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra("console", console.url)).setup().get()

    @After fun stop() = console.stop()

    private fun view(id: Int) = app.findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * performClick runs the click listener at once, so what a handler sets directly, such as the
     * digits or the mute label, can be read without waiting.
     */
    private fun tap(vararg ids: Int) = ids.forEach { view(it).performClick() }

    private fun signIn(pass: String) {
        app.findViewById<TextView>(R.id.loginUser).text = "ana"
        app.findViewById<TextView>(R.id.loginPass).text = pass
        tap(R.id.loginBtn)
    }

    @Test fun `a wrong password shows the console's refusal`() {
        signIn("nope")
        waitFor { text(R.id.loginError).isNotEmpty() }
        assertEquals("wrong username or password", text(R.id.loginError))
        assertFalse(shown(R.id.dialPanel))
    }

    @Test fun `signs in, dials, calls, mutes, ends and logs out`() {
        signIn("lima2024")
        waitFor { shown(R.id.dialPanel) }
        assertFalse(shown(R.id.loginPanel))
        assertEquals("Ana Quispe" to "A-07 · Perú", text(R.id.seatName) to text(R.id.seatSub))
        assertEquals(BuildConfig.DIAL_CC_LABEL, text(R.id.ccPrefix))

        tap(R.id.callBtn)
        // Calling with no digits shows only the hint and opens no call panel.
        assertEquals("请先输入号码", text(R.id.dialHint))
        // 9, 8, 8, then delete leaves "98"; then 7 down to 1 gives "987654321".
        tap(R.id.k9, R.id.k8, R.id.k8, R.id.kDel, R.id.k7, R.id.k6, R.id.k5, R.id.k4, R.id.k3, R.id.k2, R.id.k1)
        assertEquals("987654321", text(R.id.numDisplay))

        tap(R.id.callBtn)
        assertTrue(shown(R.id.callPanel))
        assertEquals("+51 98****321", text(R.id.callNumber))
        assertEquals("🇵🇪 Perú lima", "${text(R.id.callFlag)} ${text(R.id.callCountry)} ${text(R.id.callLine)}")
        waitFor { text(R.id.callStatus) == "响铃中" }
        waitFor { text(R.id.callStatus) == "通话中" }
        // The first tick runs within a second of ACTIVE, so the timer still reads zero.
        assertEquals("00:00", text(R.id.callTimer))
        assertEquals("51987654321", console.calls.values.single().to)

        val mic = LiveKit.lastRoom!!.localParticipant
        tap(R.id.muteBtn)
        // The label changes inside the click, while the room's microphone state is polled, since
        // it changes later.
        assertEquals("已静音", text(R.id.muteLabel))
        waitFor { !mic.microphoneEnabled }
        tap(R.id.muteBtn)
        waitFor { mic.microphoneEnabled }

        tap(R.id.endBtn)
        // endBtn only asks for a hangup; the dial pad comes back through onEnded.
        waitFor { shown(R.id.dialPanel) }
        assertFalse(shown(R.id.callPanel))
        assertEquals("ended", console.calls.values.single().status)

        tap(R.id.logoutBtn)
        assertTrue(shown(R.id.loginPanel) && !shown(R.id.dialPanel))
    }
}
