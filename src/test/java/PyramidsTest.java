/*
 * Plays 2 Пирамиды through key presses on boards laid into its stacks. newBoard empties the
 * diagonals except for a face-down pair on the first one, puts two face-down tens in the stock and
 * an open five of suit 0 on the deck. The tests check moves by digit and by FIRE, the one-rank
 * rule with wrapping, the uncovering of cards, the streak and pyramid bonuses, the end of a round
 * and a win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** 2 Пирамиды (game 1) on boards laid through its own stacks: 0-6 the pyramids' diagonals, 7 stock, 8 deck. */
public class PyramidsTest extends GameTest {
    @Before
    public void newBoard() {
        newRound(1);
        for (int i = 0; i < 7; i++) {
            Phone.lay(stacks[i], 0);
        }
        // a covered pair on the first diagonal keeps the pyramids from being cleared
        Phone.lay(stacks[0], 2, card(3, 0), card(3, 1));
        // Both stock cards are face down, with the ten of suit 2 on top.
        Phone.lay(stacks[7], 2, card(3, 9), card(2, 9));
        Phone.lay(stacks[8], 0, card(0, 4));
        game.score = 0;
    }

    @Test
    public void aFreeCardOneRankAwayGoesOntoTheDeckAndEightTurnsTheStock() {
        // '7' moves diagonal 7's six onto the deck's five for 5, and FIRE then plays diagonal 6's
        // seven onto the six for 10, making 15.
        Phone.lay(stacks[6], 0, card(1, 5));
        Phone.lay(stacks[5], 0, card(2, 6));
        Phone.press('7');
        assertEquals(card(1, 5), stacks[8].peek());
        assertEquals(0, stacks[6].size);
        assertEquals(5, game.score);

        Phone.press(Phone.FIRE); // the cursor has moved on to the sixth diagonal
        assertEquals(card(2, 6), stacks[8].peek());
        assertEquals("a streak of two", 15, game.score);

        // '8' turns the stock's ten onto the deck; the nine played next scores only 5, since the
        // turn ends the streak.
        Phone.press('8');
        assertEquals(card(2, 9), stacks[8].peek());
        assertEquals(1, stacks[7].size);
        Phone.lay(stacks[6], 0, card(1, 8));
        Phone.press('7');
        assertEquals("the stock ends the streak", 20, game.score);
    }

    @Test
    public void ranksOneApartStackWithKingAndAceAdjacent() {
        // The suit doesn't matter, a card may go one rank up or down, and the king and the ace
        // count as neighbours.
        assertTrue(game.canStack(card(1, 5), card(0, 4)));
        assertTrue(game.canStack(card(1, 3), card(0, 4)));
        assertTrue(game.canStack(card(1, 12), card(0, 0)));
        assertTrue(game.canStack(card(1, 0), card(0, 12)));
        assertFalse(game.canStack(card(1, 4), card(0, 4)));
        assertFalse(game.canStack(card(1, 6), card(0, 4)));

        Phone.lay(stacks[6], 0, card(1, 6));
        Phone.press('7');
        assertEquals("a card two ranks away stays", 1, stacks[6].size);
    }

    @Test
    public void aCoveredCardFreesWhenBothCardsOverItAreGone() {
        // A card is face down while fixedCount covers it. After '1' and '2' take the tops of
        // diagonals 1 and 2, diagonal 1 has one card fewer face down, while diagonal 2's stay
        // covered by diagonal 3.
        Phone.lay(stacks[0], 3, card(3, 0), card(3, 1), card(3, 2), card(1, 5));
        Phone.lay(stacks[1], 2, card(3, 3), card(3, 4), card(2, 6));
        Phone.lay(stacks[2], 1, card(3, 5), card(3, 6));
        Phone.press('1');
        assertEquals("still covered by the second diagonal", 3, stacks[0].fixedCount);
        Phone.press('2');
        assertEquals(2, stacks[0].fixedCount);
        assertEquals("covered by the third diagonal", 2, stacks[1].fixedCount);
    }

    @Test
    public void clearingAPyramidsTopScoresItsBonus() {
        // "14" plays the six and then the seven, and each move also scores a bonus of 500 and then
        // 1000.
        Phone.lay(stacks[0], 0, card(1, 5));
        Phone.lay(stacks[3], 0, card(2, 6));
        Phone.lay(stacks[6], 0, card(3, 0));
        Phone.digits("14");
        assertEquals("5 + 500, then 10 + 1000", 1515, game.score);
    }

    @Test
    public void noFittingCardAndNoStockEndsTheRound() {
        // With an empty stock and only the covered pair left after the six, no move remains, and
        // the round ends with Нет ходов.
        Phone.lay(stacks[7], 0);
        Phone.lay(stacks[6], 0, card(1, 5));
        Phone.press('7');
        assertEquals("Нет ходов", game.messageText);
        Phone.press(Phone.FIRE);
        assertEquals("Раунд 2", game.messageText);
    }

    @Test
    public void clearingBothPyramidsWinsWithTenAStockCardLeft() {
        // Diagonal 1 is emptied, so the six is the last pyramid card; the two stock cards left add
        // 10 each.
        Phone.lay(stacks[0], 0);
        Phone.lay(stacks[6], 0, card(1, 5));
        Phone.press('7');
        Phone.waitFor(() -> game.state == 2);
        assertEquals("5, then 10 for each of the 2 stock cards", 25, game.score);
    }
}
