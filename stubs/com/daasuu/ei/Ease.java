// Stand-in for the easing library's Ease enum (not served).
package com.daasuu.ei;

public enum Ease {
    SINE_OUT,
    CUBIC_OUT
}
