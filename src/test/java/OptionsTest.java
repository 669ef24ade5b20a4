import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The sound, vibration and hints switches, kept in the record store across restarts.
 */
public class OptionsTest {
    static boolean flag(String name) {
        return ((Boolean) Phone.get("GameScreen", name)).booleanValue();
    }

    @Test
    public void switchesAreKeptAcrossARestart() {
        // The record store lives in files under a fresh home, as on a phone that is switched off.
        File home = new File("target/phone-home-" + System.nanoTime());
        // Phone.start runs the emulator in this JVM, so setting user.home before it points the
        // file record store at this new, empty directory. A reused directory would bring in
        // switches stored by earlier runs.
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.toMainMenu("--rms", "file");
        Phone.choose(3);
        Phone.waitMenu(2, 3000);
        Phone.choose(12);
        Phone.choose(14);
        Phone.choose(16);
        assertTrue(flag("soundOn"));
        assertFalse(flag("vibrationOn"));
        assertFalse(flag("musicOn"));
        // Kept so the check after the restart can show that a new class loader was built. Statics
        // seen through the old loader would still hold the switches without any storing.
        ClassLoader before = Phone.loader;
        Phone.stop();
        Phone.start("--rms", "file");
        assertNotSame(before, Phone.loader); // a new run: nothing kept in memory
        // The way to the menu is taken by hand rather than through toMainMenu, which would answer
        // the sound question with FIRE before its offered answer could be read.
        Phone.waitState(25, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(6, 40000);
        assertFalse(flag("vibrationOn"));
        assertFalse(flag("musicOn"));
        assertTrue(Phone.intOf("cursorIndex") == 1); // the sound question offers the stored "yes"
        Phone.stop();
    }
}
