package com.melraro.nms.common.messaging;

import com.melraro.nms.common.Serializer;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener of the messages MessagingManager sends: object messages holding the serialized form of
 * the payload. The payload is deserialized and given to processMessage.
 */
public abstract class SerializedMessageListener<T> implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(SerializedMessageListener.class);

	@Override
	public void onMessage(Message message) {
		// Any failure, including in deserialization or processMessage, is logged here and not
		// thrown to the messaging provider.
		try {
			// Messages that aren't object messages, or hold no byte array, are dropped without a
			// log entry.
			if (message instanceof ObjectMessage) {
				Object object = ((ObjectMessage) message).getObject();
				if (object instanceof byte[]) {
					// No type check happens here. A payload of another type fails where it is used
					// as T, and is logged below.
					T payload = Serializer.<T>deserialize((byte[]) object);
					processMessage(payload);
				}
			}
		}
		catch (Exception e) {
			log.error("error while processing a message in " + getClass().getName(), e);
		}
	}

	protected abstract void processMessage(T message);
}
