/*
 * Runs the game headless in MicroEmulator and drives it like a player. Before each test the MIDlet
 * is started, its canvas is taken and the game loop is stopped, so frames advance only when a test
 * paints the canvas into an off-screen 176x176 image. Keys go straight to keyPressed, and private
 * canvas fields are read and set by reflection. The record store stays across restart in the same
 * emulator, so saving and continuing can be checked.
 */
package Lorlavik;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game as a player uses it, driven through the MIDlet as MicroEmulator starts it
public class LorlavikTest {
    /**
     * Game-key codes as keyPressed receives them; digit keys appear as their character codes, 48
     * to 57 for 0 to 9.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLOSE = -12;
    Lorlavik_2 midlet;
    LorlavikCanvas canvas;
    Image screen;
    Graphics g;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The system class loader is asked for so the MIDlet's classes should be the ones this
        // test loads, which the cast to Lorlavik_2 and the reflective field access rely on.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Lorlavik.Lorlavik_2"});
        attach();
    }

    @After
    public void exit() {
        // A test that already closed the MIDlet, or one that restarted it, must not end the new
        // current MIDlet twice.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.exitMIDlet();
    }

    // Takes the started MIDlet and its canvas, and stops the game loop
    void attach() throws Exception {
        // The MIDlet and its screen appear asynchronously, so each is polled for up to 200 times
        // 50 ms, 10 seconds.
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Lorlavik_2); i++) Thread.sleep(50);
        midlet = (Lorlavik_2) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) Thread.sleep(50);
        canvas = (LorlavikCanvas) Display.getDisplay(midlet).getCurrent();
        // With the loop stopped, nothing moves between the frames a test paints.
        stopLoop();
        screen = Image.createImage(176, 176);
        g = screen.getGraphics();
    }

    void stopLoop() throws InterruptedException {
        // The thread is taken before pauseApp, because pauseApp sets loop to null; the join then
        // waits until run has seen that and left its while.
        Thread loop = midlet.loop;
        midlet.pauseApp();
        if (loop != null) loop.join(10000);
        // Flushes any repaint the loop queued before it stopped.
        canvas.serviceRepaints();
    }

    // Ends the MIDlet and starts it again in the same emulator, whose record store stays
    void restart() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.exitMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    void key(int keyCode) {
        canvas.keyPressed(keyCode);
        // Lets a repaint the key requested finish before the test asserts on state.
        canvas.serviceRepaints();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // One call is one game frame, the same work a loop tick triggers, but drawn into the
            // test's image so pixels can be read.
            canvas.paint(g);
            canvas.serviceRepaints();
        }
    }

    // New game from the intro, then play as the game loop starts it after the Level screen
    void play() {
        key(FIRE);
        key(FIRE);
        // Sets what run sets when the Level countdown ends, skipping the countdown; clearDisplay
        // makes this first frame draw the whole board.
        midlet.mode = 1;
        canvas.clearDisplay = true;
        frames(1);
    }

    int pixel(int x, int y) {
        int [] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    Object field(String name) throws Exception {
        Field f = LorlavikCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    void setField(String name, int value) throws Exception {
        Field f = LorlavikCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(canvas, value);
    }

    GlobalTank enemy(int i) throws Exception {
        return ((GlobalTank []) field("enemyTank"))[i];
    }

    DataInputStream record() throws Exception {
        // Ints are read in save order: top score first, then mode, then level.
        return new DataInputStream(new ByteArrayInputStream(midlet.rs.getRecord(1)));
    }

    // The selected row of the menu shows the selected item
    void assertMenuShowsSelection() {
        int start = canvas.shortMenu ? 1 : 0;
        // With the short menu item 0 is left out, so rows cycle through items start to
        // menuItemsCount-1; the shown item is the top item plus the selected row, wrapped within
        // that range.
        int shown = (canvas.menuUpItemInd + canvas.menuScrItemInd - start) % (LorlavikCanvas.menuItemsCount - start) + start;
        assertEquals(canvas.menuSelItemInd, shown);
    }

    // An enemy stopped at the right edge between two lanes, which can't shoot, and a shot at it
    // from the player's lane
    GlobalTank shootSittingEnemy() throws Exception {
        play();
        GlobalTank e = enemy(0);
        // 19 is not 1+16k, so atCrossing is false and think never changes newDir from 1; the
        // player's bullet will fly at y 17+3 = 20, inside the enemy's rows 19 to 26.
        e.x = 81;
        e.y = 19;
        e.dir = e.newDir = 1;
        key(RIGHT);
        frames(1);
        // 53 is the 5 key; it fires after one frame has moved the player to x 3.
        key(53);
        return e;
    }

    // Frames until the enemy is hit, 30 at most
    int framesToHit(GlobalTank e) {
        int n = 0;
        while (!e.agony && n++ < 30) frames(1);
        assertTrue(e.agony);
        return n;
    }

    int savedMode() throws Exception {
        DataInputStream rec = record();
        // Skips the top score.
        rec.readInt();
        return rec.readInt();
    }

    @Test
    public void startOpensStoreAndShowsIntro() throws Exception {
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, midlet.mode);
        // No record yet: a fresh start
        assertEquals(0, midlet.rs.getNumRecords());
        assertEquals(0, canvas.newMode);
        canvas.clearDisplay = true;
        frames(1);
        // After a full clear the intro is painted with this colour at (10,10).
        assertEquals(0x000080, pixel(10, 10));
    }

    @Test
    public void menuMovesWrapsAndCloses() {
        key(FIRE);
        assertTrue(canvas.menuMode);
        assertTrue(canvas.shortMenu);
        assertEquals(1, canvas.menuSelItemInd);
        int [] keys = {UP, 56, DOWN, DOWN, 50, DOWN, DOWN};
        // Trace from item 1: UP wraps to 3, 8 wraps down to 1, DOWN 2, DOWN 3, 2 goes up to 2,
        // DOWN 3, DOWN wraps to 1 since the short menu skips item 0.
        int [] sel = {3, 1, 2, 3, 2, 3, 1};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
            assertEquals(sel[i], canvas.menuSelItemInd);
            assertMenuShowsSelection();
        }
        key(LEFT);
        assertTrue(canvas.menuMode);
        key(CLOSE);
        assertFalse(canvas.menuMode);
    }

    @Test
    public void newGameShowsLevelOneThenTheBoard() throws Exception {
        key(FIRE);
        key(FIRE);
        assertEquals(3, midlet.mode);
        assertEquals(1, canvas.level);
        assertEquals(1, field("enemyLorlavikCount"));
        // Runs the real loop until its countdown switches to play, then stops it again.
        midlet.startApp();
        for (int i = 0; i < 200 && midlet.mode != 1; i++) Thread.sleep(50);
        stopLoop();
        assertEquals(1, midlet.mode);
        // The player is held until a key, so the frame below leaves it at its start.
        assertTrue(canvas.pause);
        frames(1);
        // Held: the player's tank stays at the left, drawn on the board
        assertEquals(1, canvas.mainTank.x);
        assertEquals(17, canvas.mainTank.y);
        // Player and enemy colours at their top-left pixels.
        assertEquals(0x004000, pixel(1, 17));
        assertEquals(0x600000, pixel(enemy(0).x, enemy(0).y));
    }

    @Test
    public void tankSteersAlongLanesAndShoots() throws Exception {
        play();
        // A hidden enemy is neither drawn nor hit, so it cannot disturb the player's path; its
        // place then shows white.
        enemy(0).visible = false;
        canvas.clearDisplay = true;
        frames(1);
        assertEquals(0xffffff, pixel(enemy(0).x, enemy(0).y));
        GlobalTank tank = canvas.mainTank;
        // Arrow keys and 2, 6, 8, 4 only set newDir; the tank does not move on a key.
        int [][] keys = {{UP, 0}, {50, 0}, {RIGHT, 1}, {54, 1}, {DOWN, 2}, {56, 2}, {LEFT, 3}, {52, 3}};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i][0]);
            assertEquals(keys[i][1], tank.newDir);
        }
        key(RIGHT);
        // Four frames of 2 pixels from x 1 give 9.
        frames(4);
        assertEquals(9, tank.x);
        // A turn waits for the next crossing, at x 17
        key(UP);
        frames(4);
        assertEquals(17, tank.x);
        assertEquals(17, tank.y);
        // Up from 17 reaches y 1 after 8 steps; fits then fails and the tank stays.
        frames(10);
        // Stopped at the edge
        assertEquals(17, tank.x);
        assertEquals(1, tank.y);
        key(54);
        // At (17,1), a crossing, the 6 key turns right and the tank moves to x 19; the shot then
        // starts at 19+3+5 = 27 and 1+3 = 4.
        frames(1);
        key(53);
        assertTrue(tank.bullet.visible);
        assertEquals(19 + 8, tank.bullet.x);
        assertEquals(1 + 3, tank.bullet.y);
        frames(1);
        // One bullet step of 4 takes 27 to 31.
        assertEquals(31, tank.bullet.x);
        // Twenty more steps carry the bullet off the board, which hides it, so the 0 key can fire
        // again.
        frames(20);
        assertFalse(tank.bullet.visible);
        key(48);
        assertTrue(tank.bullet.visible);
    }

    @Test
    public void enemiesRoamShootAndTurnBackWhenTheyMeet() throws Exception {
        // A seeded Random makes the enemy's turns and shots repeat on every run.
        midlet.random = new Random(1);
        play();
        key(UP);
        GlobalTank e = enemy(0);
        int x = e.x, y = e.y;
        boolean shot = false;
        for (int i = 0; i < 30; i++) {
            frames(1);
            shot |= e.bullet.visible;
        }
        assertTrue(shot);
        assertTrue(e.x != x || e.y != y);

        // a and b face each other on lane y 17, 12 pixels apart and off any crossing; the test
        // expects both reversed one step in from where they started.
        canvas.addEnemyLorlavik(2, true);
        GlobalTank a = enemy(0), b = enemy(1);
        a.x = 51;
        a.y = b.y = 17;
        a.dir = a.newDir = 1;
        b.x = 63;
        b.dir = b.newDir = 3;
        frames(2);
        assertEquals(3, a.dir);
        assertEquals(1, b.dir);
        assertEquals(53, a.x);
        assertEquals(61, b.x);
    }

    @Test
    public void hitScoresFiftyAndBonusCountsDown() throws Exception {
        GlobalTank e = shootSittingEnemy();
        int n = framesToHit(e);
        assertEquals(50, field("score"));
        // The bonus starts at 100; the held first frame from play does not lower it, so the RIGHT
        // frame and the n frames to the hit each take 1.
        assertEquals(100 - 1 - n, field("timeBonus"));
        // Score and bonus digits under the board, lives at its right
        assertEquals(0, pixel(24, LorlavikCanvas.boardHeight + 2));
        assertEquals(0, pixel(28, LorlavikCanvas.boardHeight + 2));
        assertEquals(0xffffff, pixel(32, LorlavikCanvas.boardHeight + 2));
        canvas.clearDisplay = true;
        frames(1);
        // After a full redraw the lives column at the board's right shows the tank colour at row
        // 2*7 and white at row 3*7.
        assertEquals(0x004000, pixel(LorlavikCanvas.boardWidth + 3, 2 * 7));
        assertEquals(0xffffff, pixel(LorlavikCanvas.boardWidth + 3, 3 * 7));
    }

    @Test
    public void extraLifeAboveEachThousandUpToSix() throws Exception {
        play();
        setField("score", 990);
        // Trace: 990+50 = 1040 passes 1000, giving a fourth life; 1990 passes nothing; 2010 passes
        // 2000, giving a fifth; 3010 passes 3000 with 6 lives, so the count stays and the
        // threshold still moves to 4000.
        canvas.addScore(g, 50);
        assertEquals(4, field("lifes"));
        canvas.addScore(g, 950);
        assertEquals(4, field("lifes"));
        canvas.addScore(g, 20);
        assertEquals(5, field("lifes"));
        setField("lifes", 6);
        canvas.addScore(g, 1000);
        assertEquals(6, field("lifes"));
        assertEquals(4000, field("lifeIncValue"));
    }

    @Test
    public void lastExplosionStartsNextLevel() throws Exception {
        GlobalTank e = shootSittingEnemy();
        framesToHit(e);
        // An enemy's explosion counts to 4, so after the hit frame and 3 more it is still shown
        // and the level still runs.
        frames(3);
        assertTrue(e.visible);
        assertEquals(1, canvas.level);
        int bonus = (Integer) field("timeBonus");
        frames(1);
        assertEquals(2, canvas.level);
        assertEquals(3, midlet.mode);
        // The remaining bonus is added when the level ends, and the new level resets it.
        assertEquals(50 + bonus, field("score"));
        assertEquals(100, field("timeBonus"));
        assertEquals(1, field("enemyLorlavikCount"));
        assertFalse(e.agony);
        // One enemy more every two levels, 12 at most
        canvas.newLevel(false);
        assertEquals(2, field("enemyLorlavikCount"));
        assertEquals(200, field("timeBonus"));
        canvas.level = 40;
        canvas.newLevel(false);
        assertEquals(12, field("enemyLorlavikCount"));
    }

    @Test
    public void deathCostsALifeUntilGameOver() throws Exception {
        play();
        canvas.addEnemyLorlavik(2, true);
        GlobalTank e = enemy(0);
        e.x = 81;
        e.y = 19;
        e.dir = e.newDir = 1;
        enemy(1).visible = false;
        key(UP);
        frames(1);
        // An enemy bullet flying into the player
        e.bullet.visible = true;
        e.bullet.dir = 2;
        e.bullet.x = 4;
        e.bullet.y = 10;
        frames(1);
        GlobalTank tank = canvas.mainTank;
        assertTrue(tank.agony);
        // The player's explosion counts to 8: after 7 more frames play goes on and the tank stays
        // at y 13; the 8th ends it with a life lost and the same level shown again.
        frames(7);
        assertEquals(1, midlet.mode);
        assertEquals(13, tank.y);
        frames(1);
        assertEquals(3, midlet.mode);
        assertEquals(2, field("lifes"));
        assertEquals(1, canvas.level);
        assertTrue(e.visible);
        assertFalse(enemy(1).visible);

        // Touching an enemy with no life left ends the game with a new top score
        midlet.mode = 1;
        setField("lifes", 0);
        setField("score", 120);
        // Placing the enemy on the tank makes them touch; with no lives left the explosion ends
        // the game and 120 is stored as the top score.
        e.x = tank.x;
        e.y = tank.y;
        key(UP);
        frames(1);
        assertTrue(tank.agony);
        frames(8);
        assertEquals(2, midlet.mode);
        assertTrue(canvas.newTopScore);
        assertEquals(120, record().readInt());
        key(FIRE);
        assertTrue(canvas.menuMode);
        assertTrue(canvas.shortMenu);
        assertEquals(1, canvas.menuSelItemInd);
    }

    @Test
    public void bulletHitsOnlyWhollyInsideALiveTank() throws Exception {
        play();
        GlobalTank tank = canvas.mainTank;
        Bullet b = enemy(0).bullet;
        b.visible = true;
        // Bullet corners against the tank at (1,17): (7,23) still covers only rows and columns 1
        // to 8 and 17 to 24, while (8,23) reaches x 9, (7,24) reaches y 25 and (0,17) starts at x
        // 0.
        int [][] hits = {{1, 17, 1}, {7, 23, 1}, {8, 23, 0}, {7, 24, 0}, {0, 17, 0}};
        for (int i = 0; i < hits.length; i++) {
            b.x = hits[i][0];
            b.y = hits[i][1];
            assertEquals(hits[i][2] == 1, canvas.crossBul(b, tank));
        }
        b.x = 1;
        tank.agony = true;
        assertFalse(canvas.crossBul(b, tank));
    }

    @Test
    public void tanksTouchOnlyWhenTheyOverlap() throws Exception {
        play();
        GlobalTank tank = canvas.mainTank, e = enemy(0);
        // Enemy places against the tank at (1,17): (8,17) shares column 8, (1,24) shares row 24,
        // (9,17) and (1,25) sit one pixel apart, and (-6,10) shares only the corner (1,17).
        int [][] places = {{8, 17, 1}, {1, 24, 1}, {9, 17, 0}, {1, 25, 0}, {-6, 10, 1}};
        for (int i = 0; i < places.length; i++) {
            e.x = places[i][0];
            e.y = places[i][1];
            assertEquals(places[i][2] == 1, canvas.crossTank(tank, e));
        }
        e.visible = false;
        assertFalse(canvas.crossTank(tank, e));
    }

    @Test
    public void pauseSavesAndContinueHoldsUntilAKey() throws Exception {
        key(FIRE);
        key(FIRE);
        // FIRE on the Level screen
        key(FIRE);
        assertTrue(canvas.menuMode);
        assertEquals(3, savedMode());
        key(CLOSE);
        midlet.mode = 1;
        key(RIGHT);
        frames(2);
        GlobalTank tank = canvas.mainTank;
        int x = tank.x;
        key(FIRE);
        assertEquals(1, savedMode());
        // Frames while the pause menu is open leave the tank where it was.
        frames(2);
        assertEquals(x, tank.x);
        key(UP);
        // The full menu has item 0, which continues the game.
        assertEquals(0, canvas.menuSelItemInd);
        key(FIRE);
        assertFalse(canvas.menuMode);
        assertEquals(1, midlet.mode);
        frames(2);
        // After continuing the tank is held until a key; RIGHT then moves it one step of 2.
        assertEquals(x, tank.x);
        key(RIGHT);
        frames(1);
        assertEquals(x + 2, tank.x);
    }

    @Test
    public void topScoreShowsUntilTheNextKey() throws Exception {
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertTrue(canvas.showTopScore);
        // The first key only hides the top score; the menu keeps item 2 selected.
        key(DOWN);
        assertFalse(canvas.showTopScore);
        assertTrue(canvas.menuMode);
        assertEquals(2, canvas.menuSelItemInd);
    }

    @Test
    public void closeInPlaySavesAndExits() throws Exception {
        play();
        key(CLOSE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        restart();
        // The close key saved mode 1, which the restarted canvas reads back as newMode.
        assertEquals(1, canvas.newMode);
    }

    @Test
    public void continueAfterRestartReturnsToTheSavedGame() throws Exception {
        midlet.random = new Random(2);
        play();
        key(RIGHT);
        frames(3);
        key(FIRE);
        // The saved game of this state comes to 321 bytes.
        assertEquals(321, midlet.rs.getRecord(1).length);
        int x = canvas.mainTank.x, ex = enemy(0).x, ey = enemy(0).y;
        // Two steps down from item 0 select the item that ends the MIDlet.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        restart();
        assertEquals(1, canvas.newMode);
        assertEquals(x, canvas.mainTank.x);
        assertEquals(ex, enemy(0).x);
        assertEquals(ey, enemy(0).y);
        // Only the three frames after RIGHT lowered the bonus, and the restored game keeps it.
        assertEquals(100 - 3, field("timeBonus"));
        key(FIRE);
        // With a saved game the full menu starts on item 0, which returns to play at the saved
        // level.
        assertFalse(canvas.shortMenu);
        assertEquals(0, canvas.menuSelItemInd);
        key(FIRE);
        assertEquals(1, midlet.mode);
        assertEquals(1, canvas.level);
    }

    @Test
    public void shortRecordKeepsTheFieldsReadSoFar() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(500);
        dos.writeInt(3);
        dos.writeInt(4);
        // A record with only top score, mode and level.
        midlet.rs.addRecord(baos.toByteArray(), 0, 12);
        restart();
        assertEquals(500, canvas.topScore);
        assertEquals(3, canvas.newMode);
        assertEquals(4, canvas.level);
        // The lives and enemy count keep the values they had before loading, since the record ends
        // before them.
        assertEquals(3, field("lifes"));
        assertEquals(0, field("enemyLorlavikCount"));
    }

    @Test
    public void missingImageLeavesTheLaterOnesNull() throws Exception {
        File file = new File(getClass().getResource("/Lorlavik/5.png").toURI());
        File aside = new File(file.getPath() + ".aside");
        // With 5.png moved away the restart cannot load it; the finally puts it back even if
        // restart fails.
        assertTrue(file.renameTo(aside));
        try {
            restart();
        }
        finally {
            aside.renameTo(file);
        }
        // Loading stops at the missing image: numbers before it are loaded, it and later ones, and
        // all explosion images, stay null.
        assertNotNull(canvas.numberIm[4]);
        assertNull(canvas.numberIm[5]);
        assertNull(canvas.agonyIm);
        play();
        canvas.mainTank.agony = true;
        key(UP);
        frames(2);
        // draw skips null images, but the explosion frames are still counted, one per frame.
        assertEquals(2, canvas.mainTank.agonyFrameNum);
    }
}
