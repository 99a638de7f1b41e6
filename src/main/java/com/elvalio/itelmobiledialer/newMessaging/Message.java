/*
 * Two enums name the group chat message statuses and the group message types that are sent.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/** Kinds of chat message. */
public class Message {
    public enum MessageStatus { IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE }

    public enum MessageType { IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_UPDATE_SEND }
}
