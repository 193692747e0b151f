/*
 * Runs a falling-block game on the main looper. onCreate draws the board, spawns a piece and posts
 * schritt, which posts itself again every takt ms until beenden sets spielEnde and drops the
 * pending posts. Clicks move, turn or drop the active piece, and each of them checks cells with
 * frei. A piece that can't fall is written into feld, full rows are removed, and the next piece
 * spawns. naechsteArt, zeigePunkte and spielVorbei are the hooks a subclass overrides.
 */
package app.tetris2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

/**
 * The one-player game: a piece falls one row every takt ms on a board of BREITE x HOEHE cells.
 */
public class SpielActivity extends AppCompatActivity implements View.OnClickListener {
    protected static final int ANZ = 7, BREITE = 10, HOEHE = 20;
    /** The cells x, y of I, O, T, S, Z, J and L; a turn goes around the third cell. */
    private static final int form[][] = {{0, 1, 1, 1, 2, 1, 3, 1}, {1, 0, 2, 0, 1, 1, 2, 1},
            {1, 0, 0, 1, 1, 1, 2, 1}, {1, 0, 2, 0, 1, 1, 0, 1}, {0, 0, 1, 0, 1, 1, 2, 1},
            {0, 0, 0, 1, 1, 1, 2, 1}, {2, 0, 0, 1, 1, 1, 2, 1}};
    /**
     * Index ANZ (7) comes after the seven piece colours; it is the dark grey that zeichne uses for
     * an empty cell.
     */
    private static final int farbe[] = {Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.GREEN,
            Color.RED, Color.BLUE, Color.rgb(255, 140, 0), Color.rgb(40, 40, 40)};
    /** 0 is empty, else the kind of the fixed piece plus 1. */
    protected int feld[][] = new int[HOEHE][BREITE];
    /**
     * These are the four cells of the falling piece. It stays out of feld until festsetzen writes
     * it in.
     */
    protected int steinX[] = new int[4], steinY[] = new int[4];
    protected int steinArt, punkte = 0, takt = 500;
    protected boolean spielEnde = false;
    protected TextView punkteText;
    private Handler handler;
    private View feldView;
    private Paint paint = new Paint();
    private Random art = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiel);
        handler = new Handler(Looper.getMainLooper());
        punkteText = findViewById(R.id.punkte);
        feldView = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                zeichne(canvas);
            }
        };
        ((FrameLayout) findViewById(R.id.feld)).addView(feldView);
        // zeigePunkte needs punkteText and neuerStein needs feldView, so both calls must come
        // after those are set. weiter then posts the first tick.
        zeigePunkte();
        neuerStein();
        weiter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending ticks keeps schritt from running after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (spielEnde)
            return;
        if (id == R.id.blinks || id == R.id.brechts)
            bewege(id == R.id.blinks ? -1 : 1, 0);
        if (id == R.id.bdrehen)
            drehen();
        // Drop moves the piece down as far as it goes, but the piece is fixed only on the next
        // tick.
        if (id == R.id.bfallen)
            while (bewege(0, 1)) ;
    }

    /** The piece falls one row; where it can't, it is fixed and the next one comes. */
    protected void schritt() {
        if (spielEnde)
            return;
        if (!bewege(0, 1))
            festsetzen();
        weiter();
    }

    private void weiter() {
        if (!spielEnde)
            handler.postDelayed(new Runnable() {
                public void run() {
                    schritt();
                }
            }, takt);
    }

    protected int naechsteArt() {
        return art.nextInt(ANZ);
    }

    protected void zeigePunkte() {
        punkteText.setText("Punkte: " + punkte);
    }

    protected void spielVorbei() {
        beenden("Spiel vorbei! Punkte: " + punkte);
    }

    protected void beenden(String text) {
        spielEnde = true;
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private boolean frei(int x, int y) {
        return x >= 0 && x < BREITE && y >= 0 && y < HOEHE && feld[y][x] == 0;
    }

    private boolean bewege(int dx, int dy) {
        // All four target cells are checked before any cell moves, so a blocked move leaves the
        // piece where it was.
        for (int i = 0; i < 4; i++)
            if (!frei(steinX[i] + dx, steinY[i] + dy))
                return false;
        for (int i = 0; i < 4; i++) {
            steinX[i] += dx;
            steinY[i] += dy;
        }
        feldView.invalidate();
        return true;
    }

    private void drehen() {
        int x[] = new int[4], y[] = new int[4];
        // The square looks the same turned.
        if (steinArt == 1)
            return;
        for (int i = 0; i < 4; i++) {
            x[i] = steinX[2] - steinY[i] + steinY[2];
            y[i] = steinY[2] + steinX[i] - steinX[2];
            if (!frei(x[i], y[i]))
                return;
        }
        steinX = x;
        steinY = y;
        feldView.invalidate();
    }

    private void festsetzen() {
        int reihen = 0;
        for (int i = 0; i < 4; i++)
            feld[steinY[i]][steinX[i]] = steinArt + 1;
        // Rows are checked from the bottom up.
        for (int y = HOEHE - 1; y >= 0; y--) {
            int voll = 0;
            for (int x = 0; x < BREITE; x++)
                if (feld[y][x] != 0)
                    voll++;
            if (voll == BREITE) {
                // The rows above fall one row, and this row is looked at again.
                for (int z = y++; z > 0; z--)
                    feld[z] = feld[z - 1];
                // Shifting copies row references, so row 0 gets a new array instead of sharing one
                // with row 1.
                feld[0] = new int[BREITE];
                reihen++;
            }
        }
        if (reihen > 0) {
            // Each removed row gives 10 points, so two rows at once give 20.
            punkte += 10 * reihen;
            zeigePunkte();
        }
        neuerStein();
    }

    private void neuerStein() {
        steinArt = naechsteArt();
        boolean platz = true;
        for (int i = 0; i < 4; i++) {
            // Each shape is shifted right by BREITE / 2 - 2 = 3, so the form cell (1, 1), which
            // all seven shapes contain, lands on column 4, row 1.
            steinX[i] = form[steinArt][2 * i] + BREITE / 2 - 2;
            steinY[i] = form[steinArt][2 * i + 1];
            platz &= feld[steinY[i]][steinX[i]] == 0;
        }
        feldView.invalidate();
        // The piece is placed even when a cell is taken, and spielVorbei then ends the game.
        if (!platz)
            spielVorbei();
    }

    private void zeichne(Canvas canvas) {
        // The cell size g makes the board fit both ways: a 400 x 900 view gives min(40, 45) = 40
        // pixels.
        int g = Math.min(feldView.getWidth() / BREITE, feldView.getHeight() / HOEHE);
        for (int y = 0; y < HOEHE; y++)
            for (int x = 0; x < BREITE; x++)
                zelle(canvas, x, y, g, feld[y][x] == 0 ? ANZ : feld[y][x] - 1);
        for (int i = 0; i < 4; i++)
            zelle(canvas, steinX[i], steinY[i], g, steinArt);
    }

    private void zelle(Canvas canvas, int x, int y, int g, int f) {
        paint.setColor(farbe[f]);
        // The 1-pixel inset on each side leaves a gap between neighbouring cells.
        canvas.drawRect(x * g + 1, y * g + 1, (x + 1) * g - 1, (y + 1) * g - 1, paint);
    }
}
