package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.newMessaging.Message;

/** Sends chat and group requests (create, rename, add, remove) to the switch. */
public class GroupMessenger {
    public final SIPProvider sipProvider;

    public GroupMessenger(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public void sendGroupRequest(String to, String subject, String groupId, String members, Message.MessageStatus status, Message.MessageType type) {
        String method = type == Message.MessageType.IM_GROUP_SUBSCRIBE_SEND ? "SUBSCRIBE" : "MESSAGE";
        sipProvider.sendRequest(method, to, "Event: " + status + "\r\n",
                "group=" + groupId + "\nsubject=" + subject + "\nmembers=" + members);
    }

    public void sendMessage(String to, String text, boolean isGroup) {
        sipProvider.sendRequest("MESSAGE", to, isGroup ? "Event: IM_GROUP_MESSAGE\r\n" : "", text);
    }
}
