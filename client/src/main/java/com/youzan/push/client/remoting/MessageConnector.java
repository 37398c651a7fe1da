/*
 * Runs one Netty client connection on its own single-thread executor: connect() hands start() to
 * that thread, which builds the pipeline, connects and then blocks until the channel closes. A
 * failed start shuts the executor and flags a reconnect in ConnectorState. shutdown() closes the
 * channel and the executor and sets the flag that MessageHandler reads to tell a requested close
 * from a lost connection. MessageClient builds a new connector for each connect.
 */
package com.youzan.push.client.remoting;

import com.youzan.push.client.remoting.handler.MessageDecoder;
import com.youzan.push.client.remoting.handler.MessageHandler;
import com.youzan.push.client.util.NamedThreadFactory;
import com.youzan.push.protocol.message.system.Register;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConnector {

    private static final Logger log = LoggerFactory.getLogger(MessageConnector.class);

    /**
     * Read by MessageHandler.channelInactive to decide whether a close should lead to a reconnect.
     */
    private boolean isShutDown = false;

    private ExecutorService executors;

    private Register registerInfo;

    private String host;

    private int port;

    private ChannelFuture channelFuture;

    public MessageConnector(String host, int port, Register registerInfo) {
        this.host = host;
        this.port = port;
        this.registerInfo = registerInfo;
        this.executors = Executors.newFixedThreadPool(1, new NamedThreadFactory("MessageClient_"));
    }

    public void connect()  {
        asyncStart();
    }

    /**
     * Returns at once; errors from start(), such as a refused connection, are only logged and
     * turned into a reconnect request, never thrown to the caller.
     */
    public void asyncStart() {
        FutureTask<Void> future = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                try {
                    start();
                } catch (Throwable e) {
                    log.error("NettyClient start goes wrong at:{}", e.getMessage());
                    executors.shutdown();
                    ConnectorState.reconnect();
                }
            }
        }, null);
        executors.submit(future);
    }

    /**
     * Holds the executor thread for the life of the connection: the first sync waits for the TCP
     * connect, the second for the channel to close, after which the event loop group is released.
     */
    public void start() throws Exception {
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(workerGroup);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // Fires READER_IDLE after 30 seconds without inbound data, which
                    // MessageHandler answers by disconnecting.
                    ch.pipeline().addLast(new IdleStateHandler(30, 0, 0));
                    ch.pipeline().addLast(new MessageDecoder(Integer.MAX_VALUE, 0, 4, 0, 0));
                    ch.pipeline().addLast(new MessageHandler(registerInfo, MessageConnector.this));
                }
            });
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            channelFuture = bootstrap.connect(host, port).sync();
            log.info("messageConnector start.");

            channelFuture.channel().closeFuture().sync();
            log.info("messageConnector close.");
        } finally {
            workerGroup.shutdownGracefully();
        }
    }

    public void shutdown() {
        try {
            // Set first, so that channelInactive sees a close asked for here.
            isShutDown = true;
            // channelFuture stays null until the connect in start() has completed;
            // executors.shutdown() lets a running start() go on, and start() returns when the
            // channel closes.
            if (channelFuture != null) {
                channelFuture.channel().close();
            }
            if (executors != null) {
                executors.shutdown();
            }
        } catch (Exception e) {
            log.error("messageConnector shutdown goes wrong at:{}", e);
        }
    }

    public boolean isShutDown() {
        return isShutDown;
    }
}
