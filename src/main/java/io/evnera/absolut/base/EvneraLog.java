/*
 * Subclasses Logger unchanged, passing the log tag and Android context to its constructor.
 */
package io.evnera.absolut.base;

import android.content.Context;

import io.evnera.absolut.log.Logger;

public class EvneraLog extends Logger {

    public EvneraLog(String logTag, Context context) {
        super(logTag, context);
    }
}
