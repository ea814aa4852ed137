/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.mivinor.android.apps.pvlsmobile;

public class GPSBackgroundService {}
