/*
 * Connects the SMA message bus to JMS topics. doOpen reads the descriptor's provider config, gets
 * a TopicConnectionFactory (through JNDI or by loading a factory class by name) and opens a pool
 * of connections, each with a fixed number of sessions and one NON_PERSISTENT publisher per
 * session. On the way out, send stamps SMA metadata and timestamps as JMS properties and publishes
 * on the session given to the calling thread, holding that session's lock. On the way in,
 * subscribers on the first connection call the channel's listener, metadata is rebuilt from the
 * JMS properties, and the message is sent on to the SMA channel named in it; any failure goes to
 * the inbound fault handler. Durable subscriptions are tracked per channel so that closing a
 * channel or the binding can flush acks and close them, but they are active only when
 * supportsGuaranteedQos returns true. doOpen must run first, since it creates the shared maps and
 * connections that every other path reads.
 */
package com.prilavia.jms;

import static com.prilavia.jms.JmsBindingProperties.*;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;
import com.prilavia.util.UtlUnit;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Message bus binding for JMS.
 * <p>
 * The binding's settings are obtained from the provider config of the
 * {@link MessageBusDescriptor} provided at construction time.
 */
public class JmsMessageBusBinding extends MessageBusBindingBase implements ExceptionListener {
    /**
     * Holds information about a durable subscription
     */
    private static class DurableSubscriptionInfo {
        /**
         * Name passed to createDurableSubscriber and used for the log line in toString; built by
         * durableSubscriptionName, so it is the same each time for the same user, channel and
         * destination.
         */
        final String durableSubscriptionName;
        final String channelName;
        final String destination;
        /**
         * The live subscriber; unsubscribeGuaranteed compares it by identity to find and drop this
         * entry.
         */
        final TopicSubscriber subscriber;

        DurableSubscriptionInfo(String durableSubscriptionName, String channelName, String destination,
                TopicSubscriber subscriber) {
            this.durableSubscriptionName = durableSubscriptionName;
            this.channelName = channelName;
            this.destination = destination;
            this.subscriber = subscriber;
        }

        @Override
        public String toString() {
            return "name=" + durableSubscriptionName + "topic=" + destination + ",channel=" + channelName;
        }
    }

    // open durable subscriptions per channel (closed when the channel is closed)
    HashMap<MessageChannel, List<DurableSubscriptionInfo>> openDurableSubs = new HashMap<>();
    /**
     * Number of JMS connections opened by doOpen, clamped to at least 1 from the provider config.
     */
    private int connectionPoolSize;
    /**
     * Retries allowed after the first failed attempt, so doOpen makes up to 1 + this many attempts
     * for each pooled connection.
     */
    private int connectionOpenRetries;
    /**
     * Pause between connection attempts, never below 250 ms.
     */
    private long connectionOpenRetryIntervalMillis;
    /**
     * Sessions created on each connection, at least 1; the first one is also the best-effort
     * inbound session.
     */
    private int sessionsPerConnection;
    private String username;
    private String password;
    /**
     * Base JMS client id, resolved only when setClientID is true; each pooled connection gets it
     * with a '-n' suffix.
     */
    private String clientID;
    private boolean setClientID;
    /**
     * When true, the connection factory is looked up through JNDI, and the four jndi* fields below
     * must all be set.
     */
    protected boolean jndi;
    private String jndiContextFactory;
    private String jndiPrincipal;
    private String jndiCredentials;
    private String jndiTopicConnectionFactory;
    /**
     * Round-robin counter over connections, used by getOutSession and reduced modulo the pool size
     * each time it is read.
     */
    private int nextThreadConnection;
    /**
     * Filled by doOpen in pool order; index 0 carries every subscription, best effort and durable.
     */
    protected List<ConnectionContext> connections;
    /**
     * Remembers the outbound session handed to each sending thread, so a thread keeps publishing
     * on the same session.
     */
    private ConcurrentHashMap<Thread, TopicSession> threadSessions;
    /**
     * Keyed by subscriberKey(channel name, destination), so one topic can have a separate
     * subscriber for each channel.
     */
    protected ConcurrentHashMap<String, TopicSubscriber> subscribers;
    /**
     * One publisher per session, added when each ConnectionContext is built; send finds the
     * calling thread's publisher here.
     */
    protected ConcurrentHashMap<TopicSession, TopicPublisher> publishers;

    /**
     * Helper class used to acknowledge a given message
     */
    private final class JmsAcknowledger extends Acknowledger<JmsAcknowledger> {
        /**
         * The received message to acknowledge; set at construction and cleared by doReset.
         */
        private Message message;
        private JmsMessageChannel channel;
        /**
         * Counts doAck calls since the last reset. Only the first call goes to the channel; later
         * calls just log a warning.
         */
        volatile int ackCount = 0;

        /**
         * The outer binding is handed to the base Acknowledger.
         */
        JmsAcknowledger(JmsMessageChannel channel, Message message) {
            super(JmsMessageBusBinding.this);
            this.message = message;
            this.channel = channel;
        }

        @Override
        protected final void doAck() {
            try {
                if (JmsMessageBusBinding.this.tracer.debug) {
                    JmsMessageBusBinding.this.tracer.log("Acknowledging message from: "
                            + message.getJMSDestination().toString(), Tracer.Level.DEBUG);
                }
                // Example: a first doAck takes ackCount from 0 to 1 and acknowledges; a second
                // doAck sees 2 and only logs the duplicate.
                if (++ackCount == 1) {
                    channel.acknowledgeMessage(message);
                } else {
                    JmsMessageBusBinding.this.tracer.log("Duplicate acknowledging message from: "
                            + message.getJMSDestination().toString(), Tracer.Level.WARNING);
                }
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final void doReset() {
            // Drops the message reference and sets the counter back to 0, so the next doAck goes
            // to the channel again.
            message = null;
            ackCount = 0;
        }
    }

    /**
     * Connection state + connection specific resources (e.g. sessions and
     * publishers)
     */
    protected final class ConnectionContext {
        /**
         * Created stopped; doStart starts it, and only then does delivery begin.
         */
        public final TopicConnection connection;

        // session used for best effort consumers
        public final TopicSession inSession;

        // list of all sessions opened against the JMS connection
        public final List<TopicSession> sessions = new ArrayList<>();

        // session used for guaranteed delivery consumers (only non-null when
        // guaranteed qos is supported and there are guaranteed channels)
        public final TopicSession inGuarSession;

        /**
         * Round-robin counter over this connection's sessions, advanced by getOutSession only when
         * this connection is picked.
         */
        public int nextThreadSession;

        /**
         * Uses username and password only when both are set. Then sets the client id and the
         * exception listener, builds sessionsPerConnection sessions (the first one kept as
         * inSession), an optional client-acknowledge session for guaranteed consumers, and one
         * publisher per session in the shared map. Any failure closes the half-built connection
         * and surfaces as a retryable SmaException or an SmaPermanentException.
         */
        ConnectionContext(TopicConnectionFactory tcf, boolean hasGuaranteedChannels, boolean hasBestEffortChannels,
                String clientID) throws SmaException, SmaPermanentException {
            try {
                connection = ((username != null) && (password != null))
                        ? tcf.createTopicConnection(username, password) : tcf.createTopicConnection();
                // From here on we MUST close the connection if anything goes
                // wrong
                try {
                    if (clientID != null) {
                        connection.setClientID(clientID);
                    }
                    // Connection faults reach onException, which fails the whole binding.
                    connection.setExceptionListener(JmsMessageBusBinding.this);

                    // create n sessions per connections, one of which will be
                    // used for inbound traffic
                    if (sessionsPerConnection <= 0) {
                        throw new IllegalArgumentException(
                                "sessionsPerConnection parameter must be greater than or equal to 1!");
                    }
                    TopicSession theInSession = null;
                    for (int i = 0; i < sessionsPerConnection; i++) {
                        // Non-transacted sessions in the best-effort ack mode, which is
                        // AUTO_ACKNOWLEDGE unless getAcknowledgementMode is overridden.
                        final TopicSession session = connection.createTopicSession(false,
                                getAcknowledgementMode(MessageChannel.Qos.BestEffort));
                        sessions.add(session);
                        if (i == 0) {
                            theInSession = session;
                        }
                    }
                    inSession = theInSession;

                    // The guaranteed session is kept apart because it uses the guaranteed ack mode
                    // (CLIENT_ACKNOWLEDGE by default). It is not in sessions, so it gets no
                    // publisher, and closeInternal closes it separately.
                    if (supportsGuaranteedQos() && hasGuaranteedChannels) {
                        inGuarSession = connection.createTopicSession(false,
                                getAcknowledgementMode(MessageChannel.Qos.Guaranteed));
                    } else {
                        inGuarSession = null;
                    }

                    for (TopicSession session : sessions) {
                        // A null destination makes an unidentified publisher, so send names the
                        // topic on each publish. NON_PERSISTENT is the default, and guaranteed
                        // sends override it per call.
                        TopicPublisher publisher = session.createPublisher(null);
                        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
                        publishers.put(session, publisher);
                    }
                }
                // If the connection could not be initialized correctly close
                // the connection
                catch (Throwable t) {
                    // Releases the connection and any sessions created so far. A failure while
                    // closing is only logged, so the error that caused the close is the one that
                    // propagates.
                    try {
                        closeInternal();
                    } catch (Throwable t2) {
                        tracer.log("Error closing partially established connection "
                                + UtlThrowable.prepareStackTrace(t2), Tracer.Level.WARNING);
                    }
                    // Rethrowing t passes it to the outer catch clauses, which sort it into
                    // permanent or retryable.
                    throw t;
                }
            }
            // permanent failures are rethrown as is
            catch (SmaPermanentException smae) {
                // Clause order matters: permanent errors pass through as they are, security
                // failures become permanent so doOpen does not retry, and a bad client id and
                // every other Exception become retryable SmaExceptions. Non-Exception throwables
                // such as Errors are permanent.
                throw smae;
            } catch (JMSSecurityException jmse) {
                throw new SmaPermanentException(jmse);
            } catch (InvalidClientIDException e) {
                // treated as recoverable
                throw new SmaException(e);
            } catch (Exception jmse) {
                throw new SmaException(jmse);
            } catch (Throwable t) {
                throw new SmaPermanentException(t);
            }
        }

        /**
         * Stops delivery first, then closes each session and the guaranteed session. The finally
         * closes the connection even if a session close throws.
         */
        private final void closeInternal() throws JMSException {
            try {
                connection.stop();
                for (Session session : sessions) {
                    session.close();
                }
                if (inGuarSession != null) {
                    inGuarSession.close();
                }
            } finally {
                connection.close();
            }
        }

        /**
         * Non-throwing wrapper, so in doClose one failing connection does not keep the rest from
         * closing.
         */
        final void close() {
            try {
                closeInternal();
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All JMS setup is left to doOpen; nothing is connected at construction.
     */
    protected JmsMessageBusBinding(String userName, MessageBusDescriptor descriptor,
            IEventHandler eventHandler) throws SmaException {
        super(null, userName, descriptor, eventHandler);
    }

    /**
     * Creates a new {@link TopicConnectionFactory}
     * <p>
     * For non standard setup this is a candidate for overriding
     *
     * @param address
     * @param providerConfig
     *            the set of properties from {@link #descriptor}
     * @return TopicConnectionFactory
     * @throws Exception
     */
    protected TopicConnectionFactory createTopicConnectionFactory(String address, Properties providerConfig)
            throws Exception {
        TopicConnectionFactory tcf;
        // JNDI mode needs all four JNDI settings and uses the bus address as the provider URL. A
        // missing setting is a permanent failure, so doOpen does not retry it.
        if (jndi) {
            if (jndiContextFactory == null) {
                throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_contextfactory' property]");
            }
            if (jndiPrincipal == null) {
                throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_principal' property]");
            }
            if (jndiCredentials == null) {
                throw new SmaPermanentException("Invalid provider configuration [missing 'jndi_credentials' property]");
            }
            if (jndiTopicConnectionFactory == null) {
                throw new SmaPermanentException(
                        "Invalid provider configuration [missing 'jndi_connectionfactory' property]");
            }
            Properties props = new Properties();
            props.put(Context.INITIAL_CONTEXT_FACTORY, jndiContextFactory);
            props.put(Context.PROVIDER_URL, address);
            props.put(Context.SECURITY_PRINCIPAL, jndiPrincipal);
            props.put(Context.SECURITY_CREDENTIALS, jndiCredentials);
            Context jndiContext = new InitialContext(props);
            if (tracer.debug) {
                tracer.log("...using JNDI (Context= " + jndiContext.toString() + ")...", Tracer.Level.DEBUG);
            }
            // If the looked-up object is not a TopicConnectionFactory, the cast throws
            // ClassCastException, which doOpen wraps in an SmaPermanentException.
            tcf = (TopicConnectionFactory) jndiContext.lookup(jndiTopicConnectionFactory);
            if (tcf == null) {
                throw new SmaPermanentException("Connection factory '" + jndiTopicConnectionFactory + "' not found!");
            }
        } else {
            // Without JNDI, a provider factory class is loaded by name and built with its String
            // constructor, taking the address. The provider library therefore only has to be on
            // the runtime classpath; if it is missing, doOpen fails permanently.
            Class<?> tcfClass = Class.forName("com.tibco.tibjms.TibjmsTopicConnectionFactory");
            Constructor<?> constructor = tcfClass.getConstructor(String.class);
            tcf = (TopicConnectionFactory) constructor.newInstance(address);
        }
        return tcf;
    }

    /**
     * Returns the session assigned to the current thread for outbound
     * traffic, assigning one round robin on first use
     *
     * @return TopicSession
     */
    private final TopicSession getOutSession() {
        Thread current = Thread.currentThread();
        TopicSession session = threadSessions.get(current);
        // First use on a thread picks a connection and then a session on it. Example with 2
        // connections of 3 sessions each: new threads get (conn 0, session 0), (conn 1, session
        // 0), (conn 0, session 1), (conn 1, session 1), because each connection's counter advances
        // only when that connection is picked. Threads can share a session, which is why send
        // synchronizes on it.
        if (session == null) {
            int assignedConnectionIndex = nextThreadConnection++ % connections.size();
            ConnectionContext connection = connections.get(assignedConnectionIndex);
            int assignedSessionIndex = connection.nextThreadSession++ % connection.sessions.size();
            threadSessions.put(current, (session = connection.sessions.get(assignedSessionIndex)));
            if (tracer.debug) {
                tracer.log(tracePrefix + "Assigned session #" + assignedSessionIndex + " in connection #"
                        + assignedConnectionIndex + " to thread '" + current + " for outbound traffic.",
                        Tracer.Level.DEBUG);
            }
        }
        return session;
    }

    /**
     * Helper method to get the name from the given metadata object
     *
     * @param metadata
     *            the metadata
     * @return the name of the metadata or null if the metadata is null
     */
    private final String channelName(MessageMetadata metadata) {
        return (metadata != null) ? metadata.getMessageChannelName() : null;
    }

    /**
     * Helper method to get the id from the given metadata object
     *
     * @param metadata
     *            the metadata
     * @return the channel id of the metadata or 0 if the metadata is null
     */
    private final short channelId(MessageMetadata metadata) {
        return (metadata != null) ? metadata.getMessageChannelId() : (short) 0;
    }

    /**
     * Helper method to extract the destination name
     * from the given message. This method is robust
     * and will not throw any exceptions.
     *
     * @param message
     * @return the destination name (or null if no destination could be found)
     */
    final String extractDestinationName(Message message) {
        String destination = null;
        try {
            // Reading the destination can throw JMSException; the catch below turns that into a
            // null result.
            Destination d = message.getJMSDestination();
            if (d != null) {
                // Topics and queues give their bare name; any other Destination falls back to
                // toString.
                if (d instanceof Topic) {
                    destination = ((Topic)d).getTopicName();
                }
                else if (d instanceof Queue) {
                    destination = ((Queue)d).getQueueName();
                }
                else {
                    destination = d.toString();
                }
            }
        } catch (JMSException jmse) {
            // Failures are only traced at debug level, so the fault path gets a null destination
            // and no second exception.
            if (tracer.debug) {
                tracer.log(tracePrefix + "Could not get destination from message: "
                        + UtlThrowable.prepareStackTrace(jmse), Tracer.Level.DEBUG);
            }
        }
        return destination;
    }

    /**
     * Handles an incoming message from JMS.
     *
     * @param message
     *            message as received from the jms infrastructure
     * @param ackChannel
     *            the channel on which the message was received
     * @param metadata
     *            the deserialized metadata for the message
     * @param originTs
     *            the message's origin ts (or 0 if not set)
     * @param preWireTs
     *            the message's pre wire (on sender) ts (or 0 if not set)
     * @param postWireTs
     *            the message's post wire (on receiver) ts
     * @throws SmaException
     */
    final void onMessage(Message message, JmsMessageChannel ackChannel, MessageMetadata metadata, long originTs,
            long preWireTs, long postWireTs) throws SmaException {
        // With metadata, the channel is looked up by the sender's raw channel name and id;
        // raw-mode messages with no metadata go to the catch-all channel. ackChannel stays the
        // channel that received the message and may differ from the channel it is dispatched to.
        JmsMessageChannel channel = (metadata != null)
                ? (JmsMessageChannel) findMessageChannelForInboundMessageDispatch(metadata.getMessageChannelNameAsRaw(),
                        metadata.getMessageChannelId())
                : (JmsMessageChannel) getCatchAllChannel();
        if (channel != null) {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Dispatching message sent on channel '" + channelName(metadata)
                        + "' via channel '" + channel.getName() + "'.", Tracer.Level.DEBUG);
            }
            channel.onMessage(message, ackChannel, metadata, originTs, preWireTs, postWireTs);
        } else {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Channel (name=" + channelName(metadata) + ", id=" + channelId(metadata)
                        + ") not found (or not joined) for inbound message.", Tracer.Level.DEBUG);
            }
            // Throwing here lets the caller's catch report the message to
            // onInboundMessageHandlingFault along with its id, destination and payload.
            throw new RuntimeException(tracePrefix + "Channel (name=" + channelName(metadata) + ", id="
                    + channelId(metadata) + ") not found (or not joined) for inbound message.");
        }
    }

    /**
     * Delivers a message from the jms subsystem
     *
     * @param channel
     *            the channel on which the message was received
     * @param message
     *            the message to deliver
     */
    final void onMessage(JmsMessageChannel channel, Message message) {
        // Called with the receiving channel for each JMS message. It rebuilds SMA metadata from
        // the JMS properties and dispatches through the other onMessage. Any exception on this
        // path, including an unknown channel or corrupt properties, is passed to
        // onInboundMessageHandlingFault together with whatever metadata was built before it
        // failed.
        MessageMetadata metadata = null;
        try {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Received a message on topic '" + message.getJMSDestination() + "'",
                        Tracer.Level.DEBUG);
            }
            // The receive time is taken before any decoding, so it is as close to arrival as
            // possible; it is 0 when latency stats are off.
            long postWireTs = MessageLatencyManager.captureMsgLatencyStats ? UtlTime.now() : 0;
            MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.r,
                    MessageWaypointListener.MessagingDirection.Inbound, message);
            // In raw mode messages carry no SMA properties, so metadata stays null and dispatch
            // goes to the catch-all channel.
            if (!rawMode()) {
                if (!message.getBooleanProperty(SMA_METADATA_PRESENT_JMSPROP)) {
                    throw new SmaException(tracePrefix + "Inbound message is corrupt [no SMA metadata in message]");
                }
                // 'getStringProperty' is used to check whether the version property is present
                byte version = (message.getStringProperty(SMA_METADATA_VERSION_JMSPROP)) != null
                        ? message.getByteProperty(SMA_METADATA_VERSION_JMSPROP) : (byte) 1; // v1
                // A message without a version property is treated as version 1.
                byte encodingType = message.getByteProperty(SMA_METADATA_ENCODING_JMSPROP);
                short vfid = message.getShortProperty(SMA_METADATA_VFID_JMSPROP);
                // Version 1 messages have no view type, so it is read only when version > 1 and is
                // 0 otherwise. The switch below rejects any version other than 1 or 2.
                short vtype = (version > 1) ? message.getShortProperty(SMA_METADATA_VTYPE_JMSPROP) : 0;  // v2
                int sender = message.getIntProperty(SMA_METADATA_SENDER_JMSPROP);
                int flow = message.getIntProperty(SMA_METADATA_FLOW_JMSPROP);
                long sno = message.getLongProperty(SMA_METADATA_SNO_JMSPROP);
                short channelId = message.getShortProperty(SMA_METADATA_CHID_JMSPROP);
                String channelName = message.getStringProperty(SMA_METADATA_CHNAME_JMSPROP);
                // The channel name is wrapped as an XString only when the property is present;
                // otherwise null is passed to the serializer.
                XString rawChannelName = (channelName == null) ? null : XString.create(channelName);

                metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
                // The version chooses the serializer, matching the version byte that send wrote
                // from metadata.getVersion().
                switch (version) {
                case 1:
                    metadata.serializeV1(encodingType, vfid, sender, flow, sno, channelId, rawChannelName);
                    break;
                case 2:
                    metadata.serializeV2(encodingType, vfid, vtype, sender, flow, sno, channelId, rawChannelName);
                    break;
                default:
                    throw new SmaException(tracePrefix + "Unsupported metadata version '" + version + "'");
                }
            }
            // Origin and pre-wire timestamps are optional and default to 0 when the sender did not
            // set them, for example when its latency stats were off.
            onMessage(message,
                    channel,
                    metadata,
                    (message.propertyExists(SMA_METADATA_ORIGIN_TS_JMSPROP)) ? message.getLongProperty(SMA_METADATA_ORIGIN_TS_JMSPROP) : 0,
                    (message.propertyExists(SMA_METADATA_PREWIRE_TS_JMSPROP)) ? message.getLongProperty(SMA_METADATA_PREWIRE_TS_JMSPROP) : 0,
                    postWireTs);
        } catch (Exception e) {
            // Gathers context for the fault report step by step, each step with its own catch, so
            // one failed step still leaves the results of the others.
            String messageId = null;
            try {
                messageId = message.getJMSMessageID();
            } catch (JMSException jmse) {
                tracer.log(
                        tracePrefix + "Could not get message id from message with inbound handling fault: "
                                + UtlThrowable.prepareStackTrace(jmse),
                        Tracer.Level.WARNING);
            }
            String destination = extractDestinationName(message);
            byte[] serializedPayload = null;
            try {
                if (message instanceof BytesMessage) {
                    BytesMessage bytesMessage = (BytesMessage) message;
                    // The body is reset before reading so the whole payload is copied whatever the
                    // current read position. An empty body leaves the payload null.
                    if (bytesMessage.getBodyLength() > 0) {
                        serializedPayload = new byte[(int) bytesMessage.getBodyLength()];
                        bytesMessage.reset();
                        bytesMessage.readBytes(serializedPayload, serializedPayload.length);
                    }
                }
                else if (message instanceof TextMessage) {
                    String text = ((TextMessage)message).getText();
                    if (text != null) {
                        // Text bodies are reported as their UTF-8 bytes; a null text leaves the
                        // payload null.
                        serializedPayload = text.getBytes("utf-8");
                    }
                }
            } catch (Exception jmse) {
                tracer.log(tracePrefix
                        + "Error extracting serialized payload from message with inbound handling fault: "
                        + UtlThrowable.prepareStackTrace(jmse), Tracer.Level.WARNING);
            }
            // Only guaranteed channels get an acknowledger here. Best-effort sessions use
            // AUTO_ACKNOWLEDGE by default, so those messages pass null.
            onInboundMessageHandlingFault(
                    messageId,
                    destination,
                    metadata,
                    message,
                    null,
                    serializedPayload,
                    (channel.getQos() == MessageChannel.Qos.Guaranteed) ? createAcknowledger(channel, message)
                            : null,
                    e);
        }
    }

    /**
     * Unsubscribes from the given destination
     *
     * @param channel
     *            the channel for which to unsubscribe
     * @param destination
     *            the destination to unsubscribe from
     * @throws SmaException
     */
    final void unsubscribe(JmsMessageChannel channel, String destination) throws SmaException {
        // Uses the same channel|destination key that subscribe used. The listener is cleared
        // before closing so no more messages reach the channel. If no subscriber is stored under
        // the key, nothing happens.
        try {
            if (tracer.debug) {
                tracer.log("Unsubscribing from topic '" + destination + "' [channel=" + channel.getName() + "]",
                        Tracer.Level.DEBUG);
            }
            TopicSubscriber subscriber = subscribers.remove(subscriberKey(channel.getName(), destination));
            if (subscriber != null) {
                subscriber.setMessageListener(null);
                subscriber.close();
            }
        } catch (JMSException e) {
            throw new SmaException(e);
        }
    }

    /**
     * Creates a bytes message
     *
     * @return BytesMessage
     * @throws JMSException
     */
    final BytesMessage createBytesMessage() throws JMSException {
        // The message is created on the calling thread's outbound session, the same session send
        // publishes on for that thread.
        return getOutSession().createBytesMessage();
    }

    /**
     * Creates a TextMessage
     *
     * @return TextMessage
     * @throws JMSException
     */
    final TextMessage createTextMessage() throws JMSException {
        return getOutSession().createTextMessage();
    }

    /**
     * Creates a message acknowledger
     */
    final JmsAcknowledger createAcknowledger(JmsMessageChannel channel, Message message) {
        return new JmsAcknowledger(channel, message);
    }

    /**
     * Sends a JMS message and handles applying metadata and latency stats
     *
     * @param sender
     *            the sending channel
     * @param view
     *            the message
     * @param message
     *            the message as sent on the wire
     * @param metadata
     *            the metadata for the message
     * @param destination
     *            the destination to send to
     * @param qos
     *            the qos for the message
     * @param originTs
     *            the origin ts (or 0 if not set)
     * @param flags
     *            (currently ignored)
     * @throws SmaException
     */
    final void send(JmsMessageChannel sender, MessageView view, Message message, MessageMetadata metadata,
            String destination, MessageChannel.Qos qos, long originTs, int flags) throws SmaException {
        // Steps run in this order: metadata properties, origin ts, w1 waypoint, pre-wire ts,
        // publish, post-wire ts and latency update, then w2 waypoint. The pre-wire and post-wire
        // send timestamps are taken right before and after the publish, so together they bracket
        // it.
        try {
            // With null metadata (raw mode) no SMA properties are written, and a receiver that is
            // not in raw mode rejects such a message as corrupt.
            if (metadata != null) {
                message.setBooleanProperty(SMA_METADATA_PRESENT_JMSPROP, true);
                message.setByteProperty(SMA_METADATA_VERSION_JMSPROP, (byte)metadata.getVersion());
                message.setByteProperty(SMA_METADATA_ENCODING_JMSPROP, metadata.getMessageEncodingType());
                message.setShortProperty(SMA_METADATA_VFID_JMSPROP, metadata.getMessageViewFactory());
                // VTYPE is written for every version; on receipt it is read only when the version
                // is above 1.
                message.setShortProperty(SMA_METADATA_VTYPE_JMSPROP, metadata.getMessageViewType());
                message.setIntProperty(SMA_METADATA_SENDER_JMSPROP, metadata.getMessageSender());
                message.setIntProperty(SMA_METADATA_FLOW_JMSPROP, metadata.getMessageFlow());
                message.setLongProperty(SMA_METADATA_SNO_JMSPROP, metadata.getMessageSno());
                message.setShortProperty(SMA_METADATA_CHID_JMSPROP, metadata.getMessageChannelId());
                message.setStringProperty(SMA_METADATA_CHNAME_JMSPROP, metadata.getMessageChannelName());
            }

            // Set any origin timestamp on the message
            if (originTs > 0) {
                // Only positive values are written; the receiver reads a missing property as 0.
                message.setLongProperty(SMA_METADATA_ORIGIN_TS_JMSPROP, originTs);
            }
            // Dispatch W1 waypoint if available
            MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w1,
                    MessageWaypointListener.MessagingDirection.Outbound, view);

            // Apply pre wire ts (if latency stats are enabled)
            if (MessageLatencyManager.captureMsgLatencyStats) {
                long now = UtlTime.now();
                view.setPreWireTs(now);
                message.setLongProperty(SMA_METADATA_PREWIRE_TS_JMSPROP, now);
            }

            // get out session for current thread and send message
            final TopicSession session = getOutSession();
            // getOutSession can hand one session to several threads, and a JMS session is
            // single-threaded, so topic creation and publishing are serialized on it.
            synchronized (session) {
                TopicPublisher publisher = publishers.get(session);
                Topic topic = session.createTopic(destination);
                // Best effort keeps the publisher's NON_PERSISTENT default. Any other Qos is sent
                // PERSISTENT with priority 0 and no expiry.
                if (qos == MessageChannel.Qos.BestEffort) {
                    publisher.publish(topic, message);
                } else {
                    publisher.publish(topic, message, DeliveryMode.PERSISTENT, 0,
                            Message.DEFAULT_TIME_TO_LIVE);
                }
            }

            // Apply post wire ts (if latency stats are enabled)
            if (MessageLatencyManager.captureMsgLatencyStats) {
                view.setPostWireSendTs(UtlTime.now());
                // latencyManager can be null even while stats are captured; then only the view's
                // timestamps are set.
                if (latencyManager != null) {
                    latencyManager.update(view, MessageLatencyManager.MessagingDirection.Outbound);
                }
            }

            // dispatch w2 waypoint if available
            MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.w2,
                    MessageWaypointListener.MessagingDirection.Outbound, view);
        } catch (JMSException e) {
            throw new SmaException(e);
        }
    }

    /**
     * Sets the async failure state on the binding
     *
     * @param e
     *            the fault
     */
    final void onBindingFail(Exception e) {
        // Closes every connection before reporting the failure, so the binding is already torn
        // down when onFail runs.
        doClose();
        onFail(e);
    }

    /**
     * Closing a channel sends its queued acknowledgements and closes its durable subscribers; it
     * does not unsubscribe them, so the broker keeps the subscriptions and their messages for the
     * next open.
     */
    protected void onChannelClose(JmsMessageChannel channel) throws SmaException {
        if (supportsGuaranteedQos()) {
            // remove detaches the channel's list, so a later close of the same channel finds
            // nothing to close.
            List<DurableSubscriptionInfo> subs = openDurableSubs.remove(channel);
            // closes all durable subscriptions for the given channel (if any)
            if ((subs == null) || subs.isEmpty()) {
                return;
            }
            for (int i = 0; i < subs.size(); i++) {
                DurableSubscriptionInfo info = subs.get(i);
                try {
                    // Pending acks are flushed before each subscriber is closed, so they go out
                    // while the subscriber is still open.
                    channel.flushReceivedAcks();
                    // The two-argument remove deletes the entry only if the key still maps to this
                    // subscriber, so a newer subscriber under the same key stays.
                    subscribers.remove(subscriberKey(info.channelName, info.destination), info.subscriber);
                    info.subscriber.close();
                } catch (JMSException e) {
                    tracer.log(tracePrefix + "Error closing durable subscriber [" + info + "]: "
                            + UtlThrowable.prepareStackTrace(e), Tracer.Level.WARNING);
                }
            }
        }
    }

    protected void subscribe(JmsMessageChannel channel, String destination) throws SmaException {
        try {
            if (tracer.debug) {
                tracer.log("Subscribing to topic '" + destination + "' [channel=" + channel.getName() + "]",
                        Tracer.Level.DEBUG);
            }
            // All best-effort subscriptions live on the first connection's inbound session,
            // whatever the pool size. Subscribers are keyed by channel and destination, so two
            // channels can subscribe to the same topic.
            Topic topic = connections.get(0).inSession.createTopic(destination);
            // The subscriber is created on the first connection's best-effort session and stored
            // under the channel|destination key.
            TopicSubscriber subscriber = connections.get(0).inSession.createSubscriber(topic);
            subscribers.put(subscriberKey(channel.getName(), destination), subscriber);
            // The listener is attached last, after the subscriber is in the map, so that
            // unsubscribe can find any subscriber that is already delivering.
            subscriber.setMessageListener(channel);
        } catch (JMSException e) {
            throw new SmaException(e);
        }
    }

    protected final void subscribeGuaranteed(JmsMessageChannel channel, String destination) throws SmaException {
        // Durable subscribers go on the first connection's guaranteed session. That session exists
        // only when guaranteed QoS is supported and at least one descriptor channel was guaranteed
        // at open. The subscriber is recorded in subscribers and in openDurableSubs so that
        // channel close and binding close can reach it.
        if (supportsGuaranteedQos()) {
            try {
                String durableSubscriptionName = durableSubscriptionName(channel, destination);
                if (tracer.debug) {
                    tracer.log("Subscribing to guaranteed (durable) topic '" + destination + "', subscription: '"
                            + durableSubscriptionName + "' [channel=" + channel.getName() + "]", Tracer.Level.DEBUG);
                }
                Topic topic = connections.get(0).inGuarSession.createTopic(destination);
                TopicSubscriber subscriber = connections.get(0).inGuarSession
                        .createDurableSubscriber(topic, durableSubscriptionName);
                subscribers.put(subscriberKey(channel.getName(), destination), subscriber);
                List<DurableSubscriptionInfo> dSubs = openDurableSubs.get(channel);
                if (dSubs == null) {
                    dSubs = new ArrayList<>();
                    openDurableSubs.put(channel, dSubs);
                }
                dSubs.add(new DurableSubscriptionInfo(durableSubscriptionName, channel.getName(), destination,
                        subscriber));
                subscriber.setMessageListener(channel);
            } catch (JMSException e) {
                e.printStackTrace();
                throw new SmaException(e);
            }
        } else {
            throw new UnsupportedOperationException("guaranteed QOS is not supported");
        }
    }

    protected final void unsubscribeGuaranteed(JmsMessageChannel channel, String destination) throws SmaException {
        if (supportsGuaranteedQos()) {
            try {
                String durableSubscriptionName = durableSubscriptionName(channel, destination);
                if (tracer.debug) {
                    tracer.log("Closing durable durable topic '" + destination + "', subscription: '"
                            + durableSubscriptionName + "' [channel=" + channel.getName() + "]", Tracer.Level.DEBUG);
                }
                // Unlike onChannelClose, this also deletes the durable subscription on the broker.
                // The subscriber is closed first, because JMS does not allow unsubscribing a
                // durable subscription that still has an active subscriber.
                TopicSubscriber subscriber = subscribers.remove(subscriberKey(channel.getName(), destination));
                if (subscriber != null) {
                    subscriber.close();
                    // remove the subscriber from the open list
                    List<DurableSubscriptionInfo> dSubs = openDurableSubs.get(channel);
                    for (int i = 0; i < dSubs.size(); i++) {
                        // Matched by identity, since the list can hold entries for several
                        // destinations of the same channel.
                        if (dSubs.get(i).subscriber == subscriber) {
                            dSubs.remove(i);
                            break;
                        }
                    }
                    if (tracer.debug) {
                        tracer.log("Unsubscribing (durable) topic '" + destination + "', subscription: '"
                                + durableSubscriptionName + "' [channel=" + channel.getName() + "]", Tracer.Level.DEBUG);
                    }
                    // The name is rebuilt from the same inputs, so it matches the one used by
                    // createDurableSubscriber.
                    connections.get(0).inGuarSession.unsubscribe(durableSubscriptionName(channel, destination));
                }
            } catch (JMSException e) {
                e.printStackTrace();
                throw new SmaException(e);
            }
        } else {
            throw new UnsupportedOperationException("guaranteed QOS is not supported");
        }
    }

    /**
     * Creates a durable subscription name for the given channel and destination
     */
    private final String durableSubscriptionName(JmsMessageChannel channel, String destination) {
        // Example: user 'u', channel 'c' and destination 'a.b' give 'u-c-' followed by the decimal
        // value of "a.b".hashCode(). String.hashCode is fixed for a given string, so reopening
        // with the same inputs uses the same durable subscription.
        return getUserName() + "-" + channel.getName() + "-" + destination.hashCode();
    }

    /**
     * Creates the key of a channel's subscriber to the given destination in {@link #subscribers}
     */
    private static String subscriberKey(String channelName, String destination) {
        // Example: channel 'orders' and destination 'x.y' give 'orders|x.y'.
        return channelName + '|' + destination;
    }

    /**
     * Determines if the binding support guaranteed messaging
     *
     * @return true if supported, false if not
     */
    protected boolean supportsGuaranteedQos() {
        // This class returns false, so guaranteed subscribe and unsubscribe throw
        // UnsupportedOperationException and the durable bookkeeping on close is skipped unless a
        // subclass returns true.
        return false;
    }

    /**
     * Returns the JMS DeliveryMode constant for the given Qos
     */
    protected int getDeliveryMode(MessageChannel.Qos qos) {
        // Any Qos other than Guaranteed maps to NON_PERSISTENT.
        switch (qos) {
        case BestEffort: {
            return DeliveryMode.NON_PERSISTENT;
        }
        case Guaranteed: {
            return DeliveryMode.PERSISTENT;
        }
        default: {
            return DeliveryMode.NON_PERSISTENT;
        }
        }
    }

    /**
     * Returns the JMS session acknowledgement mode constant for the given Qos
     */
    protected int getAcknowledgementMode(MessageChannel.Qos qos) {
        // ConnectionContext uses this for its session ack modes, so overriding it changes how
        // inbound messages on those sessions are acknowledged.
        switch (qos) {
        case BestEffort: {
            return Session.AUTO_ACKNOWLEDGE;
        }
        case Guaranteed: {
            return Session.CLIENT_ACKNOWLEDGE;
        }
        default: {
            return Session.AUTO_ACKNOWLEDGE;
        }
        }
    }

    @Override
    protected final void doOpen() throws SmaException {
        // The shared maps are recreated on every open, so nothing from an earlier open is reused.
        connections = new ArrayList<>();
        threadSessions = new ConcurrentHashMap<>();
        subscribers = new ConcurrentHashMap<>();
        publishers = new ConcurrentHashMap<>();

        Properties providerConfig = descriptor.getProviderConfig();
        if (tracer.debug) {
            tracer.log(tracePrefix + "Opening binding (props=" + providerConfig + ")...", Tracer.Level.DEBUG);
        }

        // get binding params
        connectionPoolSize = Math.max(1, UtlProps.getValue(providerConfig, CONNECTION_POOL_SIZE_PROPNAME, 1));
        // Clamped so that a negative count means no retries.
        connectionOpenRetries = Math.max(0, UtlProps.getValue(providerConfig, PROP_CONNECTION_OPEN_RETRY_COUNT,
                PROP_CONNECTION_OPEN_RETRY_COUNT_DEFAULT));
        // The configured interval is converted to milliseconds and raised to at least 250 ms, so
        // retries never run back to back.
        connectionOpenRetryIntervalMillis = (long) Math.max(250, UtlUnit.parseDuration(
                UtlProps.getValue(providerConfig, PROP_CONNECTION_OPEN_RETRY_INTERVAL,
                        PROP_CONNECTION_OPEN_RETRY_INTERVAL_DEFAULT), TimeUnit.SECONDS,
                TimeUnit.MILLISECONDS));
        sessionsPerConnection = Math.max(1, UtlProps.getValue(providerConfig, SESSIONS_PER_CONNECTION_PROPNAME, 1));
        username = UtlProps.getValue(providerConfig, PROP_USERNAME, null);
        password = UtlProps.getValue(providerConfig, PROP_PASSWORD, null);
        jndi = UtlProps.getValue(providerConfig, PROP_JNDI, PROP_JNDI_DEFAULT);
        setClientID = UtlProps.getValue(providerConfig, PROP_SET_CLIENT_ID, PROP_SET_CLIENT_ID_DEFAULT);
        // An explicit client id property wins. Otherwise the legacy flag chooses 'user-bus' or
        // 'X-SMA-bus-user', built from the base class's user name and bus name.
        if (setClientID) {
            clientID = UtlProps.getValue(providerConfig, PROP_CLIENT_ID,
                    UtlProps.getValue(providerConfig, PROP_USE_LEGACY_CLIENT_ID, PROP_USE_LEGACY_CLIENT_ID_DEFAULT)
                            ? super.getUserName() + "-" + super.getName()
                            : ("X-SMA-" + super.getName() + "-" + super.getUserName()));
        }
        if (jndi) {
            jndiContextFactory = UtlProps.getValue(providerConfig, PROP_JNDI_CONTEXT_FACTORY, null);
            jndiPrincipal = UtlProps.getValue(providerConfig, PROP_JNDI_PRINCIPAL, null);
            jndiCredentials = UtlProps.getValue(providerConfig, PROP_JNDI_CREDENTIALS, null);
            jndiTopicConnectionFactory = UtlProps.getValue(providerConfig, PROP_JNDI_CONNECTIONFACTORY, null);
        }

        // are we using guaranteed topics?
        boolean hasGuaranteedChannels = false;
        boolean hasBestEffortChannels = false;
        // Scans the channel descriptors only until both kinds have been seen.
        // hasGuaranteedChannels decides whether each connection gets a guaranteed session.
        for (MessageChannelDescriptor channel : descriptor.getChannels()) {
            if (channel.getChannelQos() == MessageChannel.Qos.Guaranteed) {
                hasGuaranteedChannels = true;
                if (hasBestEffortChannels) {
                    break;
                }
            } else {
                hasBestEffortChannels = true;
                if (hasGuaranteedChannels) {
                    break;
                }
            }
        }

        // get the address for the JMS server
        String address = UtlProps.getValue(providerConfig, "Address", null);
        // Address is the only mandatory setting. It becomes the JNDI provider URL or the factory
        // constructor argument.
        if (address == null) {
            throw new SmaPermanentException("Invalid provider configuration [missing 'Address' property]");
        }

        if (tracer.debug) {
            tracer.log(tracePrefix + "Connecting using '" + address + "' (username=" + username + ", password="
                    + (password != null ? "****" : null) + ", jndi=" + jndi + ", clientID="
                    + clientID + ")...", Tracer.Level.DEBUG);
        }

        // open connections
        TopicConnectionFactory tcf = null;
        try {
            // Any failure to build the factory is permanent, so no connection attempts are made.
            tcf = createTopicConnectionFactory(address, providerConfig);
        } catch (SmaPermanentException smae) {
            throw smae;
        } catch (Exception e) {
            throw new SmaPermanentException(e);
        }
        int sessionCount = 0;
        for (int i = 0; i < connectionPoolSize; i++) {
            String connectionClientID = null;
            if (setClientID) {
                connectionClientID = clientID;
                // The pool size is at least 1 here, so every connection gets a suffix. With client
                // id 'abc' and 2 connections the ids are 'abc-1' and 'abc-2', which keeps them
                // distinct as JMS requires of client ids.
                if (connectionPoolSize > 0) {
                    connectionClientID = connectionClientID + "-" + (i + 1);
                }
            }

            // Example: with 2 retries the limit is 3. Attempts 1 and 2 log and sleep on failure,
            // and attempt 3 either succeeds or closes everything and throws, so at most 3 attempts
            // are made for each connection.
            final int connectionAttemptLimit = 1 + connectionOpenRetries;
            for (int c = 1; c <= connectionAttemptLimit + 1; c++) {
                try {
                    ConnectionContext connection = new ConnectionContext(tcf, hasGuaranteedChannels,
                            hasBestEffortChannels, connectionClientID);
                    connections.add(connection);
                    sessionCount += connection.sessions.size();
                    if (c > 1) {
                        tracer.log(tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit
                                + " succeeded", Tracer.Level.INFO);
                    }
                    break;
                } catch (SmaPermanentException smae) {
                    // Permanent failures are not retried; doClose releases the connections opened
                    // in earlier iterations.
                    doClose();
                    throw smae;
                } catch (SmaException smae) {
                    if (c == connectionAttemptLimit) {
                        tracer.log(tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit
                                + " failed [" + smae.getMessage() + "]", Tracer.Level.WARNING);
                        // close any connections we've already setup
                        doClose();
                        throw smae;
                    } else {
                        tracer.log(
                                tracePrefix + " connection attempt " + c + " of " + connectionAttemptLimit + " failed ["
                                        + smae.getMessage() + "] will retry in " + connectionOpenRetryIntervalMillis
                                        + "ms...",
                                Tracer.Level.WARNING);
                        try {
                            Thread.sleep(connectionOpenRetryIntervalMillis);
                        } catch (InterruptedException e) {
                            tracer.log(tracePrefix + " connection attempt " + (c + 1) + " of " + connectionAttemptLimit
                                    + " interrupted.", Tracer.Level.WARNING);
                            // cleanup any connections we've already setup
                            doClose();
                            // The interrupt flag is restored before throwing so that callers
                            // further up can see it.
                            Thread.currentThread().interrupt();
                            throw new SmaException(smae);
                        }
                    }
                }
            }
        }
        if (tracer.debug) {
            tracer.log(tracePrefix + connections.size() + " connections established.", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + sessionCount + " sessions established.", Tracer.Level.DEBUG);
        }
    }

    @Override
    protected MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Creating new channel '" + descriptor.getName() + "'.", Tracer.Level.DEBUG);
        }
        return new JmsMessageChannel(descriptor, this);
    }

    @Override
    protected final void doStart() throws SmaException {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Starting binding...", Tracer.Level.DEBUG);
        }
        // Connections are created stopped, so subscribers registered after doOpen receive nothing
        // until this start.
        try {
            for (ConnectionContext connection : connections) {
                connection.connection.start();
            }
        } catch (JMSException e) {
            throw new SmaException(e);
        }
    }

    /**
     * send publishes straight to the provider, so nothing is buffered here to flush.
     */
    @Override
    protected void doFlush() throws SmaException {
    }

    /**
     * Returns true as this binding can fail
     */
    @Override
    protected final boolean doCanFail() {
        return true;
    }

    /**
     * Returns false as acknowledgements do not require a flush
     */
    @Override
    protected boolean doAcksRequireFlush() {
        return false;
    }

    @Override
    protected final void doClose() {
        // With guaranteed support, delivery on the first connection, which holds every subscriber,
        // is stopped first. No new messages then arrive while each listening channel flushes its
        // pending acks.
        if (supportsGuaranteedQos()) {
            try {
                if ((connections != null) && (connections.size() > 0)) {
                    connections.get(0).connection.stop();
                }
                if (subscribers != null) {
                    for (TopicSubscriber subscriber : subscribers.values()) {
                        MessageListener listener = subscriber.getMessageListener();
                        if (listener instanceof JmsMessageChannel) {
                            ((JmsMessageChannel) listener).flushReceivedAcks();
                        }
                    }
                }
            } catch (JMSException jmse) {
                if (tracer.debug) {
                    tracer.log("Unable to flush guaranteed acks on close: " + UtlThrowable.prepareStackTrace(jmse),
                            Tracer.Level.WARNING);
                }
            }
        }
        // The null check covers a close before any open; after a failed open, only the connections
        // that were fully built are in the list.
        if (connections != null) {
            for (ConnectionContext connection : connections) {
                connection.close();
            }
        }
    }

    @Override
    public void onException(JMSException e) {
        // Registered as the exception listener on every pooled connection, so a fault on any one
        // connection fails the whole binding.
        tracer.log(tracePrefix + "Connection has failed [" + e.toString() + "]", Tracer.Level.WARNING);
        onFail(e);
    }
}
