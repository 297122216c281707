package com.appstate

object AdSettings {
    // true while a full-screen ad is on screen
    var isAdShowing = false

    // told when the app goes to the background
    val appStateListeners = mutableListOf<AppStateListener>()
}
