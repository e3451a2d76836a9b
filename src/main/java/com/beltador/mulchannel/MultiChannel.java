/*
 * Finds the zip end record by scanning backward from the end of the file, then checks that its
 * comment runs exactly to the end. It parses that comment with fastjson as a JSON object. Results
 * are cached per path.
 */
package com.beltador.mulchannel;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the channel block that the packaging step writes into an APK: a JSON object (keys such as
 * {@code channel} and {@code campid}) kept as the comment of the APK's zip end record.
 */
public class MultiChannel {

    private static final int END_RECORD_SIGNATURE = 0x06054b50;
    private static final int END_RECORD_SIZE = 22;
    /**
     * Only non-null results are stored, so an APK without a block is read again on every call.
     * With useCache false the file is read and the result still refreshes the cache.
     */
    private static final Map<String, Map> CACHE = new ConcurrentHashMap<>();

    /**
     * @return the channel block of the APK at {@code apkPath}, or null when it has none
     */
    public static Map getChannelInfo(String apkPath, boolean useCache) throws IOException {
        Map info = useCache ? CACHE.get(apkPath) : null;
        if (info == null) {
            info = read(apkPath);
            if (info != null) {
                CACHE.put(apkPath, info);
            }
        }
        return info;
    }

    private static Map read(String apkPath) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apkPath, "r")) {
            long length = file.length();
            // the end record sits within the last 22 + 65535 bytes (its comment is at most 64 KB)
            for (long at = length - END_RECORD_SIZE; at >= Math.max(0, length - END_RECORD_SIZE - 0xFFFF); at--) {
                file.seek(at);
                // Zip fields are little-endian, but RandomAccessFile reads big-endian, hence the
                // byte reversal before the comparison.
                if (Integer.reverseBytes(file.readInt()) != END_RECORD_SIGNATURE) {
                    continue;
                }
                // Offset 20 of the 22-byte record holds the comment length as an unsigned 16-bit
                // value; masking keeps 0xFFFF as 65535 instead of -1.
                file.seek(at + 20);
                int commentLength = Short.reverseBytes(file.readShort()) & 0xFFFF;
                // The first signature found from the end decides the result. For example, a record
                // at 1000 with a 40-byte comment needs a file length of exactly 1062; any other
                // length, or an empty comment, gives null.
                if (commentLength == 0 || at + END_RECORD_SIZE + commentLength != length) {
                    return null;
                }
                byte[] comment = new byte[commentLength];
                file.readFully(comment);
                return JSON.parseObject(new String(comment, StandardCharsets.UTF_8));
            }
        }
        return null;
    }
}
