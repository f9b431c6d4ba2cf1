/*
 * Tests S3Utils by calling its constructor, upload and deleteDirs, then checking the bucket with a
 * separate JetS3t client that uses the same key and secret. Each test builds its own S3Utils on
 * one fixed bucket, so a destDir set in one test never carries into another.
 */
package com.cybevan.aws.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.jets3t.service.S3Service;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.junit.Test;

/**
 * Runs S3Utils against the stand-in in stubs/ and reads back, through JetS3t, what landed in the bucket.
 */
public class S3UtilsTest {

    private static final String BUCKET = "test-bucket";

    private final S3Service _s3Service = new RestS3Service(new AWSCredentials("key", "secret"));

    private String read(String key) throws Exception {
        // The delimiter \A matches only at the start of input, so next() returns the whole object
        // body as one token.
        return new Scanner(_s3Service.getObject(BUCKET, key).getDataInputStream()).useDelimiter("\\A").next();
    }

    private boolean exists(String key) throws Exception {
        return _s3Service.isObjectInBucket(BUCKET, key);
    }

    @Test
    public void opensExistingBucketOnly() throws Exception {
        // Opening the existing bucket must not throw, while the missing one must throw an
        // S3Exception whose message names that bucket.
        new S3Utils("key", "secret", BUCKET);
        try {
            new S3Utils("key", "secret", "no-such-bucket");
            fail();
        } catch (S3Exception e) {
            assertTrue(e.getMessage().contains("no-such-bucket"));
        }
    }

    @Test
    public void uploadsFileUnderDestDirAndTodaysDir() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file data".getBytes());
        S3Utils s3 = new S3Utils("key", "secret", BUCKET);
        s3.setDestDir("logs");
        // With false the file lands straight under destDir; with true, today's yyyyMMdd folder is
        // inserted, giving logs/<yyyyMMdd>/<name>.
        s3.upload(file, false);
        s3.upload(file, true);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals("file data", read("logs/" + file.getName()));
        assertEquals("file data", read("logs/" + today + "/" + file.getName()));
    }

    @Test
    public void uploadOfMissingFileNamesItsPath() throws Exception {
        File missing = new File("no-such-file.txt");
        try {
            new S3Utils("key", "secret", BUCKET).upload(missing, false);
            fail();
        } catch (S3Exception e) {
            // The message must carry the absolute path, not just the relative name passed in.
            assertTrue(e.getMessage().contains(missing.getAbsolutePath()));
        }
    }

    @Test
    public void uploadsStreamWithContentTypeAndClosesIt() throws Exception {
        // A one-element array lets the anonymous subclass set a flag from close(), since captured
        // locals must be effectively final.
        boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream("stream data".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        S3Utils s3 = new S3Utils("key", "secret", BUCKET);
        s3.setDestDir("streams");
        // The length 11 is the byte count of "stream data".
        s3.upload(in, "s.txt", 11, "text/plain", false);
        assertEquals("stream data", read("streams/s.txt"));
        assertEquals("text/plain", _s3Service.getObjectDetails(BUCKET, "streams/s.txt").getContentType());
        assertTrue(closed[0]);
    }

    @Test
    public void deletesDatedDirsAtOrBeforeDate() throws Exception {
        // Only the first key carries the cutoff date; dated/c.txt has no eight-digit segment, so
        // the pattern never matches it.
        for (String key : new String[] {"dated/20200101/a.txt", "dated/20200102/b.txt", "dated/c.txt"}) {
            _s3Service.putObject(BUCKET, new S3Object(key, "x"));
        }
        long date = new SimpleDateFormat("yyyyMMdd").parse("20200101").getTime();
        // The cutoff is the start of 20200101 in local time, so that dir goes while 20200102
        // stays.
        new S3Utils("key", "secret", BUCKET).deleteDirs("dated/(\\d{8})/.*", "yyyyMMdd", date);
        assertFalse(exists("dated/20200101/a.txt"));
        assertTrue(exists("dated/20200102/b.txt"));
        assertTrue(exists("dated/c.txt"));
    }

    @Test
    public void isRemovableRules() throws Exception {
        S3Utils s3 = new S3Utils("key", "secret", BUCKET);
        Pattern dated = Pattern.compile("logs/(\\w{8})/.*");
        long date = new SimpleDateFormat("yyyyMMdd").parse("20200101").getTime();
        assertTrue(s3.isRemovable(dated, "logs/20200101/a.txt", "yyyyMMdd", date));
        assertFalse(s3.isRemovable(dated, "other/20200101/a.txt", "yyyyMMdd", date));
        // "notadate" has eight word characters and so matches \w{8}, but it fails to parse as
        // yyyyMMdd, which makes the key not removable.
        assertFalse(s3.isRemovable(dated, "logs/notadate/a.txt", "yyyyMMdd", date));
        assertFalse(s3.isRemovable(dated, "logs/20200102/a.txt", "yyyyMMdd", date));
    }
}
