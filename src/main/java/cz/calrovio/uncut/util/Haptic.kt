/*
 * Turns a feedback kind into a vibration and plays it, doing nothing when the vibrator service or
 * the vibrator hardware is absent.
 */
package cz.calrovio.uncut.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

enum class HapticType { LIGHT, MEDIUM, SUCCESS, ERROR }

/** A short vibration whose strength and pattern tell the kind of feedback apart. */
fun Context.haptic(type: HapticType) {
    val vibrator = getSystemService(Vibrator::class.java) ?: return
    if (!vibrator.hasVibrator()) return
    val effect = when (type) {
        HapticType.LIGHT -> VibrationEffect.createOneShot(10, 60)
        HapticType.MEDIUM -> VibrationEffect.createOneShot(20, 140)
        // Waveform timings alternate off and on in milliseconds, so each pattern gives two pulses;
        // -1 plays it once without repeating.
        HapticType.SUCCESS -> VibrationEffect.createWaveform(longArrayOf(0, 15, 60, 25), -1)
        HapticType.ERROR -> VibrationEffect.createWaveform(longArrayOf(0, 40, 50, 40), -1)
    }
    vibrator.vibrate(effect)
}
