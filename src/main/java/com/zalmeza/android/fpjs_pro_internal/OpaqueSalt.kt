package com.zalmeza.android.fpjs_pro_internal

import kotlin.random.Random

/** One value per process, mixed into SensorManagerProvider's branch checks. */
internal object OpaqueSalt {
    private val value = Random.nextInt()

    fun value(): Int = value
}
