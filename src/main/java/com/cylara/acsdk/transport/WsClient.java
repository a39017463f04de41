/*
 * Wraps a Java-WebSocket client so that a subclass only overrides the empty hook methods. connect
 * builds the URL and opens a connection, and an anonymous WebSocketClient forwards open, text
 * (parsed as JSON), binary, pong, close and error events to those hooks. Opening and closing both
 * synchronize on this object and share socketClient, which is cleared on close, so a new connect
 * is ignored until the previous client has been closed. When the library reports a close, teardown
 * is handed to TaskExecutor and happens only if socketClient is still the client that raised the
 * event.
 */
package com.cylara.acsdk.transport;

import android.os.SystemClock;

import com.zallevan.client.player.ExceptionLogUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class WsClient {
    public final String tag;
    /**
     * Current library client, set by open and cleared by closeInternal.
     */
    public WebSocketClient socketClient;
    /**
     * Read by the next open; null means a plain, non-TLS connection.
     */
    public SSLContext sslContext;
    /**
     * True once the cipher has been logged for the current connection; reset on open, close and
     * error.
     */
    public boolean pingSent;
    public long closeDeadline;
    public boolean connected;

    public WsClient() {
        this("WsClient");
    }

    public WsClient(String tag) {
        this.tag = tag;
    }

    /**
     * These hooks are called from the library's connection thread, except errors raised inside
     * open, which reach handleError on the caller's thread.
     */
    public void onConnected() {
    }

    public void onClosed(int code, String reason) {
    }

    public void onBinaryMessage(ByteBuffer byteBuffer) {
    }

    /**
     * Receives only text messages that parse as a JSON object; other text is logged and dropped.
     */
    public void onJsonMessage(JSONObject json) {

    }

    public void handleError(Exception e) {
        e.printStackTrace();
    }

    public void onWriteCompleted(int written) {
    }

    public void onPong() {
    }

    public final boolean isConnected() {
        return connected;
    }

    public void connect(String address, Map<String, String> params) {
        connect(null, address, params);
    }

    /**
     * Reads the field once so the null check and the send use the same client even if
     * closeInternal clears it meanwhile; nothing is sent when no client exists.
     */
    public void send(ByteBuffer bb) {
        WebSocketClient cli = socketClient;
        if (cli != null) {
            cli.send(bb);
        }
    }

    public void send(String json) {
        WebSocketClient cli = socketClient;
        if (cli != null) {
            cli.send(json);
        }
    }

    /**
     * A timeout of 0 starts the close without waiting; a positive one waits up to that many ms and
     * then drops the connection. The id -1 skips the client check.
     */
    public void close(long timeout) {
        closeInternal(timeout, -1);
    }

    /**
     * Lets the deferred task in onClose reach the private closeInternal with the id of the client
     * that raised the event.
     */
    public static boolean doClose(WsClient ws, long timeout, int clientId) {
        return ws.closeInternal(timeout, clientId);
    }

    /**
     * Builds a TLS context whose key and trust managers both come from the one key store, so the
     * store supplies both this client's key and the trusted certificates. A null store, or any
     * failure such as a wrong or null password, leaves sslContext null. The result takes effect at
     * the next open.
     */
    public void setKeyStore(KeyStore keyStore, String passwd) {
        SSLContext context = null;
        try {
            if (keyStore == null) {
                sslContext = null;
                return;
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, passwd.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, tag);
            context = null;
        }
        this.sslContext = context;
    }

    private void open(Socket sock, String address) {
        synchronized (this) {
            pingSent = false;
            connected = false;
            try {
                Log.info(tag, "wsOpen(" + address + ")");
                // Each connection gets a fresh anonymous client whose callbacks forward to this
                // object's hooks.
                socketClient = new WebSocketClient(new URI(address)) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        Log.info(tag, addressTag() + "[onOpen]");
                        connected = true;
                        onConnected();
                    }

                    @Override
                    public void onMessage(String message) {
                        try {
                            JSONObject json = new JSONObject(message);
                            WsClient.this.onJsonMessage(json);
                        } catch (Exception e) {
                          ExceptionLogUtils.logException(e, tag);
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.info(tag, addressTag() + "[onClose] " + code + "," + reason + "," + remote);
                        pingSent = false;
                        connected = false;
                        onClosed(code, reason);
                        // This is the library client's hashCode, which identifies this connection
                        // so the deferred close leaves any newer client alone.
                        int clientId = hashCode();
                        // 转到其它线程去退出
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (WsClient.doClose(WsClient.this, 0, clientId)) {
                                    // Records a time 10 seconds after a close that this task
                                    // carried out.
                                    closeDeadline = SystemClock.elapsedRealtime() + 10000;
                                }
                            }
                        });
                    }

                    @Override
                    public void onMessage(ByteBuffer bb) {
                        WsClient.this.onBinaryMessage(bb);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.info(tag, addressTag() + "[onError] " + e.toString());
                        pingSent = false;
                        connected = false;
                        handleError(e);
                    }

                    // Java-WebSocket reports no completed writes, so nothing calls this.
                    public void onWriteCompleted(WebSocket conn, int count) {
                        WsClient.this.onWriteCompleted(count);
                    }

                    private String addressTag() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[").append(getRemoteSocketAddress()).append("]");
                        return sb.toString();
                    }

                    @Override
                    public void onWebsocketPong(WebSocket conn, Framedata f) {
                        onPong();
                    }

                    @Override
                    public void onWebsocketPing(WebSocket conn, Framedata f) {
                        // The superclass answers the ping with a pong before the cipher is logged.
                        super.onWebsocketPing(conn, f);
                        // 连接后首次收到ping时打印加密信息
                        if (connected && !pingSent) {
                            pingSent = true;
                            logCipher();
                        }
                    }
                };
                socketClient.setSocket(sock);
                socketClient.setTcpNoDelay(true);
                if (this.sslContext != null) {
                    socketClient.setSocketFactory(this.sslContext.getSocketFactory());
                }
                Log.info(tag, "client.connect() " + socketClient.hashCode());
                // connect returns at once; the handshake finishes on the library's thread and ends
                // in onOpen or onError.
                socketClient.connect();
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
                handleError(e);
            }
        }
    }

    public void connect(Socket sock, String address, Map<String, String> params) {
        StringBuilder paramsURL = new StringBuilder(address);
        if (address.indexOf("/", 5) < 0) {
            // add root path
            paramsURL.append("/");
        }
        if (params != null && !params.isEmpty()) {
            try {
                paramsURL.append("?");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    paramsURL.append(entry.getKey());
                    paramsURL.append("=");
                    paramsURL.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    paramsURL.append("&");
                }
                // Drops the trailing &.
                paramsURL.deleteCharAt(paramsURL.length() - 1);
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, tag);
            }
        }
        // While a client exists this call does nothing; close it first to reconnect.
        if (this.socketClient == null) {
            this.open(sock, paramsURL.toString());
        }
    }

    /**
     * Returns true when a close was issued. A non-negative clientId must equal the current
     * client's hashCode or nothing is closed, and the two flags are cleared in either case.
     */
    private boolean closeInternal(long timeout, int clientId) {
        synchronized (this) {
            pingSent = false;
            connected = false;

            WebSocketClient cli = socketClient;
            if (cli == null || (clientId >= 0 && clientId != cli.hashCode())) {
                return false;
            }

            try {
                if (timeout == 0) {
                    Log.info(tag, "client.close() -1");
                    socketClient.close();
                    Log.info(tag, "client.close() -2");
                } else {
                    Log.info(tag, "client.closeBlocking() -1");
                    // Waits for the close handshake; if it does not finish in time, the connection
                    // is dropped with code 1000.
                    boolean closed = closeBlocking(socketClient, timeout);
                    Log.info(tag, "client.closeBlocking() -2");
                    if (!closed) {
                        Log.info(tag, "client.closeConnection() -1");
                        socketClient.closeConnection(1000, "");
                        Log.info(tag, "client.closeConnection() -2");
                    }
                }
                return true;
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
            } finally {
                // Runs on success and on exception, so even a failed close frees the field for the
                // next connect.
                socketClient = null;
            }
            return false;
        }
    }

    /**
     * Java-WebSocket's closeBlocking() waits without a limit: this starts the close handshake and
     * waits at most timeout ms for it. Returns whether the connection is closed.
     */
    private static boolean closeBlocking(WebSocketClient cli, long timeout) throws InterruptedException {
        cli.close();
        long deadline = System.currentTimeMillis() + timeout;
        // Polls every 10 ms, so the wait can run past the timeout by about one interval.
        while (!cli.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return cli.isClosed();
    }

    /**
     * Logs the negotiated TLS protocol and cipher suite; a plain connection logs nothing.
     */
    public void logCipher() {
        if (socketClient.hasSSLSupport()) {
            SSLSession session = socketClient.getSSLSession();
            StringBuilder sb = new StringBuilder();
            sb.append("cipher: ").append(session.getProtocol());
            sb.append(", ").append(session.getCipherSuite());
            Log.info(tag, sb.toString());
        }
    }
}
