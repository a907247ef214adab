package com.sylazo.vpn.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.CountDownTimer
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Session timer: counts down "extra_max_minutes_duration" minutes, sends the time left (mm:ss) with
 * ACTION_UPDATE_TIMER every second and ACTION_END_TIME at the end; ACTION_STOP_TIMER stops it.
 */
class TimerService : Service() {

    private var countDownTimer: CountDownTimer? = null

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            countDownTimer?.cancel()
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter("com.sylazo.vpn.ACTION_STOP_TIMER"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val minutes = intent?.getLongExtra("extra_max_minutes_duration", 0L) ?: 0L
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(minutes * 60_000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished + 999L) / 1000L
                sendBroadcast(
                    Intent("com.sylazo.vpn.ACTION_UPDATE_TIMER")
                        .setPackage(packageName)
                        .putExtra("extra_timer_value", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60))
                )
            }

            override fun onFinish() {
                sendBroadcast(Intent("com.sylazo.vpn.ACTION_END_TIME").setPackage(packageName))
                stopSelf()
            }
        }.start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
