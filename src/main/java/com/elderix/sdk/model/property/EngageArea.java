/*
 * Plain mutable rectangle filled from the ENGAGE_AREA property; each field starts at 0.
 */
package com.elderix.sdk.model.property;

public final class EngageArea {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
}
