/*
 * Hands back the connection supplied by the caller unchanged, and closing the factory closes that
 * same connection.
 */
package org.pritetix.core.rabbit;

import java.io.IOException;

import com.rabbitmq.client.Connection;

public class RabbitQueueFactoryImpl implements RabbitQueueFactory {

    protected Connection connection;

    public RabbitQueueFactoryImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

}
