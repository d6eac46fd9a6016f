/*
 * Runs a sender and a receiver on separate threads against a RabbitMQ broker on localhost, each
 * opening two connections through the retrying helper in the shared base class. The receiver binds
 * a server-named queue to a fanout exchange and then releases a semaphore. The sender binds its
 * own queue the same way, waits on that semaphore, and publishes a fixed number of one-byte
 * messages. The receiver passes each delivery to a thread pool whose task prints the bytes,
 * sleeps, and releases a permit; once every permit has arrived, it closes its factories and shuts
 * the pool down.
 */
package org.pritetix;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.pritetix.core.rabbit.RabbitQueueFactory;
import org.pritetix.core.rabbit.RabbitQueueFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {
    
    static final Logger LOGGER = LoggerFactory.getLogger(Test.class);
    
    /**
     * This value is both the count the sender publishes and the number of permits the receiver
     * waits for, so both threads must read the same value.
     */
    private static int NUMBER_OF_MESSAGES = 100;

    // Released by the receiver once its queue is bound; the sender waits for it before publishing.
    static final Semaphore RECEIVER_BOUND = new Semaphore(0);

    public static void main(String[] args) throws InterruptedException {
        Thread r = new Thread(new ReceiverThread());
        r.start();
        Thread s = new Thread(new SenderThread());
        s.start();
        // The sender finishes once it has published, while the receiver finishes only after every
        // message is handled, so the two messages normally print in this order.
        s.join();
        System.out.println("Sender is done");
        r.join();
        System.out.println("Receiver is done");
    }

    public static abstract class MyThread
            implements Runnable {

        protected RabbitQueueFactory outgoingDataQueuefactory = null;
        protected RabbitQueueFactory incomingDataQueueFactory = null;
        protected ConnectionFactory connectionFactory;

        /**
         * The two factories get separate connections, and any failure is rethrown unchecked so
         * that run ends with it.
         */
        public void init() {
            try {
                connectionFactory = new ConnectionFactory();
                connectionFactory.setHost("localhost");
                connectionFactory.setAutomaticRecoveryEnabled(true);
                connectionFactory.setNetworkRecoveryInterval(10000);
                // create a data queue factory that uses the created connection
                incomingDataQueueFactory = new RabbitQueueFactoryImpl(
                        createConnection());

                // create a data queue factory that uses the created connection
                outgoingDataQueuefactory = new RabbitQueueFactoryImpl(
                        createConnection());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void close() throws IOException {

            // Always close the queue factories at the end
            IOUtils.closeQuietly(incomingDataQueueFactory);
            IOUtils.closeQuietly(outgoingDataQueuefactory);
        }

        protected Connection createConnection() throws Exception {
            Connection connection = null;
            Exception exception = null;

            // The loop makes up to six attempts, for i from 0 to 5, and stops at the first
            // connection it gets.
            for (int i = 0; (connection == null) && (i <= 5); ++i) {
                try {
                    connection = connectionFactory.newConnection();
                } catch (Exception e) {
                    if (i < 5) {
                        // wait a growing multiple of 10 seconds and try again
                        long waitingTime = 10000 * (i + 1);
                        LOGGER.warn(
                                "Couldn't connect to RabbitMQ with try #" + i
                                        + ". Next try in " + waitingTime + "ms.");
                        exception = e;
                        try {
                            // If the sleep is interrupted, the interruption is only logged and the
                            // loop goes on to the next attempt.
                            Thread.sleep(waitingTime);
                        } catch (Exception e2) {
                            LOGGER.warn(
                                    "Interrupted while waiting before retrying to connect to RabbitMQ.",
                                    e2);
                        }
                    }
                }
            }
            if (connection == null) {
                String msg = "Couldn't connect to RabbitMQ after 5 retries.";
                LOGGER.error(msg, exception);
                throw new Exception(msg, exception);
            }
            return connection;
        }

    }

    public static class SenderThread
            extends MyThread {

        protected Channel cmdChannel;

        @Override
        public void run() {
            try {
                init();
                Channel cmdChannel = outgoingDataQueuefactory.getConnection().createChannel();
                String queueName = cmdChannel.queueDeclare().getQueue();
                // The exchange is declared non-durable and auto-delete. Both threads declare it
                // with identical arguments, so whichever thread runs first creates it and the
                // other's declaration matches.
                cmdChannel.exchangeDeclare("hobbit.command", "fanout", false, true, null);
                cmdChannel.queueBind(queueName, "hobbit.command", "");
                // A fanout exchange drops messages when no queue is bound, so publishing must wait
                // until the receiver has bound its queue.
                RECEIVER_BOUND.acquire();
                for(int i = 0; i < NUMBER_OF_MESSAGES; ++i) {
                    // Each body is the single byte i, and values 0 to 99 fit in a byte unchanged.
                    cmdChannel.basicPublish("hobbit.command", "", null, new byte[] {(byte) i});
                }
                close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class ReceiverThread
            extends MyThread {

        protected Channel cmdChannel;
        protected Semaphore termination = new Semaphore(0);
        /**
         * Ten workers run handleCmd in parallel, so 100 one-second tasks take about ten seconds in
         * total.
         */
        protected ExecutorService service = Executors.newFixedThreadPool(10);

        @Override
        public void run() {
            try {
                init();
                cmdChannel = outgoingDataQueuefactory.getConnection().createChannel();
                String queueName = cmdChannel.queueDeclare().getQueue();
                cmdChannel.exchangeDeclare("hobbit.command", "fanout", false, true, null);
                cmdChannel.queueBind(queueName, "hobbit.command", "");
                RECEIVER_BOUND.release();

                // Consumer for the command queue; each message is handled in the executor service.
                Consumer consumer = new DefaultConsumer(cmdChannel) {

                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                            byte[] body) throws IOException {
                        try {
                            // handleDelivery runs on the client's delivery thread; submitting the
                            // work keeps the one-second sleep off that thread.
                            service.submit(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    handleCmd(body, properties.getReplyTo());
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            LOGGER.error("Exception while trying to handle incoming command.", e);
                        }
                    }
                };
                // With autoAck set to true, the broker counts each message as acknowledged when it
                // is delivered, so it does not redeliver a message whose task fails.
                cmdChannel.basicConsume(queueName, true, consumer);
                // Blocks until handleCmd has released one permit per message. Each receiver gets
                // its own server-named queue, bound above before the sender may publish.
                termination.acquire(NUMBER_OF_MESSAGES);
                // At this point each task has already released its permit, so the factories close
                // only after every message has been printed.
                close();
                service.shutdown();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected void handleCmd(byte[] bytes, String replyTo) throws InterruptedException {
            System.out.println("Received " + Arrays.toString(bytes));
            Thread.sleep(1000);
            // Each call adds one permit, and the receiver's acquire returns after the hundredth.
            termination.release();
        }
    }
}
