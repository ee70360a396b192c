/*
 * Holds one pile of cards as a byte array and draws it in one of five layouts chosen by style,
 * using the shared SolitaireScreen renderer. Slots at or above size hold 100, which peek and
 * cardOrBlank also return for an empty stack, and indexes below fixedCount draw as 101. A move
 * animation uses the static scrollX and scrollY point that computeScroll sets from one stack.
 * While animating, moved cards are drawn between that point and their own place, advancing a
 * quarter of the way per tickAnim. markAnimStart marks which cards of a column count as the moving
 * group.
 */
import javax.microedition.lcdui.Graphics;

final class CardStack
{
    /**
     * Static, so the most recently constructed stack sets the renderer for all stacks.
     */
    static SolitaireScreen renderer;

    public static int scrollX;
    public static int scrollY;

    /**
     * Shared by every stack that uses style 2, and reset to 0 whenever any stack is constructed.
     */
    public static int visibleCount;

    public int capacity;
    public int size;
    /**
     * The bottom fixedCount cards are drawn as value 101 instead of their stored value.
     */
    public int fixedCount;
    public byte[] cards;
    int x;
    int y;
    /**
     * Style 4 uses it as the leftward step per card; style 3 uses it in spacingFor as the height
     * available to the column.
     */
    int spacing;
    int style;
    public boolean animating;
    public boolean highlightTop;
    int slideStep;
    int animStart;

    CardStack( int capacity, SolitaireScreen owner )
    {
        renderer = owner;
        this.capacity = capacity;
        cards = new byte[this.capacity];
        for (int i = 0; i < this.capacity; ++i) {
            cards[i] = 100;
        }
        size = 0;
        fixedCount = 0;
        animating = false;
        highlightTop = false;
        slideStep = 0;
        visibleCount = 0;
    }                                                            // Конструктор

    public final void push( byte card ) { cards[size++] = card; }

    /**
     * Returns true only when the removal makes the new top card one of the fixed ones; fixedCount
     * then drops, so that card draws with its own value. Example: size 3 and fixedCount 2 become
     * size 2 and fixedCount 1.
     */
    public final boolean pop()
    {
        if (size > 0) {
            cards[--size] = 100;

            if ((fixedCount <= 0) || (fixedCount < size)) {
                return false;
            }
            fixedCount--;
            return true;
        }
        return false;
    }

    public final void tickAnim()
    {
        // slideStep counts from 0 to 4, and the tick after it reaches 4 clears animating, so a
        // move that starts at 0 lasts five ticks.
        if (animating) {
            if (slideStep < 4) {
                slideStep++;
            }
            else {
                animating = false;
            }
        }
    }   // Анимация

    public final void startAnimation( boolean noAnim )
    {
        GameScreen.needsRedraw = true;
        animating = true;
        // With noAnim false, slideStep starts at 4, so the cards appear at their resting place at
        // once.
        if (!noAnim) {
            slideStep = 4;
        }
        else {
            slideStep = 0;
        }
    }
    public final void markAnimStart()
    {
        // Cards at index animStart or above, pushed after this call, form the group that style 3
        // draws sliding.
        animStart = size;
    }
    public final byte peek()
    {
        return size > 0 ? cards[size - 1] : 100;
    }
    public final byte cardAt( int index )
    {
        if (index < 0 || index >= capacity ) return 100;
        return cards[index];
    }

    public final boolean isEmpty()
    {
        // A stack holding only fixed cards counts as empty.
        if (size == fixedCount) return true;
        else return false;
    }

    public final void setPosition( int x, int y, int spacing, int style )
    {
        this.x = x;
        this.y = y;
        this.spacing = spacing;
        this.style = style;
    }

    public final void draw( Graphics g )
    {
        switch (style) {
        case 0:
            // The card beneath stays still while the top card slides.
            if (animating) {
                if (size > 1) {
                    renderer.drawCard(g, x, y, cardOrBlank(size - 2), highlightTop);
                }
                renderer.drawCard(g, scrollX + scaleOffset(x - scrollX), scrollY + scaleOffset(y - scrollY), cardOrBlank(size - 1), false);
            }
            else {
                renderer.drawCard(g, x, y, cardOrBlank(size - 1), highlightTop);
            }
            return;

        case 1:
            if (size > 1) {
                renderer.drawCard(g, x, y, cardOrBlank(size - 2), false);
                renderer.drawCard(g, x + 2, y, cardOrBlank(size - 1), false);
            }
            else {
                renderer.drawCard(g, x, y, cardOrBlank(size - 1), false);
            }
            return;

        case 2:
            for (int i = 0; i < visibleCount; ++i) {
                // Shows the top visibleCount cards, each half a card width right of the one
                // before; only the rightmost can be highlighted.
                renderer.drawCard(g, x + (renderer.width / 2) * i, y, cardOrBlank(size - visibleCount + i), highlightTop && (i == visibleCount - 1));
            }
            return;

        case 3:
            int drawY = y;
            // Each fixed card is drawn 2 pixels below the one before, all with
            // cardOrBlank(fixedCount - 1), which gives 101.
            for (int i = 0; i < fixedCount; ++i) {
                renderer.drawCard(g, x, drawY, cardOrBlank(fixedCount - 1), false);
                drawY += 2;
            }

            int stepY = spacingFor();
            int startY = 0;
            int groupY = 0;
            for (int i = fixedCount; i < size; ++i) {
                // The first moving card sits at the interpolated point and the rest keep their
                // distance from it, so the group moves as one.
                if (animating && i >= animStart) {
                    if (i == animStart) {
                        startY = drawY;
                        groupY = scrollY + scaleOffset(drawY - scrollY);
                        renderer.drawCard(g, scrollX + scaleOffset(x - scrollX), groupY, cardOrBlank(i), highlightTop && (i == size - 1));
                    }
                    else {
                        renderer.drawCard(g, scrollX + scaleOffset(x - scrollX), groupY + drawY - startY, cardOrBlank(i), highlightTop && (i == size - 1));
                    }
                }
                else {
                  renderer.drawCard(g, x, drawY, cardOrBlank(i), highlightTop && (i == size - 1));
                }
                // In game type 0 the first open card is followed by a gap of half a card height;
                // every other gap uses stepY.
                if ((i == fixedCount) && (SolitaireScreen.gameType == 0)) {
                    drawY += renderer.height / 2;
                }
                else {
                    drawY += stepY;
                }
            }

            return;

        case 4:
            for (int i = 0; i < size; ++i) {
                renderer.drawCard(g, x - spacing * i, y + (renderer.height - 2) * i, cardOrBlank(i), false);
            }
            return;
        default:
            return;
        }
    }                                                          // Отрисовка

    public final void computeScroll( int index )
    {
        int i = index;
        // отрицательный индекс — верхняя карта
        if (index < 0) {
            i = size - 1;
        }

        // Each case reproduces where draw puts card i, so the animation starts exactly there.
        switch (style) {
        case 0:
            scrollX = x;
            scrollY = y;
            return;

        case 1:
            int offsetX = 0;
            if (size > 1) {
                offsetX = 2;
            }
            scrollX = x + offsetX;
            scrollY = y;
            return;

        case 2:
            // Style 2 ignores the index and uses the rightmost visible card.
            scrollX = x + (renderer.width / 2) * (visibleCount - 1);
            scrollY = y;
            return;

        case 3:
            scrollX = x;
            // Starts below the fixed cards and walks the same steps as draw until it reaches i; an
            // index past the top leaves the point below the last card.
            scrollY = y + 2*fixedCount;
            int step = spacingFor();
            for (int k = fixedCount; k < size; ++k) {
                if (k == i ) {
                    return;
                }

                if ((k == fixedCount) && (SolitaireScreen.gameType == 0)) {
                    scrollY += renderer.height / 2;
                }
                else {
                    scrollY += step;
                }
            }
            return;

        case 4:
            scrollX = x - (spacing * i );
            scrollY = y + (renderer.height - 2) * i;
            return;

        default:
            return;
        }
    }

    private final int spacingFor()
    {
        int visibleDepth = size - fixedCount;
        // Fewer than three open cards use half a card height.
        if (visibleDepth < 3) {
            return renderer.height / 2;
        }

        int step = 0;
        if (SolitaireScreen.gameType == 0) {
            // Otherwise the column's spacing is shared among the open cards and capped at half a
            // card height. Example with game type 1, spacing 120 and card height 30: six open
            // cards give (120 - 30) / 6 = 15, which equals the cap, while four cards give 22,
            // which is capped to 15.
            step = (spacing - 2 * fixedCount - renderer.height) / (visibleDepth - 2);
        }
        else {
            step = (spacing - renderer.height) / visibleDepth;
        }
        if (step > renderer.height / 2 ) {
            return renderer.height / 2;
        }
        return step;
    }                                                     // расстояние между картами

    private final int scaleOffset( int value )
    {
        // Example: x 40, scrollX 100 and slideStep 2 draw the card at 100 + (40 - 100) * 2 / 4 =
        // 70, halfway between the two points.
        return value * slideStep / 4;
    }
    private final byte cardOrBlank( int index )
    {
        // This check comes first, so an empty stack gives 100 for any index and never 101.
        if (size <= 0) return 100;
        if (index < fixedCount) return 101 ;
        else return cards[index];
    }
}
