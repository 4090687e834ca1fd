/*
 * Defines the four states a BaseActivityEvent can carry.
 */
package com.dalnolio.truedx.android.event

enum class ActivityEventState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    DESTROY
}
