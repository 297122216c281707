/*
 * Listeners here are told when the app goes to the background; ActivityLifecycleTracker calls
 * appBackground on each one.
 */
package com.appstate

interface AppStateListener {
    fun appBackground()
}
