/*
 * Stand-in for Firebase's FirebaseMessaging (topic subscriptions with Firebase Cloud Messaging).
 * Nothing is sent anywhere: each subscribed topic is recorded, and subscribedTopics() lists them.
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final ArrayList<String> topics = new ArrayList<String>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        // Any name is taken; Firebase rejects invalid topics.
        if (!topics.contains(topic)) {
            topics.add(topic);
        }
    }

    /**
     * Stand-in only: the topics subscribed so far, in order.
     */
    public List<String> subscribedTopics() {
        return new ArrayList<String>(topics);
    }
}
