/*
 * Listens on one port for a single connection: run binds with address reuse, waits in accept,
 * stores the accepted socket and then closes the listener. The UI thread polls gibSocket and may
 * call schliessen at any time; closing the listener makes a pending accept fail, leaving the
 * socket null.
 */
package app.tetris2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ServerThread implements Runnable {

    private int port;
    /**
     * Volatile because run writes these on the worker thread while gibSocket and schliessen are
     * called from the main thread.
     */
    private volatile ServerSocket serverSocket = null;
    private volatile Socket socket = null;

    public ServerThread(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));

            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                e.printStackTrace();
            }
            schliessen();

        } catch (IOException e) {
            e.printStackTrace();
            schliessen();
        }
    }


    public Socket gibSocket () {
        return socket;
    }

    /**
     * Frees the port when nobody came, so that a later ServerThread can bind it.
     */
    public void schliessen () {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
