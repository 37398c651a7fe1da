package com.youzan.push.stub;

import com.alibaba.fastjson.JSON;
import com.youzan.push.protocol.codec.MessageCodec;
import com.youzan.push.protocol.message.Message;
import com.youzan.push.protocol.message.MessageType;
import com.youzan.push.protocol.message.MessageWrap;
import com.youzan.push.protocol.message.business.goods.Goods;
import com.youzan.push.protocol.message.business.trade.Trade;
import com.youzan.push.protocol.message.system.ErrorConstants;
import com.youzan.push.protocol.message.system.ErrorMessage;
import com.youzan.push.protocol.message.system.Heartbeat;
import com.youzan.push.protocol.message.system.Register;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for the push server, which can't be had here. Arguments: port (default 8765),
 * accepted subscriptions as app_key,app_key (default shop_k1,crm_k2), heartbeat seconds (default
 * 10, 0 sends none). Standard input takes "trade {json}", "goods {json}", "shutdown" and "close".
 */
public class PushServer {

    private static final Logger log = LoggerFactory.getLogger(PushServer.class);

    private static final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    private static final Map<String, String> apps = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        for (String sub : (args.length > 1 ? args[1] : "shop_k1,crm_k2").split(",")) {
            String[] appKeys = sub.split("_");
            apps.put(appKeys[0], appKeys[1]);
        }
        int heartbeatSeconds = args.length > 2 ? Integer.parseInt(args[2]) : 10;
        final ServerSocket server = new ServerSocket(port);
        log.info("push server stand-in listening on port {}, accepting {}", port, apps);
        new Thread(() -> {
            for (; ; ) {
                try {
                    Socket socket = server.accept();
                    clients.add(socket);
                    log.info("client connected: {}", socket.getRemoteSocketAddress());
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    log.error("accept goes wrong at:{}", e.getMessage());
                }
            }
        }, "Server_Accept").start();
        if (heartbeatSeconds > 0) {
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
                Heartbeat heartbeat = new Heartbeat();
                heartbeat.setMessageType(MessageType.HEARTBEAT);
                sendAll(heartbeat);
            }, heartbeatSeconds, heartbeatSeconds, TimeUnit.SECONDS);
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] command = line.trim().split("\\s+", 2);
            try {
                if ("trade".equals(command[0])) {
                    Trade trade = JSON.parseObject(command[1], Trade.class);
                    trade.setMessageType(MessageType.TRADE);
                    sendAll(trade);
                } else if ("goods".equals(command[0])) {
                    Goods goods = JSON.parseObject(command[1], Goods.class);
                    goods.setMessageType(MessageType.GOODS);
                    sendAll(goods);
                } else if ("shutdown".equals(command[0])) {
                    sendAll(status(ErrorConstants.SERVER_SHUTDOWN, "server shutdown"));
                } else if ("close".equals(command[0])) {
                    for (Socket socket : clients) {
                        socket.close();
                    }
                } else if (!command[0].isEmpty()) {
                    log.warn("commands: trade {json}, goods {json}, shutdown, close");
                }
            } catch (RuntimeException e) {
                log.warn("command goes wrong at:{}", e.toString());
            }
        }
    }

    /**
     * Reads frames until the client goes away, answering each Register with its status.
     */
    private static void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (; ; ) {
                int length = in.readInt();
                byte[] frame = new byte[4 + length];
                ByteBuffer.wrap(frame).putInt(length);
                in.readFully(frame, 4, length);
                Message message = MessageCodec.decode(ByteBuffer.wrap(frame)).getMessage();
                if (message instanceof Heartbeat) {
                    log.info("heartbeat back from {}", socket.getRemoteSocketAddress());
                } else {
                    log.info("received from {}: {}", socket.getRemoteSocketAddress(), message);
                }
                if (message instanceof Register) {
                    send(socket, register((Register) message));
                }
            }
        } catch (IOException | RuntimeException e) {
            log.info("client gone: {} ({})", socket.getRemoteSocketAddress(), e.toString());
        } finally {
            clients.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * All of the client's apps matching gives REGISTER_SUCCESS, some REGISTER_PARTIAL_SUCCESS,
     * none REGISTER_FAILURE.
     */
    private static ErrorMessage register(Register register) {
        List<String> accepted = new ArrayList<>();
        for (Map.Entry<String, String> app : register.getApps().entrySet()) {
            if (app.getValue().equals(apps.get(app.getKey()))) {
                accepted.add(app.getKey());
            }
        }
        int code = accepted.isEmpty() ? ErrorConstants.REGISTER_FAILURE
                : accepted.size() == register.getApps().size() ? ErrorConstants.REGISTER_SUCCESS
                : ErrorConstants.REGISTER_PARTIAL_SUCCESS;
        return status(code, "accepted apps: " + accepted);
    }

    private static ErrorMessage status(int code, String msg) {
        ErrorMessage status = new ErrorMessage();
        status.setMessageType(MessageType.ERROR);
        status.setCode(code);
        status.setMsg(msg);
        return status;
    }

    private static void sendAll(Message message) {
        for (Socket socket : clients) {
            send(socket, message);
        }
    }

    private static void send(Socket socket, Message message) {
        try {
            synchronized (socket) {
                socket.getOutputStream().write(MessageCodec.encode(new MessageWrap(message)).array());
            }
            log.info("sent to {}: type {} {}", socket.getRemoteSocketAddress(), message.getMessageType(), message);
        } catch (IOException e) {
            log.warn("send to {} goes wrong at:{}", socket.getRemoteSocketAddress(), e.toString());
        }
    }
}
