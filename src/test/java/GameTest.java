import org.junit.BeforeClass;

/** Base of the game tests: boots the phone once a class and opens each test's round. */
abstract class GameTest {
    SolitaireScreen game;
    CardStack[] stacks;

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /** Main menu -> Новая игра -> the game, its "Раунд 1" closed with a key. */
    void newRound(int gameType) {
        game = Phone.newGame(gameType);
        Phone.press(Phone.FIRE);
        stacks = game.stacks;
    }

    /** A card as the games number it: suit * 13 + rank, rank 0 the ace and 12 the king. */
    static byte card(int suit, int rank) {
        return (byte) (suit * 13 + rank);
    }
}
