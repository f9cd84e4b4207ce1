// Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not served on Maven Central; only what the app calls.
package io.fabric.sdk.android;

public abstract class Kit {
}
