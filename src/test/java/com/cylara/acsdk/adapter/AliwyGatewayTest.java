/*
 * Checks that AliwyGateway.Tickets reads each ticket's Base64 property text and expects the
 * entries sorted by port, with each no-TLS port staying paired with its own port.
 */
package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AliwyGatewayTest {

    private static JSONObject ticket(int port, int noTlsPort) throws Exception {
        // The token is "a" followed by the port, so port 40001 gives token a40001.
        String props = "GWTokenPart1=a" + port + "\nGatewayAddress=127.0.0.1\nGatewayNoTlsPort=" + noTlsPort + "\n";
        return new JSONObject().put("ticket", Base64.encodeToString(props.getBytes(), Base64.DEFAULT)).put("port", port);
    }

    @Test
    public void highPortsKeepTheirNoTlsPorts() throws Exception {
        AliwyGateway.Tickets tickets = new AliwyGateway.Tickets();
        // The tickets are loaded with the higher port first; index 0 is expected to hold 9001,
        // still paired with 8001.
        tickets.load(null, new JSONArray().put(ticket(40001, 50001)).put(ticket(9001, 8001)));

        assertEquals(9001, tickets.getPort(0));
        assertEquals(8001, tickets.getNoTlsPort(0));
        assertEquals(40001, tickets.getPort(1));
        assertEquals(50001, tickets.getNoTlsPort(1));
        assertEquals("a40001", tickets.getToken(40001));
    }
}
