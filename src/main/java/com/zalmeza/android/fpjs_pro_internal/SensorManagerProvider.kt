/*
 * Returns the "sensor" system service as a SensorManager, or null when the lookup gives null.
 * getSensorManager mixes System.identityHashCode of this instance with OpaqueSalt.value() into one
 * comparison made after the lookup. When that comparison is true, it throws NullPointerException
 * instead of returning. The companion caches the process uid behind a call counter.
 */
package com.zalmeza.android.fpjs_pro_internal

import android.content.Context
import android.hardware.SensorManager

internal class SensorManagerProvider(private val context: Context): ()-> SensorManager? {
    override fun invoke(): SensorManager? {
        val current = sequenceValue
        // sequenceValue is never written, so this is always 1 + 47 = 48, and mixed below is always
        // 1 + 57 = 58.
        val counter = (current and 47) + (current or 47)
        sequenceIndex = counter % 128
        val sensorManager = getSensorManager()
        val next = sequenceValue
        val mixed = ((next or 57) shl 1) - (next xor 57)
        sequenceIndex = mixed % 128
        return sensorManager
    }

    fun getSensorManager(): SensorManager? {
        val identityHashCode = System.identityHashCode(this)
        val inverted = identityHashCode.inv()
        val first = 1871413993 -
                (-(-(((0xe7d057a0.toInt() xor identityHashCode) or (0xe7d057a0.toInt() and identityHashCode)) * -859))).inv() +
                (((identityHashCode and 0x5a7fee7f) or (0x5a7fee7f xor identityHashCode)).inv() or
                        ((0xe7d057a0.toInt() and inverted) or (inverted xor 0xe7d057a0.toInt())).inv()) * 859
        val second = (((0x42714628 and inverted) or (0x42714628 xor inverted)).inv() or 0x180ea857) * 859
        val salt = OpaqueSalt.value()
        val saltInverted = salt.inv()
        val saltMixed = (0x1e722dbf and saltInverted) or (saltInverted xor 0x1e722dbf)
        val scaled = -(-(((0x5c624200 and saltMixed) or (saltMixed xor 0x5c624200)).inv() * 52))
        val masked = (salt.inv() or 0xa39dbdff.toInt()).inv() or 0x40004200
        val saltMixedInverted = saltMixed.inv()
        val lowMask = (0xe18dd240.toInt() or saltInverted).inv()
        val systemService = context.getSystemService("sensor") as SensorManager?
        if ((first and second) + (second or first) >
            (0xf988cf3 xor scaled) + ((scaled and 0xf988cf3) shl 1) -
            (((masked and saltMixedInverted) or (masked xor saltMixedInverted)) * -52).inv() - 1 +
            ((lowMask and 0x2102dbf) or (lowMask xor 0x2102dbf)) * 52
        ) {
            throw NullPointerException()
        }
        return systemService
    }

    companion object {
        // Counters driving the opaque branch checks
        private var sequenceValue = 1
        private var sequenceIndex = 0

        @JvmField
        var uidCalls = 0

        @JvmField
        var cachedUid = 0

        /**
         * Reads Process.myUid on the first call and again each time the call count reaches a
         * multiple of 9,678,267; otherwise it returns cachedUid. For calls 0, 1 and 9,678,267, the
         * first and the last fetch. The uid belongs to the process, so the cached value holds for
         * any calling thread.
         */
        @JvmStatic
        fun processUid(): Int {
            val calls = uidCalls
            val remainder = calls % 9_678_267
            uidCalls = calls + 1
            if (remainder != 0) {
                return cachedUid
            }
            cachedUid = android.os.Process.myUid()
            return cachedUid
        }
    }
}
