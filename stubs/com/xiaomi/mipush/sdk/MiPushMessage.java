package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Xiaomi push SDK's message.
 */
public class MiPushMessage {

    private String messageId;
    private String title;
    private String description;
    /**
     * Alias, category and topic stay null in this stub, while the Xiaomi SDK sets them from the
     * message it receives.
     */
    private String alias;
    private String category;
    private String topic;
    private Map<String, String> extra = new HashMap<>();

    public MiPushMessage(String messageId, String title, String description, Map<String, String> extra) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.extra = extra;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlias() {
        return alias;
    }

    public String getCategory() {
        return category;
    }

    public String getTopic() {
        return topic;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
