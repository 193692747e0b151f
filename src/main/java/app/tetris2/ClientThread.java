package app.tetris2;

import java.io.IOException;
import java.net.Socket;

/**
 * Connects once to the server at ip and port. gibSocket() returns null until the connection
 * stands.
 */
class ClientThread implements Runnable {

    private String ip;
    private int port;
    private volatile Socket socket = null;

    public ClientThread(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            socket = new Socket(ip, port);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public Socket gibSocket () {
        return socket;
    }

}
