/*
 * Hashes bytes with MD5 and prints the digest as a number in the chosen radix, base 36 by default.
 */
package com.lanrono.cpucooler.master.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5Utils {
    public static String md5(byte[] data) {
        return md5Radix(data, 36);
    }

    public static String md5Radix(byte[] data, int radix) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            byte[] digestBytes = digest.digest();
            // The digest bytes are read as a signed number and abs() drops the sign. Leading zero
            // digits are not printed, so the result length varies.
            BigInteger bigInt = new BigInteger(digestBytes);
            result = bigInt.abs().toString(radix);
        } catch (Exception ignored) {
        }
        // Null if the digest could not be computed.
        return result;
    }
}
