/*
 * Turns the disconnected screen's back and share taps into one-shot LiveData events. They are
 * exposed as read-only LiveData, so only onBack and onShare can fire them.
 */
package app.main

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.sylazo.vpn.util.SingleLiveEvent
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Backs the disconnected screen. Its two buttons call onBack and onShare through the binding; the
 * activity observes the matching events. prefs is the default store the screen reads the saved
 * configuration from.
 */
@HiltViewModel
class DisconnectedViewModel @Inject constructor(val prefs: SharedPreferences) : ViewModel() {

    /**
     * Each event is only ever set to true, so an observer acts on the delivery itself and not on
     * the value.
     */
    private val goBack = SingleLiveEvent<Boolean>()
    private val share = SingleLiveEvent<Boolean>()

    val goBackEvent: LiveData<Boolean> get() = goBack
    val shareEvent: LiveData<Boolean> get() = share

    fun onBack() {
        goBack.value = true
    }

    fun onShare() {
        share.value = true
    }
}
