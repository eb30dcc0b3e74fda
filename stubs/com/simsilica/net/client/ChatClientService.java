// Replacement for sio2 1.8.0's com.simsilica.net.client.ChatClientService, which lacks
// getBacklog(). Talks to the served com.simsilica.net.server.ChatHostedService over RMI.
package com.simsilica.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.net.ChatMessage;
import com.simsilica.net.ChatSession;
import com.simsilica.net.ChatSessionListener;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of chat: sends through the server's ChatSession and
 *  hands chat events to the listeners.  Events that arrive while no
 *  listener is registered are kept in the backlog.
 */
public class ChatClientService extends AbstractClientService implements ChatSession {

    static Logger log = LoggerFactory.getLogger(ChatClientService.class);

    private RmiClientService rmiService;
    private int channel;
    private ChatSession delegate;
    private final List<ChatSessionListener> listeners = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<ChatMessage> backlog = new ConcurrentLinkedQueue<>();
    private final ChatSessionListener callback = new Callback();

    public ChatClientService() {
        this(-2); // MessageConnection.CHANNEL_DEFAULT_RELIABLE
    }

    public ChatClientService( int channel ) {
        this.channel = channel;
    }

    @Override
    public void sendMessage( String message ) {
        getDelegate().sendMessage(message);
    }

    @Override
    public List<String> getPlayerNames() {
        return getDelegate().getPlayerNames();
    }

    public void addChatSessionListener( ChatSessionListener l ) {
        listeners.add(l);
    }

    public void removeChatSessionListener( ChatSessionListener l ) {
        listeners.remove(l);
    }

    /**
     *  The chat events that arrived while no listener was registered, oldest
     *  first.  The caller clears it once it has shown them.
     */
    public ConcurrentLinkedQueue<ChatMessage> getBacklog() {
        return backlog;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("ChatClientService requires RMI service");
        }
        rmiService.share((byte)channel, callback, ChatSessionListener.class);
    }

    private ChatSession getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(ChatSession.class);
            if( delegate == null ) {
                throw new RuntimeException("No chat session found");
            }
        }
        return delegate;
    }

    /**
     * Events that arrive while no listener is registered are queued in the backlog, and
     * addChatSessionListener does not replay them to a listener added later. This differs from
     * sio2's ChatClientService, which only passes each event to the listeners it has at that
     * moment, so an event that arrives with no listener reaches no one.
     */
    private void dispatch( ChatMessage msg ) {
        if( listeners.isEmpty() ) {
            backlog.add(msg);
            return;
        }
        for( ChatSessionListener l : listeners ) {
            msg.deliver(l);
        }
    }

    private class Callback implements ChatSessionListener {
        @Override
        public void playerJoined( int clientId, String playerName ) {
            dispatch(new ChatMessage(ChatMessage.Type.Joined, clientId, playerName, null));
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            dispatch(new ChatMessage(ChatMessage.Type.Message, clientId, playerName, message));
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            dispatch(new ChatMessage(ChatMessage.Type.Left, clientId, playerName, null));
        }
    }
}
