/*
 * Drives the game through the Phone harness, with one JUnit test per menu path. Each test starts
 * the game, either directly or through Phone.toMainMenu, then moves the cursor with simulated key
 * presses and Phone.choose. It then polls game fields with waitState, waitMenu or waitUntil before
 * asserting on them. Menu, item and text numbers are the game's own ids, read back through fields
 * such as cursorIndex and currentMenuItems.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens after loading and every menu screen.
 */
public class MenuTest {
    /**
     * Stops the game only when it was started and still has a MIDlet context; the quit test ends
     * the MIDlet itself, so its context is gone and no second stop is attempted.
     */
    @After
    public void end() {
        if (Phone.midlet != null && MIDletBridge.getMIDletContext(Phone.midlet) != null) {
            Phone.stop();
        }
    }

    /**
     * The text comes through the game's getText, so it follows whatever language is set at that
     * moment, which lets the language test compare the same id before and after switching.
     */
    static String text(int table, int id) {
        return (String) Phone.call("GameScreen", "getText", table, id);
    }

    @Test
    public void soundQuestionTitleThenMainMenu() {
        Phone.start();
        Phone.waitState(25, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(6, 40000);
        assertEquals(2, Phone.intOf("cursorIndex")); // "no" while no sound was stored
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Answering "yes" sets soundOn and leads to state 5, which any key leaves for the main
        // menu.
        Phone.waitState(5, 5000);
        assertTrue((Boolean) Phone.get("GameScreen", "soundOn"));
        Phone.press(Phone.RIGHT); // any key
        Phone.waitMenu(0, 5000);
    }

    @Test
    public void mainMenuOverTheGreyMapAndTheCheat() {
        Phone.toMainMenu();
        assertEquals(11, Phone.intOf("loadedLevel"));
        assertTrue(Phone.intOf("mapCols") >= 13);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.intOf("cursorIndex"));
        Phone.press(Phone.UP);
        // Worked case: the cursor starts on item 1, DOWN gives 2, UP gives 1 again, and one more
        // UP wraps to 8.
        Phone.press(Phone.UP); // wraps to the last item
        assertEquals(8, Phone.intOf("cursorIndex"));
        // The LEFT inside the sequence resets it, so the trailing POUND, 1, 3 completes nothing
        // and the state stays 6; the full four keys then reach state 20.
        Phone.press(Phone.STAR);
        Phone.press(Phone.LEFT); // a wrong key starts the sequence again
        Phone.press(Phone.POUND);
        Phone.press('1');
        Phone.press('3');
        assertEquals(6, Phone.intOf("state"));
        for (int key : new int[] {Phone.STAR, Phone.POUND, '1', '3'}) {
            Phone.press(key);
        }
        assertEquals(20, Phone.intOf("state"));
        assertEquals(text(1, 82), Phone.get("GameScreen", "messageText"));
        assertEquals(65535, ((Integer) Phone.get("Actor", "secretFlags")).intValue());
        Phone.waitMenu(0, 5000);
        // Entering the sequence a second time shows text 83 and sets secretFlags to 1, instead of
        // 65535 as on the first entry.
        for (int key : new int[] {Phone.STAR, Phone.POUND, '1', '3'}) {
            Phone.press(key);
        }
        assertEquals(text(1, 83), Phone.get("GameScreen", "messageText"));
        assertEquals(1, ((Integer) Phone.get("Actor", "secretFlags")).intValue());
    }

    @Test
    public void languageMenuSwitchesTheTexts() {
        Phone.toMainMenu();
        String english = text(0, 2);
        // Item 18 opens menu 7, where item 41 is the entry for language 2.
        Phone.choose(18);
        Phone.waitMenu(7, 3000);
        Phone.choose(41); // Deutsch
        assertEquals(2, ((Integer) Phone.get("Settings", "language")).intValue());
        assertFalse(english.equals(text(0, 2)));
        assertEquals("Deutsch", text(0, 41));
        Phone.press(Phone.SOFT_LEFT); // back
        Phone.waitMenu(0, 3000);
    }

    @Test
    public void highScoresCreditsWithTheVersionAndHelpPages() {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitState(7, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(0, 3000);
        Phone.choose(6);
        Phone.waitState(10, 3000);
        assertEquals("1.0.0", Phone.get("GameScreen", "appVersion"));
        assertTrue(text(1, 122).endsWith(" "));
        // A scrollPos above 100 shows the credits actually scroll rather than stand still.
        Phone.waitUntil("the credits scroll", new Phone.Check() {
            public boolean ok() {
                return Phone.intOf("scrollPos") > 100;
            }
        }, 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(0, 3000);
        Phone.choose(5);
        Phone.waitMenu(3, 3000);
        Phone.choose(21);
        Phone.waitState(9, 3000);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf("levelIndex"));
        Phone.press(Phone.LEFT);
        // From page 1, LEFT goes to 0 and LEFT again wraps to 3, so the help pages are indexed 0
        // to 3.
        Phone.press(Phone.LEFT); // wraps to the last page
        assertEquals(3, Phone.intOf("levelIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(3, 3000);
    }

    @Test
    public void extrasBrowserPlaysScenesAndLocksSecrets() {
        Phone.toMainMenu();
        Phone.choose(5);
        Phone.waitMenu(3, 3000);
        Phone.choose(19); // story levels 0..6
        Phone.waitState(8, 3000);
        Phone.waitUntil("a puppet moving in the scene", new Phone.Check() {
            // The check keeps the first non-null puppet and its starting x across polls, and
            // passes only once that puppet's x has changed.
            Object puppet;
            int x;

            public boolean ok() {
                Object[] puppets = (Object[]) Phone.get("GameScreen", "scriptActors");
                for (int i = 0; puppets != null && i < puppets.length; i++) {
                    if (puppets[i] != null && puppet == null) {
                        puppet = puppets[i];
                        x = Phone.intOf(puppet, "x");
                    }
                }
                return puppet != null && Phone.intOf(puppet, "x") != x;
            }
        }, 8000);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intOf("levelIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(3, 3000);
        Phone.choose(20); // secret levels 7..15: only 7 is open
        Phone.waitState(8, 3000);
        assertEquals(7, Phone.intOf("levelIndex"));
        assertTrue((Boolean) Phone.get("GameScreen", "levelAvailable"));
        Phone.press(Phone.RIGHT);
        // RIGHT moves to level 8, which is still locked, so levelAvailable turns false.
        assertFalse((Boolean) Phone.get("GameScreen", "levelAvailable"));
    }

    @Test
    public void moreGamesOpensThePortalLink() {
        Phone.toMainMenu();
        assertEquals(1, Phone.intOf("cursorIndex")); // "more games" is the first item
        assertEquals("http://games.carrier.example", Phone.linkOpenedBy(Phone.FIRE));
    }

    @Test
    public void quitAsksThenSavesAndEnds() throws Exception {
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.waitMenu(5, 3000);
        // The cursor starts on item 28 of the quit menu; UP moves it to "yes".
        assertEquals(28, ((int[]) Phone.get("GameScreen", "currentMenuItems"))[Phone.intOf("cursorIndex")]);
        Phone.press(Phone.UP); // "yes"
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the MIDlet ends", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(Phone.midlet) == null;
            }
        }, 5000);
        String[] stores = MIDletBridge.getRecordStoreManager().listRecordStores();
        // Exactly one record store must exist after quitting.
        assertEquals(1, stores.length);
    }
}
