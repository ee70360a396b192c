/*
 * Plays Собери 21! through digit keys on decks laid into its stack 5. deck puts the test's cards
 * on three face-down fillers with only the top card open, and points reads a column's total from
 * game.slots. The tests check placing cards, counting aces, discards, busting and a winning board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** Собери 21! (game 2) on decks laid through its own stacks: 0-4 columns, 5 the deck. */
public class TwentyOneTest extends GameTest {
    @Before
    public void newBoard() {
        newRound(2);
    }

    /** Lays the deck with the given cards on top, the first one open. */
    private void deck(byte... top) {
        // The fillers are the three, four and five of suit 3, so the deck never runs out within a
        // test.
        Phone.lay(stacks[5], 0, card(3, 2), card(3, 3), card(3, 4));
        // The cards are pushed in reverse order, so top[0] ends up on top and open.
        for (int i = top.length - 1; i >= 0; i--) {
            stacks[5].push(top[i]);
        }
        stacks[5].fixedCount = stacks[5].size - 1;
    }

    private int points(int column) {
        // Slots come in groups of four, and a column's points box is group 5 + column at offset 2,
        // so column 0 reads slots[22].
        return game.slots[4 * (5 + column) + 2];
    }

    @Test
    public void digitsPutTheOpenCardOnAColumnAndItsPointsBoxCounts() {
        // The ace of suit 1 goes on first, then the ten of suit 0, which makes 11 + 10 = 21.
        deck(card(1, 0), card(0, 9));
        Phone.digits("1");
        assertEquals(card(1, 0), stacks[0].peek());
        assertEquals("an ace alone counts 11", 11, points(0));
        Phone.digits("1");
        assertEquals(21, points(0));
        assertEquals(21, game.score);
    }

    @Test
    public void acesCountOneOrElevenWhicheverStaysAtOrUnder21() {
        Phone.lay(stacks[0], 0, card(0, 0), card(1, 0));
        Phone.lay(stacks[1], 0, card(0, 0), card(1, 4));
        Phone.lay(stacks[2], 0, card(2, 12));
        // The second argument is one more card's value: ace + ace + 9 = 11 + 1 + 9 = 21, but ace +
        // five + 9 counts the ace as 1, giving 15. The king counts 10.
        assertEquals(21, game.countPoints(0, 9));
        assertEquals(15, game.countPoints(1, 9));
        assertEquals(21, game.countPoints(2, game.getScoreForCard(card(3, 0))));
        assertEquals(20, game.countPoints(2, game.getScoreForCard(card(3, 11))));
    }

    @Test
    public void theOpenCardCanBeDiscardedThreeTimesARound() {
        deck(card(0, 1), card(0, 2), card(0, 3), card(0, 4));
        int size = stacks[5].size;
        // Each right soft key discards the open card; after three the key is gone, and a fourth
        // press leaves the fourth card on top.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(size - 3, stacks[5].size);
        assertNull(game.getSoftKey(1));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(card(0, 4), stacks[5].peek());
    }

    @Test
    public void aColumnOver21IsBustAndEndsTheRound() {
        // Ten + ten + five = 25 goes over 21.
        deck(card(0, 9), card(1, 9), card(2, 4));
        Phone.digits("111");
        assertEquals(25, points(0));
        assertEquals("Перебор!", game.messageText);
        Phone.press(Phone.FIRE);
        assertEquals("Раунд 2", game.messageText);
    }

    @Test
    public void allFiveColumnsAt21WinWithTheTopBonus() {
        // Each column gets an ace and a queen, 11 + 10 = 21, and 5 × 21 = 105 earns the 1000.
        byte[] top = new byte[10];
        for (int i = 0; i < 5; i++) {
            top[2 * i] = card(i % 4, 0);
            top[2 * i + 1] = card(i % 4, 11);
        }
        deck(top);
        Phone.digits("1122334455");
        Phone.waitFor(() -> game.state == 2);
        assertEquals("105, and 1000 for 105", 1105, game.score);
    }
}
