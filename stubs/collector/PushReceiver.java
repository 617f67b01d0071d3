/*
 * Stand-in for the log-push collector (a server that can't be had here): listens on 127.0.0.1, answers each POST
 * with 200 and an empty body, and keeps the bodies it received (main prints them).
 */
package collector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class PushReceiver implements Runnable {
    private final ServerSocket serverSocket;
    private final List<String> bodies = new ArrayList<String>();
    private volatile boolean print;

    public PushReceiver(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "push-receiver");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * @return the bodies received so far, in order
     */
    public synchronized List<String> getBodies() {
        return new ArrayList<String>(bodies);
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                try {
                    receive(socket);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                // a broken connection loses only its own request
            }
        }
    }

    private void receive(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String head = readHead(in);
        if (!head.startsWith("POST ")) {
            return;
        }
        int length = 0;
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (body.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - body.size()))) > 0) {
            body.write(buffer, 0, n);
        }
        String text = body.toString("UTF-8");
        synchronized (this) {
            bodies.add(text);
        }
        if (print) {
            System.out.println("received " + head.substring(0, head.indexOf("\r\n")) + ", " + text.length() + " chars:\n" + text);
        }
        OutputStream out = socket.getOutputStream();
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    public static void main(String[] args) throws Exception {
        PushReceiver receiver = new PushReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        receiver.print = true;
        System.out.println("push receiver on 127.0.0.1:" + receiver.getPort());
        Thread.currentThread().join();
    }
}
