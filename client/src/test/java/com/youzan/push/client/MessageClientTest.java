/*
 * Plays the server side by hand with a blocking ServerSocket. It reads the client's Register
 * frame, writes status and business frames, and collects what MessageSource publishes in a queue.
 * The single test takes one client through connect, a success status, a business message, a close
 * from the server, a reconnect started through ConnectorState.doReconnect, and a deliberate close
 * after SERVER_SHUTDOWN. Reconnect state lives in ConnectorState statics, so the test polls the
 * flag instead of expecting it to be set at once.
 */
package com.youzan.push.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.youzan.push.client.event.EventType;
import com.youzan.push.client.event.MessageEvent;
import com.youzan.push.client.event.MessageSource;
import com.youzan.push.client.remoting.ConnectorState;
import com.youzan.push.protocol.codec.MessageCodec;
import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.business.goods.Goods;
import com.youzan.push.protocol.message.system.ErrorConstants;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Register;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs the client against a few lines of server on the push.properties port.
 */
public class MessageClientTest {

    /**
     * Filled by a listener added in the test; MessageSource listeners are static and never
     * removed, so this queue stays registered after the test ends.
     */
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<>();

    private MessageEvent nextEvent(EventType type) throws InterruptedException {
        // Waits up to 5 seconds; a null poll fails the test, and events must arrive in the order
        // the test asks for them.
        MessageEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(type, event.getEventType());
        return event;
    }

    /**
     * Reads one frame as MessageDecoder would: a 4-byte length and then that many bytes. The
     * length is written back in front because MessageCodec.decode reads it too; for example,
     * length 30 gives a 34-byte array.
     */
    private static Socket acceptRegister(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        // The 5-second read timeout makes a client that never registers fail with a
        // SocketTimeoutException instead of hanging.
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        byte[] frame = new byte[4 + length];
        ByteBuffer.wrap(frame).putInt(length);
        in.readFully(frame, 4, length);
        Register register = (Register) MessageCodec.decode(ByteBuffer.wrap(frame)).getMessage();
        // The client must register exactly these two apps and version v1, or the test fails here.
        Map<String, String> apps = new HashMap<>();
        apps.put("shop", "k1");
        apps.put("crm", "k2");
        assertEquals(apps, register.getApps());
        assertEquals("v1", register.getVersion());
        return socket;
    }

    private static void awaitReconnectFlag() throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, so a flag that appears within about 5 seconds
        // still passes.
        for (int i = 0; i < 100 && !ConnectorState.isReconnect(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ConnectorState.isReconnect());
    }

    private static void write(Socket socket, Message message) throws IOException {
        // MessageCodecTest shows that the encoded buffer's capacity is the whole frame, so writing
        // array() sends exactly one complete frame.
        socket.getOutputStream().write(MessageCodec.encode(new MessageWrap(message)).array());
    }

    @Test
    public void connectRegistersPublishesAndReconnects() throws Exception {
        // Registered before connect so that no event is missed.
        MessageSource.addListener(events::add);
        // The port is bound before the client connects and must be free on the test machine.
        try (ServerSocket server = new ServerSocket(8765)) {
            // accept waits at most 5 seconds for the client to connect.
            server.setSoTimeout(5000);
            MessageClient client = new MessageClient();
            client.connect();
            Socket first = acceptRegister(server);
            ErrorMessage status = new ErrorMessage();
            status.setMessageType(MessageType.ERROR);
            status.setCode(ErrorConstants.REGISTER_SUCCESS);
            write(first, status);
            nextEvent(EventType.CONNECTION_START);
            Goods goods = new Goods();
            goods.setMessageType(MessageType.GOODS);
            goods.setKdt_id(7L);
            write(first, goods);
            // The kdt_id of 7 sent by the server must come back unchanged in the BUSINESS event's
            // message.
            assertEquals(Long.valueOf(7), ((Goods) nextEvent(EventType.BUSINESS).getMessage()).getKdt_id());

            // Closing the server end makes the client see end of stream: it must publish
            // CONNECTION_CLOSE, report isClose, and set the reconnect flag.
            first.close();
            nextEvent(EventType.CONNECTION_CLOSE);
            assertTrue(client.isClose());
            awaitReconnectFlag();
            // This test never starts ConnectorState's reconnect listener, so it calls doReconnect
            // itself; the new connection must send Register again.
            ConnectorState.doReconnect();
            Socket second = acceptRegister(server);
            assertFalse(client.isClose());

            // SERVER_SHUTDOWN flags a reconnect; closing on purpose then drops it and flags none.
            status.setCode(ErrorConstants.SERVER_SHUTDOWN);
            write(second, status);
            awaitReconnectFlag();
            client.close();
            // A read returning -1 shows that the client closed its end of the socket.
            assertEquals(-1, second.getInputStream().read());
            nextEvent(EventType.CONNECTION_CLOSE);
            // The 200 ms pause gives a late reconnect flag time to appear before the test checks
            // that it stays unset.
            Thread.sleep(200);
            assertFalse(ConnectorState.isReconnect());
        }
    }
}
