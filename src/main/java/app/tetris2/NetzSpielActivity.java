/*
 * Turns the one-player game into a match with static state that setters fill from outside any
 * instance: the shared piece list, the server or client role, and a queue of lines from the peer.
 * Each tick empties that queue before the piece moves. Changes in its own score and its loss go
 * out through MainActivity.sende.
 */
package app.tetris2;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The network game: the pieces come in the order of the list both sides share, and the peer's
 * lines (its points, "verloren", "getrennt") are handled on each tick.
 */
public class NetzSpielActivity extends SpielActivity {
    private static final int STEINANZ = 200;
    private static boolean server;
    private static int liste[];
    private static ArrayList<String> nachrichten = new ArrayList<>();
    /**
     * listeZ is the next index into liste, and gesendet is the last score sent, so the same score
     * is not sent twice.
     */
    private int listeZ = 0, gegnerPunkte = 0, gesendet = 0;

    public static void setzeServer(boolean s) {
        server = s;
    }

    public static void setzeListe(int l[]) {
        liste = l;
    }

    public static void loescheNachrichten() {
        nachrichten.clear();
    }

    public static void setzeNachricht(String nachricht) {
        nachrichten.add(nachricht);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Tetris - " + (server ? "Server" : "Client"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.setzeNichtGestartet();
    }

    @Override
    protected void schritt() {
        // Lines are taken oldest first, and the loop stops once the game has ended, so any later
        // lines stay in the list. A line of digits such as "30" becomes the opponent's score,
        // while a line such as "1:2:3" matches no case and is dropped.
        while (!spielEnde && nachrichten.size() > 0) {
            String nachricht = nachrichten.remove(0);
            if (nachricht.equals("verloren"))
                beenden("Gewonnen! Punkte: " + punkte);
            else if (nachricht.equals("getrennt"))
                beenden("Verbindung getrennt!");
            else if (nachricht.matches("\\d+")) {
                gegnerPunkte = Integer.parseInt(nachricht);
                zeigePunkte();
            }
        }
        super.schritt();
    }

    @Override
    protected int naechsteArt() {
        int stein = liste[listeZ];
        // After index 199 the count goes back to 0, so the same 200 pieces come again in the same
        // order.
        if (++listeZ == STEINANZ)
            listeZ = 0;
        return stein;
    }

    @Override
    protected void zeigePunkte() {
        // A score is sent only when it has changed. At start punkte and gesendet are both 0, so
        // the first call from onCreate sends nothing.
        if (punkte != gesendet)
            MainActivity.sende(Integer.toString(gesendet = punkte));
        punkteText.setText("Punkte: " + punkte + "   Gegner: " + gegnerPunkte);
    }

    @Override
    protected void spielVorbei() {
        MainActivity.sende("verloren");
        super.spielVorbei();
    }
}
