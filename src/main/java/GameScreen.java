/*
 * Runs the application's state machine on its own thread. The run loop applies a requested state
 * change, repaints when flagged, steps the solitaire engine in state 7, and advances the splash
 * states 3, 4 and 5 to the menu state 6. requestState only records the target; enterState, called
 * from the loop, swaps the displayed screen and then commits the state. createForms and
 * createEngine must run before the loop reaches state 6 or 7, because enterState dereferences
 * forms and engine. Menu selections reach handleCommand, which links forms through their parent
 * field so that handleBack can retrace them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Runnable {
    /**
     * state is the current phase and nextState the requested one; they differ until enterState
     * commits the change.
     */
    private int state;
    private int nextState;

    public static App app;
    private SolitaireScreen engine;

    /**
     * The run loop consumes this flag, clearing it and issuing one repaint.
     */
    public static boolean needsRedraw = true;
    public static int screenWidth;
    public static int screenHeight;
    // index of the (width, height) pair in SolitaireScreen.cardSizes
    static int cardSize;

    private static Font font;
    /**
     * Lazily filled slots. drawImage, imageSize and tileImage use the slot index as the resource
     * id, while loadImage can put any resource into a slot.
     */
    static Image[] images;

    public MenuScreen[] forms;
    /**
     * When still true on entering state 7, track 3 plays. The pause and theme menus clear it.
     */
    private boolean soundPending;

    /**
     * Stays false while a state transition or a command is in progress, so handleCommand drops
     * commands that arrive during that time.
     */
    public boolean isActive;
    public static int keyState;

    /**
     * Set by paint, so a splash image advances only after it has actually been drawn at least
     * once.
     */
    boolean splashDrawn = false;

    GameScreen(App midlet) {
        app = midlet;
        images = new Image[25];
        needsRedraw = true;
        state = 0;
        nextState = 0;

        screenWidth = getCanvasWidth();
        screenHeight = getCanvasHeight();

        keyState = 0;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        this.isActive = true;
    }

    public final void requestState(int newState) {
        nextState = newState;
        needsRedraw = true;
    }

    public final void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0, 0, 0);

        // only the splash states 3..5 draw anything here
        if (state < 3 || state > 5) {
            return;
        }

        if (state == 5) {
            // State 5 tiles image 7 as a background under its centred splash image.
            GameScreen.tileImage(g, 7);
        }

        // States 3, 4 and 5 show images 0, 1 and 2. Both axes are centred, so the x and y
        // arguments are ignored.
        drawImage(g, 0, 0, state - 3, true, true);

        splashDrawn = true;
    }

    public final void run() {
        int tick = 0;

        // any exception is ignored and the loop resumes
        while (true) {
            try {
                while (true) {
                    // The transition is applied before the repaint, so the first frame drawn
                    // belongs to the new state.
                    if (state != nextState) {
                        enterState();
                    }

                    if (needsRedraw) {
                        needsRedraw = false;
                        repaint();
                    }

                    if (state > 6) {
                        if (state == 7) {
                            engine.update();
                            Thread.sleep(10);
                        }
                    } else {
                        if (state >= 3 && state <= 5) {
                            tick++;
                            // The check runs only every 100 ticks. If the splash has not been
                            // painted by tick 100, the next chance to advance is tick 200.
                            if (tick % 100 == 0) {
                                if (splashDrawn) {
                                    splashDrawn = false;
                                    if (state == 3) {
                                        nextState = 4;
                                    } else if (state == 4) {
                                        // Track 0 starts as the splash moves from image 1 to image
                                        // 2.
                                        App.playTrack(0);
                                        nextState = 5;
                                    } else {
                                        nextState = 6;
                                    }
                                }
                            }
                        }

                        // The menu state polls every 50 ms, and the splash states every 20 ms.
                        if (state == 6) {
                            Thread.sleep(50L);
                        } else {
                            Thread.sleep(20L);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private final void enterState() {
        isActive = false;
        SolitaireScreen.log("initState= " + nextState);
        needsRedraw = true;

        // Memory from the previous phase is released before the new screen is built, and System.gc
        // follows the switch.
        SolitaireScreen.clearImageCache();
        switch (nextState) {
            case 6:
                // A paused game returns to the pause menu forms[1] with its cursor reset to the
                // first entry; otherwise the main menu forms[0] is shown.
                if (engine.paused) {
                    forms[1].cursor = 0;
                    App.setScreen(forms[1]);
                } else {
                    App.setScreen(forms[0]);
                }

                break;
            case 7:
                if (soundPending) {
                    App.playTrack(3);
                }

                // initObjects runs on every entry to state 7, including a resume, using the
                // current gameType and round.
                engine.initObjects(SolitaireScreen.gameType, engine.round);
                App.setScreen(engine);
                break;
            default:
                break;
        }

        // The state is committed last, so the run loop stops calling enterState only after the
        // screen has been swapped.
        state = nextState;
        System.gc();
        isActive = true;
    }

    public final void createForms() {
        SolitaireScreen.log("creatForms");
        // Form i takes its text from multilineTexts[i] and its soft keys from softKeyLabels
        // entries 2i and 2i+1; for example, form 3 uses entries 6 and 7. Forms 0 to 8 get true for
        // the sixth argument, and forms 4 and 5 get true for the last one.
        forms = new MenuScreen[17];
        for (int i = 0; i < 17; i++) {
            forms[i] = new MenuScreen(this, null, GameStrings.multilineTexts[i], GameStrings.buttonLabels[Layout.softKeyLabels[2 * i]], GameStrings.buttonLabels[Layout.softKeyLabels[2 * i + 1]], i <= 8, 7, i == 4 || i == 5);
        }
    }

    public final void createEngine() {
        engine = new SolitaireScreen(this, app);
    }

    public static final void clearArray(Object[] array) {
        if (array != null) {
            int i = 0;
            while (i < array.length) {
                array[i] = null;
                i++;
            }
        }
    }

    static final void loadImage(int slot, int resource) {
        if (resource != -1) {
            // The old reference is dropped before the new image is decoded.
            images[slot] = null;
            images[slot] = app.loadImage(resource);
        } else {
            images[slot] = null;
        }
    }

    public static final void drawImage(Graphics g, int x, int y, int index, boolean centerX, boolean centerY) {
        if (images[index] == null) {
            images[index] = app.loadImage(index);
        }

        if (images[index] != null) {
            int left = (centerX) ? ((screenWidth - images[index].getWidth()) / 2) : x;
            int top = (centerY) ? ((screenHeight - images[index].getHeight()) / 2) : y;

            // The anchor is TOP | RIGHT, so x is the right edge. For example, with a 240 wide
            // screen and an 80 wide image, left is 80 and the anchor x is 160.
            g.drawImage(images[index], left + images[index].getWidth(), top, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Returns one frame's size from a strip; for example, a 96 wide image with totalStates 4 gives
     * 24. Returns 0 if the image cannot be loaded.
     */
    public static final int imageSize(int index, boolean isWidth, int totalStates) {
        if (images[index] == null) {
            images[index] = app.loadImage(index);
        }

        if (images[index] != null) {
            if (isWidth) {
                return (images[index].getWidth() / totalStates);
            } else {
                return (images[index].getHeight() / totalStates);
            }
        } else {
            return 0;
        }
    }

    public static final void tileImage(Graphics g, int imgIndex) {
        if (images[imgIndex] == null) {
            images[imgIndex] = app.loadImage(imgIndex);
        }

        if (images[imgIndex] == null) {
            return;
        }

        int imgWidth = images[imgIndex].getWidth();
        int imgHeight = images[imgIndex].getHeight();
        g.setClip(0, 0, screenWidth, screenHeight);

        // Tiles start at the top left and step by the image size. The last row and column may
        // overhang, and the full-screen clip cuts them off.
        for (int i = 0; i < screenHeight; i += imgHeight) {
            for (int j = 0; j < screenWidth; j += imgWidth) {
                g.drawImage(images[imgIndex], j, i, SolitaireScreen.anchor);
            }
        }
    }

    public final void handleCommand(MenuScreen menu) {
        if (!this.isActive) {
            SolitaireScreen.log("!isActive");
            return;
        }
        this.isActive = false;
        if (menu == null) {return;}
        this.soundPending = true;
        if (this.forms != null) {

            // i is the target form index, -1 means no action, and 17 means resume the game.
            int i = -1;
            int j = menu.cursor;

            // Main menu entries 0 to 5 open forms 7, 13, 3, 4, 9 and 6; entries 1 and 4 also play
            // track 1.
            if (menu == this.forms[0]) {
                switch (j) {
                    case 0:
                        i = 7;
                        break;
                    case 1:
                        i = 13;
                        App.playTrack(1);
                        break;
                    case 2:
                        i = 3;
                        break;
                    case 3:
                        i = 4;
                        break;
                    case 4:
                        App.playTrack(1);
                        i = 9;
                        break;
                    case 5:
                        i = 6;
                        break;
                }
            }

            // Pause menu: entries 0 and 2 resume the game, entry 2 also flagging the end of the
            // round. Entry 4 opens form 14 plus gameType, and entry 5 unpauses and goes to the
            // main menu.
            if (menu == this.forms[1]) {
                this.soundPending = false;
                switch (j) {
                    case 0:
                        i = 17;
                        break;
                    case 1:
                        i = 5;
                        break;
                    case 2:
                        i = 17;
                        engine.endRoundRequested = true;
                        break;
                    case 3:
                        i = 8;
                        break;
                    case 4:
                        i = 14 + SolitaireScreen.gameType;
                        App.playTrack(1);
                        break;
                    case 5:
                        engine.paused = false;
                        i = 0;
                        break;
                }
            }

            // Choosing a game type resets the round and opens form 10 plus the type; for example,
            // j = 2 opens form 12, and any selection there then resumes the game.
            if (menu == this.forms[7]) {
                SolitaireScreen.gameType = j;
                engine.round = 0;
                i = 10 + j;
            }

            if (menu == this.forms[3]) {
                i = 14 + j;
            }

            if (menu == this.forms[8]) {
                this.soundPending = false;
                SolitaireScreen.theme = j;
                // The chosen theme is persisted as one byte at 0xF0.
                app.writeByte((byte) SolitaireScreen.theme, 0xF0);
                i = 17;
            }

            // Quit confirmation: entry 0 exits. Any other entry returns to the parent form, if
            // there is one, and reactivates input.
            if (menu == this.forms[6]) {
                if (j != 0) {
                    if (menu.parent != null) {
                        App.setScreen(menu.parent);
                    }
                    this.isActive = true;
                    return;
                }

                app.exitApp();
            }

            if (menu == this.forms[10] || menu == this.forms[11] || menu == this.forms[12]) {
                i = 17;
            }

            if (i != -1) {
                // 17 means back to the running game
                if (i == 17) {
                    requestState(7);
                } else {
                    if (i == 13) {
                        // Form 13's text is rebuilt from the ranking each time it opens.
                        this.forms[i].setText(app.describeRanking());
                    }

                    if (i == 4 || i == 5) {
                        this.forms[i].loadToggles();
                    }
                    // Form 0 opened from the pause menu gets no parent, so back on it does not
                    // return to the pause menu; every other form remembers the menu that opened
                    // it.
                    if (menu == this.forms[1] && i == 0) {
                        this.forms[i].parent = null;
                    } else {
                        this.forms[i].parent = menu;
                    }
                    App.setScreen(this.forms[i]);
                }
            }
        }

        this.isActive = true;
    }

    /**
     * Back goes to the parent when one is set. On a parentless main menu it opens the quit
     * confirmation, with the main menu as its parent; other parentless forms ignore back.
     */
    public final void handleBack(MenuScreen menu) {
        if (menu == null) {return;}
        if (this.forms != null) {
            if (menu.parent != null) {
                App.setScreen(menu.parent);
                return;
            }
            if (menu == this.forms[0]) {
                this.forms[6].parent = menu;
                App.setScreen(this.forms[6]);
            }
        }
    }

}
