/*
 * Stand-in for the outside save restoring library, which no registry serves. MainActivity calls
 * its hook at the start of onCreate; the stand-in has nothing to restore and does nothing.
 */
package com.savegame;

import android.content.Context;

public final class SavesRestoringPortable {
    private SavesRestoringPortable() {}

    /** The library's hook, called with the starting activity. */
    public static void DoSmth(Context context) {
    }
}
