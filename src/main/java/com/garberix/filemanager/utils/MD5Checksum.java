/*
 * Computes a file's MD5 digest by streaming the file in 1 KB blocks and renders the digest as
 * lowercase hexadecimal.
 */
package com.garberix.filemanager.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checksum {

    /**
     * Computes the MD5 digest of the file's contents.
     *
     */
    private static byte[] computeDigest(String filename) throws IOException, NoSuchAlgorithmException {

        InputStream fis = new FileInputStream(filename);

        try {
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead;

            do {
                numRead = fis.read(buffer);
                // read may return 0 without reaching the end, so only positive counts feed the
                // digest, and the loop stops on -1.
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            } while (numRead != -1);

            return digest.digest();
        } finally {
            // Closing in finally releases the file even when reading or the digest lookup throws.
            fis.close();
        }
    }

    public static String getFileMd5(String filename) throws IOException, NoSuchAlgorithmException {
            byte[] b = MD5Checksum.computeDigest(filename);
            String result = "";

            for (int i = 0; i < b.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps the zero padding: byte 0x0a gives 266, "10a", then "0a", and byte -1 gives
                // 255+256=511, "1ff", then "ff". A 16-byte digest thus yields 32 characters.
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }
            return result;
    }
}
