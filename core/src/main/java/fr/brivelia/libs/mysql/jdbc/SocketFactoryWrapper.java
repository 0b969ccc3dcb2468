/*
 * Adapts a deprecated jdbc SocketFactory to the protocol SocketFactory interface. It extends
 * StandardSocketFactory and passes connect and both handshake hooks to the wrapped factory.
 * connect also stores the socket it receives in the inherited rawSocket field, and the TLS
 * handshake is left to the parent class.
 */
package fr.brivelia.libs.mysql.jdbc;

import fr.brivelia.libs.mysql.cj.conf.PropertySet;
import fr.brivelia.libs.mysql.cj.log.Log;
import fr.brivelia.libs.mysql.cj.protocol.ServerSession;
import fr.brivelia.libs.mysql.cj.protocol.SocketConnection;
import fr.brivelia.libs.mysql.cj.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory implements fr.brivelia.libs.mysql.cj.protocol.SocketFactory {
    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public <T extends Closeable> T connect(String host, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The PropertySet is flattened to Properties for the older interface, and loginTimeout is
        // not passed on.
        this.rawSocket = this.socketFactory.connect(host, portNumber, pset.exposeAsProperties());
        // The cast to T is unchecked, so the caller decides which Closeable type it receives.
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}
