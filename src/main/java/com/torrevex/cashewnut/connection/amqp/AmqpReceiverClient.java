/*
 * Holds class-wide RabbitMQ connection state for a receiver client and tears it down. Every field
 * except rpcQueue is static, so all instances share one connection, channel, consumer, handler and
 * pending-message list. close() shuts the channel before the connection, logs any failure instead
 * of throwing, then marks the client disconnected.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.connection.OutgoingMessage;
import com.torrevex.cashewnut.util.Logger;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

class AmqpReceiverClient {
	
    protected static Connection connection;
    
	protected static Channel channel ;
	
    protected static String queueName;
    
    protected static QueueingConsumer consumer;
    
    protected static MessageHandler messageHandler;

	protected static Vector<OutgoingMessage> pendingMessages = new Vector<OutgoingMessage>();
	
    /**
     * Volatile so other threads see the flag that close() clears.
     */
    protected static volatile boolean connected = false;

    private static String prefix = "";
    
    
    private static String logTag = "ReceiverClientAmqp";
    
    protected String rpcQueue = "rpc_queue";
    
	/**
	 * Each handle is closed only if it is non-null and still open, so a repeated call just resets
	 * the flag.
	 */
	protected final void close() {
		if(channel != null && channel.isOpen()){
			try {
				channel.close();
			} catch (IOException e) {
				Logger.log(logTag +e.getMessage());
			}catch (AlreadyClosedException e) {
				Logger.log(logTag +e.getMessage());
			}catch (ShutdownSignalException e) {
				Logger.log(logTag +e.getMessage());
			} catch (TimeoutException e) {
				Logger.log(logTag +e.getMessage());
			} catch (Exception e) {
				Logger.log(logTag +e.getMessage());
			}
		}
		
		if(connection != null && connection.isOpen()){
			try {
				connection.close();
			} catch (IOException e) {
				Logger.log(logTag +e.getMessage());
			}catch (AlreadyClosedException e) {
				Logger.log(logTag +e.getMessage());
			}catch (ShutdownSignalException e) {
				Logger.log(logTag +e.getMessage());
			} catch (Exception e) {
				Logger.log(logTag +e.getMessage());
			}
		}

		// Cleared even when a close failed, so the client counts as disconnected either way.
		connected = false;
	}
	
}
