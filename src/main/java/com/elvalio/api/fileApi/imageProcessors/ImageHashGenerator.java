/*
 * Reads a picture's bytes in full and reduces them to a signed long taken from their SHA-256
 * digest.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives a profile picture the value sent as its "hash" form field: the same picture gives the
 * same value.
 */
public class ImageHashGenerator {

    public static byte[] getByteArrayFromImage(String imagePath) throws IOException {
        // Loads the whole file into memory; a missing file throws IOException.
        return Files.readAllBytes(new File(imagePath).toPath());
    }

    /** The first 64 bits of the bytes' SHA-256 digest. */
    public static long computeHash(byte[] imageBytes) throws NoSuchAlgorithmException {
        // ByteBuffer reads big-endian by default, so the value is the digest's first eight bytes
        // read as a signed long.
        return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(imageBytes)).getLong();
    }
}
