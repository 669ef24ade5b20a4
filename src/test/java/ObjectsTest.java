import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/**
 * The objects of level 0 and level complete, then the rules under them. World
 * units: map pixels * 4/5; the floor top is y 256.
 */
public class ObjectsTest {
    /**
     * These are actor type codes as compared by actor(). Some values carry high bits and some do
     * not, so only the exact value matches.
     */
    static final int DOOR = 458754, SPIKES = 131079, POLE = 6, ROCK = 131080, CHECKPOINT = 9;
    static final int PICKUP = 10, LEVER = 19, GUARD = 196621, DECORATION = 15;

    @After
    public void end() {
        // Some tests end the MIDlet on their own, and stop is called only while it still runs.
        if (Phone.midlet != null && MIDletBridge.getMIDletContext(Phone.midlet) != null) {
            Phone.stop();
        }
    }

    /** A fresh game (with the cheat `* # 1 3` if asked) playing level 0, its opening skipped. */
    static void play(boolean cheat) {
        Phone.toMainMenu();
        // The cheat is typed at the main menu. Its message then returns there, which the waitMenu
        // below covers; without the cheat the menu is already shown.
        for (int i = 0; cheat && i < 4; i++) {
            Phone.press(new int[] {Phone.STAR, Phone.POUND, '1', '3'}[i]);
        }
        Phone.waitMenu(0, 5000);
        Phone.choose(2);
        Phone.waitState(23, 5000);
        // State 23 is the play prompt, and SOFT_LEFT starts the level.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("level 0 loaded", () -> Phone.intOf("loadedLevel") == 0, 10000);
        Phone.press(Phone.FIRE); // the prompt waits for a key
        Phone.waitState(16, 5000);
        Phone.waitUntil("the opening scene", () -> Phone.get("GameScreen", "scriptActors") != null
                && ((Object[]) Phone.get("GameScreen", "scriptActors"))[0] != null, 5000);
        Phone.press(Phone.FIRE); // skips it
        Phone.waitUntil("play after the scene", () -> !flag("scriptRunning"), 5000);
    }

    static Object player() {
        return Phone.get("GameScreen", "player");
    }

    static int get(Object actor, String field) {
        return Phone.intOf(actor, field);
    }

    static int px() {
        // Positions carry 8 fraction bits, and >> 8 gives whole world units.
        return get(player(), "x") >> 8;
    }

    static int health() {
        return get(player(), "health");
    }

    static boolean flag(String name) {
        return (Boolean) Phone.get("GameScreen", name);
    }

    static int itemSlot() {
        return (Integer) Phone.get("Actor", "lastItemSlot");
    }

    static int[] items() {
        return (int[]) Phone.get("Actor", "items");
    }

    /** The listed actor of that type nearest to world x (within 48 units), or null. */
    static Object actor(int type, int x) {
        Object found = null;
        int nearest = 48;
        for (String list : new String[] {"actor", "effect"}) {
            // Both the actor list and the effect list are scanned, each only up to its count. A
            // null slot or an actor of another type counts as 48 away, never nearer than the
            // limit. On a tie the one found first is kept.
            Object[] actors = (Object[]) Phone.get("GameScreen", list.equals("actor") ? "actors" : "effects");
            for (int i = 0; i < Phone.intOf(list + "Count"); i++) {
                Object a = actors[i];
                int distance = a == null || get(a, "type") != type ? 48 : Math.abs((get(a, "x") >> 8) - x);
                if (distance < nearest) {
                    nearest = distance;
                    found = a;
                }
            }
        }
        return found;
    }

    /** Waits for n play frames (not while time is frozen). */
    static void frames(int n) {
        // Counting play ticks rather than time means frozen time does not use up the wait. The
        // timeout allows 300 ms a frame plus 2 s.
        final int end = Phone.intOf("tickCount") + n;
        Phone.waitUntil(n + " frames", () -> Phone.intOf("tickCount") >= end, 300 * n + 2000);
    }

    /** Puts the player on the floor at world x, still, and lets the camera follow. */
    static void place(int x) {
        Object p = player();
        // Zeroing both speeds keeps an earlier jump or fall from carrying over. y 256 << 8 puts
        // the player's feet on the floor top.
        Phone.set(p, "speedX", 0);
        Phone.set(p, "speedY", 0);
        Phone.set(p, "y", 256 << 8);
        Phone.set(p, "x", x << 8);
        frames(8);
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, Phone.Check check) {
        Phone.waitUntil("input", () -> Phone.intOf("inputDelay") == 0, 5000);
        Object screen = Phone.screen();
        Phone.call(screen, "keyPressed", key);
        // The key is released even when the wait times out, so it never stays held into the next
        // step.
        try {
            Phone.waitUntil(what, check, 10000);
        } finally {
            Phone.call(screen, "keyReleased", key);
        }
        Phone.sleep(150);
    }

    /** Sword strokes at the guard until his death animation starts; his health after each hit. */
    static String strikeDown(Object guard) {
        Phone.waitUntil("the guard in reach", () -> Math.abs((get(guard, "x") >> 8) - px()) <= 20, 8000);
        StringBuffer healths = new StringBuffer();
        // This gives at most 15 strokes and stops once the guard's actionState is 9. Strokes that
        // leave his health unchanged add nothing, so "20 10 0 " lists only real hits.
        for (int i = 0; i < 15 && get(guard, "actionState") != 9; i++) {
            Phone.waitUntil("the player can strike", () -> get(player(), "actionState") == 1, 5000);
            int before = get(guard, "health");
            Phone.press(Phone.FIRE);
            if (get(guard, "health") != before) {
                healths.append(get(guard, "health")).append(' ');
            }
        }
        assertEquals(9, get(guard, "actionState"));
        return healths.toString();
    }

    @Test
    public void objectsUpToTheDoor() {
        play(false);
        Object p = player();
        Phone.waitUntil("the walking popup", () -> Phone.intOf("popupTextId") == 1, 3000);
        // The flask gives 25: 50 becomes 75.
        Phone.set(p, "health", 50); // hurt, so that the flask shows
        holdUntil(Phone.RIGHT, "the block", () -> px() >= 74); // over the health flask
        assertEquals(1, Phone.intOf("collectedCount"));
        assertEquals(75, health());
        assertNull(actor(PICKUP, 72));
        assertEquals(2, Phone.intOf("popupTextId"));
        // Jump at the block, hang from its edge, climb up and take the item on it.
        boolean[] hung = {false};
        // hung latches if actionState 27 shows at any poll. The climb ends standing (1) at y 224,
        // 32 units above the floor top.
        holdUntil(Phone.UP, "on the block", () -> {
            hung[0] |= get(p, "actionState") == 27;
            return get(p, "actionState") == 1 && get(p, "y") >> 8 == 224;
        });
        assertTrue(hung[0]);
        holdUntil(Phone.RIGHT, "the item", () -> itemSlot() == 0);
        assertEquals(1, items()[0]);
        assertEquals(99, Phone.intOf("hintId"));
        frames(2);
        assertEquals(-1, ((int[]) Phone.get("GameScreen", "lastSlotIcons"))[0]); // icon 1 animates in slot 0
        // A long jump (3) over the fire floor lands at the checkpoint.
        place(152);
        Phone.press('3');
        // spawnX has 8 fraction bits, so the checkpoint at 200 reads 200 << 8.
        Phone.waitUntil("the checkpoint", () -> Phone.intOf("spawnX") == 200 << 8, 3000);
        // Health unchanged at 75 shows the jump cleared the fire floor.
        assertEquals(75, health());
        assertEquals(1, get(actor(CHECKPOINT, 200), "actionState"));
        Object guard = actor(GUARD, 248);
        strikeDown(guard);
        Phone.waitUntil("the guard gone", () -> actor(GUARD, 248) == null, 6000);
        assertEquals(1, Phone.intOf("kills"));
        // The lever needing the item disarms the spikes; the lever after them opens the door.
        holdUntil(Phone.RIGHT, "at the first lever", () -> px() >= 240);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("spikes down", () -> get(actor(SPIKES, 296), "actionState") == 0, 3000);
        // Both spike actors, at 296 and at 312, go down from one lever, and the item is used up
        // (slot -1).
        assertEquals(0, get(actor(SPIKES, 312), "actionState"));
        assertEquals(-1, itemSlot());
        int before = health();
        holdUntil(Phone.RIGHT, "at the second lever", () -> px() >= 302);
        // Walking over the lowered spikes costs no health.
        assertEquals(before, health());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the door gone", () -> actor(DOOR, 360) == null, 3000);
        holdUntil(Phone.RIGHT, "through the doorway", () -> px() >= 370);
    }

    @Test
    public void objectsPastTheDoor() {
        play(false);
        Object p = player();
        place(344);
        for (int hits = 0; hits < 3; hits++) { // the door breaks after three sword hits
            Phone.waitUntil("the player can strike", () -> get(p, "actionState") == 1, 3000);
            Phone.press(Phone.FIRE);
        }
        Phone.waitUntil("the door broken", () -> actor(DOOR, 360) == null, 3000);
        boolean[] zone = {false};
        holdUntil(Phone.RIGHT, "the edge of the dip", () -> {
            // The zone latches if it is seen at any poll during the walk, because it may be left
            // before the edge is reached.
            zone[0] |= flag("freeCamera") && Phone.intOf("popupTextId") == 5; // camera and popup zone
            return px() >= 394;
        });
        assertTrue(zone[0]);
        Object pole = actor(POLE, 424);
        Phone.press('3'); // a long jump to the pole
        // While swinging, holdTarget is the pole and holdAnchor is the player. Both clear on the
        // leap.
        Phone.waitUntil("swinging", () -> Phone.get("Actor", "holdTarget") == pole, 3000);
        assertSame(p, Phone.get("Actor", "holdAnchor"));
        assertEquals(27, get(p, "actionState"));
        Phone.waitUntil("the camera back on the player", () -> !flag("freeCamera"), 3000);
        Phone.press(Phone.UP); // leap forward
        Phone.waitUntil("landed across the dip", () -> get(p, "actionState") == 1 && px() > 448, 3000);
        assertNull(Phone.get("Actor", "holdTarget"));
        assertEquals(7, Phone.intOf("popupTextId"));
        // Walking under the loose rock: it falls on him.
        Object rock = actor(ROCK, 504);
        holdUntil(Phone.RIGHT, "the rock falling", () -> get(rock, "actionState") != 1);
        Phone.waitUntil("the rock gone", () -> actor(ROCK, 504) == null, 3000);
        assertEquals(75, health());
        // Past the pit: the time power freezes the guard, the flask refills energy, the exit ends.
        place(586);
        assertEquals(6, Phone.intOf("popupTextId"));
        Object guard = actor(GUARD, 632);
        // The time power costs energy: attributes[5] reads 50 after it, and the energy flask then
        // adds 25 to give 75.
        Phone.press(Phone.POUND);
        assertTrue((Boolean) Phone.get("Actor", "timeFrozen"));
        assertEquals(50, ((int[]) Phone.get(p, "attributes"))[5]);
        // The array holds the guard's x at the start, the energy right after the flask, and the
        // guard's x at that moment. An unchanged x shows he was frozen.
        int[] seen = {get(guard, "x"), 0, 0};
        holdUntil(Phone.RIGHT, "the exit", () -> {
            if (seen[1] == 0 && Phone.intOf("collectedCount") == 1) { // the energy flask
                seen[1] = ((int[]) Phone.get(p, "attributes"))[5];
                seen[2] = get(guard, "x");
            }
            return Phone.intOf("state") == 18;
        });
        assertEquals(75, seen[1]);
        assertEquals(seen[0], seen[2]); // he stood still
    }

    @Test
    public void levelCompleteResultsUnlockAndPortal() throws Exception {
        play(false);
        assertEquals(0, (Integer) Phone.get("Actor", "secretFlags") & 2);
        place(646);
        // Because of -1 here, the wait below sees only the new score once it turns non-negative.
        Phone.set("GameScreen", "roundScore", -1); // the results screen sets it
        holdUntil(Phone.RIGHT, "the exit", () -> Phone.intOf("state") == 18);
        assertEquals(2, (Integer) Phone.get("Actor", "secretFlags") & 2); // level 8 unlocked
        int pages = 0;
        // This allows at most 6 presses. The level-complete scene has 4 pages, cutsceneFrame 0..3,
        // one per FIRE.
        for (; pages < 6 && Phone.intOf("state") == 18; pages++) {
            assertEquals(pages, Phone.intOf("cutsceneFrame"));
            Phone.press(Phone.FIRE);
        }
        assertEquals(4, pages);
        Phone.waitUntil("the results", () -> Phone.intOf("roundScore") >= 0, 3000);
        assertEquals(19, Phone.intOf("state"));
        int score = Phone.intOf("roundScore");
        // With nothing collected or killed the score is 1000 less the whole seconds: playTime 250
        // gives 975.
        assertEquals(1000 - Phone.intOf("playTime") / 10, score); // nothing collected or killed
        assertTrue(flag("isNewBest"));
        assertEquals(score, ((int[]) Phone.get("GameScreen", "bestScores"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(8, 5000); // secret level 8 unlocked
        assertEquals(8, Phone.intOf("rangeStart"));
        assertEquals(8, Phone.intOf("rangeEnd"));
        Phone.waitUntil("level 8 shown available", () -> flag("levelAvailable"), 3000);
        Phone.press(Phone.FIRE); // only the right soft key goes on
        assertEquals(8, Phone.intOf("state"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(24, 3000);
        assertEquals(2, Phone.intOf("unlockMask") & 2);
        // The record (read by the high scores table at the next start) keeps score and unlock.
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        RecordStore store = stores.openRecordStore(stores.listRecordStores()[0], false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // The score is stored little-endian in bytes 24..27. The top byte is left unmasked so that
        // its sign carries into the int.
        assertEquals(score, record[24] & 0xFF | (record[25] & 0xFF) << 8 | (record[26] & 0xFF) << 16 | record[27] << 24);
        assertEquals(2, record[3] & 2); // secretFlags
    }

    @Test
    public void guardBlowsBlockingAndDeath() {
        play(false);
        Object p = player();
        Object guard = actor(GUARD, 248);
        place(228);
        Phone.waitUntil("a blow", () -> health() < 100, 5000);
        // An unblocked blow costs 15 (100 to 85). A blocked one plays animation 12 and costs
        // nothing; a blow from behind takes 85 to 70.
        assertEquals(85, health());
        // Crouching facing him blocks his blows.
        holdUntil(Phone.DOWN, "a blocked blow", () -> get(p, "animationId") == 12);
        assertEquals(85, health());
        // Crouching with his back to the guard does not.
        Phone.waitUntil("standing", () -> get(p, "actionState") == 1, 5000);
        Phone.press(Phone.LEFT);
        boolean[] crouched = {false};
        holdUntil(Phone.DOWN, "a blow from behind", () -> {
            if (health() < 85) {
                return true;
            }
            crouched[0] = (get(p, "flags") & 0x20001) == 0x20001; // crouching, facing left
            return false;
        });
        assertTrue(crouched[0]);
        assertEquals(70, health());
        // Three sword hits: 20, 10, then the death animation plays before he counts and goes.
        Phone.waitUntil("the player can turn", () -> get(p, "actionState") == 1, 5000);
        Phone.press(Phone.RIGHT);
        assertEquals("20 10 0 ", strikeDown(guard));
        // The guard is counted in kills only once he is removed, at least 25 ticks after his last
        // hit. The removal leaves hint 98 and does not touch the player's health.
        int fell = Phone.intOf("tickCount");
        assertEquals(4, get(guard, "animationId"));
        assertEquals(0, Phone.intOf("kills"));
        int hurt = health();
        Phone.waitUntil("the guard gone", () -> actor(GUARD, 248) == null, 8000);
        assertTrue("death animation shown", Phone.intOf("tickCount") - fell >= 25);
        assertEquals(1, Phone.intOf("kills"));
        assertEquals(98, Phone.intOf("hintId"));
        assertEquals(hurt, health());
    }

    @Test
    public void leversAndTriggerIds() {
        play(false);
        Object spikes = actor(SPIKES, 296), lamp = actor(DECORATION, 304), door = actor(DOOR, 360);
        Object lever = actor(LEVER, 264);
        // An event 100..199 reaches only the actors with that trigger id.
        Phone.call("GameScreen", "handleEvent", 101, 0);
        assertEquals(0, get(spikes, "actionState"));
        assertEquals(0, get(actor(SPIKES, 312), "actionState"));
        assertEquals(0, get(lamp, "actionState"));
        assertEquals(1, get(door, "actionState"));
        Phone.call("GameScreen", "handleEvent", 101, 1);
        assertEquals(1, get(spikes, "actionState"));
        assertEquals(1, get(lamp, "actionState"));
        // The lever needing item 1 does nothing without it.
        Object guard = actor(GUARD, 248);
        Phone.set(guard, "flags", get(guard, "flags") | 0x800000); // held still
        place(250);
        assertEquals(-1, itemSlot());
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the stroke over", () -> get(player(), "actionState") == 1, 3000);
        assertEquals(1, get(lever, "actionState"));
        assertEquals(1, get(spikes, "actionState"));
        // With it (and another item after it) the lever works once and takes only that item.
        items()[0] = 1;
        items()[1] = 2;
        Phone.set("Actor", "lastItemSlot", 1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("spikes down", () -> get(spikes, "actionState") == 0, 3000);
        assertEquals(0, get(lamp, "actionState"));
        assertEquals(0, get(lever, "actionState"));
        assertEquals(0, itemSlot());
        assertEquals(2, items()[0]);
        assertEquals(1, get(door, "actionState"));
        // Event 102 only opens the door. The spikes, answering 101, stay down.
        Phone.call("GameScreen", "handleEvent", 102, 1);
        assertEquals(0, get(spikes, "actionState"));
        Phone.waitUntil("the door gone", () -> actor(DOOR, 360) == null, 3000);
    }

    @Test
    public void continueRestoresTheCheckpointSnapshot() {
        play(false);
        place(228);
        strikeDown(actor(GUARD, 248)); // before the second checkpoint
        Phone.waitUntil("the guard gone", () -> actor(GUARD, 248) == null, 8000);
        place(386); // past the door, still closed, at the checkpoint that replays event 102
        Phone.waitUntil("the second checkpoint", () -> Phone.intOf("spawnX") == 392 << 8, 3000);
        // The checkpoint keeps event 102 to replay on continue, while the door itself is still
        // standing.
        assertEquals(102, Phone.intOf("spawnEventCode"));
        assertNotNull(actor(DOOR, 360));
        place(610);
        strikeDown(actor(GUARD, 632)); // after it
        Phone.waitUntil("the guard gone", () -> actor(GUARD, 632) == null, 8000);
        place(552);
        holdUntil(Phone.RIGHT, "a fall into the pit", () -> get(player(), "actionState") == 9);
        Phone.waitUntil("the death screen", () -> Phone.intOf("deathState") == 1, 5000);
        // Continue goes to the play prompt (23), and SOFT_LEFT starts play again.
        Phone.press(Phone.SOFT_LEFT); // continue
        Phone.waitState(23, 3000);
        Phone.press(Phone.SOFT_LEFT); // play
        Phone.waitState(16, 5000);
        assertEquals(1, Phone.intOf("continueCount"));
        // The snapshot is the one from the second checkpoint. The first guard, killed before it,
        // stays gone; the second comes back with 30 health.
        assertEquals(392, px());
        assertNull(actor(GUARD, 248));
        assertEquals(30, get(actor(GUARD, 632), "health")); // back, as at the checkpoint
        Phone.waitUntil("the door opened by the replayed event", () -> actor(DOOR, 360) == null, 3000);
    }

    @Test
    public void resultsScoreFollowsTheFormula() {
        play(true);
        // Score = 1000 + 50 per item + 100 per kill - seconds - 500 per continue. With 3, 2, 1 and
        // 12 seconds that gives 1000 + 150 + 200 - 12 - 500 = 838.
        Phone.set("GameScreen", "collectedCount", 3);
        Phone.set("GameScreen", "kills", 2);
        Phone.set("GameScreen", "continueCount", 1);
        ((int[]) Phone.get("GameScreen", "bestScores"))[0] = 100000;
        Phone.set("GameScreen", "roundScore", -1);
        frames(15); // some play time
        Phone.press(Phone.STAR); // cheat: level complete
        Phone.waitState(18, 3000);
        for (int i = 0; i < 6 && Phone.intOf("state") == 18; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitUntil("the results", () -> Phone.intOf("roundScore") >= 0, 3000);
        int seconds = Phone.intOf("playTime") / 10;
        assertTrue(seconds > 0);
        assertEquals(1000 + 50 * 3 + 100 * 2 - seconds - 500 * 1, Phone.intOf("roundScore"));
        assertFalse(flag("isNewBest"));
        assertEquals(100000, ((int[]) Phone.get("GameScreen", "bestScores"))[0]);
        Phone.press(Phone.FIRE); // level 8 was open already (cheat): no unlock screen
        Phone.waitState(24, 3000);
    }
}
