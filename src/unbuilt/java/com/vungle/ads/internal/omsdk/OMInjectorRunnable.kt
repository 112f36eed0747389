/*
 * Adapts an OMInjector to Runnable, so each run() simply calls its runTask().
 */
package com.vungle.ads.internal.omsdk

class OMInjectorRunnable(val injector: OMInjector) : Runnable {

    override fun run() {
        injector.runTask()
    }
}
