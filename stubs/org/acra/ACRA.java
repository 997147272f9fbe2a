// Stand-in for ACRA's crash reporter entry point (org.acra.ACRA): only the process check the app calls.
package org.acra;

import android.app.Application;
import android.os.Build;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Matches the process name against ACRA's sender suffix, reading at most 256 bytes before API 28
 * and giving false when unreadable.
 */
public class ACRA {
    // ACRA sends reports from a separate process named "<package>:acra"; the app skips its setup there.
    public static boolean isACRASenderServiceProcess() {
        String name = processName();
        return name != null && name.endsWith(":acra");
    }

    private static String processName() {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        // Older releases have no API for it; the kernel's command line holds the process name.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
