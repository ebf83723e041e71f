/*
 * Runs a small tank game on an MIDP Canvas. The constructor restores saved state from record 1 of
 * the MIDlet's record store and loads the images, keyPressed turns keys into direction, shooting
 * and menu actions, and each paint call both draws and, when not paused, advances one game step.
 * The methods share state through fields: midlet.mode selects intro (0), play (1), game over (2)
 * or the level banner (3), while clearDisplay, menuMode and pause pick which part of paint runs.
 * newGame and newLevel reset the board through addEnemyLorlavik, and paint detects hits with
 * crossBul and crossTank, scores through addScore, and calls die or newLevel when an agony
 * animation ends. saveAll writes the same fixed 321-byte layout the constructor reads back.
 */
package Lorlavik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

// Displayable class to draw on it the event picture and process user input
class LorlavikCanvas extends Canvas {
    public Lorlavik_2 midlet;    // reference to the calling MIDlet
    /**
     * When true, the next paint only clears the screen and redraws the static picture for the
     * current mode, then resets this flag and returns without running a game step.
     */
    public boolean clearDisplay = true; // determines if the screen needs to be fully repainted
    public Image tankUpIm = null;       // picture for user's tank oriented UP
    public Image tankRightIm = null;    // picture for user's tank oriented RIGHT
    public Image tankDownIm = null;     // picture for user's tank oriented DOWN
    public Image tankLeftIm = null;     // picture for user's tank oriented LEFT
    public Image enTankUpIm = null;     // picture for enemy's tank oriented UP
    public Image enTankRightIm = null;  // picture for enemy's tank oriented RIGHT
    public Image enTankDownIm = null;   // picture for enemy's tank oriented DOWN
    public Image enTankLeftIm = null;   // picture for enemy's tank oriented LEFT
    public Image introIm = null;        // picture for intro screen
    public Image lifeIm = null;         // picture for player's current life state
    public Image bottomIm = null;       // picture for scoring box
    /**
     * Indexed by digit value: numberIm[d] is loaded from the file named after d, so drawNumber can
     * index it directly with a digit.
     */
    public Image [] numberIm;           // pictures for scoring box and intermediate screen numbers
    public Image [] agonyIm;            // pictures for agony animation
    
    // Sizes
    public static final byte maxEnemyLorlavikCount = 12;
    // Frames count
    public static final byte agonyFrameCount = 3;
    // Window sizes
    public static int boardWidth = 89;
    /**
     * boardWidth and boardHeight bound the play field: paint frames it with a rectangle
     * boardWidth+1 by boardHeight+1, digits are drawn at y = boardHeight+2 and life icons at x =
     * boardWidth+3.
     */
    public static int boardHeight = 57;

    /**
     * Created once in the constructor and reused across levels and games; newLevel only resets its
     * position, bullet and agony flag.
     */
    public GlobalTank mainTank;             // user's tank
    /**
     * Slots 0..enemyLorlavikCount-1 are non-null after loading or addEnemyLorlavik, and loops over
     * the count rely on that.
     */
    private GlobalTank [] enemyTank;        // Array of the computer enemy tanks. An "empty" enemy slot is null.
    /**
     * Set by addEnemyLorlavik, which clamps it to 12, or restored from the record; every per-enemy
     * loop in paint and newLevel stops at this value.
     */
    private int enemyLorlavikCount = 0;     // Current count of enemy tanks
    /**
     * newLevel increments it before use, so 0 means no level has started yet and the first level
     * played is 1.
     */
    public int level = 0;                   // Current level number
    /**
     * Counts spare lives: die ends the game only when this is already 0, so starting from 3 the
     * player survives three deaths and the fourth ends the game; addScore caps it at 6.
     */
    private int lifes = 3;                  // Current life count

    private int score = 0;                  // Current scores
    /**
     * Set when a level starts, decremented by one on each unpaused frame, and added to score when
     * the next level begins.
     */
    private int timeBonus = 0;              // Time score
    private int lifeIncValue = 0;           // Score threshold value for adding a life

    public int count = 0;                    // counter value for intermediate transitions
    /**
     * While true, paint still draws and checks hits but skips erasing, moving and the time-bonus
     * countdown; any key in mode 1 clears it.
     */
    public boolean pause = true;            // pause mode on/off flag
    public boolean menuMode = false;        // menu mode on/off flag
    public boolean shortMenu = false;       // short menu (without "Continue") flag
    /**
     * Holds the mode read from the saved record: a non-zero value makes Continue switch
     * midlet.mode to it, and a value of 0 or 2 hides Continue on the intro menu.
     */
    public int newMode = 0;                 // next mode (set by menu)

    public int menuUpItemInd = 0;           // top visible menu item index
    public int menuSelItemInd = 0;          // selected menu item index
    public int menuScrItemInd = 0;          // screen index of the selected (scrolled) menu item

    /**
     * Three rows fit in the menu box, so the full list of four items scrolls, while the three
     * items of the short menu fill it exactly.
     */
    public static final byte menuScrItemsCount = 3;
    public static final byte menuItemsCount = 4;
    public boolean showTopScore = false;

    /**
     * Array positions match the menuSelItemInd cases handled on FIRE in keyPressed; the short menu
     * skips index 0.
     */
    public String [] menuItem = {"Continue","New game","Top score","Exit"};

    /**
     * Set by setGameOver when the final score beat topScore; it chooses the caption in the
     * game-over box.
     */
    public boolean newTopScore = false;
    /**
     * Stored as the first int of the saved record, so it survives between runs whenever saveAll
     * succeeds.
     */
    public int topScore = 0;              // Top score
    
    // Constructor
    public LorlavikCanvas(Lorlavik_2 midlet) {
        super();
        this.midlet = midlet;
        // Instantiate
        mainTank = new GlobalTank(this);                   // Human play
        enemyTank = new GlobalTank[maxEnemyLorlavikCount];   // Computer enemy instances, empty by default
        
        if (midlet.rs != null) {      // Data is saved and we try to read it from RMS, deserializing them
            try {
                // Record layout: nine ints of game state (36 bytes), the player tank as five ints
                // and one boolean (21 bytes), then twelve enemy slots of five ints and two
                // booleans (22 bytes each, 264 in all), giving 36 + 21 + 264 = 321 bytes, the same
                // order saveAll writes.
                byte [] arrState = midlet.rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(arrState, 0, 321);
                DataInputStream dis = new DataInputStream(bais);

                topScore = dis.readInt();
                // The saved mode goes into newMode and midlet.mode is left as it is; the saved
                // mode is entered only through the menu's Continue item.
                newMode = dis.readInt();
                level = dis.readInt();
                lifes = dis.readInt();
                score = dis.readInt();
                timeBonus = dis.readInt();
                lifeIncValue = dis.readInt();
                // The enemy count must be read before the slot loop below, because it decides how
                // many slots are rebuilt.
                enemyLorlavikCount = dis.readInt();
                count = dis.readInt();

                mainTank.x = dis.readInt();
                mainTank.y = dis.readInt();
                mainTank.dir = dis.readInt();
                mainTank.newDir = dis.readInt();
                mainTank.agony = dis.readBoolean();
                mainTank.agonyFrameNum = dis.readInt();

                // Only the first enemyLorlavikCount slots are read; the remaining bytes belong to
                // empty or unused slots. Bullets are not stored.
                for (int i = 0; i < enemyLorlavikCount; i++) {
                    enemyTank[i] = new GlobalTank(this);
                    // The enemy flag is not part of the record, so it is set here for each rebuilt
                    // slot.
                    enemyTank[i].enemy = true;
                    enemyTank[i].x = dis.readInt();
                    enemyTank[i].y = dis.readInt();
                    enemyTank[i].dir = dis.readInt();
                    enemyTank[i].newDir = dis.readInt();
                    enemyTank[i].agony = dis.readBoolean();
                    enemyTank[i].agonyFrameNum = dis.readInt();
                    enemyTank[i].visible = dis.readBoolean();
                }
        
            }
            catch (IOException ioe) {
                // If reading fails partway, fields already read keep their restored values, the
                // rest keep their initial ones, and construction goes on to load the images.
                System.out.println("IO Error reading storage");
            }
            catch (RecordStoreException ex) {
                System.out.println("Error reading storage");
            }
        }
        
        // All images load in one try block, so the first missing file stops loading and every
        // image after it stays null; paint skips a null intro, life, bottom or digit image.
        try {
            // Load all images
            tankUpIm = Image.createImage("/Lorlavik/tankup.png");
            tankRightIm = Image.createImage("/Lorlavik/tankright.png");
            tankDownIm = Image.createImage("/Lorlavik/tankdown.png");
            tankLeftIm = Image.createImage("/Lorlavik/tankleft.png");
            
            enTankUpIm = Image.createImage("/Lorlavik/entankup.png");
            enTankRightIm = Image.createImage("/Lorlavik/entankright.png");
            enTankDownIm = Image.createImage("/Lorlavik/entankdown.png");
            enTankLeftIm = Image.createImage("/Lorlavik/entankleft.png");
            
            introIm = Image.createImage("/Lorlavik/intro.png");
            lifeIm = Image.createImage("/Lorlavik/life.png");
            bottomIm = Image.createImage("/Lorlavik/bottom.png");

            numberIm = new Image[10];
            for (int i = 0; i < 10; i++) {
                numberIm[i] = Image.createImage("/Lorlavik/"+i+".png");
            }

            agonyIm = new Image[agonyFrameCount];
            for (int i = 0; i < agonyFrameCount; i++) {
                agonyIm[i] = Image.createImage("/Lorlavik/blew"+i+".png");
            }
            
        } catch(IOException e) {
            System.err.println("Unable to locate or read picture file");
        }
    }

    public void saveAll() {
        // Writes the layout the constructor reads, field for field in the same order; a change
        // here needs the same change there, including the fixed length 321 used when reading.
        if (midlet.rs != null) {     // data is saved so we serialize them to RMS
        
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // data - fixed size 321 bytes 
            try {
                dos.writeInt(topScore);
                // The live mode is stored here and comes back as newMode on the next start.
                dos.writeInt(midlet.mode);
                dos.writeInt(level);
                dos.writeInt(lifes);
                dos.writeInt(score);
                dos.writeInt(timeBonus);
                dos.writeInt(lifeIncValue);
                dos.writeInt(enemyLorlavikCount);
                dos.writeInt(count);

                dos.writeInt(mainTank.x);
                dos.writeInt(mainTank.y);
                dos.writeInt(mainTank.dir);
                dos.writeInt(mainTank.newDir);
                dos.writeBoolean(mainTank.agony);
                dos.writeInt(mainTank.agonyFrameNum);
                
                // All twelve slots are written, not just enemyLorlavikCount of them, so the record
                // length stays fixed at 321 bytes.
                for (int i = 0; i < maxEnemyLorlavikCount; i++) {
                    if (enemyTank[i] == null) {
                        // An empty slot is padded with five zero ints and two false booleans, the
                        // same 22 bytes a filled slot takes.
                        for (int j = 0; j < 5; j++)
                            dos.writeInt(0);
                        for (int j = 0; j < 2; j++)
                            dos.writeBoolean(false);
                    }
                    else {
                        dos.writeInt(enemyTank[i].x);
                        dos.writeInt(enemyTank[i].y);
                        dos.writeInt(enemyTank[i].dir);
                        dos.writeInt(enemyTank[i].newDir);
                        dos.writeBoolean(enemyTank[i].agony);
                        dos.writeInt(enemyTank[i].agonyFrameNum);
                        dos.writeBoolean(enemyTank[i].visible);
                    }
                }
            
                // Record 1 is overwritten in place; if it does not exist yet, setRecord throws
                // InvalidRecordIDException and the handler below adds the bytes as a new record
                // instead.
                midlet.rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            }
            catch (IOException ioe) {
                System.out.println("Error writing Data Output Stream");
            }
            catch (InvalidRecordIDException ridex) {
                try {
                    midlet.rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
                catch (RecordStoreException ex) {
                    System.out.println("Could not add record");
                }
            }
            catch (RecordStoreException ex) {
                System.out.println("Could not save game");
            }
        }
    }

    /**
     * Sets Game Over and saves a new top score
     */
    void setGameOver(Graphics g) {
        // Switches to mode 2 without setting clearDisplay, so the next paint draws the game-over
        // box over the last board. The record is written only when the score beats topScore,
        // storing the new top score along with the rest of the state.
        newTopScore = false;
        midlet.mode = 2;
        if (score > topScore) {
            newTopScore = true;
            topScore = score;
            saveAll();
        }

        this.repaint();
    }

    /**
     * Adds enemy tanks and sets them to new locations
     */
    void addEnemyLorlavik(int count, boolean allNew) {
        // Slots at or above the clamped count are left as they are, so objects from a larger
        // earlier count remain but are ignored by every loop bounded by enemyLorlavikCount.
        if (count > maxEnemyLorlavikCount) count = maxEnemyLorlavikCount;
        enemyLorlavikCount = count;
    
        for (int i = 0; i < enemyLorlavikCount; i++) {
            if (enemyTank[i] == null) {
                enemyTank[i] = new GlobalTank(this);
                enemyTank[i].enemy = true;
            }
            // With allNew every active slot is revived and placed; otherwise only slots still
            // visible get new cells and destroyed ones stay hidden, which is how a restart keeps
            // killed enemies out.
            if (allNew) enemyTank[i].visible = true;
            if (enemyTank[i].visible) {
                while (true) {
                    // The >>> 1 clears the sign bit so % never gives a negative. x lands in
                    // columns 3..5 (49, 65, 81) and y in rows 0..3 (1, 17, 33, 49). That makes 12
                    // cells, equal to maxEnemyLorlavikCount, so with the clamp above a free cell
                    // always exists and the retry loop ends.
                    enemyTank[i].x = ((midlet.random.nextInt() >>> 1) % 3 + 3) * 16 + 1;
                    enemyTank[i].y = ((midlet.random.nextInt() >>> 1) % 4) * 16 + 1;

                    // Check locations
                    boolean ok = true;
                    // Only earlier slots, and only visible ones, are compared, since later slots
                    // have not been placed yet in this call.
                    for (int j = 0; j < i; j++) {
                        // Make sure two new enemy tanks do not cross
                        if (enemyTank[i].x == enemyTank[j].x && enemyTank[i].y == enemyTank[j].y && enemyTank[j].visible) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) break;
                }
            }
        }
    }

    /**
     * Sets next level (next one or restart of the current one)
     */
    void newLevel(boolean restart) {
        if (!restart) {
            level++;
            // The bonus left over from the finished level is banked first, with a null Graphics so
            // addScore draws no life icon. Then the new bonus is computed: entering level 3 gives
            // 100 * ((3-1)/2 + 1) = 200.
            addScore(null,timeBonus);
            timeBonus = 100 * ((level-1) / 2 + 1);
        }

        // Clear all objects
        for (int i = 0; i < enemyLorlavikCount; i++) {
            // A new level hides every enemy so that addEnemyLorlavik respawns them all; a restart
            // keeps the visible flags.
            if (!restart) enemyTank[i].visible = false;
            enemyTank[i].agony = false;
            enemyTank[i].bullet.visible = false;
        }

        // Make sure at least one enemy tank is visible
        int visibleCount = 0;
        for (int i = 0; i < enemyLorlavikCount; i++) {
            if (enemyTank[i].visible) visibleCount++;
        }
        
        if (restart) {
            // After a restart in which every enemy had already been destroyed, slot 0 is revived
            // so the level never restarts empty.
            if (visibleCount == 0 && enemyLorlavikCount > 0) enemyTank[0].visible = true;
        }
        
        // Restart level
        mainTank.bullet.visible = false;
        mainTank.agony = false;
        // Enemy count grows by one every two levels: (level-1)/2+1 gives 1 for levels 1-2 and 2
        // for levels 3-4, capped at 12 inside addEnemyLorlavik.
        addEnemyLorlavik((level-1) / 2 + 1,!restart);
        // The player always starts at (1,17), the left column of the second row of the 16-pixel
        // cell grid.
        mainTank.x = 1;
        mainTank.y = 17;
        // Mode 3 with clearDisplay and pause set makes the next paint draw the whole board plus
        // the Level box, and no game step runs until pause is cleared.
        midlet.mode = 3;
        clearDisplay = true;
        pause = true;

        this.repaint();
        count = 15;            // for intermediate transitions
    }

    /**
     * Sets the new game
     */
    void newGame() {
        // Traced: newLevel turns level 0 into 1, adds the timeBonus of 0 to the score, sets
        // timeBonus to 100 and places one enemy; the first extra life comes once the score passes
        // 1000.
        level = 0;              // 0 means the first level
        lifes = 3;
        score = 0;
        lifeIncValue = 1000;
        timeBonus = 0;
        shortMenu = false;
        newLevel(false); // start the first level
    }
    
    /**
     * Checks for collision between bullet and tank
     */
    boolean crossBul(Bullet bul, GlobalTank tank) {
        // A hit needs the whole 2x2 bullet inside the 8x8 tank square: for a tank at x = 17 the
        // bullet's x must be 17..23, and the same holds for y. A tank already in agony cannot be
        // hit again.
        if (!bul.visible || !tank.visible || tank.agony)
            return false;
        else
            if (bul.x >= tank.x && bul.x + 2 <= tank.x + 8 &&
                bul.y >= tank.y && bul.y + 2 <= tank.y + 8)
                return true;
            else
                return false;
    }
    
    /**
     * Checks for collision between two tanks
     */
    boolean crossTank(GlobalTank tank1, GlobalTank tank2) {
        // True when one of tank1's four corners lies inside tank2's 8x8 square, using half-open
        // bounds, so tanks whose edges only touch, such as x = 1 and x = 9 on the same row, do not
        // collide. Only tank1's corners are tested.
        if (!tank1.visible || !tank2.visible)
            return false;
        else
            if (((tank1.x >= tank2.x && tank1.x < tank2.x + 8) && (tank1.y >= tank2.y && tank1.y < tank2.y + 8)) ||
                ((tank1.x + 8 > tank2.x && tank1.x + 8 <= tank2.x + 8) && (tank1.y >= tank2.y && tank1.y < tank2.y + 8)) ||
                ((tank1.x >= tank2.x && tank1.x < tank2.x + 8) && (tank1.y + 8 > tank2.y && tank1.y + 8 <= tank2.y + 8)) ||
                ((tank1.x + 8 > tank2.x && tank1.x + 8 <= tank2.x + 8) && (tank1.y + 8 > tank2.y && tank1.y + 8 <= tank2.y + 8)))
                return true;
            else
                return false;
    }

    /**
     * Handles the player's death: game over or restart of the level
     */
    void die(Graphics g) {
        // lifes is tested before it is decremented. A restart keeps the score, level and remaining
        // time bonus.
        if (lifes == 0) {
            setGameOver(g);
        } else {
            lifes--;
            newLevel(true);
        }
    }

    /**
     * Starts the agony animation of the tank
     */
    void agony(GlobalTank tank)
    {
        // Starts the dying animation from frame 0; paint removes an enemy when its agonyFrameNum
        // reaches 4 and handles the player's death when it reaches 8.
        tank.agony = true;
        tank.agonyFrameNum = 0;
    }

    /**
     * Draws a number at (xOffset,boardHeight) coordinates
     */
    void drawNumber(Graphics g,int num, int xOffset) {
        // Collects up to five digits, least significant first, then draws them most significant
        // first, 4 pixels apart. Example: 307 gives nums {7,0,3}, drawn as 3, 0, 7 at xOffset, +4
        // and +8, and the last two positions are blanked. Values of 100000 or more show only their
        // low five digits.
        int numsCount = 0;
        int [] nums = {0, 0, 0, 0, 0};

        do {
            numsCount++;
            nums[numsCount-1] = num % 10;
            num /= 10;
        } while (num > 0 && numsCount < 5);

        for (int i = 0; i < numsCount; i++) {
            if (numberIm[nums[numsCount-i-1]] != null)
                g.drawImage(numberIm[nums[numsCount-i-1]],xOffset+i*4,boardHeight+2,Graphics.TOP|Graphics.LEFT);
        }
        // Clear unused digits
        g.setColor(255,255,255);
        // Blanking the unused positions wipes digits left by a longer earlier value, since numbers
        // are redrawn over the previous frame without a full clear.
        for (int i = numsCount; i < 5; i++) 
            g.fillRect(xOffset+i*4,boardHeight+2,3,5);
    }

    /**
     * Draws current score
     */
    void drawScores(Graphics g) {
        // Draw current score
        drawNumber(g,score,24);
        // Score starts at x 24 and time bonus at x 84; each field has five 4-pixel digit
        // positions.
        drawNumber(g,timeBonus,84);
    }

    /**
     * Adds score and draws one more life if to be
     */
    void addScore(Graphics g,int value) {
        score += value;
        // The test is strictly greater: with lifeIncValue 1000, a score of 980 plus 50 gives 1030
        // and earns a life, raising the threshold to 2000, while exactly 1000 does not. One call
        // passes at most one threshold, and the threshold still rises when lifes is already at the
        // cap of 6.
        if (score > lifeIncValue) {
            if (lifes < 6) lifes++;
            lifeIncValue += 1000;
            // The icon goes in the row of the last life, 7 pixels per row; with a null Graphics
            // only the counters change, and the icon appears at the next full redraw.
            if (g != null)
                g.drawImage(lifeIm,boardWidth+3,(lifes-1)*7,Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * This method draws a picture on this Canvas.
     * @param     g   Graphics object for this Canvas
     */
    
    protected void paint(Graphics g) {
        // A full redraw paints only the static screen for the current mode and then returns, so no
        // game step runs in the same call.
        if (clearDisplay) {
            int i,j;
            g.setColor(255,255,255);
            g.fillRect(0,0,getWidth(),getHeight());
        
            switch (midlet.mode) {
            case 0: // Intro screen

                if (null != introIm) g.drawImage(introIm, 0, 0, Graphics.TOP | Graphics.LEFT);
                    
                break;
            case 1:
            case 3:
            
                g.setColor(0);
                g.drawRect(0,0,boardWidth+1,boardHeight+1);

                // Draws a 3 by 5 grid of 7x7 blocks at 16k + 10; a tank on a grid cell spans 16k +
                // 1 to 16k + 8, so it never overlaps a block.
                for (i = 0; i <= 2; i++) {
                    for (j = 0; j <= 4; j++) {
                        g.fillRect(j*16+1+8+1,
                            i*16+1+8+1,
                            7,7);
                    }
                }

                mainTank.draw(g);
                for (i = 0; i < enemyLorlavikCount; i++) {
                    enemyTank[i].draw(g);
                }
                // Draw life count
                if (lifeIm != null)
                    for (i = 0; i < lifes; i++)
                        g.drawImage(lifeIm,boardWidth+3,i*7,Graphics.TOP|Graphics.LEFT);

                // Draw bottom image
                if (bottomIm!=null) 
                    g.drawImage(bottomIm,1,boardHeight+2,Graphics.TOP|Graphics.LEFT);
            
                drawScores(g);

                if (midlet.mode == 3) {
                    g.setColor(255,255,255);
                    g.fillRect(15,20,60,20);
                    g.setColor(0,0,0);
                    g.drawRect(15,20,60,20);
                    g.drawString("Level " + level,25,25,Graphics.TOP|Graphics.LEFT);
                }

                break;
            default:
                break;
            }
            clearDisplay = false;
            return;
        }

        // If menu displayed, draw it without background smoothing
        if (menuMode) {
            g.setColor(255,255,255);
            g.fillRect(12,6,66,46);
            g.setColor(0,0,0);
            g.drawRect(12,6,66,46);

            if (showTopScore) {
                g.drawString("Top score:",16,10,Graphics.TOP|Graphics.LEFT);
                g.drawString(topScore+"",16,25,Graphics.TOP|Graphics.LEFT);
            }
            else { // Menu
                // The scroll thumb's height and step fit the item count in the 46-pixel box: with
                // four items it is 12 high and moves 11 per item (y 7, 18, 29, 40); in the short
                // menu it is 16 high and moves 15 (y 7, 22, 37).
                int scrollHeight = 12;
                int startIndex = 0;
                if (shortMenu) {
                    scrollHeight = 16;
                    startIndex = 1;
                }
                // Scroll
                g.drawLine(74,6,74,52);
                g.fillRect(75,7+(menuSelItemInd-startIndex)*(scrollHeight-1),3,scrollHeight);
                
                // The item index wraps through startIndex..3. Example for the short menu with
                // menuUpItemInd 1: rows 0..2 show (1 + i - 1) % 3 + 1, that is items 1, 2 and 3.
                for (int i = 0; i < menuScrItemsCount; i++) {
                    if (i != menuScrItemInd)
                        g.drawString(menuItem[(menuUpItemInd+i-startIndex) % (menuItemsCount - startIndex) + startIndex],16,10+i*14,Graphics.TOP|Graphics.LEFT);
                }
                // The selected row is drawn last, as a black bar with white text, which is why the
                // loop above skips it.
                g.fillRect(15,8+menuScrItemInd*14,57,14);

                g.setColor(255,255,255);
                g.drawString(menuItem[(menuUpItemInd+menuScrItemInd-startIndex) % (menuItemsCount - startIndex) + startIndex],16,10+menuScrItemInd*14,Graphics.TOP|Graphics.LEFT);
            }
            return;
        }

        // "Game over" screen
        if (midlet.mode == 2) {
            // Redrawn on every paint that is not a full redraw in mode 2, so the box stays on top
            // of what was drawn before.
            g.setColor(255,255,255);
            g.fillRect(12,6,66,46);
 
            g.setColor(0,0,0);
            g.drawRect(12,6,66,46);
            g.drawString("Game over!",16,10,Graphics.TOP|Graphics.LEFT);
            if (newTopScore)
                g.drawString("TOP SCORE:",16,24,Graphics.TOP|Graphics.LEFT);
            else
                g.drawString("Your score:",16,24,Graphics.TOP|Graphics.LEFT);
            g.drawString(score+"",16,38,Graphics.TOP|Graphics.LEFT);

            return;
        }

        // Intro (no action)
        if (midlet.mode == 0) return;
        
        int i, j;

        // Erase all
        if (!pause) {
            // Everything is erased at its old position before moving, since the board is not
            // cleared between frames.
            mainTank.erase(g);
            for (i = 0; i < enemyLorlavikCount; i++)
                enemyTank[i].erase(g);

            if (mainTank.bullet.visible)
                mainTank.bullet.erase(g);
            for (i = 0; i < enemyLorlavikCount; i++)
                if (enemyTank[i].bullet.visible)
                    enemyTank[i].bullet.erase(g);

            // Move all
            mainTank.move();
            // Only visible enemies act, each choosing a direction through think before moving;
            // bullets move after all tanks.
            for (i = 0; i < enemyLorlavikCount; i++)
                if (enemyTank[i].visible) {
                    enemyTank[i].think();
                    enemyTank[i].move();
                }
            if (mainTank.bullet.visible)
                mainTank.bullet.move(g);
            
            for (i = 0; i < enemyLorlavikCount; i++)
                if (enemyTank[i].bullet.visible) {
                    enemyTank[i].bullet.move(g);
                }
            
            // Check all for crossing and correct to avoid the crossing if happened
            for (i = 0; i < enemyLorlavikCount-1; i++) {
                for (j = i + 1; j < enemyLorlavikCount; j++) {
                    if (crossTank(enemyTank[i], enemyTank[j])) {
                        // Both colliding enemies turn to the opposite direction with (dir + 2) %
                        // 4, for example 1 to 3, and take one extra step apart.
                        enemyTank[i].newDir = (enemyTank[i].dir + 2) % 4;
                        enemyTank[j].newDir = (enemyTank[j].dir + 2) % 4;
                        enemyTank[i].move();
                        enemyTank[j].move();
                    }
                }
            }
        }

        // Draw all
        if (mainTank.bullet.visible)
            mainTank.bullet.draw(g);
        for (i = 0; i < enemyLorlavikCount; i++)
            if (enemyTank[i].bullet.visible)
                enemyTank[i].bullet.draw(g);
        // Draw order is bullets, a dying player, enemies, then a live player, so a live player
        // tank is drawn on top and a dying one under the enemies.
        if (mainTank.agony)
            mainTank.draw(g);
        for (i = 0; i < enemyLorlavikCount; i++)
            if (enemyTank[i].visible)
                enemyTank[i].draw(g);
        if (!mainTank.agony)
            mainTank.draw(g);

        // Process tanks damage
        for (i = 0; i < enemyLorlavikCount; i++) {
            // These checks run on every paint that is not a full redraw, even while paused, though
            // positions only change when not paused. Each enemy hit by the player's bullet scores
            // 50.
            if (crossBul(mainTank.bullet, enemyTank[i])) {
                addScore(g,50);
                mainTank.bullet.hide(g);
                agony(enemyTank[i]);
            }
        }
        // Only the first enemy bullet found hitting the player counts, and body contact is tested
        // only while the player is not already dying.
        for (i = 0; i < enemyLorlavikCount; i++)
            if (crossBul(enemyTank[i].bullet, mainTank)) {
                enemyTank[i].bullet.hide(g);
                agony(mainTank);
                break;
            }
        for (i = 0; i < enemyLorlavikCount; i++)
            if (!mainTank.agony && crossTank(mainTank, enemyTank[i])) {
                agony(mainTank);
                break;
            }

        // Once the player's agony counter reaches 8, die either ends the game or restarts the
        // level.
        if (mainTank.agony && mainTank.agonyFrameNum == 8)
            die(g);
        
        // An enemy is hidden at agony frame 4; the level counts as won only if no enemy slot is
        // still flagged visible and the player is not dying.
        for (i = 0; i < enemyLorlavikCount; i++)
            if (enemyTank[i].visible && 
                enemyTank[i].agony && 
                enemyTank[i].agonyFrameNum == 4) {
                enemyTank[i].hide(g);
                boolean levelOk = true;
                for (j = 0; j < enemyLorlavikCount; j++) {
                    if (enemyTank[j].visible) {
                        levelOk = false;
                        break;
                    }
                }
                if (levelOk && !mainTank.agony) newLevel(false);
            }

        // The time bonus counts down by one per unpaused frame, stopping at 0, and both number
        // fields are redrawn.
        if (!pause) {
            // Decrement time bonus
            if (timeBonus > 0) timeBonus--;
            // Draw scores
            drawScores(g);
        }
        
    }

// Catch menu action

    public void prevMenuItem() {
        // Any move while the top score is shown only closes that view.
        if (showTopScore) {
            showTopScore = false;
            repaint();
            return;
        }
    
        int startIndex = 0;
        if (shortMenu) startIndex = 1;
        menuSelItemInd--;
        // Selection wraps from the first item (startIndex) to the last one, 3.
        if (menuSelItemInd < startIndex) menuSelItemInd = menuItemsCount - 1;

        menuScrItemInd--;
        // When the highlight would leave the top row it stays there and the visible window shifts
        // back one item with wrap-around. Example, short menu with menuUpItemInd 1: (1 - 1 - 2 +
        // 4) % 3 + 1 = 3, so the top row shows Exit.
        if (menuScrItemInd < 0) { // Move scroll up
            menuScrItemInd = 0;
            menuUpItemInd = (menuUpItemInd-1-2*startIndex+menuItemsCount) % (menuItemsCount - startIndex) + startIndex;
        }
        repaint();
    }

    public void nextMenuItem() {
        if (showTopScore) {
            showTopScore = false;
            repaint();
            return;
        }

        int startIndex = 0;
        if (shortMenu) startIndex = 1;
        menuSelItemInd++;
        if (menuSelItemInd > menuItemsCount -1) menuSelItemInd = startIndex;

        menuScrItemInd++;
        if (menuScrItemInd > menuScrItemsCount-1) { // Move scroll down
            menuScrItemInd = menuScrItemsCount-1;
            // Example, short menu with menuUpItemInd 3: (3 + 1 - 1) % 3 + 1 = 1, so the window
            // wraps back to start at New game.
            menuUpItemInd = (menuUpItemInd+1-startIndex) % (menuItemsCount - startIndex) + startIndex;
        }
        repaint();
    }

    /**
     * Called when a key is pressed.
     */
    
    public void keyPressed(int keyCode) {
        // Key code -12 is matched as a raw code before any game action; menu keys 2 and 8 are also
        // matched by code, and other keys go through getGameAction.
        if (menuMode) {
            switch (keyCode) {
            case -12: // Close menu
                showTopScore = false;
                menuMode = false;
                // Closing the menu in mode 2 skips the full redraw, so the next paint redraws the
                // game-over box instead of the board.
                clearDisplay = (midlet.mode != 2);
                pause = true;
                repaint();
                break;
            case Canvas.KEY_NUM2:
                prevMenuItem();
                break;
            case Canvas.KEY_NUM8:
                nextMenuItem();
                break;
            default:
                switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    prevMenuItem();
                    break;
                case Canvas.DOWN:
                    nextMenuItem();
                    break;
                case Canvas.FIRE:
                    if (showTopScore) {
                        showTopScore = false;
                        repaint();
                        return;
                    }

                    switch (menuSelItemInd) {
                    case 0:
                        menuMode = false;
                        // Continue enters the mode restored from the record only once; newMode is
                        // then cleared, so later Continue picks just close the menu and redraw.
                        if (newMode != 0) {
                            midlet.mode = newMode;
                            newMode = 0;
                            clearDisplay = true;
                            pause = true;
                            repaint();
                        }
                        else {
                            clearDisplay = true;
                            pause = true;
                            repaint();
                        }
                        break;
                    case 1:
                        newMode = 0;
                        menuMode = false;
                        // newGame switches to mode 3 itself through newLevel.
                        newGame();
                        break;
                    case 2:
                        showTopScore = true;
                        repaint();
                        break;
                    case 3:
                        midlet.exitMIDlet();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            }
        }
        else { // Without menu...
            switch (midlet.mode) {
            case 0:
                switch (keyCode) {
                case -12: // Close
                    midlet.exitMIDlet();
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        // The short menu, without Continue, is used when the record held no mode
                        // to resume (0 or 2), and it opens with New game selected in the top row;
                        // otherwise the menu indices keep their current values.
                        shortMenu = ((newMode == 0) || (newMode == 2));
                        if (shortMenu) {
                            menuUpItemInd = 1;
                            menuSelItemInd = 1;
                            menuScrItemInd = 0;
                        }
                        menuMode = true;
                        repaint();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            case 1:
                // Any key in mode 1 unpauses, including the FIRE that opens the menu; paint still
                // runs no game step while menuMode is set.
                pause = false;
                
                // Digit keys are matched by raw code first: 2, 4, 6 and 8 set directions 0, 3, 1
                // and 2, and 5 or 0 shoot; game actions apply only to other keys.
                switch (keyCode) {
                case -12: // Close
                    // Closing during play saves the state first, so the next start can offer
                    // Continue.
                    saveAll();
                    midlet.exitMIDlet();
                    break;
                
                case Canvas.KEY_NUM2:
                    mainTank.newDir = 0;
                    break;
                case Canvas.KEY_NUM4:
                    mainTank.newDir = 3;
                    break;
                case Canvas.KEY_NUM5:
                    mainTank.shoot();
                    break;
                case Canvas.KEY_NUM6:
                    mainTank.newDir = 1;
                    break;
                case Canvas.KEY_NUM8:
                    mainTank.newDir = 2;
                    break;
                case Canvas.KEY_NUM0:
                    mainTank.shoot();
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        mainTank.newDir = 0;
                        break;
                    case Canvas.LEFT:
                        mainTank.newDir = 3;
                        break;
                    case Canvas.FIRE:
                        // Opening the menu during play also saves the state.
                        saveAll();
                        menuMode = true;
                        repaint();
                        break;
                    case Canvas.RIGHT:
                        mainTank.newDir = 1;
                        break;
                    case Canvas.DOWN:
                        mainTank.newDir = 2;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            case 2:
                switch (keyCode) {
                case -12: // Close
                    midlet.exitMIDlet();
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        // After game over the short menu always opens, starting at New game.
                        shortMenu = true;
                        menuUpItemInd = 1;
                        menuSelItemInd = 1;
                        menuScrItemInd = 0;
                        menuMode = true;
                        repaint();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            case 3:
                // In mode 3 only close and FIRE are handled, and both save the state first.
                switch (keyCode) {
                case -12: // Close
                    saveAll();
                    midlet.exitMIDlet();
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                    case Canvas.FIRE:
                        saveAll();
                        menuMode = true;
                        repaint();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            default:
                break;
            }
        }
    }        
}
