/*
 * Reads the private connection field of ReactorNettyClient by reflection and formats the remote
 * socket address of its Netty channel into a connection name.
 */
package io.r2dbc.postgresql.client;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import reactor.netty.Connection;

// 트레이스에 남길 연결 이름: postgresql://HOST:PORT/DB
public final class WeaveClientAccess {

    /**
     * The client must be a ReactorNettyClient, or Field.get throws IllegalArgumentException. A
     * missing field surfaces as the declared ReflectiveOperationException.
     */
    public static String getDBC(Client client, String db) throws ReflectiveOperationException {
        // ReactorNettyClient 는 서버 주소를 Netty 연결에 들고 있다
        Field connection = ReactorNettyClient.class.getDeclaredField("connection");
        connection.setAccessible(true);
        InetSocketAddress address = (InetSocketAddress) ((Connection) connection.get(client)).channel().remoteAddress();
        return "postgresql://" + address.getHostString() + ":" + address.getPort() + "/" + db;
    }
}
