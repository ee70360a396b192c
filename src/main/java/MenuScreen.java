/*
 * Shows a titled full-screen panel of wrapped text that works in one of three ways. Plain text
 * scrolls line by line with a scrollbar. A selectable list shows animated arrow images. In toggle
 * mode each entry is two lines, and pairs of entries act as radio choices saved in App bytes 241
 * and 242. The constructor sets the soft keys and calls layout, which measures fonts and wraps the
 * text through setText. onKey moves cursor and topLine, passes confirm and back to the shared
 * GameScreen owner, and sets needsRedraw so that paint later draws from those fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen  extends BaseScreen
{
    /**
     * Six groups of four values: x offset, y offset, clip width and clip height for each arrow row
     * that resolveRow picks.
     */
    static final int[] arrowLayout = { 61, 13, 38, 34 ,68, 24, 36, 33 ,73, 41, 34, 28  , 77, 61, 32, 24 ,69, 68, 38, 34 ,62, 84, 38, 34  };
    /**
     * Static, so every menu reports to the GameScreen given to the most recent constructor.
     */
    static GameScreen owner;

    private int width;
    private int height;

    public boolean selectable;
    public MenuScreen parent;
    int bgColor;
    String title;

    public String[] lines;
    private Font titleFont;
    private Font lineFont;

    private int titleHeight;
    private int lineHeight;
    private int lineCount;
    private int visibleLines;
    private int topLine;
    public int cursor;
    	
    private int listHeight;
    private int topPad;
    private int animFrame;
    public boolean toggleMode;
    /**
     * One flag per two-line entry; loadToggles and onKey keep the two entries of each pair
     * opposite.
     */
    public boolean[] toggleStates;

    
    MenuScreen( GameScreen owner, String title, String centerText, String leftText, String rightText, boolean selectable, int bgColor, boolean toggleMode )
    {
        MenuScreen.owner = owner;
        this.title = title;
        super.setSoftKey( 1, leftText, false );
        super.setSoftKey( 2, rightText, false );
        this.selectable     = selectable;
        this.bgColor        = bgColor;
        this.toggleMode     = toggleMode;
        this.layout(centerText);
    }

    private final void layout( String text )
    {
        width = GameScreen.screenWidth;
        height = GameScreen.screenHeight;

        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineFont = selectable && !toggleMode ? titleFont : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        titleHeight = titleFont.getHeight();
        // Lines are spaced one pixel closer than the font height.
        lineHeight = lineFont.getHeight() - 1;

        setText(text);
        // globalCount from BaseScreen is subtracted from the screen height before the title is.
        this.listHeight = height - super.globalCount;
        this.topPad = 0;
        
        if (title != null) {
            this.listHeight -= titleHeight;
            if (topPad < titleHeight) {
                this.topPad = titleHeight;
            }
        }

        // The integer division drops any partial line.
        visibleLines = listHeight / lineHeight;
        animFrame = 0;
    }

    public static final void setColor( Graphics g, int color )
    {
        g.setColor(color);
    }

    public final void setText( String text )
    {
        lineCount = 0;
        topLine = 0;
        cursor = 0;
        // Wrapping leaves 8 pixels of the width unused.
        lines = wrapText(text, lineFont, width - 8);
        lineCount = lines.length;
        loadToggles();
    }

    // каждая пара строк — переключатель; состояние берётся из байтов 241 и 242
    public final void loadToggles()
    {
        if (toggleMode) {
            // Entries 0 and 1 come from byte 241 and later pairs from byte 242, and a stored 0
            // selects the first entry of a pair. Example: eight lines give four entries, and a
            // byte 242 of 1 sets entry 3.
            toggleStates = new boolean[lineCount / 2];
            for (int i = 0; i < toggleStates.length; i += 2) {
                if (i == 0) {
                    toggleStates[i] = GameScreen.app.readByte(241) == 0;
                    toggleStates[i+1] = !toggleStates[i];
                } else {
                    toggleStates[i] = GameScreen.app.readByte(242) == 0;
                    toggleStates[i+1] = !toggleStates[i];
                }
            }
        }
    }

    // разбивает текст по '\n' и по пробелам так, чтобы строки влезали в maxWidth
    public static final String[] wrapText( String text, Font font, int maxWidth )
    {
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        int lineStart = 0;
        int lineEnd;
        // A newline always ends a line, null text returns null, and an empty string gives an empty
        // array. Example with room for five characters: in "aa bb cc" the text through "bb" fits
        // but adding "cc" does not, so "aa bb " is emitted with its trailing space and "cc" starts
        // the next line. A word too wide on its own first emits an empty line and then stays whole
        // on its own line.
        for (int index = 0; index < text.length(); index = lineStart = lineEnd + 1) {
            lineEnd = text.indexOf('\n', index);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            int wordEnd;
            for (; index < lineEnd; index = wordEnd + 1) {
                wordEnd = text.indexOf(' ', index);
                if (wordEnd < 0) {
                    wordEnd = text.length();
                }
                if (lineEnd < wordEnd) {
                    wordEnd = lineEnd;
                }
                // The width is measured from the line start through the current word, so each word
                // is tested together with everything before it on the line.
                if (font.stringWidth(text.substring(lineStart, wordEnd)) > maxWidth) {
                    lines.addElement(text.substring(lineStart, index));
                    lineStart = index;
                }
            }
            lines.addElement(text.substring(lineStart, lineEnd));
        }
        String[] array = new String[lines.size()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (String)lines.elementAt(i);
        }
        return array;
    }

    public final void paint( Graphics g )
    {
        int fillY = 0;
        if (bgColor >= 0) {
            // A non-negative bgColor is passed to GameScreen.tileImage; a negative value gives a
            // flat fill instead.
            GameScreen.tileImage(g, bgColor);
        }
        else {
            setColor(g, 18944);
            g.fillRect(0, 0, width, height);
        }
        
        if (title != null) {
            int titleBarHeight = titleHeight + 1;
            setColor(g, 16776960);
            g.fillRect(0, fillY, width, titleBarHeight);
            setColor(g, 0);
            g.drawRect(0, fillY, width - 1, titleBarHeight);
            fillY += titleBarHeight;
            g.setFont(titleFont);
            setColor(g, 18944);
            g.drawString(title, (width - titleFont.stringWidth(title)) / 2, fillY - 1, SolitaireScreen.anchor);
        }
        
        // Centres the visible lines inside listHeight; in toggle mode a further (lineCount / 4 -
        // 1) * 3 is taken off first.
        int offsetY = (listHeight - (lineCount < visibleLines ? lineCount : visibleLines) * lineHeight - (toggleMode ? (lineCount / 4 - 1) * 3 : 0)) / 2;
        
        int drawY = fillY + offsetY;
        if (drawY < 2) {
            drawY = 2;
        }

        g.setFont(lineFont);

        // In toggle mode each pass draws an entry's two lines, so i advances by 2.
        for (int i = 0; i < visibleLines && i < lineCount; i += toggleMode ? 2 : 1) {
            if (selectable && topLine + i == cursor) {
                setColor(g, 16776960);
                // In toggle mode the highlight covers both lines of the entry.
                g.fillRect(0, drawY - 2, width, lineHeight * (toggleMode ? 2 : 1));
                setColor(g, 18944);
            }
            else {
                setColor(g, 16776960);
            }
            if (lines != null) {
                if (selectable) {
                    g.drawString(lines[topLine + i], 1, drawY - 1, SolitaireScreen.anchor);
                    if (toggleMode) {
                        // toggleStates is indexed by screen position, i / 2. The image is shifted
                        // left by w per entry, so each entry shows a different w-wide slice of
                        // image 17 inside the clip.
                        if (toggleStates[i / 2]) {
                            int w = GameScreen.imageSize(17, true, 4);
                            int h = GameScreen.imageSize(17, false, 1);
                            g.setClip(width - 30, drawY + 2, w, h);
                            GameScreen.drawImage(g, width - 30 - w * (i / 2), drawY + 2, 17, false, false);
                            g.setClip(0, 0, width, height);
                        }
                        drawY += lineHeight;
                        g.drawString(lines[topLine + i + 1], 1, drawY - 1, SolitaireScreen.anchor);
                    }
                }
                else {
                    // Non-selectable lines are centred horizontally.
                    g.drawString(lines[topLine + i], (width - lineFont.stringWidth(lines[topLine + i])) / 2, drawY, SolitaireScreen.anchor);
                }
            }
            drawY += lineHeight;
        }

        if (selectable && !toggleMode) {
            for (int i = 0; i < visibleLines && i < lineCount; ++i) {
                if (topLine + i != cursor) {
                    drawArrow(g, i, lineCount, 0);
                }
            }
            // After a move, the cursor arrow plays frames 0 to 3 and then rests on frame 3: a move
            // sets animFrame to 1, and each paint draws frame animFrame - 1 before advancing it.
            drawArrow(g, cursor, lineCount, animFrame > 0 ? animFrame - 1 : 3);
        }

        if (!selectable) {
            if (visibleLines < lineCount) {
                setColor(g, 16777215);
                // The thumb's height and offset are proportional to the visible share. Example:
                // listHeight 102, 10 visible lines of 25 and topLine 5 give a thumb 100 * 10 / 25
                // + 2 = 42 pixels tall, placed 100 * 5 / 25 = 20 pixels down.
                g.fillRect(width - 4, topPad + 1, 3, listHeight);
                setColor(g, 8421504);
                int thumbHeight = (listHeight - 2) * visibleLines / lineCount + 2;
                int thumbY = (listHeight - 2) * topLine / lineCount;
                g.fillRect(width - 4, topPad + 1 + thumbY, 3, thumbHeight);
                setColor(g, 0);
                g.drawLine(width - 4, topPad, width - 4, topPad + listHeight);
            }
            setColor(g, 0);
            g.drawRect(0, topPad, width - 1, listHeight - 1);
        }

        if (animFrame > 0) {
            ++animFrame;
            // animFrame runs from 1 to 4 and wraps to 0, which ends the redraw requests.
            animFrame %= 5;
            GameScreen.needsRedraw = true;
        }
    }

    private final void drawArrow( Graphics g, int index, int totalRows, int frame )
    {
        if (toggleMode) {
            return;
        }

        int row = resolveRow(index, totalRows);
        int col = 2;
        // The arrow's place comes from the screen size, the line height and arrowLayout; three-row
        // menus sit 3 pixels higher.
        int paneWidth = (width - 101) / 3;
        int paneHeight = (height - 50 - 6 * lineHeight >> 1) - super.globalCount + 2;
        if (totalRows == 3) {
            paneHeight -= 3;
        }
        // Image 8 + row is drawn, so each row has its own arrow image.
        int x = col * paneWidth + 3 + arrowLayout[4 * row + 0];
        int y = paneHeight + arrowLayout[4 * row + 1];

        // The clip is one frame wide, and shifting the image by its width times frame selects
        // the frame.
        g.setClip(x, y + (row - 1), arrowLayout[4 * row + 2], arrowLayout[4 * row + 3]);

        GameScreen.drawImage(g, x - arrowLayout[4 * row + 2] * frame, y + (row - 1), 8 + row, false, false);
                         
    }

    private final int resolveRow( int index, int totalRows )
    {
        int result;
        // Smaller menus are mapped toward the middle of the six layout rows. Four or five rows
        // start at row 1, two or three rows start at row 2, and a single row uses row 3. Example:
        // three rows use rows 2, 3 and 4.
        if (totalRows > 5) {
          result = index;
        } else if (totalRows > 3) {
          result = index + 1;
        } else if (totalRows > 1) {
          result = index + 2;
        } else {
          result = 3;
        }
        return result;
    }

    public final void onKey( int keyCode )
    {
        // Keys are ignored while the owner is inactive.
        if (!owner.isActive) {
            SolitaireScreen.log( "!boss.isActive" );
            return;
        }

        GameScreen.needsRedraw = true;

        // FIRE as remapped by GameCanvas.
        if ((keyCode == -4 || keyCode == Canvas.FIRE) && super.getSoftKey(1) != null) {
            if (!toggleMode) {
                owner.handleCommand(this);
            }
            else {
                // In toggle mode cursor is a line number that moves in steps of 2 from 0, so
                // cursor / 2 is the entry. Choosing an entry clears its partner, like a radio
                // button.
                int index = cursor / 2;
                if (index % 2 == 0) {
                    toggleStates[index] = true;
                    toggleStates[index + 1] = false;
                }
                else {
                    toggleStates[index] = true;
                    toggleStates[index - 1] = false;
                }
                // Entries 0 and 1 are the sound choice: it updates App.soundOn, stores 0 for on
                // and 1 for off at byte 241, and stops any playing track when sound is turned off.
                // Later entries store state 2 at byte 242 the same way.
                if (index < 2) {
                    App.soundOn = toggleStates[0];
                    GameScreen.app.writeByte((byte)(toggleStates[0] ? 0 : 1), 241);
                    if (!App.soundOn) {
                        App.stopTrack();
                    }
                } else if (index >= 2) {
                    GameScreen.app.writeByte((byte)(toggleStates[2] ? 0 : 1), 242);
                }
            }
        } else if (keyCode == -1 && super.getSoftKey(2) != null) {
            owner.handleBack(this);
        } else {
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (selectable) {
                        if (cursor > 0) {
                            if (!toggleMode) {
                              animFrame = 1;
                              --cursor;
                            }
                            else {
                              cursor -= 2;
                            }
                        }
                        // Scrolls up when the cursor moves above the first visible line.
                        topLine = topLine > cursor ? cursor : topLine;
                    }
                    else if (topLine > 0) {
                        --topLine;
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (selectable) {
                        if (cursor < lineCount - 1) {
                          if (!toggleMode) {
                            animFrame = 1;
                            ++cursor;
                          } else if (cursor < lineCount - 2) {
                            cursor += 2;
                          }
                        }
                        // Scrolls so the cursor becomes the last visible line. Example:
                        // visibleLines 5, topLine 0 and cursor 5 give topLine 1.
                        topLine = topLine + visibleLines <= cursor ? cursor - visibleLines + 1 : topLine;
                    } else if (topLine + visibleLines < lineCount) {
                        ++topLine;
                    }
                    break;
            }
        }
    }
}
