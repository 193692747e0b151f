/*
 * Plays the one-player game under Robolectric, moving the clock by hand with uhr. Each test starts
 * SpielActivity from the intent the menu's bsingle click sends. It then sets feld and the piece
 * directly to build a position.
 */
package app.tetris2;

import static app.tetris2.MainActivityTest.uhr;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpielActivityTest {
    SpielActivity s;

    @Before
    public void einSpieler() {
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        m.findViewById(R.id.bsingle).performClick();
        // The game is built from the menu's intent, as it would be when started from the menu.
        s = Robolectric.buildActivity(SpielActivity.class, shadowOf(m).getNextStartedActivity())
                .setup().get();
    }

    void klick(int id) {
        s.findViewById(id).performClick();
    }

    /** The I piece lying in row y from column x on. */
    void liegendesI(int x, int y) {
        s.steinArt = 0;
        s.steinX = new int[]{x, x + 1, x + 2, x + 3};
        s.steinY = new int[]{y, y, y, y};
    }

    @Test
    public void steinFaelltBewegtSichUndWirdFest() {
        int x = s.steinX[0], y = s.steinY[0];
        uhr(500);
        // After one tick of 500 ms the piece is one row lower.
        assertEquals(y + 1, s.steinY[0]);
        klick(R.id.blinks);
        klick(R.id.blinks);
        klick(R.id.brechts);
        // Two moves left and one right leave the piece one column left.
        assertEquals(x - 1, s.steinX[0]);
        klick(R.id.bfallen);
        int art = s.steinArt, fest[] = s.steinX.clone(), unten[] = s.steinY.clone();
        // Cell 3 lies in the bottom row of every shape, so on an empty board it shows that the
        // drop reached row 19.
        assertEquals(19, unten[3]);
        uhr(500);
        for (int i = 0; i < 4; i++)
            assertEquals(art + 1, s.feld[unten[i]][fest[i]]);
    }

    @Test
    public void wandUndSteineHaltenAuf() {
        liegendesI(0, 5);
        s.feld[5][4] = 1;
        s.feld[6][2] = 1;
        // Left runs into the wall, right runs into (4, 5), and the turn needs (2, 6), so all three
        // leave the piece as it was.
        klick(R.id.blinks);
        klick(R.id.brechts);
        klick(R.id.bdrehen);
        assertArrayEquals(new int[]{0, 1, 2, 3}, s.steinX);
        assertArrayEquals(new int[]{5, 5, 5, 5}, s.steinY);
        s.feld[6][2] = 0;
        klick(R.id.bdrehen);
        assertArrayEquals(new int[]{2, 2, 2, 2}, s.steinX);
    }

    @Test
    public void zweiVolleReihenVerschwinden() {
        for (int x = 0; x < 9; x++)
            s.feld[18][x] = s.feld[19][x] = 3;
        s.feld[17][0] = 5;
        s.steinArt = 0;
        s.steinX = new int[]{9, 9, 9, 9};
        s.steinY = new int[]{2, 3, 4, 5};
        klick(R.id.bfallen);
        uhr(500);
        // Both full rows go: old row 17 falls to row 19, and old row 16 falls to row 18.
        assertEquals(5, s.feld[19][0]);
        assertEquals(1, s.feld[19][9]);
        assertEquals(1, s.feld[18][9]);
        assertEquals(0, s.feld[18][0] + s.feld[17][9]);
        assertEquals(20, s.punkte);
        assertEquals("Punkte: 20", ((TextView) s.findViewById(R.id.punkte)).getText().toString());
    }

    @Test
    public void keinPlatzBeendetDasSpiel() {
        liegendesI(0, 19);
        s.feld[1][4] = 1;
        uhr(500);
        assertEquals("Spiel vorbei! Punkte: 0", ShadowToast.getTextOfLatestToast());
        int x = s.steinX[0], y = s.steinY[0];
        klick(R.id.blinks);
        // After the end, neither clicks nor ticks move the piece.
        uhr(1000);
        assertEquals(x, s.steinX[0]);
        assertEquals(y, s.steinY[0]);
    }
}
