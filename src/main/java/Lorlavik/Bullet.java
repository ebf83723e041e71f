package Lorlavik;

import javax.microedition.lcdui.Graphics;

// A 2x2 bullet flying along the direction of the tank that fired it
class Bullet {
    public int x = 0;                   // left of the 2x2 body
    public int y = 0;                   // top of the 2x2 body
    public int dir = 0;                 // 0 up, 1 right, 2 down, 3 left, set when fired
    public boolean visible = false;     // flying flag

    // Pixels per frame: with the tank's 2 a bullet and a tank meeting close by 6 a frame, so the
    // bullet cannot pass over the 7 places in an 8x8 tank where it hits
    public static final int step = 4;

    /**
     * Checks that a bullet at (x,y) lies inside the board
     */
    static boolean onBoard(int x, int y) {
        return x >= 1 && x <= LorlavikCanvas.boardWidth - 1 && y >= 1 && y <= LorlavikCanvas.boardHeight - 1;
    }

    /**
     * Moves one step; a step that would leave the board hides the bullet
     */
    public void move(Graphics g) {
        int nx = x + GlobalTank.dx[dir] * step;
        int ny = y + GlobalTank.dy[dir] * step;
        if (onBoard(nx, ny)) {
            x = nx;
            y = ny;
        }
        else
            hide(g);
    }

    public void draw(Graphics g) {
        g.setColor(0,0,0);
        g.fillRect(x,y,2,2);
    }

    public void erase(Graphics g) {
        g.setColor(255,255,255);
        g.fillRect(x,y,2,2);
    }

    public void hide(Graphics g) {
        erase(g);
        visible = false;
    }
}
