package com.cybevan.aws.utils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.Topic;

import java.util.Iterator;
import java.util.List;

public class SNSManager {

    private static SNSManager _snsManager = null;
    private static AmazonSNSClient _snsClient;
    private static String _defaultTopicArn = null;

    private SNSManager() {
        
    }

    /**
     * Synchronized so only one instance is built. Later calls return it and ignore their
     * arguments. It reuses the listed topic of that name (what follows the last ':' of its ARN),
     * else creates one.
     */
    public static synchronized SNSManager getInstance(String awsAccessKey, String awsSecretKey, String defaultTopicName) {
        if (_snsManager == null) {
            _snsManager = new SNSManager();
            _snsClient = new AmazonSNSClient(new BasicAWSCredentials(
                    awsAccessKey, awsSecretKey));
            _defaultTopicArn = getTopicArn(defaultTopicName);
            if (_defaultTopicArn == null) {
                _defaultTopicArn = _snsManager.createTopic(defaultTopicName);
            }
        }
        return _snsManager;
    }

    public void publish(String msg) {
        // Goes to the topic resolved by the first getInstance call.
        publish(_defaultTopicArn, msg);
    }

    public void publish(String topicArn, String msg) {
        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setTopicArn(topicArn);
        publishRequest.setMessage(msg);
        _snsClient.publish(publishRequest);
    }

    public String createTopic(String topicName) {
        CreateTopicRequest req = new CreateTopicRequest(topicName);
        return _snsClient.createTopic(req).getTopicArn();
    }

    /**
     * Returns the ARN of the listed topic named topicName, or null if none is.
     */
    private static String getTopicArn(String topicName) {
        List<Topic> topics = _snsClient.listTopics().getTopics();
        Iterator<Topic> iter = topics.iterator();
        String topicArn = null;

        while (iter.hasNext()) {
            topicArn = iter.next().getTopicArn();
            if (topicArn.endsWith(":" + topicName)) {
                return topicArn;
            }
        }
        return null;
    }
}
