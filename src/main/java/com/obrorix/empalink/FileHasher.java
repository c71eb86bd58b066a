/*
 * hashFile streams a file through an MD5 digest and formats the digest with toHex; toHex also
 * works on any other byte array.
 */
package com.obrorix.empalink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of files and hex of bytes, both in lower case.
 */
public final class FileHasher {
    private FileHasher() {}

    /**
     * The MD5 of the file as hex, or null when it cannot be read.
     */
    public static String hashFile(String path) {
        // A read error or a missing MD5 provider gives null rather than an exception, so callers
        // must check for null.
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reading in 8 KiB chunks keeps memory use flat however large the file is.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md5.update(buffer, 0, read);
            }
            return toHex(md5.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte into 0 to 255 before formatting, so -1
            // becomes "ff" and not a sign-extended value; %02x pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
