/*
 * Stand-in for Google Play services (common.api: the result of a services call), written for this
 * project. A marker for what a ResultCallback receives.
 */
package com.google.android.gms.common.api;

public interface Result {
}
