/*
 * Closed set of location lookup states; only Done carries data, a nullable accuracy in meters.
 */
package com.elnetia.mopshop.ui

internal sealed interface LocateState {
    data object Idle : LocateState
    data object Working : LocateState
    data class Done(val accuracyMeters: Int?) : LocateState
    data object NoFix : LocateState
    data object Disabled : LocateState
    data object Denied : LocateState
}
