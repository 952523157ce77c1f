/*
 * Reads messages from an AMQP consumer on its own thread, which the constructor starts at once.
 * The running flag, connection, consumer, setStatus, ack, onMessage and handleConnectionLost are
 * inherited from MessageQueue. With no network, run returns at once. Otherwise it blocks on
 * nextDelivery and hands each body and correlation id to onMessage, then marks that id with status
 * 2 and acks the delivery tag. Any exception that ends the loop sets status 3 with an empty id and
 * calls handleConnectionLost.
 */
package com.torrevex.cashewnut.connection.amqp;

import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.util.Logger;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

final class AmqpReader extends MessageQueue implements Runnable{
	private static String TAG = "ClientReaderAmqp";
	private Thread thread;
	private String queueName;
	public AmqpReader(String queueName){
		this.queueName = queueName;
		start();
	}

	public final void start() {
		// A thread is made only when none exists or the last one has finished, so a repeat call
		// during reading starts no second reader.
		if (thread == null || !thread.isAlive()){
			thread = new Thread(this, queueName);
			thread.start();
		}		   
	}

	@Override
	public final void run() {
		try{
			if(!CashewnutApplication.isNetworkAvailable()){
				return;
			}
			try {
				while (running) {
					if(connection.isOpen() && consumer != null){
						if(consumer != null)
						{
							QueueingConsumer.Delivery delivery = consumer.nextDelivery();
							if (delivery != null) {
								// new String(byte[]) decodes with the platform default charset.
								String message = new String(delivery.getBody());
								String convId = delivery.getProperties().getCorrelationId();
								onMessage(message, convId);
								// mark the message as delivered and acknowledge it
								try{
									// Status and ack run after onMessage, and their failures are
									// only logged, so the loop keeps reading.
									setStatus(convId, 2);
									ack(delivery.getEnvelope().getDeliveryTag());
								}catch (Exception ex) {
									Logger.log(TAG + ex.getMessage());
								}
							}
						}
					}else{
						/**
						 * The RabbitMQ connection is not open, so reading stops
						 */
						running = false;
					}
				}
			} catch (AlreadyClosedException ex) {
				setStatus("", 3);
				handleConnectionLost();
				Logger.logWithTag(TAG, ex.getMessage());
			}catch(ShutdownSignalException ex){
				setStatus("", 3);
				handleConnectionLost();
				Logger.logWithTag(TAG,ex.getMessage());
			}
			catch(ConsumerCancelledException ex){
				Logger.logWithTag(TAG,ex.getMessage());
				setStatus("", 3);
				handleConnectionLost();
			}catch(Exception ex){
				Logger.logWithTag(TAG,ex.getMessage());
				setStatus("", 3);
				handleConnectionLost();
			}
		}catch(Exception ex){
			Logger.logWithTag(TAG,ex.getMessage());
		}
	}
}
