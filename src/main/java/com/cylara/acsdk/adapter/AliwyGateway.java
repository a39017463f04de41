/*
 * Holds gateway tickets for the native layer and can open a handshaked socket through a gateway.
 * setup clears the shared Tickets, decodes each base64 ticket into properties holding a token, a
 * gateway address and a non-TLS port, and hands the port pairs, sorted by port, to nativeSetup.
 * The singleton then answers token and port lookups from that state and relays gateway errors to
 * one registered listener. Tickets.connect uses the second sorted entry to send a length-prefixed
 * JSON token and waits for a Success reply.
 */
package com.cylara.acsdk.adapter;

import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AliwyGateway {

    public static native void nativeClassInit();

    private native void nativeSetup(short[] noTlsPorts, short[] ports);

    /**
     * Setup refills this one object instead of replacing it, so all lookups see the latest load.
     */
    private final Tickets tickets;
    private ErrorListener errorListener;

    private AliwyGateway() {
        tickets = new Tickets();
    }

    public boolean setup(JSONArray fresh) {
        // State is cleared first, so a null array both empties the tickets and resets the native
        // side with null port arrays.
        tickets.clear();
        if (fresh == null) {
            nativeSetup(null, null);
            return true;
        }
        try {
            tickets.load(null, fresh);
            nativeSetup(Tickets.noTlsPorts(tickets), Tickets.ports(tickets));
            return true;
        } catch (Exception e) {
            ExceptionLogUtils.logException(e, "AliwyGateway");
            nativeSetup(null, null);
            return false;
        }
    }

    public String getGatewayAddress() {
        return tickets.getGatewayAddress();
    }

    public int getPort(int index) {
        return tickets.getPort(index);
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void onGatewayError(int gatewayType, String msg) {
        Log.info("AliwyGateway", "onGatewayError:" + gatewayType + "," + msg);

        // Reading the listener once into a local means a concurrent setErrorListener(null) between
        // the check and the call cannot cause a NullPointerException.
        ErrorListener current = errorListener;
        if (current != null) {
            current.onError(gatewayType, msg);
        }
    }

    public String onGetGWToken(int gatewayPort) {
        return tickets.getToken(gatewayPort);
    }

    /**
     * The instance is created when Holder is first used, normally on the first getInstance call.
     */
    public static class Holder {
        public static AliwyGateway instance = new AliwyGateway();
    }

    public static AliwyGateway getInstance() {
        return Holder.instance;
    }

    public interface ErrorListener {
        void onError(int gatewayType, String msg);
    }

    public static class Tickets {

        /**
         * One token per ticket port, made by joining the two token parts; a repeated port keeps
         * the last ticket's token.
         */
        private final Map<Integer, String> tokens;
        /**
         * Each entry packs a ticket's non-TLS port in the high 16 bits and its port in the low 16,
         * e.g. non-TLS 8080 and port 443 give 8080 * 65536 + 443; sorted by the low half after
         * load.
         */
        private final List<Integer> entries;
        /**
         * Overwritten by every ticket, so the last ticket's address wins.
         */
        private String gatewayAddress;

        public Tickets() {
            tokens = new HashMap<>();
            entries = new ArrayList<>(5);
        }

        public void load(String zone, JSONArray tickets) {
            try {
                // These short arrays only stage the packing; the arrays sent to native are rebuilt
                // from the sorted entries.
                short[] noTlsPortArray = new short[tickets.length()];
                short[] portArray = new short[tickets.length()];
                for (int i = 0, s = tickets.length(); i < s; ++i) {
                    JSONObject ticketObj = tickets.getJSONObject(i);
                    String ticket = ticketObj.getString("ticket");
                    int port = ticketObj.getInt("port");

                    Properties properties = new Properties();
                    InputStream in = new ByteArrayInputStream(Base64.decode(ticket, 0));
                    properties.load(in);

                    // A missing token part counts as empty, but a missing GatewayNoTlsPort makes
                    // Integer.valueOf throw, which ends the load through sneakyThrow.
                    String seg1 = properties.getProperty("GWTokenPart1", "");
                    String seg2 = properties.getProperty("GWTokenPart2", "");
                    gatewayAddress = properties.getProperty("GatewayAddress");
                    String noTlsPort = properties.getProperty("GatewayNoTlsPort");

                    tokens.put(port, seg1 + seg2);

                    noTlsPortArray[i] = Integer.valueOf(noTlsPort).shortValue();
                    portArray[i] = Integer.valueOf(port).shortValue();

                    // Masking the port stops a negative short, from a port above 32767, from
                    // filling the high half with ones; the high half needs no mask because the
                    // shift drops its sign bits.
                    int packed = noTlsPortArray[i] << 16 | (portArray[i] & 0xFFFF);
                    entries.add(packed);
                }
                // Sorting by the low half orders tickets by port ascending; the subtraction in
                // comparePorts cannot overflow since both values lie in 0 to 65535.
                Collections.sort(entries, Tickets::comparePorts);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }

        private static int comparePorts(Integer o1, Integer o2) {
            int p1 = o1 & 0xFFFF;
            int p2 = o2 & 0xFFFF;
            return p1 - p2;
        }

        public static short[] noTlsPorts(Tickets t) {
            return t.noTlsPortArray();
        }

        public static short[] ports(Tickets t) {
            return t.portArray();
        }

        private short[] noTlsPortArray() {
            short[] array = new short[entries.size()];
            for (int i = 0, s = array.length; i < s; ++i) {
                // Signed shift plus cast gives back the stored short, negative for ports above
                // 32767; getNoTlsPort uses >>> and returns the unsigned value instead.
                array[i] = (short) (entries.get(i) >> 16);
            }
            return array;
        }

        private short[] portArray() {
            short[] array = new short[entries.size()];
            for (int i = 0, s = array.length; i < s; ++i) {
                array[i] = (short) (entries.get(i) & 0xFFFF);
            }
            return array;
        }

        public int getNoTlsPort(int i) {
            // Indices past the end give -1; a negative index is not checked and makes List.get
            // throw.
            return i < entries.size() ? entries.get(i) >>> 16 : -1;
        }

        public int getPort(int i) {
            return i < entries.size() ? entries.get(i) & 0xFFFF : -1;
        }

        public Socket connect(int timeout) {
            // The entry at index 1, the second-lowest port, is the one used, so at least two
            // entries and an address are needed; otherwise null is returned.
            if (!TextUtils.isEmpty(gatewayAddress) && entries.size() > 1) {
                int port = getPort(1);
                if (port > 0) {
                    // The socket goes to that entry's non-TLS port, while its token is looked up
                    // by its regular port.
                    int noTlsPort = entries.get(1) >>> 16;
                    String token = getToken(port);
                    return openSocket(gatewayAddress, noTlsPort, token, timeout);
                }
            }
            return null;
        }

        private static Socket openSocket(String address, int port, String token, int timeout) {
            Socket socket = new Socket();
            try {
                InetSocketAddress sa = new InetSocketAddress(address, port);
                Log.info("AliwyGateway", "connect:" + sa);
                socket.connect(sa, timeout);

                JSONObject tokenData = new JSONObject();
                tokenData.put("token", token);
                tokenData.put("os", "linux");
                tokenData.put("ver", "1.0.0");
                tokenData.put("clientId", "abc123");
                tokenData.put("traceId", String.valueOf(System.currentTimeMillis()));

                byte[] tokenBuf = tokenData.toString().getBytes();

                // The frame is one leading byte left zero, six ASCII digits of payload length,
                // then the JSON; a 42-byte payload gives "000042" and a 49-byte buffer.
                String lengthDigits = String.format(Locale.US, "%06d", tokenBuf.length);

                byte[] sendBuf = new byte[lengthDigits.length() + 1 + tokenBuf.length];
                System.arraycopy(lengthDigits.getBytes(), 0, sendBuf, 1, lengthDigits.length());
                System.arraycopy(tokenBuf, 0, sendBuf, 7, tokenBuf.length);
                Log.info("AliwyGateway", "write: " + sendBuf.length + " bytes");
                OutputStream os = socket.getOutputStream();
                os.write(sendBuf);

                socket.setSoTimeout(timeout);
                InputStream is = socket.getInputStream();
                // The reply is read into the same buffer, so at most its length is read; its first
                // 7 bytes are skipped as the same header and the rest compared with Success, case
                // ignored.
                int recvLen = is.read(sendBuf);
                do {
                    if (recvLen <= 0) {
                        Log.info("AliwyGateway", "\u6d41\u7f51\u5173\u6389\u7ebf");
                    } else if (recvLen > 7) {
                        String msg = new String(sendBuf, 7, recvLen - 7);
                        Log.info("AliwyGateway", "read:" + msg);
                        if (0 == "Success".compareToIgnoreCase(msg)) {
                            return socket;
                        }
                    }
                } while (false);
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, "AliwyGateway");
            }

            // Reached after any exception or a non-Success reply, so a caller gets either a
            // handshaked socket or null, never an open unconfirmed one.
            try {
                socket.close();
            } catch (Exception e) {
                ExceptionLogUtils.logException(e, "AliwyGateway");
            }

            return null;
        }

        public String getToken(int port) {
            // Returns null for a port with no loaded ticket.
            return tokens.get(port);
        }

        public void clear() {
            tokens.clear();
            entries.clear();
            gatewayAddress = null;
        }

        public String getGatewayAddress() {
            return gatewayAddress;
        }
    }

}
