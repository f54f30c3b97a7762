/*
 * Wraps another SSLSocketFactory so that each socket it creates, when it is an SSLSocket, has only
 * TLSv1.2 enabled. Cipher-suite queries pass straight through to the delegate.
 * HttpClient.configureClient installs it on API 16 to 21.
 */
package net.belrerix.pki.keyx.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;
    private static final String[] PROTOCOLS = {"TLSv1.2"};
    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }
    /**
     * Sockets that are not SSLSocket are returned unchanged. setEnabledProtocols throws
     * IllegalArgumentException if the socket does not support TLSv1.2.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort
    )
            throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                               int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an existing socket, passing autoClose through so closing the TLS socket
        // also closes s when it is true.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
