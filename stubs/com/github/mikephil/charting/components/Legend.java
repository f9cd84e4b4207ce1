// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
