/*
 * Stand-in for Fabric's Kit base class (Fabric is not served here): the type of the kits handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {

	public abstract String getIdentifier();
}
