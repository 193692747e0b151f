/*
 * Starts a single-player game or sets up a two-device Wi-Fi game, acting either as the server
 * listening on port 8888 or as a client connecting to a typed or saved address. After a button
 * picks a role, netzInit resets the connection state, a worker thread opens the socket, and warten
 * polls on the main thread every 200 ms until a socket appears, then starts LeseThread, which
 * hands each received line to verarbeite on the UI thread. The server sends a list of 200 random
 * piece numbers, the client answers "starten", and both sides then call spielInit and open
 * NetzSpielActivity, after which incoming lines go to that activity instead.
 */
package app.tetris2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * BANZ is the number of waiting-animation frames in bildId; ANZ is the number of piece kinds,
     * so each list entry lies in 0..ANZ-1.
     */
    private static final int BANZ = 4, ANZ = 7;
    private Button bsingle, bserver, bclient, bende;
    private TextView serverip;
    private MediaPlayer mp;
    private EditText clientip;
    private ImageView warteBild;
    private Handler handler;
    private boolean wlanAn = false, nochmal = false;
    private Context context = this;
    private final int SERVER_PORT = 8888;
    public String SERVER_IP = "192.168.2.108";
    public int ipInt = 0;
    /**
     * Static so the static sende can reach it; it holds the one connected socket, set by warten
     * from the server or client thread.
     */
    private static Socket socket = null;
    private static Intent intent;
    private Thread thread = null;
    private ServerThread serverThread = null;
    private ClientThread clientThread = null;
    /**
     * Poll timing in milliseconds: warten runs every wlanD, and every wlanM (20 ticks) it looks
     * for a socket and may play the waiting sound.
     */
    private int wlanZ = 0, wlanD = 200, wlanM = 4000;
    private static boolean server, gestartet = false;
    private int bildId[] = new int[BANZ];
    private int idZ = 0;
    private int layout[] = new int[3];
    private int warteM = 10;
    /**
     * 4000 / 200 * 7 = 140 ticks of 200 ms, so about 28 seconds of waiting before the attempt is
     * given up.
     */
    private int warteZeit = (wlanM / wlanD) * ANZ;
    private boolean verbunden = false, netz = false, tastatur = false;
    private int STEINANZ = 200;
    /**
     * One slot more than there are pieces; only the first STEINANZ entries are filled or sent, so
     * the last one stays 0.
     */
    private int steinListe[] = new int[STEINANZ + 1];
    private Random art = new Random();
    private String spiel = "Tetris - ";





    /**
     * The peer is told about the disconnect before the socket is closed, in the same thread, which
     * also ends the LeseThread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Copied into finals because the fields are cleared further down on the main thread while
        // the background thread still needs them; the network calls run off the main thread
        // because Android rejects them there.
        final Socket s = socket;
        final boolean trennen = verbunden;
        if (s != null)
            new Thread(new Runnable() {
                public void run() {
                    if (trennen)
                        new SendeThread(s, "getrennt").run();
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (serverThread != null)
            serverThread.schliessen();
        // Cancels pending warten and keyboard callbacks so none of them runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        serverThread = null;
        clientThread = null;
        socket = null;
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        verbunden = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        intent = new Intent(this, NetzSpielActivity.class);
        handler = new Handler(Looper.getMainLooper());
        bsingle = findViewById(R.id.bsingle);
        bserver = findViewById(R.id.bserver);
        bclient = findViewById(R.id.bclient);
        bende = findViewById(R.id.bende);
        serverip = findViewById(R.id.serverip);
        clientip = findViewById(R.id.clientip);
        warteBild = findViewById(R.id.warteBild);

        bildId[0] = R.drawable.wlan0;
        bildId[1] = R.drawable.wlan1;
        bildId[2] = R.drawable.wlan2;
        bildId[3] = R.drawable.wlan3;

        layout[0] = R.id.main;
        layout[1] = R.id.server;
        layout[2] = R.id.client;

        mp = MediaPlayer.create(this, R.raw.sonar);

        wlanAn = wlan();
        for (int i = 0; i < STEINANZ; i++)
            steinListe[i] = art.nextInt(ANZ);
    }


    private void layoutZeigen(int an) {
        for (int i = 0; i < 3; i++) {
            // Exactly the layout whose id equals an is shown.
            int v = View.VISIBLE;
            if (layout[i] != an)
                v = View.GONE;
            findViewById(layout[i]).setVisibility(v);
        }
    }



    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bsingle) {
            startActivity(new Intent(this, SpielActivity.class));
        }
        if (id == R.id.bserver) {
            if (wlanAn) {
                server = true;
                netzInit();

                // The first server start runs at once; each later one is delayed by 3 seconds.
                if (nochmal)
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            serverStarten();
                        }
                    }, 3000);
                else {
                    nochmal = true;
                    serverStarten();
                }
            } else {
                Toast.makeText(context, "Kein Wlan!", Toast.LENGTH_SHORT).show();
            }
        }
        if (id == R.id.bclient) {
            if (wlanAn) {
                // A previously saved address replaces the default, and the field is filled so the
                // user can edit it before pressing verbinde.
                String ip = ipLesen();
                if (ip.length() > 0)
                    SERVER_IP = ip;
                clientip.setText(SERVER_IP);
                server = false;
                netzInit();
            } else {
                Toast.makeText(context, "Kein Wlan!", Toast.LENGTH_SHORT).show();
            }
        }
        if (id == R.id.bende) {
            finish();
        }
        if (id == R.id.verbinde) {
            clientStarten();
        }
        if (id == R.id.clientip) {
            tastatur = true;
        }
        // The server draws a fresh list and sends it; the client asks for one with "neu", which
        // verarbeite on the server answers with sendeListe.
        if (id == R.id.bweiter) {
            if (server) {
                for (int i = 0; i < STEINANZ; i++)
                    steinListe[i] = art.nextInt(ANZ);
                sendeListe();
            }
            else {
                sende("neu");
            }
        }
    }

    private String ipLesen () {
        SharedPreferences pref = getSharedPreferences("NETZSPIEL", Context.MODE_PRIVATE);
        return pref.getString("SERVER_IP", "");
    }

    private void ipSpeichern () {
        SharedPreferences pref = getSharedPreferences("NETZSPIEL", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("SERVER_IP", SERVER_IP);
        edit.apply();
    }

    private String getLocalIpAdress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipInt = wifiInfo.getIpAddress();
        return InetAddress.getByAddress(ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt)
                .array()).getHostAddress();
    }

    private boolean wlan() {
        String ipn = "0.0.0.0";
        try {
            ipn = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return !ipn.equals("0.0.0.0");
    }

    /**
     * Called before each connection attempt; it clears the old socket, threads and counters so
     * that warten starts from the full 140-tick budget.
     */
    public void netzInit() {
        String name = "Client";
        int id = R.id.client;
        if (server) {
            id = R.id.server;
            name = "Server";
        }
        layoutZeigen(id);
        setTitle(spiel + name);
        netz = true;
        verbunden = false;
        serverThread = null;
        clientThread = null;
        socket = null;
        thread = null;
        warteZeit = (wlanM / wlanD) * ANZ;
        wlanZ = 0;
    }

    private void serverStarten() {
        try {
            SERVER_IP = getLocalIpAdress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        serverip.setText(SERVER_IP);
        // The accept runs on its own thread; warten later picks up the socket through gibSocket.
        serverThread = new ServerThread(SERVER_PORT);
        new Thread(serverThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    private void clientStarten() {
        // Hides the keyboard 2 seconds later, but only if the address field was tapped.
        if (tastatur)
            handler.postDelayed(new Runnable() {
                public void run() {
                    tastaturVerbergen();
                }
            }, 2000);
        // The field text is used as it stands; only after a successful connect does spielInit
        // store it through ipSpeichern.
        SERVER_IP = clientip.getText().toString();
        clientThread = new ClientThread(SERVER_IP, SERVER_PORT);
        new Thread(clientThread).start();
        warteBild.setVisibility(View.VISIBLE);
        warten();
    }

    private void tastaturVerbergen () {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        tastatur = false;
    }

    /**
     * Self-rescheduling loop on the main thread: each 200 ms tick advances the animation through
     * frames 0..3 and counts down warteZeit, and every 20th tick it polls for a socket. It ends by
     * starting the game once spielInit, called from verarbeite, has set verbunden, or after 140
     * ticks by closing the listener and returning to the main layout.
     */
    private void warten() {
        if (!verbunden && netz) {
            warteBild.setImageResource(bildId[idZ]);
            if (++idZ == BANZ)
                idZ = 0;
            String name = server ? "Client" : "Server";
            wlanZ += wlanD;
            if (wlanZ >= wlanM) { // nur alle wlanM Millisekunden
                wlanZ = 0;
                if (server) {
                    socket = serverThread.gibSocket();
                    // The list is sent before LeseThread exists; because thread is set right
                    // afterwards, it is sent only on the first poll that finds the socket.
                    if (socket != null && thread == null) {
                        sendeListe();
                    }
                }
                else
                    socket = clientThread.gibSocket();
                if (socket != null && thread == null) {
                    thread = new Thread(new LeseThread());
                    thread.start();
                }
                // Sound and toast only while more than warteM ticks remain, so the last 10 ticks
                // (2 seconds) stay quiet.
                if (!verbunden && warteZeit > warteM) {
                    mp.start();
                    name = "Warte auf " + name + " ...";
                    Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
                }
            }
            if (--warteZeit > 0 && !verbunden) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        warten();
                    }
                }, wlanD);
            }
            else if (verbunden) {
                spielInit();
            }
            else {
                Toast.makeText(context, name + " nicht gefunden!", Toast.LENGTH_SHORT).show();
                if (serverThread != null) {
                    serverThread.schliessen();
                    serverThread = null;
                }
                if (clientThread != null) {
                    clientThread = null;
                }
                warteBild.setVisibility(View.GONE);
                layoutZeigen(R.id.main);
            }
        }
    }

    /**
     * Runs on the client after a valid list and on the server after "starten". Only the client
     * stores the address, since it is the side that typed it. Role and list are handed statically
     * to NetzSpielActivity before it is started.
     */
    private void spielInit() {
        verbunden = true;
        if (!server)
            ipSpeichern();
        if (mp != null)
            mp.stop();
        warteBild.setVisibility(View.GONE);
        layoutZeigen(R.id.main);
        findViewById(R.id.serverClient).setVisibility(View.GONE);
        findViewById(R.id.weiter).setVisibility(View.VISIBLE);
        NetzSpielActivity.setzeServer(server);
        NetzSpielActivity.setzeListe(steinListe);
        spielStarten();
    }

    /**
     * From here until setzeNichtGestartet clears gestartet, incoming lines are routed to
     * NetzSpielActivity.
     */
    private void spielStarten() {
        gestartet = true;
        NetzSpielActivity.loescheNachrichten();
        startActivity(intent);
    }

    /**
     * Joins the 200 entries with ":" into one message, for example "3:0:6:...", with 199
     * separators.
     */
    private void sendeListe() {
        String sendeString = "";
        for (int i = 0; i < STEINANZ; i++) {
            sendeString += Integer.toString(steinListe[i]);
            if (i < STEINANZ - 1)
                sendeString += ":";
        }
        sende(sendeString);
    }

    public static void setzeNichtGestartet() {
        gestartet = false;
    }

    /**
     * Each message gets its own thread; with no socket the message is dropped.
     */
    public static void sende(String nachricht) {
        if (socket != null) {
            new Thread(new SendeThread(socket, nachricht)).start();
        }
    }

    /**
     * Before the game starts, a line with more than 100 ":"-parts counts as a list only on the
     * client, and liesListe then demands at least 200 valid parts; on the server, "starten"
     * confirms the start and "neu" requests a new list.
     */
    private void verarbeite(String nachricht) {
        if (gestartet) {
            NetzSpielActivity.setzeNachricht(nachricht);
        }
        else {
            String stringListe[] = nachricht.split(":");
            if (stringListe.length > 100 && !server) { // Client empfaengt
                int liste[] = liesListe(stringListe);
                if (liste != null) {
                    // The client confirms before starting its own game, so that the server starts
                    // as well.
                    sende("starten");
                    steinListe = liste;
                    spielInit();
                }
            }
            if (nachricht.equals("starten")) { // Server empfaengt
                spielInit();
            }
            if (nachricht.equals("neu")) { // Server empfaengt
                if (server)
                    sendeListe();
            }
        }
    }

    /**
     * Returns null for fewer than 200 parts, or for any part that is not an integer or lies
     * outside 0..6; parts beyond the 200th are ignored and whitespace around numbers is trimmed.
     */
    private int[] liesListe(String stringListe[]) {
        if (stringListe.length < STEINANZ)
            return null;
        int liste[] = new int[STEINANZ + 1];
        try {
            for (int i = 0; i < STEINANZ; i++) {
                int stein = Integer.parseInt(stringListe[i].trim());
                if (stein < 0 || stein >= ANZ)
                    return null;
                liste[i] = stein;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return liste;
    }

    /**
     * Reads lines until the stream ends, an IOException occurs or onDestroy interrupts it; the
     * interrupt is only checked between reads, so a blocked readLine ends when the socket is
     * closed.
     */
    class LeseThread implements Runnable{
        private String nachricht = "";
        public void run() {
            BufferedReader input = null;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (input == null)
                        input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    if ((nachricht = input.readLine()) != null) {
                        final String zeile = nachricht;
                        // verarbeite touches views and starts activities, so each line goes to the
                        // main thread; zeile is a final copy because nachricht keeps changing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verarbeite(zeile);
                            }
                        });
                    }
                    else {
                        break;
                    }
                }
                catch (IOException e) {
                    // A reset or closed socket stays broken, so the loop ends as on a closed stream.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
