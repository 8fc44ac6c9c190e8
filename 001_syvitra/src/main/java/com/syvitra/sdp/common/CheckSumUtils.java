/*
 * Computes the CRC32 value of a byte array, returning 0 straight away when the array is null or
 * empty.
 */
package com.syvitra.sdp.common;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class CheckSumUtils {

    public static long generateCheckSum(String key, byte[] dataBytes) {
        if (dataBytes == null || dataBytes.length == 0) {
            return 0;
        }

        Checksum checksum = new CRC32();

        checksum.update(dataBytes, 0, dataBytes.length);

        return checksum.getValue();
    }

}
