/*
 * Stand-in for Google Play services (location: the state of the location settings), written for
 * this project. The app receives it with a LocationSettingsResult and reads nothing from it, so
 * it carries nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
