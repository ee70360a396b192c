/*
 * Walks the menu forms with key presses and checks which form is on screen, the lines it shows,
 * the bytes App saves and the music player's state. The forms reached are 0 the main menu, 7 the
 * game list, 12 a game's hint, 1 the pause menu, 5 sounds, 8 the backgrounds, 14 a rules text, 13
 * the records, 3 the help list, 9 the credits and 4 the settings. Each test starts on the main
 * menu, so the item numbers passed to choose count from there. The settings bytes live at 240 to
 * 242 of App's saved data, and tests that change them set them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs: menus, New game, pause menu, Рекорды, Помощь, Настройки, Авторы and music. */
public class MenusTest {
    /**
     * The MIDlet is booted once per class, so the tests share one App and its saved data.
     */
    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Before
    public void home() {
        Phone.home();
    }

    @Test
    public void cursorMovesSelectsAndGoesBack() {
        MenuScreen main = Phone.form(0);
        // '8' moves the cursor down like DOWN, and '2' moves it up like UP.
        Phone.press(Phone.DOWN, '8');
        assertEquals(2, main.cursor);
        Phone.press(Phone.UP, '2');
        assertEquals(0, main.cursor);
        // FIRE selects just as the right soft key does: item 0 opens the game list, and the left
        // soft key goes back.
        Phone.press(Phone.FIRE);
        assertSame(Phone.form(7), GameCanvas.screen);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(main, GameCanvas.screen);
    }

    @Test
    public void newGameStartsTheChosenGameWithItsHintAndRoundOne() {
        Phone.choose(0);
        assertArrayEquals(new String[] {"Косынка", "2 Пирамиды", "Собери 21!"}, Phone.form(7).lines);
        // Item 2, Собери 21!, opens its hint form, and the game appears only after a wait once OK
        // is pressed.
        Phone.choose(2);
        assertSame(Phone.form(12), GameCanvas.screen);
        assertEquals("OK", Phone.form(12).getSoftKey(1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.screen instanceof SolitaireScreen);
        SolitaireScreen game = Phone.game();
        assertEquals(2, SolitaireScreen.gameType);
        assertEquals("Раунд 1", game.messageText);
        Phone.press(Phone.FIRE);
        // A messageType of -1 means the "Раунд 1" message has been closed by the key.
        assertEquals(-1, game.messageType);
    }

    @Test
    public void pauseMenuResumesRethemesHelpsEndsAndLeaves() {
        SolitaireScreen game = Phone.newGame(0);
        Phone.press(Phone.FIRE);
        CardStack[] board = game.stacks;
        // The column is cloned so that a change made in place to board[6].cards would still show
        // up after the resume.
        byte[] column = board[6].cards.clone();

        Phone.pause();
        Phone.choose(0); // Продолжить
        Phone.waitFor(() -> GameCanvas.screen == game);
        // Продолжить returns to the same stacks and cards rather than dealing a new board.
        assertSame(board, game.stacks);
        assertArrayEquals(column, board[6].cards);

        Phone.pause();
        Phone.choose(1); // Звуки
        assertSame(Phone.form(5), GameCanvas.screen);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(Phone.form(1), GameCanvas.screen);

        Phone.choose(3); // Сменить фон
        assertArrayEquals(new String[] {"Стандарт", "Детский", "Металлик", "Восточный"}, Phone.form(8).lines);
        // Металлик is saved at byte 240 and used at once, and the board stays the same.
        Phone.choose(2);
        Phone.waitFor(() -> GameCanvas.screen == game);
        assertEquals(2, App.instance.readByte(240));
        assertEquals(2, SolitaireScreen.theme);
        assertSame(board, game.stacks);

        Phone.pause();
        Phone.choose(4); // Помощь
        assertSame(Phone.form(14), GameCanvas.screen);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(Phone.form(1), GameCanvas.screen);

        Phone.choose(2); // Конец раунда: round 1 of Косынка, not won, ends the game
        Phone.waitFor(() -> GameCanvas.screen == game && game.state == 2);
        // Round 4 with state 2 is the end of the game, and one more key leads back to the main
        // menu.
        assertEquals(4, game.round);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.screen == Phone.form(0));

        Phone.newGame(0);
        // A new game builds new stacks.
        assertNotSame(board, game.stacks);
        Phone.pause();
        Phone.choose(5); // Глав. меню
        Phone.waitFor(() -> GameCanvas.screen == Phone.form(0));
        // The saved background is put back to Стандарт for the tests after this one.
        App.instance.writeByte((byte) 0, 240);
    }

    @Test
    public void recordsKeepTheBestOfEachGameAndTheirTotal() throws Exception {
        // updateRanking(score, game) returns true only for a score above that game's best, here
        // 120 for game 1 and 80 for game 0. The records form then shows the three bests and their
        // total, 80 + 120 + 0 = 200.
        assertTrue(App.instance.updateRanking(120, 1));
        assertFalse("a tie is no record", App.instance.updateRanking(120, 1));
        assertTrue(App.instance.updateRanking(80, 0));
        Phone.choose(1);
        assertSame(Phone.form(13), GameCanvas.screen);
        assertArrayEquals(new String[] {"Косынка", "80", "2 Пирамиды", "120", "Собери 21!", "0", "Всего", "200"}, Phone.form(13).lines);

        // The bests are saved in record 1 of the "3 пасьянса" store, which is 300 bytes long.
        byte[] record = RecordStore.openRecordStore("3 пасьянса", false).getRecord(1);
        assertEquals(300, record.length);
        App.saveData = null; // as after a restart: the buffer is read back from the store
        assertArrayEquals(new int[] {80, 120, 0, 200}, App.instance.readValues());
    }

    @Test
    public void helpShowsTheRulesOfTheChosenGameAndScrolls() throws Exception {
        // Помощь leads to the help list, and its item 0 opens the rules of Косынка on form 14.
        Phone.choose(2);
        assertSame(Phone.form(3), GameCanvas.screen);
        Phone.choose(0);
        MenuScreen rules = Phone.form(14);
        assertSame(rules, GameCanvas.screen);
        assertTrue(rules.lines[0].startsWith("Ваша задача - положить"));
        // topLine is private and is read by reflection. It counts the lines scrolled, going up one
        // for each DOWN and back down for UP.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.field(rules, "topLine"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.field(rules, "topLine"));
        Phone.press(Phone.LEFT_SOFT);
        assertSame(Phone.form(3), GameCanvas.screen);
    }

    @Test
    public void creditsShowTheAuthors() {
        Phone.choose(4);
        assertSame(Phone.form(9), GameCanvas.screen);
        assertEquals("Программист:", Phone.form(9).lines[0]);
    }

    @Test
    public void settingsAreSavedReadBackAndUsed() {
        // The four toggles form two pairs, sound on and off and one or three cards, and choosing
        // one side of a pair clears the other.
        Phone.choose(3);
        MenuScreen settings = Phone.form(4);
        assertSame(settings, GameCanvas.screen);
        assertArrayEquals(new boolean[] {true, false, true, false}, settings.toggleStates);
        toggle(1); // Звуки Откл.
        assertFalse(App.soundOn);
        assertEquals(1, App.instance.readByte(241));
        toggle(3); // Косынка Три карты
        assertEquals(1, App.instance.readByte(242));

        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(3);
        assertArrayEquals(new boolean[] {false, true, false, true}, settings.toggleStates);
        Phone.newGame(0);
        // The Три карты setting gives the next Косынка a difficulty of 3.
        assertEquals(3, SolitaireScreen.difficulty);

        Phone.home();
        Phone.choose(3);
        // Sound on and one card are chosen again, so the saved bytes go back to what the other
        // tests expect.
        toggle(0);
        toggle(2);
        assertTrue(App.soundOn);
        assertEquals(0, App.instance.readByte(242));
    }

    @Test
    public void musicPlaysWithSoundOnAndStopsWhenTurnedOff() throws Exception {
        Phone.choose(4); // Авторы plays track 1
        assertEquals(1, App.currentTrack);
        // The player is a private static field of App.
        Player player = (Player) Phone.field(App.class, "player");
        assertEquals(Player.STARTED, player.getState());
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(3);
        toggle(1); // Звуки Откл.
        // Turning the sound off closes the playing player, not only pauses it.
        assertEquals(Player.CLOSED, player.getState());
        toggle(0);
        assertTrue(App.soundOn);
    }

    /** Moves the cursor of the settings form on screen to a toggle line and selects it. */
    private static void toggle(int line) {
        // This only works while the settings form is on screen.
        MenuScreen settings = (MenuScreen) GameCanvas.screen;
        // The toggle lines sit at the even cursor positions 0, 2, 4 and 6, so toggle(3) steps to
        // position 6 one key at a time.
        while (settings.cursor != 2 * line) {
            Phone.press(settings.cursor > 2 * line ? Phone.UP : Phone.DOWN);
        }
        Phone.press(Phone.RIGHT_SOFT);
    }
}
