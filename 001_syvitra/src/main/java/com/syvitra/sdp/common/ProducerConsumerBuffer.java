/*
 * Holds a linked-list buffer, a reentrant lock, a thread subclass instance and a boolean flag,
 * next to an empty nested ConsumerOp interface.
 */
package com.syvitra.sdp.common;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ProducerConsumerBuffer {

    public interface ConsumerOp {

    }

    private LinkedList<Object> buffer = new LinkedList<Object>();

    private ReentrantLock bufferLock = new ReentrantLock();

    private Thread consumerThread = new Thread() {

    };

    private boolean consumerDepriortized;

}
