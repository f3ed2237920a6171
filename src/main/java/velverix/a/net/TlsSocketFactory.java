package velverix.a.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates TLS sockets from a lazily built SSLContext.
 */
public class TlsSocketFactory implements LayeredSocketFactory {
    /**
     * Built on the first socket request and then reused for every socket this instance creates.
     */
    private SSLContext sslContext = null;
    /**
     * Null key managers, trust managers and random source make init fall back to the platform
     * defaults. Any failure is rethrown as an IOException carrying only the original message.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }
    /**
     * The handshake must finish first so the session holds the peer certificate to check. On a
     * mismatch the socket is closed before throwing, so a caller never receives an unverified
     * socket.
     */
    private static void verifyHostname(final SSLSocket sslSocket, final String host) throws IOException {
        sslSocket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }
    /**
     * A passed-in socket must already be an SSLSocket or the cast fails. The order is bind,
     * connect, set the read timeout, then verify the host.
     */
    @Override
    public Socket connectSocket(final Socket socket, final String host, final int port, final InetAddress localAddress, final int localPort, final HttpParams params) throws IOException {
        final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        final int soTimeout = HttpConnectionParams.getSoTimeout(params);
        final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());
        // Binds only when a local address or a positive port is given. A negative port with an
        // address becomes 0, which lets the system choose the port.
        if (localAddress != null || localPort > 0) {
            int port_local = localPort >= 0 ? localPort : 0;
            InetSocketAddress isa = new InetSocketAddress(localAddress, port_local);
            sslSocket.bind(isa);
        }
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }
    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }
    @Override
    public boolean isSecure(final Socket sock) {
        return true;
    }
    /**
     * Wraps an already connected socket. The host given here is the one checked against the
     * certificate.
     */
    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        final SSLSocketFactory factory = getSslContext().getSocketFactory();
        final SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }
    /**
     * Any two instances of exactly this class are equal, and subclasses never are. hashCode is per
     * class to stay consistent with that.
     */
    @Override
    public boolean equals(final Object obj) {
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }
    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}
