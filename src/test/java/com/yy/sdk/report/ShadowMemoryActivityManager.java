/*
 * Robolectric shadow of ActivityManager that gives a memory reading where Robolectric gives none,
 * so process memory info can be read in tests.
 */
package com.yy.sdk.report;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part that Robolectric leaves out: this process's memory figures, which
 * GlobalUtils.getCurrentInfo reads for a crash report. Given to every test in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowMemoryActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // Ignores pids: any array, even an empty one, gets exactly one freshly built
        // Debug.MemoryInfo, so a read of index 0 never fails.
        return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
    }
}
