/*
 * Runs one softphone call. begin() joins a LiveKit room with the CallGrant credentials, turns on
 * the microphone, asks the console to dial, then starts a two-second status poll and a dial
 * watchdog. grant must be set before begin(). Remote leave, room disconnect, a user hangup, the
 * watchdog timeout and an "ended" status all lead to finish(). The ended flag makes finish() run
 * once: it cancels the poller, watchdog and room-watch jobs, disconnects the room and posts ENDED
 * and onEnded.
 */
package com.telrara.liveline

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云呼(软电话)。
 *  - 复用 CallGrant 里的 LiveKit 凭据接入房间并开麦。
 *  - 外呼/状态/挂断走控制台接口(请求带 call_token)。
 *  - 状态与错误都经 listener 在主线程回调。
 */
class Call(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val listener: CallListener,
) {
    /**
     * Every listener callback is posted through this main-looper handler, so coroutines on any
     * dispatcher can report state; posts arrive in the order they were made.
     */
    private val main = Handler(Looper.getMainLooper())
    private var lkRoom: Room? = null
    private var poller: Job? = null
    private var watchdog: Job? = null
    private var roomWatch: Job? = null

    /**
     * Set on the first ParticipantConnected, so a participant leaving before any remote side
     * joined does not end the call.
     */
    @Volatile private var remoteJoined = false
    /**
     * Set by the poller on ringing, active or automation; the dial watchdog checks it before
     * redialing and before giving up.
     */
    @Volatile private var sawProgress = false
    @Volatile private var dialRetried = false
    /**
     * A one-way flag: once true, the poll loop exits, begin() skips dialing and finish() and
     * endByRemote() return at once.
     */
    internal var ended = false
    internal var grant: CallGrant? = null

    internal fun emitState(s: CallState, label: String) =
        main.post { listener.onState(s, label) }
    private fun emitError(m: String) =
        main.post { listener.onError(m) }

    // 取凭据/接通失败:报细错 + 立刻见终态(不只报错还卡拨号中)。
    internal fun failEarly(msg: String) {
        emitError(msg)
        // The error post above is queued first, so the listener sees the message before the ERROR
        // state and onEnded.
        main.post {
            listener.onState(CallState.ERROR, "失败")
            listener.onEnded()
        }
    }

    /** 把控制台回的 ice_servers(数组:urls/username/credential)转成 WebRTC IceServer。
     *  数组为空则返空列表;没有 urls 的条目跳过,空白的 username/credential 不设置。 */
    private fun parseIceServers(arr: JSONArray?): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val urls = ArrayList<String>()
            // urls may be a JSON array or a single string; any other type leaves the list empty
            // and the entry is skipped.
            when (val u = o.opt("urls")) {
                is JSONArray -> for (j in 0 until u.length()) urls.add(u.getString(j))
                is String -> urls.add(u)
            }
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // optString gives an empty string for a missing key, so absent fields are simply not
            // set.
            val un = o.optString("username"); if (un.isNotBlank()) b.setUsername(un)
            val cr = o.optString("credential"); if (cr.isNotBlank()) b.setPassword(cr)
            out.add(b.createIceServer())
        }
        return out
    }

    internal fun begin() {
        // failEarly returns Unit, so returning its result ends begin().
        val g = grant ?: return failEarly("无通话凭据")
        // 只有线路确认 LiveKit 对公网开放才真接通,否则直接失败(不连)
        if (!g.publicReachable) {
            // A non-blank note is appended in parentheses after the message.
            return failEarly("该线路 LiveKit 未对公网开放,软电话不可用" + if (g.note.isNotBlank()) "(${g.note})" else "")
        }
        emitState(CallState.CONNECTING, "接入中")
        scope.launch {
            try {
                val r = LiveKit.create(appContext)
                lkRoom = r
                // 有 ICE/TURN 时连同 RTC 配置(统一计划、持续收集)传给 connect,否则用默认选项。
                val ice = parseIceServers(g.iceServers)
                if (ice.isNotEmpty()) {
                    val rtc = PeerConnection.RTCConfiguration(ice).apply {
                        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                        iceTransportsType = PeerConnection.IceTransportsType.ALL
                    }
                    r.connect(g.livekitUrl, g.livekitToken, ConnectOptions(iceServers = ice, rtcConfig = rtc))
                } else {
                    r.connect(g.livekitUrl, g.livekitToken)
                }
                // hangup() can run finish() while connect is suspended; this check keeps that call
                // from dialing or opening the mic.
                if (ended) { r.disconnect(); return@launch }   // 接入中已挂断:断开,不再外呼
                r.localParticipant.setMicrophoneEnabled(true)
                main.post { listener.onConnected() }      // 已接通
                // The subscription starts before dialing so a fast remote join is not missed.
                watchRoom(r)                               // 拨出前先订阅房间事件

                // 发起外呼,再开始轮询状态与拨号看门狗。
                postToken("/api/tenant/v1/calls/dial")
                emitState(CallState.DIALING, "外呼中")
                startPolling()
                startDialWatchdog()
            } catch (e: Exception) {
                // 接入、外呼或开麦失败:断开房间,报错并见终态(已挂断则不再报)。
                if (ended) return@launch
                // ended is set first so a later finish() is a no-op and onEnded is posted only
                // once, by failEarly.
                ended = true; roomWatch?.cancel()
                try { lkRoom?.disconnect() } catch (_: Exception) {}
                lkRoom = null
                failEarly("接入失败: ${e.message}")
            }
        }
    }

    private fun startPolling() {
        poller = scope.launch {
            while (!ended) {
                // The delay comes first, so the first status request goes out two seconds after
                // the dial.
                delay(2000)
                try {
                    val r = postToken("/api/tenant/v1/calls/status")
                    // The label falls back to the raw status, and a blank one falls back to each
                    // branch's default text.
                    val label = r.optString("label", r.optString("status"))
                    when (r.optString("status")) {
                        "active", "automation" -> { sawProgress = true; emitState(CallState.ACTIVE, label.ifBlank { "通话中" }) }
                        "ended", "hangup" -> { finish(); break }
                        "ringing" -> { sawProgress = true; emitState(CallState.RINGING, label.ifBlank { "响铃中" }) }
                        else -> emitState(CallState.DIALING, label.ifBlank { "外呼中" })
                    }
                } catch (_: Exception) { /* 出错不中断,下轮再拉 */ }
            }
        }
    }

    // 9 秒后仍无进度(未响铃也未接通):重拨一次,再 13 秒还没 → 报错并自动结束。
    private fun startDialWatchdog() {
        watchdog = scope.launch {
            // No progress after 9 s triggers one redial; still none 13 s after that, 22 s in all,
            // ends the call.
            delay(9000)
            if (ended || sawProgress) return@launch
            dialRetried = true
            // A failed redial is ignored and the second wait still runs.
            try { postToken("/api/tenant/v1/calls/dial") } catch (_: Exception) {}
            emitState(CallState.DIALING, "外呼中(重试)")
            delay(13000)
            if (!ended && !sawProgress) {
                emitError("线路暂时无法接通(被叫未拨出),请重拨")
                finish()
            }
        }
    }

    private fun watchRoom(r: Room) {
        roomWatch = scope.launch {
            try {
                // A ParticipantDisconnected ends the call only once no remote participants are
                // left, so with two remote participants the first leaving keeps it open.
                r.events.events.collect { e ->
                    when (e) {
                        is RoomEvent.ParticipantConnected -> remoteJoined = true
                        is RoomEvent.ParticipantDisconnected ->
                            if (remoteJoined && r.remoteParticipants.isEmpty()) endByRemote()
                        is RoomEvent.Disconnected -> if (!ended) finish()
                        else -> {}
                    }
                }
            } catch (_: Exception) {}
        }
    }

    internal fun endByRemote() {
        if (ended) return
        // The listener sees ENDED twice: this label, then "已结束" from finish().
        emitState(CallState.ENDED, "对方已挂断")
        scope.launch {
            try { postToken("/api/tenant/v1/calls/hangup") } catch (_: Exception) {}
            finish()
        }
    }

    /**
     * Does nothing before the room exists or after finish() clears it.
     */
    fun setMuted(m: Boolean) { // true=静音
        val r = lkRoom ?: return
        scope.launch { try { r.localParticipant.setMicrophoneEnabled(!m) } catch (_: Exception) {} }
    }

    fun hangup() { // 主叫手动挂断
        // The hangup request is sent whatever the state; its failure still leads to finish().
        scope.launch {
            try { postToken("/api/tenant/v1/calls/hangup") } catch (_: Exception) {}
            finish()
        }
    }

    internal fun finish() {
        if (ended) return
        ended = true
        poller?.cancel(); watchdog?.cancel(); roomWatch?.cancel()
        // ended is already true, so a Disconnected event caused here will not call finish() again.
        try { lkRoom?.disconnect() } catch (_: Exception) {}
        lkRoom = null
        main.post { listener.onState(CallState.ENDED, "已结束"); listener.onEnded() }
    }

    /**
     * Sends {"call_token": …} to the console base URL plus path and throws when there is no grant.
     */
    private fun postToken(path: String): JSONObject {
        val g = grant ?: throw RuntimeException("no grant")
        return httpPostJson(g.consoleBaseUrl + path,
            JSONObject().put("call_token", g.callToken), null)
    }
}
