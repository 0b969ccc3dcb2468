/*
 * Declares a deprecated socket factory contract that opens a socket for a host, port and
 * properties and adds hooks around the handshake.
 */
package fr.brivelia.libs.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {
    Socket afterHandshake() throws SocketException, IOException;

    Socket beforeHandshake() throws SocketException, IOException;

    Socket connect(String host, int portNumber, Properties props) throws SocketException, IOException;
}
