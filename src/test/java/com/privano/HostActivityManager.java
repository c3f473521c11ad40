/*
 * Fills Debug.MemoryInfo for any requested pids from this JVM's own /proc entry, so code that asks
 * the ActivityManager for process memory gets a real private dirty figure.
 */
package com.privano;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's activity manager, registered in robolectric.properties: beside Robolectric's own, it
 * answers the process memory info, which the app's process (this JVM) reads from /proc.
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager
{
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
    {
        // The figure is read once and every pid gets it, so the array has the length and order of
        // pids and is empty for an empty array.
        int privateDirty = privateDirtyKb();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++)
        {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPrivateDirty = privateDirty;
        }
        return infos;
    }

    /** This process's private dirty memory in kB, from the Private_Dirty line of /proc/self/smaps_rollup. */
    private static int privateDirtyKb()
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup")))
            {
                if (line.startsWith("Private_Dirty:"))
                {
                    // Stripping every non-digit turns a line such as "Private_Dirty:   2048 kB"
                    // into 2048, since the label itself holds no digits; with no such line the
                    // result is 0, and an unreadable file fails the call.
                    return Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
            return 0;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
