/*
 * Static helpers for the player code, keeping no state between calls. They cover uppercase hex
 * encoding, which LocalMirror uses for cache file names, and parsing /proc/cpuinfo into a
 * key/value map, with an Amlogic check built on it. A further helper reads a whole InputStream
 * into a byte array.
 */
package app.player;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PlayerUtils {
    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0-255. Byte -81 becomes 175, whose high nibble 10
            // gives 'A' and low nibble 15 gives 'F', so it encodes as "AF".
            int value = bytes[i] & 0xFF;
            hexChars[i * 2] = hexDigits[value >>> 4];
            hexChars[i * 2 + 1] = hexDigits[value & 0x0F];
        }
        return new String(hexChars);
    }

    public static Map<String, String> readCpuInfo() {
        Map<String, String> result = new HashMap<>();

        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = br.readLine();

            while (line != null) {
                // Only the text before the first colon and the piece between the first and second
                // colons are kept, so a value that contains a colon is cut short.
                String[] keyValue = line.split(":");
                if (keyValue.length > 1) {
                    // "model name\t: X" becomes key "model_name", which is stored as "cpu_model".
                    // Repeated keys, such as per-core lines, keep the last value read.
                    String key = keyValue[0].trim().replace(" ", "_");
                    result.put((key.equals("model_name") ? "cpu_model" : key), keyValue[1].trim());
                }

                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            // A read failure is logged, and whatever was parsed so far is returned.
            Log.e("STREAMBOX", "OttTools.readCpuInfo exception", e);
        }

        return result;
    }

    // Data grows by alternating between two arrays, one of which is null at any time
    public static byte[] readStream(InputStream is) throws IOException {
        byte[] result = null;

        final int chunkSize = 10240;
        byte[] buffer = new byte[chunkSize];
        byte[] tmp = null;
        int bytesRead;

        try {
            // Each read is appended to whichever array currently holds the data. Reads of 10240
            // and then 5000 bytes give result with 10240 bytes, then tmp with 15240 bytes and
            // result null.
            while ((bytesRead = is.read(buffer)) != -1) {
                if (result == null) {
                    if (tmp == null) {
                        result = new byte[bytesRead];
                        System.arraycopy(buffer, 0, result, 0, bytesRead);
                        continue;
                    }

                    result = new byte[tmp.length + bytesRead];
                    System.arraycopy(tmp, 0, result, 0, tmp.length);
                    System.arraycopy(buffer, 0, result, tmp.length, bytesRead);
                    tmp = null;
                    continue;
                }

                tmp = new byte[result.length + bytesRead];
                System.arraycopy(result, 0, tmp, 0, result.length);
                System.arraycopy(buffer, 0, tmp, result.length, bytesRead);
                result = null;

            }

            // The loop ends only when read returns -1, so one of the two arrays now holds
            // everything. An empty stream leaves both null, and the method returns null.
            if (result != null) {
                if (bytesRead < 0)
                    bytesRead = 0;
                if (bytesRead > 0) {
                    tmp = new byte[result.length + bytesRead];
                    System.arraycopy(result, 0, tmp, 0, result.length);
                    System.arraycopy(buffer, 0, tmp, result.length, bytesRead);
                } else {
                    return result;
                }
            }

        } catch (IOException e) {
            Log.e("STREAMBOX", "OttTools.is2bytearray exception", e);
            // The failure is logged, then passed on to the caller.
            throw e;
        }

        return tmp;
    }

    public static boolean isAmlogic() {
        // Checks the map's text form, so "amlogic" in any key or value counts, regardless of case.
        return readCpuInfo().toString().toLowerCase().contains("amlogic");
    }
}
