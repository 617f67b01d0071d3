/*
 * Opens a blocking TCP connection to the host and port a MessageSource reports, with a 3000 ms
 * connect limit, and hands the channel to the source to write its request and read the reply; the
 * channel is closed afterwards whether or not sending worked.
 */
package com.taobao.eagleeye.push;

import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Class: HttpSendUtils
 */
public class HttpSendUtils {
    //http request timeout in milliseconds
    public static final int REQUEST_TIMEOUT = 3000;

    /**
     * 发送主方法
     *
     * @throws java.io.IOException
     */
    public static void sendHttpRequest(MessageSource messageSource) throws IOException {
        // A null source sends nothing and opens no socket.
        if (null == messageSource) {
            return;
        }


        String host = messageSource.getHost();
        int port = messageSource.getPort();
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open();
            socketChannel.socket().connect(new InetSocketAddress(host, port), REQUEST_TIMEOUT);
            socketChannel.configureBlocking(true);
            messageSource.sendMessage(socketChannel);

        } catch (Throwable e) {//send errors are ignored

        } finally {
            // Only a failure while closing can escape as IOException, because every error from
            // opening, connecting or sending is caught and dropped above.
            if (socketChannel != null) {
                socketChannel.close();
            }

        }

    }


    public static void main(String[] args) throws IOException {
        MessageSource messageSource = new MemorySource("localhost", 7001, "/metrics/receiver", "asdasdfsdf");
        sendHttpRequest(messageSource);
        EagleEye.shutdown();
    }
}
