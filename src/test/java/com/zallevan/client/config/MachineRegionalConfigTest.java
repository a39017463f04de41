/*
 * Checks that MachineRegionalConfig, given a JSON list of regions with id, host and port, returns
 * as target the id of a region whose port accepts a connection, or -1 when none does.
 */
package com.zallevan.client.config;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MachineRegionalConfigTest {

    /**
     * Binds a free port and closes it at once, so the returned number has no listener when the
     * config tries it.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void targetIsTheRegionThatAnswers() throws Exception {
        // This socket stays bound for the whole test, so region 9 answers while region 7 does not.
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            MachineRegionalConfig.getInstance().setLocalMachineInfo("[{\"id\":7,\"host\":\"localhost\",\"port\":" + closedPort()
                    + "},{\"id\":9,\"host\":\"localhost\",\"port\":" + open.getLocalPort() + "}]");

            assertEquals(9L, MachineRegionalConfig.getInstance().getTargetMachineLocation());
        }
    }

    @Test
    public void noRegionAnswersGivesMinusOne() throws Exception {
        MachineRegionalConfig.getInstance().setLocalMachineInfo("[{\"id\":7,\"host\":\"localhost\",\"port\":" + closedPort() + "}]");

        assertEquals(-1L, MachineRegionalConfig.getInstance().getTargetMachineLocation());
    }
}
