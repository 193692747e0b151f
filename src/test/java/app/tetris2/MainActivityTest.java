/*
 * Drives MainActivity under Robolectric with a shadowed Wi-Fi address and a plain socket on port
 * 8888 as the other side. The main thread's clock is moved by hand with uhr, and bis also waits
 * for the app's own threads. The helpers host or join, read the colon-separated piece list, answer
 * "starten", and take the NetzSpielActivity intent that MainActivity starts. The tests then check
 * the lines both sides exchange: the list, "starten", "neu", scores, "verloren" and "getrennt".
 */
package app.tetris2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.wifi.*;
import android.os.Looper;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** MainActivity on Wi-Fi 127.0.0.1, with a plain socket in the test as its peer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    MainActivity a;
    Socket peer;
    BufferedReader peerIn;

    @Before
    public void wlanAn() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        wlan(info);
        // Gives every media source the shadow player sees a length of 300 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(quelle -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // This is the same call that NetzSpielActivity.onDestroy makes, done again before each
        // test.
        MainActivity.setzeNichtGestartet();
    }

    @After
    public void peerZu() throws Exception {
        // peer is still null in tests that never open a connection.
        if (peer != null)
            peer.close();
    }

    static void wlan(WifiInfo info) {
        shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static void uhr(long ms) {
        // idleFor runs every main-looper task that falls due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock run while other threads post to the main looper, until bedingung holds. */
    static void bis(BooleanSupplier bedingung) throws Exception {
        // The loop runs at most 200 rounds of 10 ms real sleep and 100 ms of clock, which is about
        // 2 s real and 20 s simulated. If bedingung never holds it returns without failing, and
        // the next assertion fails instead.
        for (int i = 0; i < 200 && !bedingung.getAsBoolean(); i++) {
            Thread.sleep(10);
            uhr(100);
        }
    }

    void starten() {
        a = controller.setup().get();
    }

    void klick(int id) {
        a.findViewById(id).performClick();
    }

    boolean sichtbar(int id) {
        return a.findViewById(id).isShown();
    }

    String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void peerLiest(Socket s) throws Exception {
        peer = s;
        // With this timeout, readLine throws after 3 s instead of blocking the test forever.
        peer.setSoTimeout(3000);
        peerIn = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        Thread.sleep(300);
    }

    void peerSendet(String zeilen) throws Exception {
        peer.getOutputStream().write((zeilen + "\n").getBytes("UTF-8"));
    }

    /** The network game that MainActivity starts once it has handled what the peer sent. */
    ActivityController<NetzSpielActivity> gestartet() throws Exception {
        bis(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NetzSpielActivity.class.getName(), i.getComponent().getClassName());
        // The game is built from the intent MainActivity sent, so it gets whatever extras that
        // intent holds.
        return Robolectric.buildActivity(NetzSpielActivity.class, i).setup();
    }

    /** Joins the host as the peer once its ServerThread has bound the port. */
    void peerVerbindet() throws Exception {
        // ConnectException means nothing is listening on 8888 yet. The loop tries up to 100 times,
        // 50 ms apart, and leaves peer null if all of them fail.
        for (int i = 0; peer == null && i < 100; i++) {
            try {
                peerLiest(new Socket("127.0.0.1", 8888));
            } catch (ConnectException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Hosts, joins as the peer, checks the piece list and answers "starten". */
    String[] hosten() throws Exception {
        starten();
        klick(R.id.bserver);
        assertTrue(sichtbar(R.id.server) && !sichtbar(R.id.main));
        assertEquals("127.0.0.1", text(a, R.id.serverip));
        peerVerbindet();
        uhr(4000);
        assertEquals("Warte auf Client ...", ShadowToast.getTextOfLatestToast());
        String liste = peerIn.readLine();
        // The list must hold 200 kinds from 0 to 6, joined by colons.
        assertTrue(liste.matches("[0-6](:[0-6]){199}"));
        peerSendet("starten");
        return liste.split(":");
    }

    @Test
    public void menuUndEnde() {
        starten();
        assertTrue(sichtbar(R.id.main) && sichtbar(R.id.serverClient));
        assertFalse(sichtbar(R.id.server) || sichtbar(R.id.client) || sichtbar(R.id.weiter));
        klick(R.id.bende);
        assertTrue(a.isFinishing());
    }

    @Test
    public void hostOhneClientGibtAufUndHostetWieder() throws Exception {
        starten();
        klick(R.id.bserver);
        Thread.sleep(300);
        // After 28 s of simulated time the host gives up and shows the menu again.
        uhr(28000);
        assertEquals("Client nicht gefunden!", ShadowToast.getTextOfLatestToast());
        assertTrue(sichtbar(R.id.main) && !sichtbar(R.id.server));
        klick(R.id.bserver);
        uhr(3000);
        peerVerbindet();
        uhr(4000);
        assertEquals(200, peerIn.readLine().split(":").length);
    }

    @Test
    public void beitretenPrueftListeUndSpeichertIp() throws Exception {
        try (ServerSocket server = new ServerSocket(8888)) {
            starten();
            klick(R.id.bclient);
            assertTrue(sichtbar(R.id.client));
            assertEquals("192.168.2.108", text(a, R.id.clientip));
            ((EditText) a.findViewById(R.id.clientip)).setText("127.0.0.1");
            klick(R.id.verbinde);
            peerLiest(server.accept());
            uhr(4000);
            // A list ending in 7 holds a kind outside 0..6 and starts no game.
            peerSendet("1:".repeat(199) + "7");
            Thread.sleep(300);
            uhr(100);
            assertNull(shadowOf(a).getNextStartedActivity());
            peerSendet("1:".repeat(199) + "6");
            assertEquals("Tetris - Client", gestartet().get().getTitle().toString());
            assertEquals("starten", peerIn.readLine());
            // Back from the game, bweiter asks the host for a new list.
            MainActivity.setzeNichtGestartet();
            klick(R.id.bweiter);
            assertEquals("neu", peerIn.readLine());
        }
        // A new MainActivity shows the IP typed earlier, so the IP was stored beyond the first
        // activity.
        a = Robolectric.setupActivity(MainActivity.class);
        klick(R.id.bclient);
        assertEquals("127.0.0.1", text(a, R.id.clientip));
    }

    @Test
    public void ohneServer() throws Exception {
        starten();
        klick(R.id.bclient);
        ((EditText) a.findViewById(R.id.clientip)).setText("127.0.0.1");
        klick(R.id.verbinde);
        Thread.sleep(300);
        uhr(28000);
        assertEquals("Server nicht gefunden!", ShadowToast.getTextOfLatestToast());
        assertTrue(sichtbar(R.id.main));
    }

    @Test
    public void ohneWlan() {
        // A WifiInfo with no address set counts as no Wi-Fi.
        wlan(ShadowWifiInfo.newInstance());
        starten();
        klick(R.id.bserver);
        klick(R.id.bclient);
        // Both clicks are refused, and each one shows its own toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Kein Wlan!", ShadowToast.getTextOfLatestToast());
        assertFalse(sichtbar(R.id.server) || sichtbar(R.id.client));
    }

    @Test
    public void zweiSpieleUeberDasNetz() throws Exception {
        String liste[] = hosten();
        ActivityController<NetzSpielActivity> spiel = gestartet();
        NetzSpielActivity n = spiel.get();
        assertEquals("Tetris - Server", n.getTitle().toString());
        // The first piece is the first kind in the list that was sent.
        assertEquals(liste[0], "" + n.steinArt);
        n.findViewById(R.id.bfallen).performClick();
        // The click drops the piece and the next tick fixes it, so the second kind in the list
        // spawns.
        uhr(500);
        assertEquals(liste[1], "" + n.steinArt);
        // The peer's points and its loss, sent at once.
        peerSendet("30\nverloren");
        bis(() -> n.spielEnde);
        assertEquals("Punkte: 0   Gegner: 30", text(n, R.id.punkte));
        assertEquals("Gewonnen! Punkte: 0", ShadowToast.getTextOfLatestToast());
        spiel.destroy();
        assertTrue(sichtbar(R.id.weiter) && !sichtbar(R.id.serverClient));

        klick(R.id.bweiter);
        String neu = peerIn.readLine();
        // bweiter makes the host send a new list, which differs from the first one.
        assertNotEquals(String.join(":", liste), neu);
        peerSendet("starten");
        NetzSpielActivity n2 = gestartet().get();
        assertEquals(neu.substring(0, 1), "" + n2.steinArt);
        // Its own points go to the peer, and so does its loss.
        for (int x = 0; x < 10; x++)
            n2.feld[19][x] = 1;
        // With row 19 full, the dropped piece fixes above it and the row clears for 10 points,
        // which zeigePunkte sends as "10".
        n2.findViewById(R.id.bfallen).performClick();
        uhr(500);
        assertEquals("10", peerIn.readLine());
        // (4, 1) lies in every spawn shape, so the piece after this one has no room and "verloren"
        // is sent.
        n2.feld[1][4] = 1;
        n2.findViewById(R.id.bfallen).performClick();
        uhr(500);
        assertEquals("verloren", peerIn.readLine());
        controller.destroy();
        // Destroying MainActivity sends "getrennt" to the peer.
        assertEquals("getrennt", peerIn.readLine());
        // The socket is closed after that.
        assertNull(peerIn.readLine());
    }

    @Test
    public void getrenntEndetUndFremdeZeilenZaehlenNicht() throws Exception {
        hosten();
        NetzSpielActivity n = gestartet().get();
        // "1:2:3" is not digits only, so the opponent's score stays 0.
        peerSendet("1:2:3\ngetrennt");
        bis(() -> n.spielEnde);
        assertEquals("Verbindung getrennt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Punkte: 0   Gegner: 0", text(n, R.id.punkte));
        // The peer resets the connection: the LeseThread ends.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread leser = (Thread) f.get(a);
        // With linger set to 0, close sends a reset instead of a normal end of stream.
        peer.setSoLinger(true, 0);
        peer.close();
        // Waits at most 3 s for the thread to end.
        leser.join(3000);
        assertFalse(leser.isAlive());
    }
}
