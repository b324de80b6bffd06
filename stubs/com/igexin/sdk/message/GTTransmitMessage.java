package com.igexin.sdk.message;

/**
 * Stand-in for the Getui SDK's pass-through message.
 */
public class GTTransmitMessage {

    private final String taskId;
    private final String messageId;
    private final byte[] payload;
    private final String pkgName;
    private final String clientId;

    public GTTransmitMessage(String taskId, String messageId, byte[] payload, String pkgName, String clientId) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.payload = payload;
        this.pkgName = pkgName;
        this.clientId = clientId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getClientId() {
        return clientId;
    }
}
