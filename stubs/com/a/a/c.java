// Stand-in for the easing library's Ease enum (not served), under the name the code uses.
package com.a.a;

public enum c {
    SINE_OUT,
    CUBIC_OUT
}
