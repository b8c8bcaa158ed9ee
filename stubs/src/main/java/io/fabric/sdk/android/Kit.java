// Stand-in for the Fabric SDK (not available here): a kit Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
