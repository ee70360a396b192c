/*
 * Ends rounds at a chosen score through the pause menu, then checks the messages, totals and
 * record flag each game's rules give. 2 Пирамиды runs two rounds whose scores add up, and 30 + 20
 * = 50 beats the best, while a later 50 + 0 ties it. Собери 21! runs three rounds with an
 * end-of-round bonus, followed by a bonus round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rounds by each game's rules, ended from the pause menu's Конец раунда, and the result screen. */
public class RoundsTest extends GameTest {
    /** Sets the round's score as play would have, then Пауза -> Конец раунда. */
    private void endRound(int score) {
        // The score is set directly before Конец раунда, so the round ends with it.
        game.score = score;
        Phone.pause();
        Phone.choose(2);
        // The wait lets the game back on screen before the next assertion reads its message.
        Phone.waitFor(() -> GameCanvas.screen == game);
    }

    @Test
    public void pyramidsPlayTwoRoundsAndTheResultShowsANewRecordOnlyForANewBest() {
        game = Phone.newGame(1);
        endRound(30);
        assertEquals("Раунд 2", game.messageText);
        endRound(20);
        assertEquals(2, game.state);
        assertEquals(4, game.round);
        assertTrue("НОВЫЙ РЕКОРД", game.newRecord);
        assertEquals(50, App.instance.readValues()[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == Phone.form(0));

        game = Phone.newGame(1);
        endRound(50);
        endRound(0);
        assertFalse("a tie shows СЧЕТ", game.newRecord);
    }

    @Test
    public void twentyOnePlaysThreeRoundsWithItsFinalBonusAndABonusRoundAbove103() {
        game = Phone.newGame(2);
        endRound(98);
        assertEquals("Раунд 2", game.messageText);
        assertEquals("98 and 2 x 25", 148, game.previousScore);
        endRound(104);
        assertEquals("Раунд 3", game.messageText);
        // Here previousScore is 148 + 104 + 5 × 100 = 752.
        assertEquals("104 and 5 x 100", 752, game.previousScore);
        endRound(0);
        assertEquals("Призовая игра", game.messageText);
        endRound(0);
        assertEquals(2, game.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == Phone.form(0));
    }
}
