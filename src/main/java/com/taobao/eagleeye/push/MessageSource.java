package com.taobao.eagleeye.push;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * Something the log push sends to a collector: a log file or the in-memory metrics, each sent as one HTTP POST
 */
public abstract class MessageSource {
    String host;
    int port;
    String urlPath;
    String filePath;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public abstract boolean init();

    /**
     * writes one request to the channel
     *
     * @return the bytes of the body sent
     */
    public abstract long sendMessage(SocketChannel sc);

    public abstract void close();

    /**
     * @return the head of a POST to urlPath with a body of contentLength bytes
     */
    ByteBuffer createHttpHeader(long contentLength) {
        String head = "POST " + urlPath + " HTTP/1.1\r\n"
                + "Host: " + host + ":" + port + "\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "\r\n";
        return ByteBuffer.wrap(head.getBytes(Charset.forName("UTF-8")));
    }
}
