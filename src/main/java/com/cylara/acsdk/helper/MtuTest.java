/*
 * Estimates the path MTU to a host by running many don't-fragment pings in parallel, one thread
 * per candidate packet size, and keeping the largest size that got a reply. searchMtu starts the
 * threads and waits on a shared latch that each PingTask counts down when it finishes. It then
 * returns the recorded maximum, or 0 when no size succeeded. The static start method runs this on
 * a background thread against a fixed list of hosts, with at most one run at a time, and posts the
 * first positive result to the given Handler.
 */
package com.cylara.acsdk.helper;

import android.os.Handler;
import android.os.Message;

import com.zallevan.client.player.ExceptionLogUtils;
import com.cylara.utils.IoUtils;
import com.cylara.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

public class MtuTest {
    private static boolean running;
    private static final List<Pattern> PATTERNS = buildPatterns();
    private final String address;
    /**
     * Largest packet size that got a reply. Ping threads write it under the instance lock, and
     * searchMtu reads it after the latch opens.
     */
    private volatile int mtu;
    /**
     * Created for each search before any task starts, and each task counts it down exactly once in
     * its finally block.
     */
    private CountDownLatch latch;

    public MtuTest(String address) {
        this.address = address;
    }

    private static List<Pattern> buildPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        patterns.add(Pattern.compile(".*bytes from.*"));
        patterns.add(Pattern.compile(".*Frag needed and DF set.*"));
        patterns.add(Pattern.compile(".*Message too long.*"));
        return patterns;
    }

    public int probe() {
        // Steps down from 1490 by 5. (1490 - 1300) / 5 gives 38 tasks covering 1490 down to 1305,
        // so 1300 itself is never tried.
        return searchMtu(1300, 1490, 5);
    }

    public class PingTask implements Runnable {
        public final int packetSize;

        public PingTask(int size) {
            this.packetSize = size;
        }

        @Override
        public void run() {
            Process proc = null;
            BufferedReader reader = null;
            try {
                // Don't-fragment ping; the payload leaves room for the 20-byte IP and 8-byte ICMP headers.
                String cmdLine = "ping -c 3 -i 0.2 -W 1 -s " + (packetSize - (20 + 8)) + " -M do " + address;
                Log.info("MTUTest", "ping " + address + " " + packetSize);
                // For a packet size of 1490 the payload is 1462. The command is split on spaces
                // and run without a shell.
                proc = Runtime.getRuntime().exec(cmdLine.split(" "));
                InputStream stream = proc.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                String line;
                while ((line = reader.readLine()) != null) {
                    for (Pattern pattern : PATTERNS) {
                        // A line counts only if it matches a pattern and also contains "bytes
                        // from", that is, a reply. Fragmentation and too-long lines never record a
                        // size.
                        if (pattern.matcher(line).matches() && line.contains("bytes from")) {
                            Log.info("MTUTest", "address:" + address + ", mtu:" + packetSize);
                            synchronized (MtuTest.this) {
                                // Keeps the maximum across threads, whatever order they finish in.
                                if (packetSize > mtu) {
                                    mtu = packetSize;
                                }
                            }
                            // Returning at the first reply still runs the finally block, which
                            // counts down the latch and destroys the ping process.
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.error("MTUTest", ex.toString());
                ex.printStackTrace();
            } finally {
                latch.countDown();
                IoUtils.closeQuietly(reader);
                if (proc != null) {
                    proc.destroy();
                }
            }
        }
    }

    public int searchMtu(int start, int end, int step) {
        try {
            int size = end;
            int count = (end - start) / step;
            latch = new CountDownLatch(count);
            for (int i = 0; i < count; ++i) {
                new Thread(new PingTask(size)).start();
                size -= step;
            }
            // Blocks until every task has finished, whether it got a reply, failed or threw.
            latch.await();
        } catch (Exception ex) {
            ExceptionLogUtils.logException(ex, "MTUTest");
        }
        return mtu;
    }

    private static void runTest(Handler handler) {
        final String[] addresses = new String[] {"8.8.8.8", "www.baidu.com"};
        for (String address : addresses) {
            MtuTest mtuTest = new MtuTest(address);
            int mtu = mtuTest.probe();
            if (mtu > 0) {
                TraceLog.getInstance().log("MTUTest:" + address + "," + mtu);
                // The message's what is 1008, with the MTU in arg1. Once one host succeeds, the
                // remaining hosts are not tried.
                handler.sendMessage(Message.obtain(null, 1008, mtu, 0));
                break;
            }
        }
        // Cleared after the hosts have been tried, so that start can launch a new run.
        running = false;
    }

    public static void start(Handler handler) {
        if (!running) {
            running = true;
            new Thread(() -> runTest(handler)).start();
        }
    }
}
