/*
 * Checked exception that wraps a failure, optionally with a message naming the file path that
 * could not be uploaded.
 */
package com.cybevan.aws.utils;

public class S3Exception extends Exception {

    public S3Exception(Throwable t) {
        super(t);
    }
    
    public S3Exception(String uploadFilePath, Throwable t) {
        // The message joins the path with t's message, but the recorded cause is t's own cause
        // rather than t, so it is null when t has none.
        super(String.format("Unable to upload file %s : %s", uploadFilePath, t.getMessage()), t.getCause());
    }

}
