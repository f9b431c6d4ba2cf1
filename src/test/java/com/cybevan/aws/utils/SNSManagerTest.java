package com.cybevan.aws.utils;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.Scanner;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import org.junit.Test;

/**
 * Runs SNSManager against the stand-in in stubs/ and reads back what reached the queues subscribed
 * to its topics. All tests share one singleton, whose default topic is "alerts".
 */
public class SNSManagerTest {

    private final SNSManager _sns = SNSManager.getInstance("key", "secret", "alerts");

    static String queue(String name) throws Exception {
        return new Scanner(new URL("http://localhost:4566/_fauxqs/queues/" + name).openStream()).useDelimiter("\\A").next();
    }

    @Test
    public void publishesToDefaultTopicOfThatName() throws Exception {
        String msg = "default-" + System.nanoTime();
        _sns.publish(msg);
        assertTrue(queue("alerts-q").contains(msg));
        assertFalse(queue("myalerts-q").contains(msg));
    }

    @Test
    public void createsTopic() throws Exception {
        String arn = _sns.createTopic("created");
        assertTrue(arn.endsWith(":created"));
        assertTrue(new AmazonSNSClient(new BasicAWSCredentials("key", "secret")).listTopics().toString().contains(arn));
    }

    @Test
    public void publishesToTopicArn() throws Exception {
        String msg = "events-" + System.nanoTime();
        _sns.publish("arn:aws:sns:us-east-1:000000000000:events", msg);
        assertTrue(queue("events-q").contains(msg));
    }
}
