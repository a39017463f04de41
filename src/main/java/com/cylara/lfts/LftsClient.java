package com.cylara.lfts;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.cylara.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * LFTS: sends files to the cloud phone over a websocket, in the chunk framing that
 * com.cylara.acsdk.transport.BaseTransport parses:
 * <pre>
 * [type:2][length:4][content]   big-endian; length counts itself and the content
 * type 0x0011: content is a UTF-8 JSON text (control messages)
 * type 0x0003: content is a file frame [headerLength:4][header JSON, UTF-8][data]
 * </pre>
 * A file goes as frames of at most 8 KB: the first header holds fileUid, fileName, fileLength
 * and the caller's meta, the later ones fileUid only, and a frame with no data ends the file
 * (what FileReceiver writes). The peer answers {"action":"complete","fileUid"} or
 * {"action":"error","fileUid","message"}; {"action":"cancel","fileUid"} drops a file.
 * Files are sent one at a time on a worker thread.
 */
public abstract class LftsClient {
    private static final String TAG = "LftsClient";
    public static final short TYPE_FILE = 0x0003;
    public static final short TYPE_JSON = 0x0011;
    private static final int BLOCK_SIZE = 8192;

    private final Handler callbackHandler;
    private final long progressInterval;
    private final long timeoutMs;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    /**
     * @param context         the caller's context; files are read by path, so none is kept
     * @param callbackHandler where the callbacks run; null runs them on the worker thread
     * @param progressInterval least time between two onProgress calls, in ms
     * @param timeoutMs        time a file may take until the peer's answer; 0 or less waits on
     */
    public LftsClient(Context context, Handler callbackHandler, long progressInterval, long timeoutMs) {
        this.callbackHandler = callbackHandler;
        this.progressInterval = progressInterval;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Writes one frame to the socket; false when it could not be sent.
     */
    public abstract boolean sendBuffer(ByteBuffer buf);

    public void onSuccess(String fileId, String fileName, String filePath) {
        Log.info(TAG, "[" + fileId + "] sent " + fileName);
    }

    public void onFailure(String fileId, String fileName, long totalSize, String filePath, Exception e) {
        Log.warn(TAG, "[" + fileId + "] failed " + fileName + ": " + e);
    }

    /**
     * @param progress share sent, 0 to 1
     * @param speed    kbit/s since the file started
     */
    public void onProgress(String fileId, String fileName, float progress, float speed) {
    }

    public static boolean isLftsFrame(short type) {
        return type == TYPE_FILE || type == TYPE_JSON;
    }

    /**
     * Queues a file; meta goes into its first header. Returns the fileUid, or null once stopped.
     *
     * @param kbps send rate cap in kbit/s; 0 or less sends unthrottled
     */
    public String submitFile(String path, JSONObject meta, int kbps) {
        if (stopped) {
            return null;
        }
        final Task task = new Task(UUID.randomUUID().toString(), path, meta, kbps);
        tasks.put(task.uid, task);
        worker.execute(() -> run(task));
        return task.uid;
    }

    /**
     * Drops a queued or running file with no callback and tells the peer.
     */
    public void cancelTask(String fileUid) {
        Task task = tasks.remove(fileUid);
        if (task != null) {
            task.finish(null, true);
            send(control("cancel", fileUid).toString());
        }
    }

    /**
     * Sends a JSON text over LFTS.
     */
    public boolean send(String text) {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = chunk(TYPE_JSON, content.length).put(content);
        buf.flip();
        return sendBuffer(buf);
    }

    /**
     * Sends {"action":"request","id","data"} and waits for the peer's {"action":"response","id"},
     * whose text it returns; null on timeout, send failure or stop.
     */
    public String request(String id, JSONObject data, int timeoutMillis) {
        Reply reply = new Reply();
        replies.put(id, reply);
        try {
            JSONObject json = new JSONObject();
            json.put("action", "request");
            json.put("id", id);
            json.put("data", data);
            if (!send(json.toString())) {
                return null;
            }
            reply.latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            return reply.text;
        } catch (Exception e) {
            Log.warn(TAG, "request " + id + " error " + e);
            return null;
        } finally {
            replies.remove(id);
        }
    }

    /**
     * Takes the LFTS frames of one socket message.
     */
    public void handleBinary(ByteBuffer buffer) {
        ByteBuffer buf = buffer.slice().order(ByteOrder.BIG_ENDIAN);
        while (buf.remaining() >= 6) {
            int start = buf.position();
            short type = buf.getShort();
            int length = buf.getInt();
            if (length < 4 || length - 4 > buf.remaining()) {
                Log.warn(TAG, "bad frame length " + length);
                return;
            }
            byte[] content = new byte[length - 4];
            buf.get(content);
            if (type == TYPE_JSON) {
                handleJson(new String(content, StandardCharsets.UTF_8));
            } else {
                Log.warn(TAG, "frame type " + type + " ignored at " + start);
            }
        }
    }

    private void handleJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String action = json.optString("action");
            if ("response".equals(action)) {
                Reply reply = replies.get(json.optString("id"));
                if (reply != null) {
                    reply.text = text;
                    reply.latch.countDown();
                }
                return;
            }
            Task task = tasks.get(json.optString("fileUid"));
            if (task == null) {
                Log.info(TAG, "no file for " + text);
            } else if ("complete".equals(action)) {
                task.finish(null, false);
            } else if ("error".equals(action)) {
                task.finish(new IOException(json.optString("message")), false);
            }
        } catch (Exception e) {
            Log.warn(TAG, "handleJson " + text + " error " + e);
        }
    }

    /**
     * Drops every file and request, with no callbacks.
     */
    public void stop() {
        stopped = true;
        for (Task task : tasks.values()) {
            task.finish(null, true);
        }
        tasks.clear();
        for (Reply reply : replies.values()) {
            reply.latch.countDown();
        }
    }

    public void release() {
        stop();
        worker.shutdownNow();
    }

    private void run(Task task) {
        if (task.cancelled) {
            return;
        }
        File file = new File(task.path);
        String name = file.getName();
        long total = file.length();
        long begin = SystemClock.uptimeMillis();
        try (FileInputStream in = new FileInputStream(file)) {
            JSONObject header = task.meta == null ? new JSONObject() : new JSONObject(task.meta.toString());
            header.put("fileUid", task.uid);
            header.put("fileName", name);
            header.put("fileLength", total);
            byte[] block = new byte[BLOCK_SIZE];
            long sent = 0;
            long nextProgress = 0;
            int n;
            do {
                n = Math.max(in.read(block), 0);
                if (task.cancelled) {
                    return;
                }
                if (task.error != null) {
                    throw task.error;
                }
                if (!sendBuffer(fileFrame(header, block, n))) {
                    throw new IOException("send failed");
                }
                header = control(null, task.uid);
                sent += n;
                long elapsed = SystemClock.uptimeMillis() - begin;
                if (n > 0 && (elapsed >= nextProgress || sent >= total)) {
                    nextProgress = elapsed + progressInterval;
                    final float progress = total > 0 ? (float) sent / total : 1f;
                    final float speed = elapsed > 0 ? sent * 8f / elapsed : 0f;
                    post(() -> onProgress(task.uid, name, progress, speed));
                }
                // kbit/s are bits per ms: wait until the bytes sent are due
                long due = task.kbps > 0 ? sent * 8 / task.kbps : 0;
                if (n > 0 && due > elapsed) {
                    Thread.sleep(due - elapsed);
                }
            } while (n > 0);
            long left = timeoutMs > 0 ? timeoutMs - (SystemClock.uptimeMillis() - begin) : Long.MAX_VALUE;
            if (left <= 0 || !task.done.await(left, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("no answer for " + task.uid + " in " + timeoutMs + " ms");
            }
            if (task.cancelled) {
                return;
            }
            if (task.error != null) {
                throw task.error;
            }
            tasks.remove(task.uid);
            post(() -> onSuccess(task.uid, name, task.path));
        } catch (InterruptedException e) {
            tasks.remove(task.uid);
        } catch (Exception e) {
            tasks.remove(task.uid);
            if (!task.cancelled) {
                post(() -> onFailure(task.uid, name, total, task.path, e));
            }
        }
    }

    private void post(Runnable r) {
        if (callbackHandler != null) {
            callbackHandler.post(r);
        } else {
            r.run();
        }
    }

    private static JSONObject control(String action, String fileUid) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("action", action);
            json.put("fileUid", fileUid);
        } catch (Exception ignored) {
        }
        return json;
    }

    private static ByteBuffer chunk(short type, int contentLength) {
        ByteBuffer buf = ByteBuffer.allocate(6 + contentLength).order(ByteOrder.BIG_ENDIAN);
        buf.putShort(type);
        buf.putInt(4 + contentLength);
        return buf;
    }

    private static ByteBuffer fileFrame(JSONObject header, byte[] data, int length) {
        byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = chunk(TYPE_FILE, 4 + head.length + length);
        buf.putInt(head.length).put(head).put(data, 0, length);
        buf.flip();
        return buf;
    }

    private static final class Task {
        final String uid;
        final String path;
        final JSONObject meta;
        final int kbps;
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean cancelled;
        volatile Exception error;

        Task(String uid, String path, JSONObject meta, int kbps) {
            this.uid = uid;
            this.path = path;
            this.meta = meta;
            this.kbps = kbps;
        }

        void finish(Exception e, boolean cancel) {
            error = e;
            cancelled = cancel;
            done.countDown();
        }
    }

    private static final class Reply {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String text;
    }
}
