package org.pritetix.core.rabbit;

import java.io.Closeable;

import com.rabbitmq.client.Connection;

/**
 * Holds a connection to RabbitMQ; closing the factory closes the connection.
 */
public interface RabbitQueueFactory extends Closeable {

    /**
     * Returns the held connection; it stays open until this factory is closed.
     */
    public Connection getConnection();

}
