/*
 * Drives Косынка through Phone's key presses on boards laid straight into the game's stacks, then
 * checks the stacks, the score and the soft keys. Each test starts from newBoard, so it sees only
 * the cards it lays itself, a single face-down nine in the stock and a zero score. The tests cover
 * a move made with digits, the stacking rule, group moves, the foundations, aces going up by
 * themselves, the stock in both deal settings, score doubling and a win that plays itself out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Косынка (game 0) on boards laid through its own stacks: 0-6 columns, 7 stock, 8 waste, 9-12 foundations. */
public class KlondikeTest extends GameTest {
    @Before
    public void newBoard() {
        // newRound goes through the menus and closes the "Раунд 1" message, so the keys that
        // follow reach the board.
        newRound(0);
        // Every stack is emptied with no face-down cards, so any stack a test does not lay stays
        // empty.
        for (CardStack stack : stacks) {
            Phone.lay(stack, 0);
        }
        // a stock card, so the board is never all played out
        Phone.lay(stacks[7], 1, card(0, 8));
        // Zeroed after the deal so that each expected score counts only the moves the test makes.
        game.score = 0;
    }

    @Test
    public void digitsMoveACardAndUndoPutsItBack() {
        // Column 1 gets a hidden nine under an open seven of suit 2, and column 2 an open eight of
        // suit 1; "12" then names column 1 and column 2, which are stacks 0 and 1.
        Phone.lay(stacks[0], 1, card(0, 9), card(2, 6));
        Phone.lay(stacks[1], 0, card(1, 7));
        Phone.digits("12");
        assertEquals(2, stacks[1].size);
        assertEquals(card(2, 6), stacks[1].peek());
        assertEquals("the hidden card turns", 0, stacks[0].fixedCount);
        // The 20 matches what acesGoUpByThemselvesAfterAMove counts for a turned card, so the move
        // between columns adds nothing to it.
        assertEquals(20, game.score);
        assertEquals("Отмена", game.getSoftKey(1));

        // The right soft key undoes the move, turns the nine face down again and takes back its
        // points, which leaves the key without a label.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(card(2, 6), stacks[0].peek());
        assertEquals(1, stacks[0].fixedCount);
        assertEquals(1, stacks[1].size);
        assertEquals(0, game.score);
        assertNull(game.getSoftKey(1));
    }

    @Test
    public void theCursorPicksTheStockTheWasteAndAColumnAcrossRows() {
        Phone.lay(stacks[6], 0, card(2, 9));
        // From the starting cursor, UP reaches the stock row, and FIRE deals the stock's one card,
        // the nine of suit 0.
        Phone.press(Phone.UP, Phone.FIRE); // the stock deals its nine
        Phone.press(Phone.RIGHT, Phone.FIRE); // takes it from the waste
        // DOWN lands on column 1 and LEFT wraps round to column 7, whose ten of suit 2 takes the
        // nine.
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.FIRE); // column 1, left round to column 7
        assertEquals(card(0, 8), stacks[6].peek());
        assertEquals(0, stacks[8].size);
    }

    @Test
    public void onlyAlternateColourOneRankLowerOrAKingOnAnEmptyColumnStacks() {
        // The ranks run 4 on 5: the upper card must be exactly one lower, and its suit must sit on
        // the other colour from the lower card's.
        assertTrue(game.canStack(card(1, 4), card(2, 5)));
        assertFalse("same colour", game.canStack(card(0, 4), card(1, 5)));
        assertFalse("same suit", game.canStack(card(2, 4), card(2, 5)));
        assertFalse("two ranks lower", game.canStack(card(1, 3), card(2, 5)));
        assertFalse("higher", game.canStack(card(1, 6), card(2, 5)));
        // 100 lies past the highest card number, 51, and canStack accepts a king on it but not a
        // queen.
        assertTrue(game.canStack(card(3, 12), (byte) 100));
        assertFalse(game.canStack(card(3, 11), (byte) 100));

        // The queen is alone on column 1 and column 2 is empty, so "12" is refused and the first
        // pick is cleared back to -1.
        Phone.lay(stacks[0], 0, card(3, 11));
        Phone.digits("12");
        assertEquals("a queen stays off an empty column", 1, stacks[0].size);
        assertEquals(-1, game.firstClick);
    }

    @Test
    public void aGroupMovesFromTheHighestCardThatFitsAndUndoesWhole() {
        // Column 1 holds an open eight of suit 2, seven of suit 0 and six of suit 3, and column 2
        // an eight of suit 3. The seven is the highest card that fits, so the seven and the six
        // move together.
        Phone.lay(stacks[0], 0, card(2, 8), card(0, 7), card(3, 6));
        Phone.lay(stacks[1], 0, card(3, 8));
        Phone.digits("12");
        assertEquals(3, stacks[1].size);
        assertEquals(card(0, 7), stacks[1].cardAt(1));
        assertEquals(card(3, 6), stacks[1].peek());
        assertEquals(1, stacks[0].size);

        // One undo returns both cards of the group in their order.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, stacks[0].size);
        assertEquals(card(3, 6), stacks[0].peek());
        assertEquals(1, stacks[1].size);
    }

    @Test
    public void theSameDigitTwiceOrZeroPutsTheNextCardOfItsSuitOnTheFoundation() {
        // Foundation 9 holds the ace of suit 0, column 3 the two, the waste the three and column 4
        // the five. "33" sends the two up, "90" sends the waste's three up, and "44" is refused.
        Phone.lay(stacks[9], 0, card(0, 0));
        Phone.lay(stacks[2], 0, card(0, 1));
        Phone.lay(stacks[8], 0, card(0, 2));
        Phone.lay(stacks[3], 0, card(0, 4));
        Phone.digits("33");
        Phone.digits("90");
        assertEquals(card(0, 2), stacks[9].peek());
        assertEquals("10 from a column and 25 from the waste, doubled before a recycle", 70, game.score);

        Phone.digits("44");
        assertEquals("a five is not next on a three", 1, stacks[3].size);
    }

    @Test
    public void acesGoUpByThemselvesAfterAMove() {
        Phone.lay(stacks[3], 1, card(1, 9), card(2, 0));
        Phone.lay(stacks[4], 0, card(1, 0));
        Phone.press('8');
        assertEquals(card(2, 0), stacks[11].peek());
        assertEquals(card(1, 0), stacks[10].peek());
        assertEquals(0, stacks[3].fixedCount);
        assertEquals("40 an ace, 20 for the turned card", 100, game.score);
        assertNull("no undo of a move the game made", game.getSoftKey(1));
    }

    @Test
    public void theStockDealsAsSetAndAnEmptyStockTakesTheWasteBack() {
        // Byte 242 holds the Три карты setting; newBoard deals again with it, and it is written
        // back to 0 at once so the tests after this one deal one card.
        App.instance.writeByte((byte) 1, 242); // Три карты
        newBoard();
        App.instance.writeByte((byte) 0, 242);
        // Four face-down cards of suit 1, two to five bottom up. A deal of three moves the five,
        // four and three, which leaves the three on the waste and the two in the stock.
        Phone.lay(stacks[7], 4, card(1, 1), card(1, 2), card(1, 3), card(1, 4));
        Phone.press('8');
        assertEquals(3, stacks[8].size);
        assertEquals(card(1, 2), stacks[8].peek());
        assertEquals(1, stacks[7].size);
        Phone.press('8');
        assertEquals(4, stacks[8].size);
        // With the stock empty, '8' turns the whole waste back face down, and the five comes out
        // on top again.
        Phone.press('8');
        assertEquals(0, stacks[8].size);
        assertEquals(4, stacks[7].size);
        assertEquals(4, stacks[7].fixedCount);
        assertEquals(card(1, 4), stacks[7].peek());
    }

    @Test
    public void scoresDoubleOnlyUntilTheWasteFirstGoesBack() {
        Phone.lay(stacks[0], 0, card(1, 8));
        Phone.lay(stacks[1], 0, card(0, 8));
        // The stock holds two face-down eights, with suit 3 on top; '8' deals that eight and "91"
        // puts it on the nine of suit 1 for a doubled 40.
        Phone.lay(stacks[7], 2, card(2, 7), card(3, 7));
        Phone.press('8');
        Phone.digits("91");
        assertEquals(40, game.score);
        // After the waste has gone back once, the eight of suit 2 goes on the nine of suit 0 for
        // only 20, which makes 60.
        Phone.press('8', '8', '8'); // deal, the waste back, deal
        Phone.digits("92");
        assertEquals(60, game.score);
    }

    @Test
    public void withAllCardsOpenTheRestPlaysItselfAndAWinLeadsToTheBonusRound() {
        // Each foundation is filled from its ace up to its jack, ranks 0 to 10, so only the queens
        // and kings are left to play.
        for (int suit = 0; suit < 4; suit++) {
            Phone.lay(stacks[9 + suit], 0);
            for (int rank = 0; rank < 11; rank++) {
                stacks[9 + suit].push(card(suit, rank));
            }
        }
        Phone.lay(stacks[0], 0, card(0, 12), card(2, 11));
        Phone.lay(stacks[1], 0, card(2, 12), card(0, 11));
        Phone.lay(stacks[2], 0, card(1, 12), card(3, 11));
        Phone.lay(stacks[3], 0, card(3, 12));
        Phone.lay(stacks[7], 0);
        Phone.lay(stacks[8], 0, card(1, 11));
        // "94" puts the waste's queen of suit 1 on the king of suit 3 in column 4, which leaves
        // every card open, so the game finishes the round on its own until state 2.
        Phone.digits("94");
        Phone.waitFor(() -> game.state == 2);
        for (int suit = 0; suit < 4; suit++) {
            assertEquals(card(suit, 12), stacks[9 + suit].peek());
        }
        assertEquals("40, then 20 a card up, then 1000 for the win", 1200, game.score);

        // A key after the win moves on to round 3, the bonus round.
        Phone.press(Phone.FIRE);
        assertEquals(3, game.round);
        assertEquals("Призовая игра", game.messageText);
    }
}
