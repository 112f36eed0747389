/*
 * Supplies the system ActivityManager when invoked, and returns null if the "activity" lookup
 * yields anything else, null included. invoke delegates to getActivityManager, and both advance
 * two counters held in the companion, so every instance shares them. The parity of those counters
 * picks the branches, and every write keeps sequenceIndex even.
 */
package com.zalmeza.android.fpjs_pro_internal

import android.app.ActivityManager
import android.content.Context

internal class ActivityManagerProvider(private val context: Context): ()-> ActivityManager? {
    override fun invoke(): ActivityManager? {
        val counter = sequenceIndex + 83
        sequenceValue = counter % 128
        val activityManager = getActivityManager()
        val current = sequenceIndex
        // Equals current + 1: for current 0, (0 or 1) shl 1 is 2 and 0 xor 1 is 1, which gives 1.
        val mixed = ((current or 1) shl 1) - (current xor 1)
        sequenceValue = mixed % 128
        return activityManager
    }

    fun getActivityManager(): ActivityManager? {
        val two = 2
        val zero = two % two
        val counter = sequenceIndex + 101
        sequenceValue = counter % 128
        val systemService = context.getSystemService("activity")
        if (systemService is ActivityManager) {
            var current = sequenceIndex
            val next = current + 15
            sequenceValue = next % 128
            val nextParity = next % two
            if (nextParity == zero) {
                32 / zero
            }
            current += 119
            sequenceValue = current % 128
            return systemService
        }
        val fallback = sequenceValue
        // Equals fallback + 121. With sequenceIndex 0, fallback is 101 and mixed is 222, stored as
        // 94, so the value stays even and null is returned.
        val mixed = ((fallback or 121) shl 1) - (fallback xor 121)
        sequenceIndex = mixed % 128
        if (mixed % two != zero) {
            throw NullPointerException()
        }
        return null
    }

    private companion object {
        // Counters driving the opaque branch checks
        private var sequenceValue = 1
        private var sequenceIndex = 0
    }
}
