package com.cybevan.aws.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Example of the library: uploads files under today's dir of a bucket, lists them in uploaded.txt,
 * deletes dated dirs older than 30 days and tells an SNS topic.
 * Arguments: accessKey secretKey bucket destDir topicName file...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        S3Utils s3;
        try {
            s3 = new S3Utils(args[0], args[1], args[2]);
        } catch (S3Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("Opened bucket " + args[2]);
        s3.setDestDir(args[3]);
        List<String> names = new ArrayList<>();
        for (int i = 5; i < args.length; i++) {
            File file = new File(args[i]);
            s3.upload(file, true);
            names.add(file.getName());
            System.out.println("Uploaded " + file);
        }
        byte[] list = String.join("\n", names).getBytes();
        s3.upload(new ByteArrayInputStream(list), "uploaded.txt", list.length, "text/plain", false);
        System.out.println("Uploaded uploaded.txt");
        s3.deleteDirs(args[3] + "/(\\d{8})/.*", "yyyyMMdd", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        System.out.println("Deleted dated dirs older than 30 days");
        String msg = "Uploaded " + names.size() + " file(s) to " + args[2] + "/" + args[3] + ": " + String.join(", ", names);
        SNSManager.getInstance(args[0], args[1], args[4]).publish(msg);
        System.out.println("Published: " + msg);
    }
}
