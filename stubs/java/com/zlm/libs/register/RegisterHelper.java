// Stand-in for the registration library com.zlm.libs.register, which no registry serves. It knows
// no registration and accepts no key: the app runs in a trial of 7 days counted from the first run
// on the device (recorded once on the external storage and never changed), after which verify()
// throws and the app does not go on.
package com.zlm.libs.register;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class RegisterHelper {

    private static final long TRIAL = 7L * 24 * 60 * 60 * 1000;

    private RegisterHelper() {
    }

    public static void verify() {
        long firstRun = firstRun(new File(Environment.getExternalStorageDirectory(), ".zlm_register"));
        if (System.currentTimeMillis() - firstRun > TRIAL) {
            throw new IllegalStateException("trial expired: this device is not registered");
        }
    }

    private static long firstRun(File file) {
        try {
            if (!file.exists()) {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            }
            return Long.parseLong(new String(data, StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            throw new IllegalStateException("registration state unreadable", e);
        }
    }
}
