/*
 * Hands out the context's ContentResolver on each invoke, through getContentResolver. All
 * instances share the companion counters. Every write leaves sequenceValue even and sequenceIndex
 * odd, which keeps both parity checks on the normal return path.
 */
package com.zalmeza.android.fpjs_pro_internal

import android.content.ContentResolver
import android.content.Context

internal class ContentResolverProvider(private val context: Context): ()-> ContentResolver {
    override fun invoke(): ContentResolver {
        val two = 2
        val zero = two % two
        val counter = sequenceValue + 49
        sequenceIndex = counter % 128
        val contentResolver = getContentResolver()
        val current = sequenceValue
        val mixed = (current xor 97) + ((current and 97) shl 1)
        sequenceIndex = mixed % 128
        if (mixed % two == zero) {
            72 / zero
        }
        return contentResolver
    }

    fun getContentResolver(): ContentResolver {
        val two = 2
        val zero = two % two
        val current = sequenceIndex
        // (a and b) + (a or b) is a + b, so counter is sequenceIndex + 97. With sequenceIndex 1 it
        // is 98, which is even, so the resolver is fetched below.
        val counter = (current and 97) + (current or 97)
        sequenceValue = counter % 128
        val parity = counter % two
        if (parity != zero) {
            context.getContentResolver()!!
            throw NullPointerException()
        }
        val contentResolver = context.getContentResolver()!!
        val next = sequenceValue
        val mixed = (next xor 35) + ((next and 35) shl 1)
        sequenceIndex = mixed % 128
        return contentResolver
    }

    private companion object {
        // Counters driving the opaque branch checks
        private var sequenceIndex = 1
        private var sequenceValue = 0
    }
}
