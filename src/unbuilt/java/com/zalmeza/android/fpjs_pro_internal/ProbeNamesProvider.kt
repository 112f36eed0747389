/*
 * Produces the names of 177 fixed Probe entries, in declaration order, as a new list on each call.
 * invoke forwards to getProbeNames, and both update counters held in this singleton object, which
 * every caller shares. sequenceValue is never reassigned, so the values derived from it are the
 * same on every call and each parity check takes the same side.
 */
package com.zalmeza.android.fpjs_pro_internal

internal object ProbeNamesProvider: ()-> List<String> {
    override fun invoke(): List<String> {
        val two = 2
        val zero = two % two
        val current = sequenceValue
        // Equals sequenceValue + 57, so with sequenceValue fixed at 0 this stores 57; next below
        // is 91, which is odd.
        val counter = (current xor 57) + ((current and 57) shl 1)
        sequenceIndex = counter % 128
        val parity = counter % two
        val probeNames = getProbeNames()
        val next = sequenceValue + 91
        sequenceIndex = next % 128
        if (next % two == zero) {
            81 / zero
        }
        return probeNames
    }

    fun getProbeNames(): List<String> {
        val two = 2
        val zero = two % two
        // This order fixes the order of the returned names. The list is rebuilt on each call, and
        // duplicate names are kept, since nothing below filters them.
        val probes = listOf<Probe>(
            Probe.Entry001, Probe.Entry002, Probe.Entry003, Probe.Entry004, Probe.Entry005, Probe.Entry006,
            Probe.Entry007, Probe.Entry008, Probe.Entry009, Probe.Entry010, Probe.Entry011, Probe.Entry012,
            Probe.Entry013, Probe.Entry014, Probe.Entry015, Probe.Entry016, Probe.Entry017, Probe.Entry018,
            Probe.Entry019, Probe.Entry020, Probe.Entry021, Probe.Entry022, Probe.Entry023, Probe.Entry024,
            Probe.Entry025, Probe.Entry026, Probe.Entry027, Probe.Entry028, Probe.Entry029, Probe.Entry030,
            Probe.Entry031, Probe.Entry032, Probe.Entry033, Probe.Entry034, Probe.Entry035, Probe.Entry036,
            Probe.Entry037, Probe.Entry038, Probe.Entry039, Probe.Entry040, Probe.Entry041, Probe.Entry042,
            Probe.Entry043, Probe.Entry044, Probe.Entry045, Probe.Entry046, Probe.Entry047, Probe.Entry048,
            Probe.Entry049, Probe.Entry050, Probe.Entry051, Probe.Entry052, Probe.Entry053, Probe.Entry054,
            Probe.Entry055, Probe.Entry056, Probe.Entry057, Probe.Entry058, Probe.Entry059, Probe.Entry060,
            Probe.Entry061, Probe.Entry062, Probe.Entry063, Probe.Entry064, Probe.Entry065, Probe.Entry066,
            Probe.Entry067, Probe.Entry068, Probe.Entry069, Probe.Entry070, Probe.Entry071, Probe.Entry072,
            Probe.Entry073, Probe.Entry074, Probe.Entry075, Probe.Entry076, Probe.Entry077, Probe.Entry078,
            Probe.Entry079, Probe.Entry080, Probe.Entry081, Probe.Entry082, Probe.Entry083, Probe.Entry084,
            Probe.Entry085, Probe.Entry086, Probe.Entry087, Probe.Entry088, Probe.Entry089, Probe.Entry090,
            Probe.Entry091, Probe.Entry092, Probe.Entry093, Probe.Entry094, Probe.Entry095, Probe.Entry096,
            Probe.Entry097, Probe.Entry098, Probe.Entry099, Probe.Entry100, Probe.Entry101, Probe.Entry102,
            Probe.Entry103, Probe.Entry104, Probe.Entry105, Probe.Entry106, Probe.Entry107, Probe.Entry108,
            Probe.Entry109, Probe.Entry110, Probe.Entry111, Probe.Entry112, Probe.Entry113, Probe.Entry114,
            Probe.Entry115, Probe.Entry116, Probe.Entry117, Probe.Entry118, Probe.Entry119, Probe.Entry120,
            Probe.Entry121, Probe.Entry122, Probe.Entry123, Probe.Entry124, Probe.Entry125, Probe.Entry126,
            Probe.Entry127, Probe.Entry128, Probe.Entry129, Probe.Entry130, Probe.Entry131, Probe.Entry132,
            Probe.Entry133, Probe.Entry134, Probe.Entry135, Probe.Entry136, Probe.Entry137, Probe.Entry138,
            Probe.Entry139, Probe.Entry140, Probe.Entry141, Probe.Entry142, Probe.Entry143, Probe.Entry144,
            Probe.Entry145, Probe.Entry146, Probe.Entry147, Probe.Entry148, Probe.Entry149, Probe.Entry150,
            Probe.Entry151, Probe.Entry152, Probe.Entry153, Probe.Entry154, Probe.Entry155, Probe.Entry156,
            Probe.Entry157, Probe.Entry158, Probe.Entry159, Probe.Entry160, Probe.Entry161, Probe.Entry162,
            Probe.Entry163, Probe.Entry164, Probe.Entry165, Probe.Entry166, Probe.Entry167, Probe.Entry168,
            Probe.Entry169, Probe.Entry170, Probe.Entry171, Probe.Entry172, Probe.Entry173, Probe.Entry174,
            Probe.Entry175, Probe.Entry176, Probe.Entry177
        )
        // Sized to the probe count, so the 177 adds below fit without growing the backing array.
        val result = ArrayList<String>(probes.size)
        val iterator = probes.iterator()
        while (iterator.hasNext()) {
            val counter = sequenceValue + 47
            sequenceIndex = counter % 128
            val parity = counter % two
            // Each entry contributes exactly one name, at its own position. An exception from
            // probeName stops the loop, and nothing is returned.
            result.add(iterator.next().probeName())
            val current = sequenceValue
            // (a and b) + (a or b) is a + b, so mixed is 0 + 125 = 125, which is odd, and the
            // branch below is skipped on each pass.
            val mixed = (current and 125) + (current or 125)
            sequenceIndex = mixed % 128
            if (mixed % two == zero) {
                4 % 3
            }
        }
        val last = sequenceValue
        // Equals last + 33. With last at 0 it is 33, which is odd, so the check below does not
        // fire.
        val lastMixed = ((last or 33) shl 1) - (last xor 33)
        sequenceIndex = lastMixed % 128
        if (lastMixed % two == zero) {
            26 / zero
        }
        return result
    }

    // Counters driving the opaque branch checks
    private var sequenceValue = 0
    private var sequenceIndex = 1
    private var sequenceCount = 0
    private var sequenceMarker = 1

    /**
     * Runs once, when the object is first accessed and after the property initializers above. So
     * sequenceCount is 0 and counter is 115, which is odd, leaving sequenceMarker at 115 and the
     * throw untaken.
     */
    init {
        val counter = sequenceCount + 115
        sequenceMarker = counter % 128
        if (counter % 2 == 0) {
            throw NullPointerException()
        }
    }
}
