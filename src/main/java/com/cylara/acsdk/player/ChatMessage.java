package com.cylara.acsdk.player;

/**
 * A chat line from another member of the room.
 */
public class ChatMessage {
    public int id;
    public String uid;
    public String text;
}
