/*
 * Reads a string identifier through the reader and context that IdentifierSource derives from the
 * injected source. It fails with IdentifierUnavailableException when
 * IdentifierAccess.isAvailable() is false. Each write keeps sequenceValue odd and sequenceIndex
 * even. So readIdentifier takes its reading branch, and neither counter check that throws
 * NullPointerException fires.
 */
package com.zalmeza.android.fpjs_pro_internal

internal class IdentifierProvider(private val identifier: IdentifierSource): ()-> String {
    override fun invoke(): String {
        val two = 2
        val zero = two % two
        val current = sequenceValue
        val counter = ((current or 83) shl 1) - (current xor 83)
        sequenceIndex = counter % 128
        val parity = counter % two
        val readIdentifier = readIdentifier()
        val next = sequenceValue
        val mixed = ((next or 13) shl 1) - (next xor 13)
        sequenceIndex = mixed % 128
        if (mixed % two != zero) {
            throw NullPointerException()
        }
        return readIdentifier
    }

    fun readIdentifier(): String {
        val two = 2
        val zero = two % two
        val current = sequenceIndex
        val counter = (current xor 57) + ((current and 57) shl 1)
        sequenceValue = counter % 128
        val parity = counter % two
        val source = identifier
        // With sequenceIndex 84, counter is 141, which is odd, so this branch runs. Because
        // sequenceIndex is always even, this is always the path taken.
        if (parity != zero) {
            val reader = IdentifierSource.readerOf(source)
            val context = IdentifierSource.contextOf(identifier)
            if (!IdentifierAccess.isAvailable()) {
                throw IdentifierUnavailableException()
            }
            // The !! turns a null result into NullPointerException instead of returning it.
            val result = reader.read(context)!!
            val next = sequenceIndex + 9
            sequenceValue = next % 128
            if (next % two == zero) {
                throw NullPointerException()
            }
            return result
        }
        IdentifierSource.readerOf(source)
        IdentifierSource.contextOf(identifier)
        IdentifierAccess.isAvailable()
        throw NullPointerException()
    }

    private companion object {
        // Counters driving the opaque branch checks
        private var sequenceValue = 1
        private var sequenceIndex = 0
    }
}
