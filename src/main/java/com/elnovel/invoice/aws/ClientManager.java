package com.elnovel.invoice.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

/**
 * Makes the app's AWS clients. The service endpoint is a setting (the system property
 * {@value #ENDPOINT_SETTING}, an http URL of this machine); the credentials are plain local ones.
 */
public class ClientManager {

    public static final String ENDPOINT_SETTING = "invoice.cloud.endpoint";

    private AmazonDynamoDBClient dynamoDBClient;
    private String dynamoDBEndpoint;

    /** The endpoint the setting names; without it no cloud call can be made. */
    public static String getEndpoint() {
        String endpoint = System.getProperty(ENDPOINT_SETTING);
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalStateException("No cloud endpoint: the setting " + ENDPOINT_SETTING + " is empty");
        }
        return endpoint;
    }

    public static AWSCredentials getCredentials() {
        return new BasicAWSCredentials("local", "local");
    }

    public synchronized AmazonDynamoDBClient getDynamoDBClient() {
        String endpoint = getEndpoint();
        if (dynamoDBClient == null || !endpoint.equals(dynamoDBEndpoint)) {
            dynamoDBClient = new AmazonDynamoDBClient(getCredentials());
            dynamoDBClient.setEndpoint(endpoint);
            dynamoDBEndpoint = endpoint;
        }
        return dynamoDBClient;
    }
}
