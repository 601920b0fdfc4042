package com.cyteto.excomm.utils;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Static methods to compute checksum values over a set of strings (in order).
 */
public class Checksum {

    public static long crc(String... values) {
        return crc(Arrays.asList(values));
    }


    /**
     * Null counts as an empty string, and values are fed in one after another. So ("ab","c") and
     * ("a","bc") give the same checksum.
     */
    public static long crc(Iterable<String> values) {
        CRC32 crc = new CRC32();
        for( String value : values ) {
            crc.update(value == null ? "".getBytes() : value.getBytes());
        }
        return crc.getValue();
    }
}
