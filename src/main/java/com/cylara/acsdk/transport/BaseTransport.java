/*
 * Reassembles a byte stream into length-prefixed frames and routes each complete frame to JSON
 * action handlers or to the subclass. feed() calls parseChunks() in a loop. Each call moves input
 * bytes into the shared pending buffer until it holds one whole frame of chunkLength + 2 bytes.
 * dispatchChunk() then either decodes the frame as text and passes the JSON through handleJson()
 * and dispatch(), or hands it to onChunk(). A partial frame stays in pending between feed() calls,
 * so data split across reads is joined; every call mutates that one buffer without locking.
 */
package com.cylara.acsdk.transport;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.media.JsonCallback;
import com.cylara.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通信协议层抽象 <br/>
 * 两种通信格式:<br/>
 * 文本消息JSON: <b>{"action":"test"}</b>
 * Chunk消息: 二进制包<br/>
 * <pre>{@code
 *       +----------------+----------------+------------------
 *       | Message Type   | Chunk Length   | Chunk Content ...
 *       | (2 bytes)      | (4 bytes)      |
 *       +----------------+----------------+------------------
 *    }</pre>
 * Chunk Length为除Message Type之外的整包长度<br/>
 * Message Type指示消息类型，如果是JSON文本消息，则消息类型为{@code 0x0011}, 其它值均表示Chunk包消息
 */
public abstract class BaseTransport
{
    /**
     * Transport状态监听
     */
    public interface Listener
    {
        void onStatus(String name, String status);

        void onEvent(String name,int event);

        void onError(String name,Exception ex);

        void onMessage(String name,String message);
    }

    /**
     * Gets every complete frame whose type is not the text type. data is the pending buffer
     * itself, at position 0 with its limit at the frame end and the 6-byte header included. It is
     * cleared as soon as this returns, so copy anything needed before returning.
     */
    public abstract void onChunk(int msgType, ByteBuffer data);

    /**
     * The caller's buffer is forced to big-endian because the length field is read from it
     * directly. The loop goes on while parseChunks reports bytes left, and stops on 0 (all
     * consumed) or -1 (failure).
     */
    public void feed(ByteBuffer buffer)
    {
        buffer.order(ByteOrder.BIG_ENDIAN);
        while (buffer.remaining() > 0)
        {
            if (parseChunks(buffer) > 0)
            {
                continue;
            }
            break;
        }
    }

    /**
     * Holds at most one frame in progress. Its capacity is the largest accepted frame, since
     * isValidLength rejects any chunkLength + 2 above it.
     */
    private final ByteBuffer pending; // 消息校验池
    public final String tag; // 日志Tag

    public BaseTransport(String tag, int bufferSize,int chunkSize)
    {
        this.tag = tag;
        final int size = Math.max(bufferSize, 1024);
        final ByteOrder order = ByteOrder.BIG_ENDIAN;
        ByteBuffer.allocate(size).order(order);
        // chunkSize values below 1024 are raised to 1024, so chunkSize 0 still accepts frames up
        // to 1024 bytes (chunkLength up to 1022).
        this.pending = ByteBuffer.allocate(Math.max(chunkSize, 1024));
        this.pending.order(order);
    }

    /**
     * JSON消息监听容器，key为action名
     */
    public final Map<String, JsonCallback<JSONObject>> handlers = new HashMap<>();

    /**
     * 处理下行的文本消息，传递给{@link #dispatch}
     *
     * @param text JSON结构体文本
     */
    public void handleJson(final String text)
    {
        try
        {
            // Malformed text throws here and is only logged, so it never reaches dispatch or stops
            // frame parsing.
            final JSONObject json = new JSONObject(text);
            dispatch(json);
        }
        catch (Exception exc)
        {
            ExceptionLogUtils.logException(exc, this.tag);
        }
    }

    /**
     * 处理下行的JSON消息，传递给注册的观察者列表
     *
     * @param packet 消息结构体
     */
    public void dispatch(final JSONObject packet)
    {
        try
        {
            // getString throws when action is absent. That, and any exception thrown by the
            // callback, is caught and logged below. Only one callback is kept per action; a second
            // put under the same key replaces it.
            final String action = packet.getString("action");
            final JsonCallback<JSONObject> observers = this.handlers.get(action);
            if (observers != null)
            {
                observers.onMessage(packet);
            }
            else
            {
                Log.warn(this.tag, "[HandlerNotFound] action=" + action);
            }
        }
        catch (Exception exc)
        {
            ExceptionLogUtils.logException(exc, this.tag);
        }
    }

    // 判断chunk数据长度是否符合规范
    private boolean isValidLength(int length)
    {
        // chunk数据不能小于4字节
        return length >= 4 && length + 2 <= this.pending.capacity();
    }

    /**
     * 循环解析Chunk消息包<br/>
     * 解析规则:<br/>
     * 1> 如果消息包不完整，则缓存，等待数据满足后派发消息;<br/>
     * 2> 反复递归，直至Buffer.remain为0;<br/>
     * 3> 如果消息不合法，放弃;<br/>
     * 4> 消息包小于4Bytes则放弃处理，因为Message包的最小长度为4Bytes;<br/>
     *
     * @param buffer 字节集
     * @return buffer中剩余未处理的字节数, 异常返回-1
     */
    private int parseChunks(final ByteBuffer buffer)
    {
        try
        {
            final int bufferOldPosition = buffer.position();
            final int bufferNewPosition = buffer.limit();
            final int pendingOldPosition = this.pending.position();
            final int pendingNewPosition = this.pending.limit();

            // The branch depends on how much of the next frame pending already holds: a full
            // 6-byte header, part of one, or nothing.
            if (pendingOldPosition >= 6)
            {
                // 为什么从2开始读取int32 ? 因为MessageType固定为两个字节, 之后四个字节为chunkLength
                // ->记录消息长度
                int chunkLength = this.pending.getInt(2);
                if (!isValidLength(chunkLength))
                {
                    ((Buffer) this.pending).clear();
                    Log.warn(this.tag, "Invalid chunkLength:" + chunkLength);
                    // After a corrupt frame is dropped, the same input is parsed again as if
                    // pending were empty.
                    return parseChunks(buffer);
                }
                // Bytes still missing from the frame. For example, chunkLength 8 makes a 10-byte
                // frame, so with 6 held, 4 are needed.
                int bytesLeft = (chunkLength + 2) - pendingOldPosition;
                int bytesRead = bufferNewPosition - bufferOldPosition;
                if (bytesRead < bytesLeft) // 小于
                {
                    this.pending.put(buffer); // 缓慢累加Pending->主要用于跨包消息
                }
                else
                {
                    ((Buffer) buffer).limit(bufferOldPosition + bytesLeft);
                    // The input's limit is capped at the frame end, so put copies only this
                    // frame's bytes. Restoring the limit leaves any following frames in the input
                    // for feed's next pass.
                    this.pending.put(buffer);
                    ((Buffer) buffer).limit(bufferNewPosition);
                }
            }
            else if (pendingOldPosition > 0 && pendingOldPosition < 6)
            {
                // 先凑齐6字节的包头
                final int bytesLeft = 6 - pendingOldPosition;
                final int bytesRead = bufferNewPosition - bufferOldPosition;
                // Example: with 4 header bytes held, 2 more are taken, and the recursive call then
                // reads the length from the completed header.
                if (bytesRead >= bytesLeft)
                {
                    ((Buffer) buffer).limit(bufferOldPosition + bytesLeft);
                    this.pending.put(buffer);
                    ((Buffer) buffer).limit(bufferNewPosition);
                    // 尝试重新读取一次
                    return parseChunks(buffer);
                }
                else
                {
                    this.pending.put(buffer);
                }
            }
            else
            {
                // 不足6字节的包头先缓存
                final int bytesRead = bufferNewPosition - bufferOldPosition;
                // Fewer than 6 bytes cannot hold the length field, so they are stored and the
                // middle branch completes the header on the next call.
                if (bytesRead < 6)
                {
                    this.pending.put(buffer);
                }
                else
                {
                    int chunkLength = buffer.getInt(bufferOldPosition + 2);
                    // ->记录消息长度
                    if (!isValidLength(chunkLength))
                    {
                        ((Buffer) buffer).clear();
                        Log.warn(this.tag, "Invalid chunkLength:" + chunkLength);
                        // An invalid length in fresh input returns -1, so feed stops and the rest
                        // of this input is not parsed.
                        return -1;
                    }
                    if (bytesRead < (chunkLength + 2))
                    {
                        this.pending.put(buffer);
                    }
                    else
                    {
                        ((Buffer) buffer).limit(bufferOldPosition + chunkLength + 2);
                        this.pending.put(buffer);
                        ((Buffer) buffer).limit(bufferNewPosition);
                    }
                }
            }

            final int position = this.pending.position();
            // 判断当前缓冲池状态，缓冲池内是否完成一个有效消息,有效消息长度至少为6(只有包头的消息也派发)
            if (position >= 6)
            {
                // ->记录消息长度
                final int chunkLength = this.pending.getInt(2);
                if (!isValidLength(chunkLength))
                {
                    ((Buffer) this.pending).clear();
                    Log.warn(this.tag, "Invalid chunkLength:" + chunkLength);
                }
                else if (chunkLength + 2 == position)
                {
                    ((Buffer) this.pending).position(0).limit(position);
                    try
                    {
                        // pending is rewound to position 0 with its limit at the frame end, so
                        // readers see the whole frame from the type field. The type is read as a
                        // signed short.
                        dispatchChunk(this.pending.getShort(0), chunkLength, this.pending);
                    }
                    catch (Exception exc)
                    {
                        ExceptionLogUtils.logException(exc, this.tag);
                    }
                    ((Buffer) this.pending).clear();
                }
            }
            // An incomplete frame always took the whole input, so this returns 0 and feed waits
            // for more data.
            return buffer.remaining();
        }
        catch (Exception exc)
        {
            ExceptionLogUtils.logException(exc, this.tag);
        }
        return -1;
    }

    /**
     * A frame of the text type is decoded from the full frame buffer into a TextSample and its
     * text goes to handleJson. Every other type goes to onChunk.
     */
    private void dispatchChunk(int msgType, int contentSize, ByteBuffer buffer)
    {
        if (msgType == AcsInput.TextSample.TYPE)
        {
            final AcsInput.TextSample input = new AcsInput.TextSample();
            input.decode(buffer);
            handleJson(input.text);
            return;
        }
        onChunk(msgType, buffer);
    }
}
