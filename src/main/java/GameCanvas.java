/*
 * A full-screen canvas that forwards every key press to the BaseScreen held in screen. On paint it
 * lets that screen draw, then overlays a bar with the two soft-key labels at the bottom. The
 * canvas height is read once, in the constructor, after full-screen mode is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
    /**
     * paint and keyPressed call it directly, so it must be set before the canvas is shown.
     */
    public static BaseScreen screen;
    public static GameCanvas instance;
    public static int height;
    public static Font hudFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

    GameCanvas()
    {
        instance = this;
        super.setFullScreenMode(true);
        height = super.getHeight();
    }
    public final void keyPressed( int raw )
    {
        int logical = super.getGameAction(raw);
        // Digit keys keep their key codes even where the device maps them to a game action, so
        // MenuScreen still receives KEY_NUM2 and KEY_NUM8.
        boolean digit = raw >= KEY_NUM0 && raw <= KEY_NUM9;

        // игровые действия (не цифры) заменяются кодом действия
        if (raw != -4 && raw != -1) {
            // Raw codes -4 and -1 skip this mapping and reach the screen unchanged; MenuScreen
            // treats them as confirm and back.
            if (logical == DOWN && !digit) {
                raw = DOWN;
            }
            if (logical == UP && !digit) {
                raw = UP;
            }
            if (logical == LEFT && !digit) {
                raw = LEFT;
            }
            if (logical == RIGHT && !digit) {
                raw = RIGHT;
            }
            if (logical == FIRE && !digit) {
                raw = FIRE;
            }
        }
        screen.onKey(raw);

    }                                                                                          // Обработчик событий

    private final void drawHud( Graphics g )
    {
        if (screen != null) {
            // The clip is saved and later restored, so the bar does not restrict later drawing.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            String rightKey = "";
            // The text in leftSoftKey ends up at the right edge and the text in rightSoftKey at
            // the left.
            if (screen.leftSoftKey != null) {
                rightKey = screen.leftSoftKey;
            }
            String leftKey = "";
            if (screen.rightSoftKey != null) {
                leftKey = screen.rightSoftKey;
            }

            g.setClip(0, height - SolitaireScreen.softKeyHeight, super.getWidth(), SolitaireScreen.softKeyHeight);
            g.setColor(16777215);
            g.fillRect(0, height - SolitaireScreen.softKeyHeight, super.getWidth(), SolitaireScreen.softKeyHeight);
            g.setFont(hudFont);
            g.setColor(0);

            g.drawString(leftKey, 1, height - SolitaireScreen.softKeyHeight + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(rightKey, super.getWidth() - 1, height - SolitaireScreen.softKeyHeight + 1, Graphics.TOP | Graphics.RIGHT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void keyReleased( int keyCode ){}
    public final void paint( Graphics g )
    {
        screen.paint(g);
        // The bar is drawn after the screen, so it stays on top.
        drawHud(g);
    }
    public final void hideNotify(){}
    public final void showNotify(){}
}
