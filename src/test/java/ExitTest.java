import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Выход: in a JVM of its own, as the MIDlet ends. */
public class ExitTest {
    @Test
    public void noReturnsToTheMainMenuAndYesEndsTheMidlet() {
        Phone.boot();
        Phone.choose(5);
        assertSame(Phone.form(6), GameCanvas.screen);
        Phone.choose(1); // Нет
        assertSame(Phone.form(0), GameCanvas.screen);

        Phone.press(Phone.LEFT_SOFT); // back on the main menu asks too
        assertSame(Phone.form(6), GameCanvas.screen);
        Phone.choose(0); // Да
        try {
            Display.getDisplay(App.instance);
            fail("the MIDlet is still running");
        } catch (RuntimeException destroyed) {
            // its context is gone
        }
    }
}
