import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Moving, pause and death on level 0, then the player's rules under them:
 * walls and floors, falls, hanging and climbing, control taken by a script. Positions are world
 * units (map pixels * 4/5); the floor top is y 256, the ledge block spans x 80..128 with its top
 * at y 224, the checkpoint stands at x 200, the pit is the shaft at x 560..576.
 */
public class PlayTest {
    @After
    public void end() {
        // Some tests end with the game's own exit, and stopping a MIDlet that has already ended
        // would wait 20 s and fail.
        if (Phone.midlet != null && MIDletBridge.getMIDletContext(Phone.midlet) != null) {
            Phone.stop();
        }
    }

    static Object player() {
        // Read again on every call, since a restart or a level load can replace the player object.
        return Phone.get("GameScreen", "player");
    }

    static int x() {
        // Positions are fixed point with 8 fraction bits. For example, floor y 256 is 256 << 8 =
        // 65536.
        return Phone.intOf(player(), "x");
    }

    static int y() {
        return Phone.intOf(player(), "y");
    }

    static int action() {
        return Phone.intOf(player(), "actionState");
    }

    static int flags() {
        return Phone.intOf(player(), "flags");
    }

    static boolean scriptRunning() {
        return ((Boolean) Phone.get("GameScreen", "scriptRunning")).booleanValue();
    }

    static Object puppet() {
        Object[] puppets = (Object[]) Phone.get("GameScreen", "scriptActors");
        // Actor 0 stands in for the player. The array is null when no scene has set it.
        return puppets == null ? null : puppets[0];
    }

    /** Waits for a condition written as a check. */
    static void waitFor(String what, Phone.Check check) {
        Phone.waitUntil(what, check, 10000);
    }

    /** Waits until the player stands at world units x, y (x < 0: anywhere). */
    static void waitStanding(final int ux, final int uy) {
        waitFor("the player standing at " + ux + ", " + uy, new Phone.Check() {
            public boolean ok() {
                // Positions must match exactly in fixed point, so a player off by less than one
                // unit does not count as standing there.
                return action() == 1 && y() == uy << 8 && (ux < 0 || x() == ux << 8);
            }
        });
    }

    /** Holds a key down until the check holds. */
    static void holdUntil(int key, String what, Phone.Check check) {
        // Unlike Phone.hold, the key is held for as long as the check needs. The release in
        // finally keeps a time-out from leaving the key down for later steps.
        Phone.waitUntil("the game takes input", new Phone.Check() {
            public boolean ok() {
                return Phone.intOf("inputDelay") == 0;
            }
        }, 5000);
        Phone.call(Phone.screen(), "keyPressed", Integer.valueOf(key));
        try {
            waitFor(what, check);
        } finally {
            Phone.call(Phone.screen(), "keyReleased", Integer.valueOf(key));
            Phone.sleep(150);
        }
    }

    /** Puts the player at world units x, y (again if a frame running meanwhile undid it). */
    static void put(int ux, int uy) {
        // The first pass always writes. The write is repeated, up to 5 times, while x is more than
        // 4 units (1024 = 4 << 8) off, because a frame may have written back the old position.
        // Only x is checked.
        for (int i = 0; i < 5 && (i == 0 || Math.abs(x() - (ux << 8)) > 1024); i++) {
            Phone.set(player(), "y", Integer.valueOf(uy << 8));
            Phone.set(player(), "x", Integer.valueOf(ux << 8));
            Phone.sleep(150);
        }
    }

    /** From the main menu: Play, the start screen's Play, a key on the loading screen. */
    static void startLevel() {
        // Item 2 is Play. Then state 23 is the start screen, 15 the loading screen and 16 the
        // level.
        Phone.choose(2);
        Phone.waitState(23, 3000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15, 3000);
        Phone.press(Phone.FIRE); // "press any key"
        Phone.waitState(16, 10000);
        // Waiting for the scene's actor makes sure the skip that follows has a scene to skip.
        waitFor("the opening scene's hero", new Phone.Check() {
            public boolean ok() {
                return scriptRunning() && puppet() != null;
            }
        });
    }

    /** Starts level 0 from the phone's start and skips the opening scene. */
    static void play() {
        Phone.toMainMenu();
        startLevel();
        // The right soft key skips the scene here. During play the same key opens the pause menu.
        Phone.press(Phone.SOFT_RIGHT); // skip
        waitFor("the scene to end", new Phone.Check() {
            public boolean ok() {
                return !scriptRunning();
            }
        });
        waitStanding(-1, 256);
    }

    /** Opens the pause menu with the right soft key. */
    static void pause() {
        Phone.press(Phone.SOFT_RIGHT);
        pauseMenuShown();
    }

    static void pauseMenuShown() {
        Phone.waitUntil("the pause menu", new Phone.Check() {
            public boolean ok() {
                // The pause menu is menu 4 shown in state 17.
                return Phone.intOf("state") == 17 && Phone.intOf("currentMenu") == 4;
            }
        }, 3000);
    }

    /** Touches the checkpoint (x 200), then steps off it to the left. */
    static void touchCheckpoint() {
        put(200, 256);
        waitFor("the save point", new Phone.Check() {
            public boolean ok() {
                return Phone.intOf("spawnX") == 200 << 8;
            }
        });
        // Stepping off the checkpoint means a later return to x 200 must come from the restart,
        // not from standing still.
        holdUntil(Phone.LEFT, "a step to the left", new Phone.Check() {
            public boolean ok() {
                return x() < 195 << 8;
            }
        });
    }

    /** Walks from the pit's edge into it and waits for the death screen. */
    static void dieInThePit() {
        // 545 is just left of the shaft, which starts at 560.
        put(545, 256);
        holdUntil(Phone.RIGHT, "the fall into the pit", new Phone.Check() {
            public boolean ok() {
                return action() == 9;
            }
        });
        Phone.waitUntil("the death screen", new Phone.Check() {
            public boolean ok() {
                return Phone.intOf("deathState") == 1;
            }
        }, 15000);
        // The death screen shows while the level state 16 stays set.
        assertEquals(16, Phone.intOf("state"));
    }

    @Test
    public void walkJumpGrabTheLedgeAndClimbOnTop() {
        play();
        final int start = x();
        holdUntil(Phone.RIGHT, "the walk to the ledge block", new Phone.Check() {
            public boolean ok() {
                return x() >= 75 << 8;
            }
        });
        assertTrue(x() > start);
        // The block's side is at 80, so the player's x stops a few units short of it.
        assertTrue(x() < 76 << 8); // stopped by the block
        assertEquals(256 << 8, y());
        final boolean[] hung = new boolean[1];
        Phone.press(Phone.UP);
        waitFor("hanging from the ledge", new Phone.Check() {
            public boolean ok() {
                // The |= latches the first time the hang is seen, since the hang can turn into a
                // climb between two polls.
                return hung[0] |= action() == 27 && (flags() & 0x80000) != 0;
            }
        });
        holdUntil(Phone.UP, "standing on the ledge", new Phone.Check() {
            public boolean ok() {
                return action() == 1 && y() == 224 << 8;
            }
        });
        // The ledge top in map pixels, 280, gives 280 * 4 / 5 = 224 world units.
        assertEquals(280 * 4 / 5 << 8, y());
        assertTrue(x() > 80 << 8 && x() < 128 << 8);
        // Bit 0x80000 marks hanging and must be cleared once the player stands.
        assertEquals(0, flags() & 0x80000);
    }

    @Test
    public void pauseResumeHideOptionsHelpRestartLevelAndQuit() {
        play();
        holdUntil(Phone.RIGHT, "a few steps", new Phone.Check() {
            public boolean ok() {
                return x() > 60 << 8;
            }
        });
        pause();
        Phone.choose(23); // resume
        Phone.waitState(16, 3000);
        // Hiding and showing the canvas must bring up the pause menu instead of letting play go
        // on.
        Phone.call(Phone.screen(), "hideNotify"); // a call comes in
        Phone.call(Phone.screen(), "showNotify");
        pauseMenuShown(); // play does not go on by itself
        int paused = x();
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(paused, x());
        Phone.press(Phone.SOFT_LEFT); // back
        Phone.waitState(16, 3000);
        pause();
        Phone.choose(3);
        assertEquals(2, Phone.intOf("currentMenu")); // options
        Phone.press(Phone.SOFT_LEFT);
        pauseMenuShown();
        Phone.choose(21);
        Phone.waitState(9, 3000); // help pages
        Phone.press(Phone.SOFT_LEFT);
        pauseMenuShown();
        Phone.choose(25); // restart the level: a message, then back where Play started it
        // Read right after the choice, while the message is still showing.
        assertEquals(Phone.call("GameScreen", "getText", 1, 84), Phone.get("GameScreen", "messageText"));
        Phone.waitMenu(0, 5000);
        startLevel();
        assertEquals(40 << 8, x()); // from the level's start, with its opening scene
        assertEquals(256 << 8, y());
        Phone.press(Phone.SOFT_RIGHT);
        waitStanding(-1, 256);
        pause();
        Phone.choose(7); // quit: asks, "no" first
        assertEquals(5, Phone.intOf("currentMenu"));
        // The cursor starts on "no", so UP moves it to "yes".
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(24, 3000); // the portal screen
    }

    @Test
    public void pauseRestartFromTheCheckpoint() {
        play();
        touchCheckpoint();
        pause();
        // Item 24 restarts from the checkpoint. Full health and no opening scene are expected.
        Phone.choose(24);
        Phone.waitState(16, 3000);
        waitStanding(200, 256);
        assertFalse(scriptRunning());
        assertEquals(100, Phone.intOf(player(), "health"));
    }

    @Test
    public void deathThenContinueRestartsAtTheCheckpoint() {
        play();
        touchCheckpoint();
        dieInThePit();
        Phone.press(Phone.SOFT_LEFT); // continue
        Phone.waitState(23, 3000);
        Phone.press(Phone.SOFT_LEFT); // play
        Phone.waitState(16, 3000);
        // One continue has been used.
        assertEquals(1, Phone.intOf("continueCount"));
        waitStanding(200, 256);
        assertEquals(100, Phone.intOf(player(), "health"));
        assertEquals(0, Phone.intOf("deathState"));
        assertFalse(scriptRunning());
    }

    @Test
    public void deathThenQuitShowsThePortalScreen() {
        play();
        dieInThePit();
        Phone.press(Phone.SOFT_RIGHT); // quit
        Phone.waitState(24, 3000);
        // Phone answers the request with false, so the game keeps running after the link is asked
        // for.
        String link = Phone.linkOpenedBy(Phone.SOFT_LEFT); // get it
        assertEquals("http://games.carrier.example", link);
        Phone.press(Phone.SOFT_RIGHT); // exit
        // The game ends itself here, so the clean-up after the test finds no context and does not
        // stop it.
        Phone.waitUntil("the MIDlet ends", new Phone.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(Phone.midlet) == null;
            }
        }, 5000);
    }

    @Test
    public void wallsAndFloorsStopThePlayer() {
        play();
        final int[] lowest = {0};
        holdUntil(Phone.LEFT, "the map's left wall", new Phone.Check() {
            public boolean ok() {
                return x() < 22 << 8;
            }
        });
        Phone.hold(Phone.LEFT, 500); // pushing on
        assertTrue(x() >= 21 << 8); // col 0 is wall: the body's left side stays at 16
        assertEquals(256 << 8, y()); // on the floor all along
        holdUntil(Phone.RIGHT, "the ledge block", new Phone.Check() {
            public boolean ok() {
                // y grows downward, so the largest y seen is the lowest point. It must stay the
                // floor's 256, with no dip along the walk.
                lowest[0] = Math.max(lowest[0], y());
                return x() >= 75 << 8;
            }
        });
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(x() < 76 << 8); // the block's side is at 80
        assertEquals(256 << 8, lowest[0]);
        // x 104 lies within the block's 80..128, and y 180 is above its top at 224.
        put(104, 180); // over the block: lands on its top
        waitStanding(104, 224);
        put(40, 200); // in the air: lands on the floor
        waitStanding(40, 256);
        assertEquals(100, Phone.intOf(player(), "health"));
    }

    @Test
    public void longFallsHurtAndBelowTheMapKills() {
        play();
        // The drops are 216 to 256 (40 units), then 146 to 256 (110 units). The last position, 20
        // * 16 + 8 = 328, is below the map.
        put(40, 216); // 40 units: no harm
        waitStanding(40, 256);
        assertEquals(100, Phone.intOf(player(), "health"));
        put(40, 146); // 110 units: hurts, not to death
        waitStanding(40, 256);
        int health = Phone.intOf(player(), "health");
        // Below 70 means the 110-unit fall took more than 30 of the 100 health.
        assertTrue("health " + health, health > 0 && health < 70);
        put(40, 20 * 16 + 8); // below the map
        Phone.waitUntil("the death screen", new Phone.Check() {
            public boolean ok() {
                return action() == 9 && Phone.intOf("deathState") == 1;
            }
        }, 15000);
        assertEquals(0, Phone.intOf(player(), "health"));
    }

    @Test
    public void hangFacingLeftDownLetsGoUpClimbs() {
        play();
        // 140 is right of the block's right side at 128.
        put(140, 256); // right of the block
        holdUntil(Phone.LEFT, "the block's right side", new Phone.Check() {
            public boolean ok() {
                return x() <= 134 << 8;
            }
        });
        Phone.press(Phone.UP);
        waitFor("hanging", new Phone.Check() {
            public boolean ok() {
                return action() == 27;
            }
        });
        assertEquals(133 << 8, x());
        assertTrue((flags() & 0x80001) == 0x80001); // hanging, facing left
        Phone.press(Phone.DOWN);
        waitStanding(133, 256);
        assertEquals(0, flags() & 0x80000);
        assertEquals(100, Phone.intOf(player(), "health"));
        waitFor("the grab pause", new Phone.Check() {
            public boolean ok() {
                // A new UP is taken as a grab only after attributes[13] has counted down to 0.
                return ((int[]) Phone.get(player(), "attributes"))[13] == 0;
            }
        });
        Phone.press(Phone.UP);
        waitFor("hanging again", new Phone.Check() {
            public boolean ok() {
                // The climb may already have begun (action 7) by the time the state is polled.
                return action() == 27 || action() == 7;
            }
        });
        holdUntil(Phone.UP, "climbing on top", new Phone.Check() {
            public boolean ok() {
                return action() == 1;
            }
        });
        assertEquals(121 << 8, x());
        assertEquals(224 << 8, y());
    }

    @Test
    public void aScriptTakesControlAndGivesItBack() {
        Phone.toMainMenu();
        startLevel(); // the opening scene runs
        // Bit 0x20000000 marks the player as driven by the script.
        assertTrue((flags() & 0x20000000) != 0);
        // Keys pressed during the scene must neither move the player nor end the scene.
        Phone.hold(Phone.RIGHT, 500);
        Phone.press(Phone.UP);
        assertTrue(scriptRunning());
        assertEquals(40 << 8, x());
        assertEquals(256 << 8, y());
        Object hero = puppet(); // puppet 0 stands in for the player
        Phone.set(hero, "x", Integer.valueOf(60 << 8));
        // Bit 1 is the facing bit. stopScript must copy the puppet's position and facing to the
        // player.
        Phone.set(hero, "flags", Integer.valueOf(Phone.intOf(hero, "flags") | 1));
        Phone.call("GameScreen", "stopScript");
        assertFalse(scriptRunning());
        assertEquals(0, flags() & 0x20000000);
        assertEquals(60 << 8, x());
        assertEquals(1, flags() & 1); // facing as the puppet did
        waitStanding(60, 256);
        holdUntil(Phone.RIGHT, "control back", new Phone.Check() {
            public boolean ok() {
                return x() > 64 << 8;
            }
        });
    }
}
