/*
 * Streams a file to a socket channel in chunks, each preceded by an HTTP header, and remembers how
 * far it has sent so later calls resume there. init must run first to open the read-only channel
 * that sendMessage reads and close releases. Each sendMessage writes a header sized for the chunk,
 * then moves up to 10 MB of file bytes straight to the socket with transferTo.
 */
package com.taobao.eagleeye.push;

import com.taobao.eagleeye.EagleEye;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * Class: FileSource
 * Description: 文件
 */
public class FileSource extends MessageSource {
    /**
     * Advanced only by bytes actually transferred, so a failed or partial send leaves the rest for
     * the next call.
     */
    long offset = 0;//写入到远端的偏移量
    FileChannel fc;
    File file;
    String pathname;

    public FileSource(String pathname, long offset, String host, int port, String urlPath) {
        this.pathname = pathname;
        this.offset = offset;
        this.host = host;
        this.port = port;
        this.urlPath = urlPath;
    }

    @Override
    public boolean init() {
        this.file = new File(pathname);
        RandomAccessFile rf;

        try {
            rf = new RandomAccessFile(file, "r");

            if (rf != null) {
                this.fc = rf.getChannel();
            }
        } catch (FileNotFoundException e) {
            EagleEye.selfLog("[ERROR] find file " + this.pathname + " error!", e);
            // With no channel opened, the caller should not call sendMessage on this source.
            return false;
        }

        return true;
    }

    @Override
    public long sendMessage(SocketChannel sc) {
        long totalCount = 0;
        long count = 0;
        boolean touchFileTail = false;

        try {
            // Remaining bytes, e.g. 25 MB file at offset 10 MB gives 15 MB, capped below to a 10
            // MB chunk.
            totalCount = fc.size() - offset;
            //send at most 10 MB per request
            if (totalCount > 10485760L) {
                count = 10485760L;
            } else {
                count = totalCount;
                touchFileTail = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //create http header
        ByteBuffer httpHeader = this.createHttpHeader(count);

        //send http head
        try {
            sc.write(httpHeader);
        } catch (IOException e1) {
            e1.printStackTrace();
        }//end send http head

        //send http body with sendfile
        long byteNum = 0L;
        if (count != 0 && fc != null) {
            try {
                // transferTo may move fewer than count bytes; byteNum holds the real number.
                byteNum = fc.transferTo(offset, count, sc);
            } catch (IOException e) {
                EagleEye.selfLog("Send file error!", e);
            }
        }

        offset += byteNum;

        return byteNum;
    }

    @Override
    public void close() {
        try {
            fc.close();
        } catch (IOException e) {
        }
    }
}
