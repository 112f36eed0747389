/*
 * Returns the "input" system service cast to InputManager, or null when the lookup gives null; any
 * other non-null type fails the cast with ClassCastException. invoke wraps getInputManager with
 * counter checks. getInputManager folds System.identityHashCode and OpaqueSeed.value() into one
 * comparison, made after the service is already fetched. The companion also caches the calling
 * thread id behind a call counter.
 */
package com.zalmeza.android.fpjs_pro_internal

import android.content.Context
import android.hardware.input.InputManager

internal class InputManagerProvider(private val context: Context): ()-> InputManager? {
    override fun invoke(): InputManager? {
        val two = 2
        val zero = two % two
        val current = sequenceState
        // sequenceState is only ever read, so counter is always 1 + 111 = 112, which is even, and
        // getInputManager is called once below; mixed is always 1 + 69 = 70.
        val counter = ((current or 111) shl 1) - (current xor 111)
        sequenceIndex = counter % 128
        if (counter % two != zero) {
            getInputManager()
            throw NullPointerException()
        }
        val inputManager = getInputManager()
        val next = sequenceState
        val mixed = (next xor 69) + ((next and 69) shl 1)
        sequenceIndex = mixed % 128
        if (mixed % two != zero) {
            57 / zero
        }
        return inputManager
    }

    fun getInputManager(): InputManager? {
        val two = 2
        val zero = two % two
        val identityHashCode = System.identityHashCode(this)
        val inverted = identityHashCode.inv()
        val first = -(-((((inverted and 0xf4556fc9.toInt()) or (0xf4556fc9.toInt() xor inverted)).inv() or 0x7d5eaeff) * 519))
        val firstMixed = (0xb74a1ac2.toInt() xor first) + ((first and 0xb74a1ac2.toInt()) shl 1)
        val widened = identityHashCode.inv() or 0xf4556fc9.toInt()
        val second = (((widened and 0x7d5eaeff) or (widened xor 0x7d5eaeff)).inv() or
                ((0x7ffebeff and identityHashCode) or (0x7ffebeff xor identityHashCode)).inv()) * -519
        val sum = (firstMixed and second) + (second or firstMixed)
        val outside = (identityHashCode or 0x7d5eaeff).inv()
        val third = -(-(((outside and 0xbaa9036) or (0xbaa9036 xor outside)) * 519))
        val seed = OpaqueSeed.value()
        val seedInverted = seed.inv()
        val seedLow = ((seedInverted and 0xa675beeb.toInt()) or (0xa675beeb.toInt() xor seedInverted)).inv()
        val seedHigh = ((0xd0514aa9.toInt() xor seed) or (0xd0514aa9.toInt() and seed)).inv()
        val seedRest = ((0xa675beeb.toInt() xor seed) or (0xa675beeb.toInt() and seed)).inv()
        val seedInvertedAgain = seed.inv()
        val seedTail = ((seedInvertedAgain and 0xd0514aa9.toInt()) or (seedInvertedAgain xor 0xd0514aa9.toInt())).inv()
        // The service is looked up before the comparison below, which depends only on the identity
        // hash of this instance and on OpaqueSeed.value().
        val systemService = context.getSystemService("input") as InputManager?
        if ((sum and third) + (third or sum) >
            -1430060069 + ((seedLow and seedHigh) or (seedLow xor seedHigh)) * 333 -
            (-(-(((seedTail and seedRest) or (seedRest xor seedTail)) * 333))).inv() - 1
        ) {
            73 / zero
        }
        return systemService
    }

    companion object {
        // Counters driving the opaque branch checks
        private var sequenceIndex = 0
        private var sequenceState = 1

        @JvmField
        var threadIdCalls = 0

        @JvmField
        var cachedThreadId = 0

        /**
         * Refreshes from Process.myTid only when the running count is a multiple of 5,687,299:
         * call 0 fetches, calls 1 to 5,687,298 return the cache, and call 5,687,299 fetches again.
         * The cache is one field, so a call on another thread returns whatever id the last refresh
         * stored. Once threadIdCalls passes Int.MAX_VALUE it wraps negative, and refreshes still
         * happen on multiples.
         */
        @JvmStatic
        fun threadId(): Int {
            val calls = threadIdCalls
            val remainder = calls % 5_687_299
            threadIdCalls = calls + 1
            if (remainder != 0) {
                return cachedThreadId
            }
            cachedThreadId = android.os.Process.myTid()
            return cachedThreadId
        }
    }
}
