package app.tetris2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes one message and its line end in a single write, so that lines from several
 * SendeThreads at once don't mix and the peer's readLine() gets them whole.
 */
class SendeThread implements Runnable {

    private Socket socket;
    private String nachricht;

    public SendeThread(Socket socket, String nachricht) {
        this.socket = socket;
        this.nachricht = nachricht;
    }

    @Override
    public void run() {
        try {
            OutputStream output = socket.getOutputStream();
            output.write((nachricht + "\n").getBytes("UTF-8"));
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
