/*
 * Stand-in for the cloud phone's side of the upload socket (the device service behind
 * wss://<address>:<port>/setup/lfts/v2, which can't be had). It is not the device: on 127.0.0.1 it
 * takes the LFTS file frames with the SDK's own BaseTransport and FileReceiver and stores each file
 * in a folder, answers "complete" per file, or "error" when a file is larger than its free storage,
 * reports an uploaded APK as installed (it installs nothing), answers storage queries, deletes files
 * on request and keeps the text messages it got. Its TLS key is made at first start with the JDK's
 * keytool; the certificate file is named by the system property acsdk.stub.cert, which the native
 * stand-in's key store trusts. The SDK finds it through the platform stand-in's answer: with
 * PlatformServer.setStreamPort(getPort() - 1), the "aport" handed out gives this port.
 * On the same port it answers a device's channel (/setup/screenshot?userPhoneId=...): a small PNG
 * screenshot of its own colour when the channel opens, binary speed test packets to "speedtest",
 * and it keeps the other messages per device; and a stats pull (/telribex/stats?uid=...), whose
 * "pullFile" gets that device's stats file (its channels and messages), or FileNotFound for a
 * device that never opened one.
 */
package standin.device;

import com.cylara.acsdk.core.CoreMessage;
import com.cylara.acsdk.transport.BaseTransport;
import com.cylara.acsdk.transport.FileReceiver;
import com.cylara.acsdk.transport.FileTransfer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceServer extends WebSocketServer {
    private static final String PASSWORD = "standin";
    private static final File TLS_DIR = new File(System.getProperty("java.io.tmpdir"), "standin-device-tls");

    private final File storageDir;
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final List<String> channels = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSONObject>> channelMessages = new ConcurrentHashMap<>();
    private volatile long availStorage = 8L << 30;

    /**
     * @param storageDir where uploaded files are written
     */
    public DeviceServer(File storageDir) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.storageDir = storageDir;
        setReuseAddr(true);
    }

    /**
     * Free storage in bytes, as storage queries answer it; larger files are refused.
     */
    public void setAvailStorage(long bytes) {
        availStorage = bytes;
    }

    /**
     * The JSON text messages the SDK sent (storage queries, extend messages, deletes).
     */
    public List<JSONObject> getMessages() {
        return messages;
    }

    /**
     * The userPhoneId of each device channel opened, in order.
     */
    public List<String> getChannels() {
        return channels;
    }

    /**
     * The messages a device's channel got, other than speed tests.
     */
    public List<JSONObject> getChannelMessages(String userPhoneId) {
        return channelMessages.getOrDefault(userPhoneId, Collections.emptyList());
    }

    @Override
    public void start() {
        try {
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
            super.start();
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("device stand-in did not start");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized SSLContext sslContext() throws Exception {
        File store = new File(TLS_DIR, "device.p12");
        File cert = new File(TLS_DIR, "device.pem");
        if (!store.exists() || !cert.exists()) {
            TLS_DIR.mkdirs();
            store.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            keytool(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool(keytool, "-exportcert", "-rfc", "-alias", "device", "-keystore", store.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
        }
        System.setProperty("acsdk.stub.cert", cert.getPath());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        if (resource.startsWith("/setup/screenshot") || resource.startsWith("/telribex/stats")) {
            conn.setAttachment(new Link(conn, resource));
            return;
        }
        conn.setAttachment(new Peer(conn));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if (conn.getAttachment() instanceof Link) {
            onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
            return;
        }
        Peer peer = conn.getAttachment();
        peer.feed(message);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (conn.getAttachment() instanceof Link) {
            ((Link) conn.getAttachment()).onText(message);
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            messages.add(json);
            String action = json.optString("action");
            if ("queryStorage".equals(action)) {
                JSONObject data = new JSONObject();
                data.put("total_storage", Math.max(availStorage, 16L << 30));
                data.put("avail_storage", availStorage);
                JSONObject reply = new JSONObject();
                reply.put("action", "queryStorage");
                reply.put("pkgName", json.optString("pkgName"));
                reply.put("data", data);
                conn.send(reply.toString());
            } else if ("deleteFile".equals(action)) {
                File file = new File(json.optString("filename"));
                if (file.getCanonicalPath().startsWith(storageDir.getCanonicalPath() + File.separator)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A device's channel, or a stats pull of the device named in its query.
     */
    private final class Link {
        private final WebSocket conn;
        private final boolean stats;
        private final String userPhoneId;

        Link(WebSocket conn, String resource) {
            this.conn = conn;
            stats = resource.startsWith("/telribex/stats");
            userPhoneId = query(resource, stats ? "uid" : "userPhoneId");
            if (!stats) {
                channels.add(userPhoneId);
                try {
                    conn.send(new JSONObject().put("action", "screenshot").put("format", "png")
                            .put("image", Base64.getEncoder().encodeToString(screenshot())).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 72x128 in a colour from the userPhoneId, with as many white rows as channels it opened
        private byte[] screenshot() throws Exception {
            BufferedImage image = new BufferedImage(72, 128, BufferedImage.TYPE_INT_RGB);
            int rows = Collections.frequency(channels, userPhoneId);
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 72; x++) {
                    image.setRGB(x, y, y < rows ? 0xffffff : userPhoneId.hashCode() & 0xffffff);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        void onText(String message) {
            try {
                JSONObject json = new JSONObject(message);
                String action = json.optString("action");
                if (stats && "pullFile".equals(action)) {
                    pullFile();
                } else if ("speedtest".equals(action)) {
                    speedTest();
                } else {
                    channelMessages.computeIfAbsent(userPhoneId, k -> new CopyOnWriteArrayList<>()).add(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // [flag 1][64 KB], 15 x [flag 2][64 KB], then [flag 0]: the SDK times the bytes between
        private void speedTest() {
            byte[] block = new byte[64 << 10];
            for (int i = 0; i <= 16; i++) {
                ByteBuffer packet = ByteBuffer.allocate(4 + (i < 16 ? block.length : 0));
                packet.putInt(i == 0 ? 1 : i < 16 ? 2 : 0);
                if (i < 16) {
                    packet.put(block);
                }
                packet.flip();
                conn.send(packet);
            }
        }

        // the stats file as LFTS file frames: 8 KB blocks, then a frame with no data
        private void pullFile() throws Exception {
            if (!channels.contains(userPhoneId)) {
                conn.send(new JSONObject().put("action", "pullFile").put("result", "FileNotFound").toString());
                return;
            }
            byte[] content = new JSONObject().put("userPhoneId", userPhoneId)
                    .put("channels", Collections.frequency(channels, userPhoneId))
                    .put("messages", new JSONArray(new ArrayList<>(getChannelMessages(userPhoneId))))
                    .toString().getBytes(StandardCharsets.UTF_8);
            String uid = "stats-" + System.nanoTime();
            JSONObject header = new JSONObject().put("fileUid", uid).put("fileName", "stats_" + userPhoneId + ".json")
                    .put("fileLength", content.length);
            for (int offset = 0; offset < content.length; offset += 8192) {
                conn.send(fileFrame(header, content, offset, Math.min(8192, content.length - offset)));
                header = new JSONObject().put("fileUid", uid);
            }
            conn.send(fileFrame(header, content, 0, 0));
        }
    }

    private static ByteBuffer fileFrame(JSONObject header, byte[] data, int offset, int length) {
        byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(10 + head.length + length);
        frame.putShort((short) 0x0003).putInt(8 + head.length + length).putInt(head.length).put(head).put(data, offset, length).flip();
        return frame;
    }

    private static String query(String resource, String key) {
        int q = resource.indexOf('?');
        for (String pair : resource.substring(q + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (q >= 0 && kv.length == 2 && kv[0].equals(key)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /**
     * One socket: parses its LFTS chunks and writes the files it carries.
     */
    private final class Peer extends BaseTransport implements FileTransfer.Callback {
        private final WebSocket conn;
        private final Map<String, FileReceiver> receivers = new ConcurrentHashMap<>();
        private final Map<String, JSONObject> metas = new ConcurrentHashMap<>();
        private final Set<String> dropped = ConcurrentHashMap.newKeySet();

        Peer(WebSocket conn) {
            super("DeviceServer", 1024, 1 << 16);
            this.conn = conn;
            handlers.put("cancel", json -> {
                String uid = json.optString("fileUid");
                dropped.add(uid);
                FileReceiver receiver = receivers.remove(uid);
                if (receiver != null) {
                    receiver.write(new CoreMessage());
                    receiver.file.delete();
                }
            });
        }

        @Override
        public void onChunk(int msgType, ByteBuffer data) {
            try {
                CoreMessage m = new CoreMessage().parse(data);
                JSONObject header = new JSONObject(m.header);
                String uid = FileReceiver.uid(header);
                if (dropped.contains(uid)) {
                    return;
                }
                FileReceiver receiver = receivers.get(uid);
                if (receiver == null) {
                    if (header.optLong("fileLength") > availStorage) {
                        dropped.add(uid);
                        answer("error", uid, "write: No space left on device");
                        return;
                    }
                    metas.put(uid, header);
                    // a file with a "dir" goes to that folder under the storage
                    File dir = new File(storageDir, header.optString("dir"));
                    dir.mkdirs();
                    receiver = new FileReceiver(dir.getPath(), header, this);
                    receivers.put(uid, receiver);
                }
                receiver.write(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void answer(String action, String uid, String message) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", action);
                json.put("fileUid", uid);
                json.putOpt("message", message);
            } catch (Exception ignored) {
            }
            byte[] content = json.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(6 + content.length);
            frame.putShort((short) 0x0011).putInt(4 + content.length).put(content).flip();
            conn.send(frame);
        }

        @Override
        public void onOpen(String uid, String path) {
        }

        @Override
        public void onProgress(String uid, int percent) {
        }

        @Override
        public void onComplete(String uid, String path) {
            receivers.remove(uid);
            JSONObject meta = metas.remove(uid);
            if (dropped.contains(uid) || meta == null) {
                return;
            }
            answer("complete", uid, null);
            if ("install".equals(meta.optString("action"))) {
                try {
                    JSONObject installed = new JSONObject();
                    installed.put("action", "installApk");
                    installed.put("result", "success");
                    installed.put("pkgName", meta.optString("pkgName"));
                    installed.put("filename", path);
                    conn.send(installed.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(String uid, Exception e) {
            receivers.remove(uid);
            metas.remove(uid);
            dropped.add(uid);
            answer("error", uid, e.getMessage());
        }
    }
}
