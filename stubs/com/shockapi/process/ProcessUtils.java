package com.shockapi.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's /proc helpers, working for real: it reads /proc the way Android's
 * hidden Process.readProcFile / getPids / getUidForPid do.
 */
public final class ProcessUtils {
    private static final int PROC_TERM_MASK = 0xff;
    private static final int PROC_COMBINE = 0x100;
    private static final int PROC_PARENS = 0x200;
    private static final int PROC_OUT_STRING = 0x1000;
    private static final int PROC_OUT_LONG = 0x2000;

    private ProcessUtils() {
    }

    /**
     * Parses the file field by field, one format entry a field. An entry's low byte is the
     * field's terminator; PROC_COMBINE skips repeated terminators; PROC_PARENS takes the field
     * from "(" to its matching ")"; PROC_OUT_STRING / LONG write the field. Only fields with an
     * OUT flag take an output index, one counter shared by the two arrays, and a value is written
     * only while that index is inside the array given. No caller asks for floats: outFloats is
     * left untouched. Answers false when the file can't be read or ends before the format does
     * (fields parsed by then are kept).
     */
    public static boolean readProcFile(String path, int[] format, String[] outStrings,
                                       long[] outLongs, float[] outFloats) {
        byte[] data = readBytes(path);
        if (data == null) {
            return false;
        }
        final int len = data.length;
        int i = 0;
        int outIndex = 0;
        for (int mode : format) {
            if ((mode & PROC_PARENS) != 0) {
                i++;
            }
            final byte term = (byte) (mode & PROC_TERM_MASK);
            final int start = i;
            if (i >= len) {
                return false;
            }
            int end = -1;
            if ((mode & PROC_PARENS) != 0) {
                end = closingParen(data, i);
                i = end + 1;
            }
            while (i < len && data[i] != term) {
                i++;
            }
            if (end < 0) {
                end = i;
            }
            if (i < len) {
                i++;
                if ((mode & PROC_COMBINE) != 0) {
                    while (i < len && data[i] == term) {
                        i++;
                    }
                }
            }
            if ((mode & (PROC_OUT_STRING | PROC_OUT_LONG)) != 0) {
                String field = new String(data, start, end - start, StandardCharsets.UTF_8);
                if ((mode & PROC_OUT_LONG) != 0 && outLongs != null && outIndex < outLongs.length) {
                    outLongs[outIndex] = parseLongPrefix(field);
                }
                if ((mode & PROC_OUT_STRING) != 0 && outStrings != null && outIndex < outStrings.length) {
                    outStrings[outIndex] = field;
                }
                outIndex++;
            }
        }
        return true;
    }

    /**
     * The numeric entries of the folder in ascending order, written into lastArray when it has
     * room for them and an ending -1, else into a new array (10 slots, or double the old size,
     * doubled until they fit). Null when the folder can't be listed.
     */
    public static int[] getPids(String path, int[] lastArray) {
        String[] names = new File(path).list();
        if (names == null) {
            return null;
        }
        List<Integer> pids = new ArrayList<Integer>();
        for (String name : names) {
            if (isDigits(name)) {
                try {
                    pids.add(Integer.parseInt(name));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Collections.sort(pids);
        int[] result = lastArray;
        int size = lastArray == null ? 0 : lastArray.length;
        while (size < pids.size() + 1) {
            size = size == 0 ? 10 : size * 2;
        }
        if (result == null || result.length != size) {
            result = new int[size];
        }
        for (int k = 0; k < pids.size(); k++) {
            result[k] = pids.get(k);
        }
        result[pids.size()] = -1;
        return result;
    }

    /** The real uid from the "Uid:" line of /proc/&lt;pid&gt;/status, or -1 when unknown. */
    public static int getUidForPid(int pid) {
        byte[] data = readBytes("/proc/" + pid + "/status");
        if (data == null) {
            return -1;
        }
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("Uid:")) {
                String[] values = line.substring(4).trim().split("\\s+");
                try {
                    return Integer.parseInt(values[0]);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /** The whole file, or null when it can't be read. */
    static byte[] readBytes(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Index of the ")" matching an already-passed "(", searching from start. A process name may
     * hold unbalanced parens; when the line ends unmatched, the line's last ")" is taken (the
     * kernel writes no ")" after the name), else the line's end.
     */
    private static int closingParen(byte[] data, int start) {
        int depth = 1;
        int last = -1;
        int k = start;
        for (; k < data.length && data[k] != '\n'; k++) {
            if (data[k] == '(') {
                depth++;
            } else if (data[k] == ')') {
                last = k;
                if (--depth == 0) {
                    return k;
                }
            }
        }
        return last >= 0 ? last : k;
    }

    private static boolean isDigits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || (c >= '\t' && c <= '\r');
    }

    /** Like C's strtoll(s, &amp;end, 10): the leading decimal number, 0 if none, clamped. */
    private static long parseLongPrefix(String s) {
        int k = 0;
        final int n = s.length();
        while (k < n && isSpace(s.charAt(k))) {
            k++;
        }
        boolean negative = false;
        if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
            negative = s.charAt(k) == '-';
            k++;
        }
        long value = 0;
        boolean overflow = false;
        for (; k < n && s.charAt(k) >= '0' && s.charAt(k) <= '9'; k++) {
            int digit = s.charAt(k) - '0';
            if (value > (Long.MAX_VALUE - digit) / 10) {
                overflow = true;
            } else {
                value = value * 10 + digit;
            }
        }
        if (overflow) {
            return negative ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return negative ? -value : value;
    }
}
