/*
 * Runs a softphone screen in three stages: sign in, dial pad, then a call in progress. Each stage
 * is a set of ids passed to show(), which makes exactly those views in panels visible and hides
 * the others. Sign-in goes through LiveLineSession.agentLogin and keeps the returned seat and
 * token. dial() later passes that token to startCallWithToken. The call listener writes status
 * text and starts a once-per-second timer on the first ACTIVE state. Its onEnded stops the timer,
 * clears call and returns to the dial pad. The click handlers and the listener callbacks share the
 * fields below.
 */
package com.telrara.livelinedemo

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.telrara.liveline.Call
import com.telrara.liveline.CallListener
import com.telrara.liveline.CallState
import com.telrara.liveline.LiveLineSession
import com.telrara.liveline.SeatInfo
import com.telrara.liveline.maskPhone

/**
 * 演示话机:坐席登录 → 拨号盘 → 云呼。
 * 控制台地址取 intent 的 "console",缺省为 BuildConfig.DEFAULT_CONSOLE。
 */
class MainActivity : Activity() {
    /**
     * Main-looper handler; tick reposts itself here, and onEnded removes it.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var session: LiveLineSession
    private lateinit var console: String
    private var seat: SeatInfo? = null
    /**
     * Empty until a sign-in succeeds; logout empties it again, and dial() sends it as the call's
     * credential.
     */
    private var token = ""
    private var digits = ""
    private var call: Call? = null
    private var muted = false
    /**
     * Clock reading from the first ACTIVE state, and 0 while no timer runs; onState tests it so
     * that tick is posted only once per call.
     */
    private var activeSince = 0L

    /**
     * The only views show() touches; a view missing from this list keeps whatever visibility the
     * layout gave it.
     */
    private val panels =
        intArrayOf(R.id.loginPanel, R.id.seatName, R.id.seatSub, R.id.logoutBtn, R.id.dialPanel, R.id.callPanel)
    private val tick = object : Runnable {
        override fun run() {
            // Seconds since the call went active, shown as mm:ss. For example, 125 s gives 125/60
            // = 2 and 125%60 = 5, so "02:05".
            val s = (SystemClock.elapsedRealtime() - activeSince) / 1000
            text(R.id.callTimer).text = "%02d:%02d".format(s / 60, s % 60)
            // Reposts itself every second until removeCallbacks in onEnded stops the chain.
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
        session = LiveLineSession(this)
        console = intent.getStringExtra("console") ?: BuildConfig.DEFAULT_CONSOLE
        text(R.id.ccPrefix).text = BuildConfig.DIAL_CC_LABEL
        val keys = intArrayOf(R.id.k0, R.id.k1, R.id.k2, R.id.k3, R.id.k4, R.id.k5, R.id.k6, R.id.k7, R.id.k8, R.id.k9)
        // The index in keys is the digit itself, so keys must stay in k0..k9 order; tapping k7
        // appends "7".
        keys.forEachIndexed { d, id -> onClick(id) { setDigits(digits + d) } }
        onClick(R.id.kDel) { setDigits(digits.dropLast(1)) }
        onClick(R.id.loginBtn) { login() }
        // Clears only seat and token, so the digits typed stay on the pad for the next sign-in.
        onClick(R.id.logoutBtn) { seat = null; token = ""; show(R.id.loginPanel) }
        onClick(R.id.callBtn) { dial() }
        onClick(R.id.muteBtn) { setMuted(!muted) }
        // Does nothing when no call is held; the screen changes only when the library reports
        // onEnded.
        onClick(R.id.endBtn) { call?.hangup() }
        show(R.id.loginPanel)
    }

    private fun login() {
        text(R.id.loginError).text = ""
        // Each sign-in clears the previous error first. onOk stores seat and token before showing
        // the pad, because dial() returns early while seat is null.
        session.agentLogin(console, text(R.id.loginUser).text.toString(), text(R.id.loginPass).text.toString(),
            onOk = { info, t ->
                seat = info; token = t
                text(R.id.seatName).text = info.name
                text(R.id.seatSub).text = "${info.seatNo} · ${info.countryName}"
                showDialPad()
            },
            onError = { text(R.id.loginError).text = it })
    }

    private fun dial() {
        // Without a signed-in seat, the call button does nothing.
        val s = seat ?: return
        if (digits.isEmpty()) { text(R.id.dialHint).text = "请先输入号码"; return }
        // Only the masked digits are shown, for example "+51 98****321" for 987654321; the number
        // sent below stays unmasked.
        text(R.id.callNumber).text = "${BuildConfig.DIAL_CC_LABEL} ${maskPhone(digits)}"
        text(R.id.callCountry).text = s.countryName
        text(R.id.callFlag).text = s.flag
        text(R.id.callLine).text = s.line
        text(R.id.callTimer).text = "00:00"
        // Resets the mute flag and its label so that a new call starts with the microphone on.
        setMuted(false)
        show(R.id.seatName, R.id.seatSub, R.id.callPanel)
        // The full number is the country code plus the typed digits; in the tests "51" plus
        // "987654321" reaches the console as "51987654321".
        call = session.startCallWithToken(console, token, BuildConfig.DIAL_CC + digits, object : CallListener {
            override fun onState(state: CallState, label: String) {
                text(R.id.callStatus).text = label
                // A repeated ACTIVE state would otherwise post a second tick chain, making the
                // timer update twice a second.
                if (state == CallState.ACTIVE && activeSince == 0L) {
                    activeSince = SystemClock.elapsedRealtime()
                    main.post(tick)
                }
            }

            override fun onEnded() {
                main.removeCallbacks(tick)
                // Reset to 0 so that the next call's timer counts from its own ACTIVE state.
                activeSince = 0L
                call = null
                showDialPad()
            }

            override fun onError(message: String) {
                // Also written to the dial pad hint, so the message stays visible after the screen
                // returns to the pad.
                text(R.id.callStatus).text = message
                text(R.id.dialHint).text = message
            }
        })
    }

    private fun setMuted(m: Boolean) {
        muted = m
        // The flag and label change even when no call exists; dial() relies on this to reset them.
        call?.setMuted(m)
        text(R.id.muteLabel).text = if (m) "已静音" else "麦克风开"
    }

    private fun setDigits(d: String) {
        digits = d
        text(R.id.numDisplay).text = d
    }

    private fun showDialPad() = show(R.id.seatName, R.id.seatSub, R.id.logoutBtn, R.id.dialPanel)

    /**
     * Visible means the id is among the arguments; with no arguments, every panel is hidden.
     */
    private fun show(vararg ids: Int) =
        panels.forEach { findViewById<View>(it).visibility = if (it in ids) View.VISIBLE else View.GONE }

    private fun text(id: Int) = findViewById<TextView>(id)

    private fun onClick(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }
}
