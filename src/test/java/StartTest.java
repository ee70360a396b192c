/*
 * Times Phone.boot up to the main menu, which must take over 5 seconds of splash pages, and checks
 * the menu's six items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashPagesLeadToTheMainMenu() {
        long start = System.currentTimeMillis();
        Phone.boot();
        long elapsed = System.currentTimeMillis() - start;
        System.out.println("boot " + elapsed);
        assertTrue("three pages of about 2 s each", elapsed > 5000);
        assertArrayEquals(new String[] {"Новая игра", "Рекорды", "Помощь", "Настройки", "Авторы", "Выход"}, Phone.form(0).lines);
    }
}
