package com.garberix.filemanager.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MD5ChecksumTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestOfAFileMatchesTheJdkDigest() throws Exception {
        // more than one read buffer, and bytes whose hex form starts with 0
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File file = tmp.newFile("data.bin");
        Files.write(file.toPath(), data);

        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) expected.append(String.format("%02x", b));

        assertEquals(expected.toString(), MD5Checksum.getFileMd5(file.getPath()));
    }
}
