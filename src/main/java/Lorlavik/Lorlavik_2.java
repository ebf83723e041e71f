package Lorlavik;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The MIDlet: opens the record store, shows the canvas and runs the game loop
public class Lorlavik_2 extends MIDlet implements Runnable {
    public RecordStore rs = null;           // saved game in record 1, null when it can't be opened
    public int mode = 0;                    // 0 intro, 1 play, 2 game over, 3 "Level N" screen
    public Random random = new Random();    // spawn cells and enemy choices
    private LorlavikCanvas canvas = null;   // the one game screen
    volatile Thread loop = null;            // game loop thread, null when stopped

    protected void startApp() {
        if (canvas == null) {
            try {
                rs = RecordStore.openRecordStore("Lorlavik", true);
            }
            catch (RecordStoreException ex) {
                System.out.println("Could not open storage");
            }
            canvas = new LorlavikCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    /**
     * Stops the game loop, closes the storage and ends the MIDlet
     */
    public void exitMIDlet() {
        destroyApp(true);
        if (rs != null) {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreException ex) {
                System.out.println("Could not close storage");
            }
        }
        notifyDestroyed();
    }

    /**
     * Game loop: a tick about every 100 ms
     */
    public void run() {
        Thread me = Thread.currentThread();
        while (loop == me) {
            if (mode == 3 && !canvas.menuMode) {
                // The "Level N" screen counts down, then play starts
                if (--canvas.count <= 0) {
                    mode = 1;
                    canvas.clearDisplay = true;
                    canvas.repaint();
                }
            }
            else if (mode == 1) {
                // Each paint moves everything one step
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }
}
