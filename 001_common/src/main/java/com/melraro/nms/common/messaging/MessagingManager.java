package com.melraro.nms.common.messaging;

import com.melraro.nms.common.Serializer;
import com.melraro.nms.common.Startable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The central point to messaging. Manages the JMS <b>Connection</b>, <code>TopicConnection</code>,
 * and <code>ConnectionFactory</code>.
 */
public class MessagingManager implements Startable {

    /**
     * Class-level logger
     */
    private static final Logger log = LoggerFactory.getLogger(MessagingManager.class);

    /**
     * The name of the JMS default <code>ConnectionFactory<code>
     */
    public static final String CONNECTION_FACTORY_NAME = "jms/NmsConnectionFactory";

    /**
     * The JMS <code>ConnectionFactory</code>
     */
    private ConnectionFactory connectionFactory;

    /**
     * The JMS connection
     */
    private TopicConnection connection;

    /**
     * The handlers to the created topics
     */
    private final Map<String, TopicHandler> topicHandlers;

    /**
     * Manages the internal lock of this class
     */
    private final Lock lock;

    
    public MessagingManager(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        this.topicHandlers = new HashMap<String, TopicHandler>();
        this.lock = new ReentrantLock(true);
    }
    
    public MessagingManager() {
        this(null);
    }
    

    /* (non-Javadoc)
	 * @see com.melraro.nms.common.Startable#start()
	 */
    @Override
	public void start() {
        log.info("starting the MessagingManager");
        // tryLock means a start() racing another start() or stop() returns at once without
        // connecting, and the null check makes repeated starts reuse the open connection.
        if (lock.tryLock()) {
            try {
            	if (connection == null) {
            		ConnectionFactory factory = getConnectionFactory();
            		// The provider's own factory builds a TopicConnection directly; any other
            		// factory's plain Connection is cast, which throws ClassCastException if it is
            		// not also a TopicConnection.
            		if (factory instanceof com.sun.messaging.ConnectionFactory) {
                    connection = ((com.sun.messaging.ConnectionFactory) factory).createTopicConnection();
            		} else {
            			connection = (TopicConnection) factory.createConnection(); 
            		}
            		// Consumers get no deliveries until the connection is started, so listeners
            		// added before start() stay silent until this runs.
            		connection.start();
            	}
            } catch (JMSException e) {
                log.error("error while creating the JMS connection", e);
            } finally {
                lock.unlock();
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.melraro.nms.common.Startable#stop()
	 */
    @Override
	public void stop() {
        lock.lock();
        try {
            log.info("stoping the MessagingManager");
            // Calling stop() before start() leaves connection null; the NullPointerException is
            // caught and logged below instead of propagating.
            connection.close();
            connection = null;
        } catch (JMSException e) {
            log.error("error while stoping the JMS connection", e);
        } catch (NullPointerException e) {
            log.error("error while stoping the JMS connection", e);
        } finally {
            // Handlers are dropped even when close fails, because their sessions belong to the
            // connection being closed; the next use builds new ones on the next connection.
            topicHandlers.clear();
            lock.unlock();
        }
    }

    /**
     * Sets the <code>ConnectionFactory</code> to use for the JMS connection
     * 
     * @param connectionFactory
     *            the JMS ConnectionFactory
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Sends an arbitrary object to the specified topic
     *
     * @param topicName
     *            the topic name
     * @param payload
     *            the arbitrary object
     */
    public void sendMessage(String topicName, Serializable payload) {
        // Sending to an unknown topic registers it as transient. If creating it failed, the
        // handler is null and the lock call throws outside the try block.
        TopicHandler topicHandler = getTopicHandler(topicName, true);
        topicHandler.lock();
        try {
        	// The payload is serialized before sending, so the object message holds the serialized
        	// form, not the original object.
        	topicHandler.sendMessage(Serializer.serialize(payload));
        } catch (Exception e) {
            log.error("error while sending a message to " + topicName, e);
        } finally {
            topicHandler.unlock();
        }
    }
    
    /**
     * Adds the specified <em>MessageListener</em> to the specified <em>topic</em>
     * Creates the specified <em>topic</em> as transient if it does not exit.
     * 
     * @param topicName
     *            the topic to add the listener to
     * @param messageListener
     *            the listener to add
     */
    public void addMessageListener(String topicName, MessageListener messageListener) {
    	// Adding a listener to an unknown topic creates it as transient, which lets
    	// removeMessageListener drop it once the last listener goes.
    	TopicHandler topicHandler = getTopicHandler(topicName, true);
    	topicHandler.lock();
    	try {
    		topicHandler.addMessageListener(messageListener);
    	} catch (Exception e) {
    		log.error("error while adding a listener to " + topicName, e);
    	} finally {
    		topicHandler.unlock();
    	}
    }

    /**
     * Removes the specified <em>MessageListener</em> from the specified <em>topic</em>, if any.
     * If the <em>topic</em> was a transient topic, and it doesn't have listeners after the removal,
     * it will be removed
     *
     * @param topicName
     *            the topic to remove the listener
     * @param messageListener
     *            the listener to remove
     */
    public void removeMessageListener(String topicName, MessageListener messageListener) {
        // The manager lock is taken before the handler lock, the same order removeTopic uses, so
        // the reentrant call to removeTopic below cannot deadlock.
        lock.lock();
        try {
            TopicHandler topicHandler = topicHandlers.get(topicName);
            if (topicHandler != null) {
                topicHandler.lock();
                try {
                	topicHandler.removeMessageListener(messageListener);
                    if (topicHandler.isTransient() && !topicHandler.hasListeners()) {
                        // removeTopic takes both locks again; the locks are reentrant, so this
                        // thread already holds them.
                        removeTopic(topicName);
                    }
                } catch (Exception e) {
                    log.error("error while removing a listener to " + topicName, e);
                } finally {
                	topicHandler.unlock();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates the topic on the JMS provider. If the topic exists it does nothing
     * 
     * @param topicName
     *            the name of the topic to be created
     */
    public void createTopic(String topicName) {
    	// Creates a non-transient topic unless one of that name is already registered, in which
    	// case the existing handler and its transient flag are kept.
    	getTopicHandler(topicName, false);
    }
    
    
    /**
     * Removes the topic from the JMS provider. Only transient topics are
     * removed
     * 
     * @param topicName
     *            the name of the topic to be removed
     */
    public void removeTopic(String topicName) {
    	lock.lock();
    	try {
    		TopicHandler topicHandler = topicHandlers.get(topicName);
    		if (topicHandler != null) {
    			topicHandler.lock();
    			try {
    				if (topicHandler.isTransient()) {
    					log.info("removing: topic = '{}'", topicName);
    					// Closing the session also closes its producer and consumers, so listeners
    					// still attached stop receiving.
    					topicHandler.close();
    					topicHandlers.remove(topicName);
    				}
    			} catch (Exception e) {
    				log.error("error while removing topic '" + topicName + "'", e);
    			} finally {
    				topicHandler.unlock();
    			}
    		}
    	} finally {
    		lock.unlock();
    	}
    }
    
    /**
     * Adds the specified <em>ExceptionListener</em> to the connection
     *
     * @param messageListener
     *            the listener to add
     */
	public void addExceptionListener(ExceptionListener messageListener) {
        // Without a connection, for example before start(), the listener is ignored without any
        // error.
        try {
            if (connection != null) {
                connection.setExceptionListener(messageListener);
            }
        } catch (JMSException e) {
            log.error("error while adding the Exception Listener", e);
        }
    }

    /**
     * Removes the <em>ExceptionListener</em> from the connection
     */
    public void removeExceptionListener() {
        try {
            if (connection != null) {
                connection.setExceptionListener(null);
            }
        } catch (JMSException e) {
            log.error("error while removing the Exception Listener", e);
        }
    }

    /**
     * Retrieves the <code>TopicHandler</code> for the specified topic name. If it does not exists
     * it will be created. If transient is <code>false</code> and the handler does not exist, a new
     * handler will be created as non-transient
     * 
     * @param topicName
     *            the name of the topic to get the handler for
     * @param transientTopic
     *            specifies if is a transient or non-transient topic
     * @return the handler for the specified topic
     */
    private TopicHandler getTopicHandler(String topicName, boolean transientTopic) {
        lock.lock();
        TopicHandler topicHandler = null;
        try {
            if ((topicHandler = topicHandlers.get(topicName)) == null) {
                log.info("creating: topic = {},  transient = {}", topicName, transientTopic);
                // Needs an open connection: with a null connection this throws
                // NullPointerException, which the JMSException handler does not catch.
                topicHandler = new TopicHandler(connection, topicName, transientTopic);
                topicHandlers.put(topicName, topicHandler);
            }
        } catch (JMSException e) {
            // On failure nothing is stored and null is returned, so a later call tries to create
            // the topic again.
            log.error("error while creating the topic " + topicName, e);
        } finally {
            lock.unlock();
        }
        return topicHandler;
    }

    /**
     * Gets the JMS default <code>ConnectionFactory<code>.
     */
    private ConnectionFactory getConnectionFactory() {
        // The JNDI lookup runs only once it succeeds; after a NamingException the field stays null
        // and the next call tries again.
        if (connectionFactory == null) {
            try {
                InitialContext initialContext = new InitialContext();
                connectionFactory = (ConnectionFactory) initialContext.lookup(CONNECTION_FACTORY_NAME);
                initialContext.close();
            } catch (NamingException e) {
                log.error("error while getting the ConnectionFactory", e);
            }
        }
        return connectionFactory;
    }

    /**
     * Holds the topic name, associated topic, topic session and listeners
     */
    private static class TopicHandler {

        /**
         * The topic name
         */
        private String topicName;

        /**
         * The topic session
         */
        private TopicSession topicSession;

        /**
         * The topic
         */
        private Topic topic;

        /**
         * to be used for sending message
         */
        private MessageProducer messageProducer;

        /**
         * the listeners of this topic
         */
        private Map<MessageListener, MessageConsumer> messageListeners;

        /**
         * Mutual exclusive raw lock
         */
        private Lock lock;
        
        /**
         * Topic transient flag
         */
        private boolean transientTopic;
        
        /**
         * Each handler owns one non-transacted, auto-acknowledge session plus a single producer;
         * JMS sessions are single-threaded, so callers must hold this handler's lock while using
         * it.
         */
        public TopicHandler(TopicConnection topicConnection, String topicName, boolean transientTopic)
                throws JMSException {
            this.topicName = topicName;
            this.transientTopic = transientTopic;
            topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = topicSession.createTopic(topicName);
            messageProducer = topicSession.createProducer(topic);
            messageListeners = new HashMap<MessageListener, MessageConsumer>();
            lock = new ReentrantLock(true);
        }
        
        public void sendMessage(Serializable payload) throws JMSException {
        	messageProducer.send(topicSession.createObjectMessage(payload));
        }
        
        public void addMessageListener(MessageListener messageListener) throws JMSException {
            // Each listener gets its own consumer, so every listener receives every message on the
            // topic.
            MessageConsumer messageConsumer = topicSession.createConsumer(topic);
            messageConsumer.setMessageListener(messageListener);
            // Adding the same listener again replaces the map entry, and the earlier consumer is
            // never closed.
            messageListeners.put(messageListener, messageConsumer);
        }

        public void removeMessageListener(MessageListener messageListener) throws JMSException {
            MessageConsumer messageConsumer = messageListeners.remove(messageListener);
            if (messageConsumer != null) {
                messageConsumer.setMessageListener(null);
                messageConsumer.close();
            }
        }
        
        public boolean isTransient() {
            return transientTopic;
        }
        
        public boolean hasListeners() {
            return !messageListeners.isEmpty();
        }
        
        public void close() throws JMSException {
        	topicSession.close();
        }

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }
    }

}
