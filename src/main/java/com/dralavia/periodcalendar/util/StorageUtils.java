/*
 * Reports free space in megabytes through StatFs, either for the data directory or for a path the
 * caller gives. It returns 100 whenever the size cannot be read or comes out zero or negative.
 */
package com.dralavia.periodcalendar.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtils {

    public float getFreeStorageMb() {
        float result = 100;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getFreeBlocks();
            // Bytes are computed as a long, divided by 1024 in integer arithmetic (dropping any
            // remainder), then divided by 1024.0F to get fractional megabytes. For example,
            // 2,000,000 blocks of 4096 bytes give 7812.5.
            result = availableBlocks * blockSize / 1024L / 1024.0F;
            Log.e("free size：", result + "M");
            if (result <= 0) {
                result = 100;
            }
        } catch (VerifyError e) {
            // VerifyError is a subclass of Error, so this clause has to come before the general
            // Error clause; it gets the same fallback of 100.
            e.printStackTrace();
            result = 100;
        } catch (Exception e) {
            e.printStackTrace();
            result = 100;
        } catch (Error e) {
            e.printStackTrace();
            result = 100;
        }
        // falls back to 100 MB when the size is unknown
        return result;
    }


    public float getFreeStorageMbAt(String pathName) {
        float result = 100;
        try {
            // The path comes from the caller. If StatFs rejects it and throws, the catch below
            // turns that into 100.
            StatFs stat = new StatFs(pathName);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getFreeBlocks();
            result = availableBlocks * blockSize / 1024L / 1024.0F;
            if (result <= 0) {
                result = 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 100;
        } catch (Error e) {
            e.printStackTrace();
            result = 100;
        }
        // falls back to 100 MB when the size is unknown
        return result;
    }

}
