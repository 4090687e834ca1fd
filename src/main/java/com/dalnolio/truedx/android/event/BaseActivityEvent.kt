/*
 * Event object holding one ActivityEventState, reassignable only within its module.
 */
package com.dalnolio.truedx.android.event

class BaseActivityEvent(state: ActivityEventState) {
    var activityEventState: ActivityEventState = state
        internal set
}
