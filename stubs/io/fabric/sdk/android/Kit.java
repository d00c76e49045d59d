package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit, the base of the crash reporting kits that Main hands to Fabric.
 */
public abstract class Kit {
}
