// New library type: sio2 1.8.0 has the package com.simsilica.net but not this class. Holds one
// chat event (join, message or leave) that the ChatClientService replacement keeps in its backlog.
package com.simsilica.net;

/**
 *  One chat event as the ChatSessionListener received it, kept so that
 *  it can be delivered again later.
 */
public class ChatMessage {

    public enum Type { Joined, Message, Left }

    private final Type type;
    private final int clientId;
    private final String playerName;
    private final String message;

    public ChatMessage( Type type, int clientId, String playerName, String message ) {
        this.type = type;
        this.clientId = clientId;
        this.playerName = playerName;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public int getClientId() {
        return clientId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }

    /**
     *  Calls the listener method that matches this event.
     */
    public void deliver( ChatSessionListener l ) {
        switch( type ) {
            case Joined:
                l.playerJoined(clientId, playerName);
                break;
            case Message:
                l.newMessage(clientId, playerName, message);
                break;
            case Left:
                l.playerLeft(clientId, playerName);
                break;
        }
    }

    @Override
    public String toString() {
        return "ChatMessage[" + type + ", " + clientId + ", " + playerName
                + (message == null ? "" : ", " + message) + "]";
    }
}
