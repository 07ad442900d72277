/*
 * Moves SNMP4J message handling off the transport's receiving thread onto a selectable thread
 * pool. Each incoming message is copied into a new input stream and wrapped in a task, and the
 * hash of the sender's IP address is passed as the selection key. The task then runs the inherited
 * processing. shutdown must be called to stop the pool.
 */
package com.melraro.nms.server.agent.trap;

import com.melraro.nms.common.SelectableThreadPool;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;

public class ThreadPooledMessageDispatcher extends MessageDispatcherImpl {

    private SelectableThreadPool threadPool;

    public ThreadPooledMessageDispatcher(String name, int size) {
        threadPool = new SelectableThreadPool(name, size);
    }

    @Override
    public void processMessage(TransportMapping sourceTransport, Address incomingAddress,
            BERInputStream wholeMessage, TransportStateReference tmStateReference) {
        // The cast assumes an IP-based transport; any other Address type throws
        // ClassCastException. The hash can be negative.
        int threadIndex = ((IpAddress) incomingAddress).getInetAddress().hashCode();
        threadPool.execute(new MessageDispatcher(sourceTransport, incomingAddress, 
                new BERInputStream(wholeMessage.getBuffer().duplicate()), tmStateReference), threadIndex);
    }

    public void shutdown() {
        threadPool.shutdown();
    }

    /**
     * The inner task calls this so that it reaches the superclass's processing; calling
     * processMessage from the task would only queue the message again, over and over.
     */
    private void superProcessMessage(TransportMapping sourceTransport, Address incomingAddress,
            BERInputStream wholeMessage, TransportStateReference tmStateReference) {
        super.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
    }

    private class MessageDispatcher implements Runnable {

        private TransportMapping sourceTransport;
        private Address incomingAddress;
        private BERInputStream wholeMessage;
        private TransportStateReference tmStateReference;

        public MessageDispatcher(TransportMapping sourceTransport, Address incomingAddress,
                BERInputStream wholeMessage, TransportStateReference tmStateReference) {
            this.sourceTransport = sourceTransport;
            this.incomingAddress = incomingAddress;
            this.wholeMessage = wholeMessage;
            this.tmStateReference = tmStateReference;
        }

        @Override
        public void run() {
            superProcessMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
        }
    }
}
