package Lorlavik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A tank, the player's or an enemy's, running along the lanes of the board
class GlobalTank {
    public LorlavikCanvas canvas;           // canvas holding the pictures
    public int x = 0;                       // left of the 8x8 body
    public int y = 0;                       // top of the 8x8 body
    public int dir = 0;                     // direction: 0 up, 1 right, 2 down, 3 left
    public int newDir = 0;                  // direction to take at the next lane crossing
    public boolean visible = true;          // a hidden tank is neither drawn nor hit
    public boolean enemy = false;           // computer tank flag
    public boolean agony = false;           // explosion on/off flag
    public int agonyFrameNum = 0;           // frames of the explosion so far
    public Bullet bullet = new Bullet();    // its own bullet, hidden until shot

    // Steps along x and y for each direction
    public static final int [] dx = {0, 1, 0, -1};
    public static final int [] dy = {-1, 0, 1, 0};
    // Pixels per frame, a divisor of the 16-pixel lane pitch so that crossings are met exactly
    public static final int step = 2;

    public GlobalTank(LorlavikCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Lanes run at 1+16k both ways
     */
    boolean atCrossing() {
        return (x - 1) % 16 == 0 && (y - 1) % 16 == 0;
    }

    /**
     * Checks that a step in direction d stays on the board
     */
    boolean fits(int d) {
        int nx = x + dx[d] * step;
        int ny = y + dy[d] * step;
        return nx >= 1 && nx <= LorlavikCanvas.boardWidth - 8 && ny >= 1 && ny <= LorlavikCanvas.boardHeight - 8;
    }

    /**
     * Moves one step, or counts a frame of the explosion
     */
    public void move() {
        if (agony) {
            // The count stops at the frame the canvas ends the explosion on (4 for an enemy, 8
            // for the player), so a second move in a frame, when two enemies meet, can't skip it
            if (agonyFrameNum < (enemy ? 4 : 8)) agonyFrameNum++;
            return;
        }
        // A reversal is taken anywhere, any other turn only at a lane crossing
        if (newDir == (dir + 2) % 4 || atCrossing()) dir = newDir;
        // Stops at the board's edge
        if (fits(dir)) {
            x += dx[dir] * step;
            y += dy[dir] * step;
        }
    }

    /**
     * Enemy's choice: a random direction at each crossing, and a shot now and then
     */
    public void think() {
        if (agony) return;
        if (atCrossing()) {
            do {
                newDir = (canvas.midlet.random.nextInt() >>> 1) % 4;
            } while (!fits(newDir));
        }
        if ((canvas.midlet.random.nextInt() >>> 1) % 10 == 0) shoot();
    }

    /**
     * Fires the bullet from just ahead of the tank's front, centred on its lane
     */
    public void shoot() {
        if (bullet.visible || agony) return;
        bullet.dir = dir;
        bullet.x = x + 3 + dx[dir] * 5;
        bullet.y = y + 3 + dy[dir] * 5;
        bullet.visible = Bullet.onBoard(bullet.x, bullet.y);
    }

    public void draw(Graphics g) {
        if (!visible) return;
        Image im;
        if (agony)
            im = (canvas.agonyIm == null) ? null : canvas.agonyIm[agonyFrameNum % LorlavikCanvas.agonyFrameCount];
        else
            switch (dir) {
            case 0:
                im = enemy ? canvas.enTankUpIm : canvas.tankUpIm;
                break;
            case 1:
                im = enemy ? canvas.enTankRightIm : canvas.tankRightIm;
                break;
            case 2:
                im = enemy ? canvas.enTankDownIm : canvas.tankDownIm;
                break;
            default:
                im = enemy ? canvas.enTankLeftIm : canvas.tankLeftIm;
                break;
            }
        if (im != null)
            g.drawImage(im,x,y,Graphics.TOP|Graphics.LEFT);
    }

    public void erase(Graphics g) {
        g.setColor(255,255,255);
        g.fillRect(x,y,8,8);
    }

    public void hide(Graphics g) {
        erase(g);
        visible = false;
    }
}
