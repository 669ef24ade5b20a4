/*
 * Runs the whole game on one canvas. A thread started by the constructor plays the intro and loads
 * assets, then calls repaint and serviceRepaints about eleven times a second, and paint dispatches
 * on the static state value to one handler per screen. Nearly all data is static and shared: menus
 * save state, menu and cursor on a small stack, and screens cache their backgrounds in the
 * off-screen mapImage, which gameplay also uses as a wrapping tile buffer, so starting or resuming
 * play sets mapDirty to rebuild the map. Levels come from packed resource tables: loadLevel
 * expands the tile layers and bakes lit tile images, loadLevelActors builds actors from placement
 * records, and a small bytecode interpreter plays script sections for cutscenes and intros. Key
 * events only set bit flags that paint turns into newly pressed keys, and settings, unlocks and
 * scores persist in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every member is static, so one instance is expected; the constructor starts the game
 * thread and makes itself the current display.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Image read from a PNG resource in loadGameAssets and drawn at the top of the start and
     * portal screens; stays null if the resource cannot be read.
     */
    public static Image logoImage;
    /**
     * Shared generator for the intro bars, rain, sparks and fireflies; Math.abs(nextInt() % n)
     * yields 0..n-1.
     */
    public static Random random = new Random();
    /**
     * Shown until loadGameAssets replaces it with the application's version property; runCredits
     * appends it to credits entry 2.
     */
    public static String appVersion = "x.x.x";
    /**
     * Application property queried for appVersion.
     */
    private static String versionKey = "MIDlet-Version";
    /**
     * Record store holding the single save record written and read by persistGameData.
     */
    private static String recordStoreName = "POPWW_DEMO";
    /**
     * Credits text pages.
     */
    private static String[] creditsTexts = {"© 2004 Studio Nine.\nAll Rights Reserved.\nStudio Nine\nand the Studio Nine logo\nare trademarks of Studio Nine\nin the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Crestline Media\nin the US\nand/or other countries.",
            "Prince Of Persia\nWarrior Within\n\nAlso available on\nPC,\nPS2,\nXbox\nand\nGameCube.",
            "www.game-info.example"};
    /**
     * Screen state that paint switches on; 0 makes the run loop end and the app exit. Handlers
     * change it directly or through pushState and popState.
     */
    public static int state;
    /**
     * State restored when a message screen (20 or 21) closes.
     */
    public static int messageReturnState;
    /**
     * Per-screen frame counter. Most handlers build their cached background when it reaches 1, so
     * setting it to 0 forces a rebuild; the cutscene and results screens start it at -1 so their
     * first frame sees 0.
     */
    public static int frameCount = 0;
    /**
     * Set by requestDisplayRestore; restoreDisplay then makes this canvas current again before
     * repainting.
     */
    public static boolean displayPending = false;
    /**
     * True between hideNotify and showNotify; the run loop skips frames and paint returns early
     * while set.
     */
    public static boolean hidden = false;
    /**
     * Reentrancy guard: a paint arriving while another is in progress returns at once.
     */
    public static boolean painting = false;
    /**
     * Intro logo sprite, released once the intro animation ends.
     */
    public static Sprite logoSprite;
    /**
     * Sprite shown on the last credits page.
     */
    public static Sprite creditsSprite;
    /**
     * Loaded in loadIntro from the same resource as fontSprite.
     */
    public static Sprite hudSprite;
    /**
     * Bitmap font used for nearly all text. Its palette field picks the colour of the next draw,
     * so callers set it before each text call and later code must not rely on the value left
     * behind.
     */
    public static Sprite fontSprite;
    /**
     * Eight slots: 0-4 are the title art for each language (each given a darker second palette), 5
     * draws the in-game HUD panels, 6 the border frames. Slot 7 is loaded only to draw the end and
     * cutscene pictures and is cleared right after.
     */
    public static Sprite[] sceneSprites;
    /**
     * Map sprites: 0 = skin, 1 = tiles, 2 = light map.
     */
    public static Sprite[] mapSprites;
    /**
     * Eighteen sprites from /s2 whose frames are cached as images; slot 9 supplies item icons and
     * page arrows, slot 15 the animated item icon, and slot 0 carries nine palettes.
     */
    public static Sprite[] uiSprites;
    /**
     * Camera actor; x and y hold the negated view origin in 24.8 world units, so they stay between
     * a negative map limit and 0.
     */
    public static Actor camera;
    /**
     * Player actor, created once in loadGameAssets and registered again by every level load.
     */
    public static Actor player;
    /**
     * Key flags that must be pressed in this order on menu 0 or 4, each within two seconds of the
     * previous one; by mapKeyToFlag they are star, pound, 1 and 3.
     */
    private static int[] cheatMasks = {0x40000, 0x80000, 0x2, 0x8};
    /**
     * Position reached so far in cheatMasks.
     */
    private static int cheatIndex = 0;
    /**
     * Time of the last accepted key in the sequence, or of the last reset.
     */
    private static long cheatTime = 0L;
    /**
     * When set, all levels count as unlocked, the star key finishes a level or round and key 7
     * refills health and energy.
     */
    private static boolean cheatMode = false;
    /**
     * 0 while playing, 1 once the player's death animation has finished, 2 when the timed-mode
     * clock has run out.
     */
    public static int deathState = 0;
    /**
     * Frame period multiplier: each run loop frame lasts at least tickSpeed*1000/11 ms, about 90
     * ms at 1.
     */
    public static int tickSpeed = 1;
    /**
     * Actor the camera follows instead of the player; null means the player.
     */
    public static Actor cameraTarget = null;
    /**
     * Third option toggle (action 16); saved with the settings, and turning it off also clears the
     * popup text.
     */
    public static boolean musicOn = true;
    /**
     * Screen redraw request bits. Most handlers treat any nonzero value as redraw everything,
     * while the loading bar, message screen and script overlay use bits 1 and 2 separately; -1
     * requests all.
     */
    public static int redrawFlags = -1;
    /**
     * Menu definitions: element 0 is the title text ID (45 means none), elements 1..length-3 are
     * items and the last two are the left and right soft key actions. Each value is both a text ID
     * and an action code; bit 0x10000 makes an item unselectable and 0x20000 hides it. Menu 1, {2,
     * 9, 8, 32, 33}, has title 2, items 9 and 8, and soft keys 32 and 33.
     */
    public static int[][] menuTable = {{45, 1, 2, 3, 18, 4, 5, 6, 7, 45, 33},
            {
                    2, 9, 8, 32, 33},
            {
                    3, 12, 14, 16, 32, 33},
            {
                    5, 19, 20, 21, 32, 33},
            {
                    45, 23, 3, 21, 24, 25, 7, 32, 33},
            {
                    26, 27, 28, 32, 33},
            {
                    29, 30, 31, 45, 33},
            {
                    39, 40, 42, 41, 43, 44, 32, 33}};
    /**
     * Address handed to platformRequest by the portal screen and menu action 1; the constructor
     * fills it.
     */
    public static String vendorUrl = null;
    /**
     * Path of the open resource table; readResource reopens it to stream entries when data was not
     * preloaded.
     */
    public static String resourcePath;
    /**
     * Number of offsets in the open table. The last offset only marks where the previous entry
     * ends, so valid entry IDs are 0..resourceCount-2.
     */
    public static int resourceCount;
    /**
     * Resource table: data offsets.
     */
    public static int[] resourceOffsets;
    /**
     * Loaded resource data indexed by resource ID.
     */
    public static byte[][] resourceData;
    /**
     * Music on; its saved value only picks the startup prompt's cursor and it stays false until
     * the player answers.
     */
    public static boolean soundOn = false;
    /**
     * Vibration on; playSound(-1) does nothing while false.
     */
    public static boolean vibrationOn = true;
    /**
     * Five in-memory MIDI tracks from /d2 entries 22-26; each is rewound before a player reads it,
     * so tracks can be replayed.
     */
    public static ByteArrayInputStream[] musicStreams;
    /**
     * Player for the track now playing; closed and cleared by stopSound before a new one is
     * created.
     */
    public static Player currentPlayer;
    /**
     * Time of the last vibration; the next one is allowed only after 500 ms.
     */
    public static long lastVibrateTime = 0L;
    /**
     * playSound creates every player with index 2, the MIDI type.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    /**
     * Gameplay ticks, advanced only while time is not frozen; saved and restored with the save
     * point and used to animate item icons.
     */
    public static int tickCount;
    /**
     * Last frame timestamp (ms).
     */
    public static long lastFrameTime;
    /**
     * Cleared at the start of each run loop frame and by resetTransientState.
     */
    public static boolean timerReset;
    /**
     * Graphics of the paint call in progress; set at the start of paint and nulled at its end, so
     * helpers that draw through it only work inside paint.
     */
    public static Graphics screenGraphics;
    /**
     * Intro animation step; the intro ends when this reaches 118.
     */
    public static int introStep = -1;
    /**
     * Colour of each of the eight intro bands, darkest first.
     */
    public static int[] bandColors = {0x333300, 0x663300, 0xcc6600, 0xff6633, 0xffffff, 0xffffff,
            0xffffff, 0xffffff};
    /**
     * Left and right insets for 8 bands of 20 lines each, 320 values, filled by
     * initBackgroundBars.
     */
    public static int[] barInsets = new int[320];
    /**
     * Language menu row, 0-4; drawLanguageMenu copies it into Settings.language every frame.
     */
    public static int menuSelection = 0;
    /**
     * Row of the previous frame, used to detect a change.
     */
    public static int prevMenuSelection = 0;
    /**
     * Asset loading step, -1 when not loading; tickProgress only counts and repaints while it is 0
     * or more, and drawLoadingBar maps 47 steps to a full bar.
     */
    public static int loadProgress = -1;
    /**
     * Dots already painted in the loading bar, so only newly reached dots are filled.
     */
    public static int progressFilled = 0;
    /**
     * Saved states for pushState; stateStack, menuStack and cursorStack are parallel stacks of
     * depth 8 indexed by stackTop.
     */
    public static int[] stateStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] cursorStack = new int[8];
    /**
     * Index of the top saved entry, -1 when the stack is empty.
     */
    public static int stackTop = -1;
    /**
     * Current menu index.
     */
    public static int currentMenu;
    /**
     * Index into currentMenuItems of the highlighted item; openMenu and handleMenuInput keep it in
     * 1..length-3 on a visible, selectable item.
     */
    public static int cursorIndex;
    /**
     * The menuTable row of currentMenu.
     */
    public static int[] currentMenuItems;
    /**
     * Number of visible items in menu.
     */
    public static int visibleItemCount;
    /**
     * Visible items without the unselectable bit; while 0 the cursor is neither drawn nor moved
     * and fire does nothing.
     */
    public static int selectableItemCount;
    /**
     * Drives every blinking highlight: palette 9 for four ticks, then palette 10 for four.
     */
    public static int blinkTick = 0;
    /**
     * Inclusive range of pages or levels the browsers wrap through; equal bounds mean a single
     * level shown after an unlock.
     */
    public static int rangeStart = 0;
    public static int rangeEnd = 1;
    /**
     * Current page: the credits page during the intro, the level in the intro browser, the page in
     * level select.
     */
    public static int levelIndex;
    /**
     * False when the browsed secret level is still locked; its script actors are then not drawn.
     */
    private static boolean levelAvailable;
    /**
     * Vertical offset of each credits line (-1 = not drawn).
     */
    public static int[] creditsLineY;
    /**
     * Credits scroll length in pixels; the scroll starts over at 0 when reached.
     */
    public static int scrollLength;
    /**
     * Credits scroll position in pixels.
     */
    public static int scrollPos;
    /**
     * Source row rendered last, -1 to force the next row to render.
     */
    public static int lastScrollRow;
    /**
     * Slot, 0-23, of the 24-row credits ring buffer that received the newest row.
     */
    public static int scrollRow;
    /**
     * Credits speed in 8.8 fixed point pixels per frame: 512 is 2 px, 2048 is 8 px.
     */
    public static int scrollSpeed;
    /**
     * Number of story levels playable, clamped to 1-10 by persistGameData; levels
     * 0..unlockedLevels-1 can be chosen.
     */
    public static int unlockedLevels = 1;
    /**
     * Story level chosen or being played, 0-9; it also picks the music, cutscene, secret unlock
     * and weather effects.
     */
    public static int selectedLevel = 0;
    /**
     * Index of the last level group holding an unlocked level.
     */
    public static int groupCount;
    /**
     * Group of three levels: group g holds levels 3g to 3g+2.
     */
    public static int selectedGroup;
    /**
     * Play ticks in the current level; every 10 cost one score point.
     */
    public static int playTime;
    /**
     * Items collected in the level, 50 points each.
     */
    public static int collectedCount;
    /**
     * Story-mode kills, 100 points each.
     */
    public static int kills;
    /**
     * Continues used in the level, each costing 500 points.
     */
    public static int continueCount;
    /**
     * Level score computed on the results screen.
     */
    public static int roundScore;
    /**
     * Best score per story level, kept in the save record.
     */
    public static int[] bestScores = new int[10];
    /**
     * Per-level score below which rating text 117 is shown; scores between this and
     * highScoreThresholds rate 118, at or above it 119.
     */
    public static short[] lowScoreThresholds = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490,
            8750};
    public static short[] highScoreThresholds = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830,
            9990, 9250};
    /**
     * True in the timed round mode; play then runs through runRoundDispatch and placement records
     * are filtered by round.
     */
    public static boolean timedMode = false;
    /**
     * Highest round the timed mode lets the player reach before sending them back to the menu;
     * clamped to 1-15.
     */
    public static int targetRound = 1;
    /**
     * Current timed round, 1-15; set to 0 briefly while loading the records shared by every round.
     */
    public static int roundNumber = 0;
    /**
     * Timed-mode phase: 0 round intro, 1 play, 2 results, 3 final sequence.
     */
    public static int gamePhase = 0;
    /**
     * Frame counter within gamePhase; during play it is also the ten-frame round-complete
     * countdown.
     */
    public static int phaseTimer = 0;
    /**
     * Values carried from one timed round to the next and kept in the save record: health, energy,
     * clock and score.
     */
    public static int savedHealth = 0;
    public static int savedEnergy = 0;
    public static int savedTime = 0;
    public static int savedScore = 0;
    /**
     * Timed-mode clock in ticks; ten ticks are shown as one second.
     */
    public static int timeRemaining = 0;
    /**
     * Score of the current timed run.
     */
    public static int totalScore = 0;
    /**
     * Best timed-mode total, kept in the save record.
     */
    public static int highScore = 0;
    /**
     * Kills in the current timed round, 100 points each.
     */
    public static int timedKills = 0;
    /**
     * Counts play ticks during a round, then is replaced by the seconds left when the round ends,
     * for the time bonus.
     */
    public static int elapsedSeconds = 0;
    /**
     * Points earned by the round just finished.
     */
    public static int roundBonus = 0;
    /**
     * Set when play starts so the next play frame clears the screen and redraws the whole HUD.
     */
    public static boolean redrawAll = false;
    /**
     * Entry in the cutscene tables, -1 for none.
     */
    public static int cutsceneIndex = 0;
    /**
     * Text page within the current cutscene.
     */
    public static int cutsceneFrame = 0;
    /**
     * Cutscene: base ID for text lookups (7 cutscenes).
     */
    public static final int[] cutsceneTextBase = {31, 35, 37, 39, 41, 45, 49};
    /**
     * Cutscene: text page counts per cutscene.
     */
    public static final int[] cutsceneFrameCounts = {4, 2, 2, 2, 4, 4, 3};
    /**
     * Cutscene: sprite frame drawn for each cutscene.
     */
    public static final int[] cutsceneOffsets = {0, 1, 4, 0, 2, 3, 0};
    /**
     * True when the last level result beat the stored best.
     */
    public static boolean isNewBest;
    /**
     * Text of the active message screen.
     */
    private static String messageText;
    /**
     * Time in ms before a timed message closes; a negative value selects the key-waiting state 21
     * instead.
     */
    private static long messageDuration;
    /**
     * -1 until the first frame of a timed message, which stores the time.
     */
    private static long messageStartTime;
    /**
     * HUD redraw flags.
     */
    public static int dirtyFlags = -1;
    /**
     * Icon last drawn in each of the three HUD item slots; -1 forces a redraw.
     */
    public static int[] lastSlotIcons = new int[3];
    /**
     * Bitmask of levels whose completion has already been rewarded.
     */
    public static int unlockMask = 0;
    /**
     * Text ID shown in the HUD hint area, -1 for none; cleared when hintTimer runs out.
     */
    public static int hintId = -1;
    /**
     * Hint last drawn, to detect changes.
     */
    public static int lastHintId = -1;
    /**
     * Frames left before the hint clears.
     */
    public static int hintTimer = 0;
    /**
     * Health bar width last drawn, -1 before the first draw so no flash starts then.
     */
    public static int lastHealthBar = -1;
    /**
     * Blink countdown after a health change; odd values draw a white overlay over the bar.
     */
    public static int healthFlash = 0;
    /**
     * Span of the white overlay, from 0 to the new bar width.
     */
    public static int healthAnimStart;
    public static int healthAnimEnd;
    /**
     * Energy bar counterparts of the health fields above; energy only blinks for changes above 4
     * px.
     */
    public static int lastEnergyBar = -1;
    public static int energyFlash = 0;
    public static int energyAnimStart;
    public static int energyAnimEnd;
    /**
     * Power flag last drawn in the HUD.
     */
    public static boolean lastPowerFlag = false;
    /**
     * Curtain height in 8-pixel steps, 0-4.
     */
    public static int fadeLevel = 0;
    /**
     * Curtain state advanced in updateHud: 0 idle, 1 closing, 2 closed, 3 opening.
     */
    public static int fadeState = 0;
    /**
     * Text ID of the bottom popup from table 3, -1 for none; while set, map drawing stops at y
     * 230.
     */
    public static int popupTextId = -1;
    /**
     * Layer -1 actors, at most 48; drawn first.
     */
    public static Actor[] backgroundActors;
    /**
     * Entries used in backgroundActors.
     */
    public static int backgroundCount;
    /**
     * Front map actors list (max 48).
     */
    public static Actor[] frontActors;
    /**
     * Entries used in frontActors.
     */
    public static int frontCount;
    /**
     * Actors of any layer other than -1, 0 and 3, at most 128; updated and animated when near the
     * view, drawn only for layers 1 and 2.
     */
    public static Actor[] actors;
    /**
     * Entries used in actors.
     */
    public static int actorCount;
    /**
     * Layer 3 actors, at most 128; drawn after all other actors.
     */
    public static Actor[] effects;
    /**
     * Entries used in effects.
     */
    public static int effectCount;
    /**
     * Doors also held in actors; removal swaps in the last entry, so order is not kept.
     */
    public static Actor[] doorActors;
    /**
     * Number of doors (Actor.DOOR).
     */
    public static int doorCount;
    /**
     * Number of guards (Actor.GUARD).
     */
    public static int guardCount;
    /**
     * Pickups also held in actors; kept unordered like doorActors.
     */
    public static Actor[] pickupActors;
    /**
     * Number of pickups (Actor.PICKUP).
     */
    public static int pickupCount;
    /**
     * Cell type per lit tile frame, /d2 entry 21; buildTileLookup copies it into cellTypeTable.
     */
    public static byte[] tileTypes = null;
    /**
     * Map width in tiles, read from the first byte of lookup A.
     */
    public static int mapCols = 0;
    /**
     * Map height in tiles, from the second byte of lookup A.
     */
    public static int mapRows = 0;
    /**
     * Number of cells in map (cols * rows).
     */
    public static int mapCellCount = 0;
    /**
     * Skin sprite module for each skin tile value; negative entries get no image.
     */
    public static short[] tileIds = null;
    /**
     * Decompressed tile map layer A.
     */
    public static byte[] tileMapA = null;
    /**
     * Maps a layer B byte to a lit tile frame; freed once cellImageIndex is built.
     */
    public static short[] tileLookupA = null;
    /**
     * Per-cell byte indexing tileLookupA.
     */
    public static byte[] tileMapB = null;
    /**
     * Maps a layer C byte to a light map frame; freed with tileLookupA.
     */
    public static short[] tileLookupB = null;
    /**
     * Per-cell byte indexing tileLookupB.
     */
    public static byte[] tileMapC = null;
    /**
     * Per-cell image index (-1 = none).
     */
    public static short[] cellImageIndex = null;
    /**
     * Per-image cell type.
     */
    public static byte[] cellTypeTable = null;
    /**
     * Number of tile combinations that get an image (up to 256).
     */
    public static int distinctTileCount = 0;
    /**
     * Packed (light << 16 | tile) keys of each distinct cell combination; freed once the tile
     * images are made.
     */
    public static int[] uniqueTileKeys = null;
    /**
     * Lit 20x20 image per distinct combination; entries beyond the first 256 or with a negative
     * tile frame stay null and are not drawn.
     */
    public static Image[] tileImages = null;
    /**
     * Skin tile image per tile ID (null if none).
     */
    public static Image[] skinTileImages = null;
    /**
     * Level whose map is in memory, -1 for none; 10 is the timed-mode map and 11 the grayscale
     * preview map behind the menus.
     */
    public static int loadedLevel = -1;
    /**
     * Actor snapshots taken at the save point; element 0 of each is compared with actor IDs on
     * restore.
     */
    public static int[][] savedStates;
    /**
     * Snapshots stored in savedStates.
     */
    public static int savedStateCount;
    /**
     * Level the save point belongs to, -1 for none; outside timed mode, resetLevelState keeps the
     * save point only while this equals selectedLevel.
     */
    public static int savedLevel = -1;
    /**
     * tickCount at the save point.
     */
    public static int savedTick;
    /**
     * Player spawn in 24.8 world units, -1 when unset; the level's start record fills it only
     * while unset.
     */
    public static int spawnX = -1;
    public static int spawnY = -1;
    /**
     * Spawn facing, from the start record or the save point.
     */
    public static boolean spawnFacing = false;
    /**
     * Event raised after loading actors at a saved spawn point.
     */
    public static int spawnEventCode = 0;
    /**
     * True only inside loadLevelActors: registerActor then numbers actors in record order, so a
     * record gets the same ID on every reload.
     */
    public static boolean recordingIds;
    /**
     * Next ID handed out while recordingIds is set.
     */
    public static int nextActorId;
    /**
     * Entries used in removedIds.
     */
    public static int removedIdCount;
    /**
     * IDs of recorded actors removed since the level loaded, at most 128; copied to
     * savePointRemovedIds at the save point.
     */
    public static int[] removedIds = new int[128];
    /**
     * Entries used in savePointRemovedIds.
     */
    public static int savePointRemovedCount;
    /**
     * Removed IDs as of the save point; registerActor leaves these actors out of every list on
     * reload.
     */
    public static int[] savePointRemovedIds = new int[128];
    /**
     * Set to 1 when a player start record is read.
     */
    public static int levelStarted = 0;
    /**
     * Actor placement records of the loaded level.
     */
    public static byte[] levelActorData = null;
    /**
     * Script sections of the loaded level.
     */
    public static byte[] levelScriptData;
    /**
     * True while a script section plays; the script then drives the camera, the band overlay and
     * the skip key.
     */
    public static boolean scriptRunning = false;
    /**
     * Overlay band animation phase (0 = fully open).
     */
    public static int scriptPhase;
    /**
     * Index of the running section.
     */
    public static int scriptSection;
    /**
     * Byte offset of the current section header while seeking, then of the body.
     */
    public static int scriptCursor;
    /**
     * Offset one past the running section's body.
     */
    public static int sectionEnd;
    /**
     * Offset of the next opcode; advances as operands are read.
     */
    public static int sectionStart;
    /**
     * Opcodes executed so far in the section.
     */
    public static int scriptOps;
    /**
     * Frames left before the next opcode runs.
     */
    public static int scriptWait;
    /**
     * Script camera in camera units, copied to the camera while a script runs.
     */
    public static int scriptCamX;
    public static int scriptCamY;
    /**
     * Pan destination of the script camera.
     */
    public static int scriptCamTargetX;
    public static int scriptCamTargetY;
    /**
     * Frames left in the current camera pan.
     */
    public static int scriptSteps;
    /**
     * Sixteen actors created by script opcodes; slot 0 allows skipping and hands its position to
     * the player when the script stops.
     */
    public static Actor[] scriptActors;
    /**
     * Variables set by opcode 46 and added to animation IDs by opcode 27.
     */
    public static int[] scriptVars;
    /**
     * Cursor position for "^" marker (-1 = none).
     */
    public static int hintCursorX;
    /**
     * Frames until the pending script message clears, counted only once the bands have settled.
     */
    public static int messageDelay;
    /**
     * Pending message string index (-1 = none).
     */
    public static int pendingMessage;
    /**
     * When on, updateCamera steers toward the fixed point freeCamX/freeCamY instead of following
     * an actor.
     */
    public static boolean freeCamera = false;
    /**
     * Free camera X target.
     */
    public static int freeCamX = 0;
    /**
     * Free camera Y target.
     */
    public static int freeCamY = 0;
    /** Arrow keys held ticks (for camera look-ahead). */
    public static int holdLeft = 0;
    /**
     * Consecutive frames right is held; 0 once released.
     */
    public static int holdRight = 0;
    /**
     * Consecutive frames up is held.
     */
    public static int holdUp = 0;
    /**
     * Consecutive frames down is held.
     */
    public static int holdDown = 0;
    /** Camera target (x,y). */
    public static int camTargetX;
    /**
     * Camera Y target, clamped to the map in updateCameraTransform.
     */
    public static int camTargetY;
    /**
     * View origin in world units last passed to scrollView; drawMapBuffer derives the buffer
     * offset from it.
     */
    public static int cameraFocusX = 0;
    public static int cameraFocusY = 0;
    /** Tile view top-left column (0..mapCols-13). */
    public static int viewTileX = 0;
    /** Tile view top-left row (0..mapRows-16). */
    public static int viewTileY = 0;
    /** Rotated offset within the 13x16 render buffer (for fast scrolling). */
    public static int viewOffsetX = 0;
    /**
     * Ring-buffer row slot holding map row viewTileY.
     */
    public static int viewOffsetY = 0;
    /** Full redraw request for the cached map view. */
    public static boolean mapDirty = false;
    /** Off-screen buffer for map drawing (13x16 tiles, 20x20 each). */
    public static Image mapImage = Image.createImage(260, 320);
    /**
     * Graphics of mapImage, shared by the map buffer and by screens that cache their backgrounds
     * there.
     */
    public static Graphics mapGraphics = mapImage.getGraphics();
    /**
     * Cached palette variants per light level.
     */
    public static int[][] paletteVariants = null;
    /**
     * Scratch for buildTileImage: 400 palette indices of one 20x20 tile, reused for every tile.
     */
    public static byte[] tileIndexBuffer = new byte[400];
    /**
     * Scratch for buildTileImage: 400 ARGB pixels of one tile.
     */
    public static int[] tilePixels = new int[400];
    /**
     * Camera shake ticks.
     */
    public static int shakeTicks = 0;
    /**
     * Last camera position (whole world units).
     */
    public static int lastCamUnitX = -1;
    /**
     * Vertical counterpart of lastCamUnitX.
     */
    public static int lastCamUnitY = -1;
    /**
     * True if camera moved this frame.
     */
    public static boolean cameraMoved = true;
    /**
     * 32 raindrop positions in screen pixels; x starts in 0-479 so drops drift in from beyond the
     * right edge.
     */
    public static int[] rainX = new int[32];
    public static int[] rainY = new int[32];
    /**
     * 0 until the first rain frame fills the arrays.
     */
    public static int rainInit = 0;
    /**
     * Frames left per spark, up to 200; each spark's position follows a spiral driven by this
     * value.
     */
    public static int[] sparkLife = new int[40];
    public static int[] sparkX = new int[40];
    public static int[] sparkY = new int[40];
    /**
     * 0 until the first spark frame fills the arrays.
     */
    public static int sparkInit = 0;
    /**
     * Frames left per particle, up to 20.
     */
    public static int[] fireflyLife = new int[40];
    public static int[] fireflyX = new int[40];
    public static int[] fireflyY = new int[40];
    /**
     * 0 until the first particle frame fills the arrays.
     */
    public static int fireflyInit = 0;
    /**
     * Keys as seen by the previous paint; paint derives newPresses from it.
     */
    public static int previousKeys = 0;
    /**
     * Keys pressed since the previous paint; used for one-shot actions.
     */
    public static int newPresses = 0;
    /**
     * Key flags from the latest key event; keyPressed replaces the value, so only the most recent
     * key counts as held.
     */
    public static int currentKeys = 0;
    /**
     * Keys released before any paint saw them; paint then clears currentKeys after the frame, so a
     * quick tap still acts for one frame.
     */
    public static int releasedKeys = 0;
    /**
     * Run loop frames during which key presses and repeats are ignored.
     */
    public static int inputDelay = 0;
    /**
     * Double-tap tracker: 1 or 2 for up, 3 or 4 for left, 5 or 6 for right, where the even value
     * marks a second tap within 500 ms.
     */
    public static int keyTapCount = 0;
    /**
     * Time of the first tap of a possible double tap, 0 after a double.
     */
    public static long lastKeyTapTime = 0L;
    /**
     * True: the start screen's left key loads the level afresh. False after a death: it restarts
     * from the save point and counts a continue.
     */
    public static boolean canContinue = true;

    public GameScreen() {
        // false keeps key events flowing to keyPressed, keyRepeated and keyReleased instead of
        // suppressing them.
        super(false);
        // A vendor URL application property, with a built-in fallback, is what the portal screen
        // opens.
        vendorUrl = cMIDlet.instance.getAppProperty("MIDlet-Vodafone-Url");
        if (vendorUrl == null) {
            vendorUrl = "http://games.carrier.example";
        }
        // Made current before the thread starts, so the intro paints on a visible canvas.
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        // run drives the whole game from here on.
        new Thread(this).start();
    }

    /**
     * Show this canvas again if requested, then repaint.
     */
    public final void restoreDisplay() {
        // Only a pending request switches the display back; a plain call just repaints.
        if (displayPending) {
            displayPending = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Request display restore (sets pending flag).
     */
    public final void requestDisplayRestore() {
        displayPending = true;
    }

    /**
     * Stop sound and release the display.
     */
    public final void exitGame() {
        stopSound();
        // Setting null asks the device to move the application to the background.
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Open the pause menu when hidden during play.
     */
    public final void hideNotify() {
        hidden = true;
        // Everything is redrawn once the canvas comes back, since the device may have drawn over
        // it.
        redrawFlags = -1;
        dirtyFlags = -1;
        // Only live play opens the pause menu; a death screen or timed mode outside its play phase
        // keeps the current screen.
        switch (state) {
            case 16:
                if (deathState != 0) {
                    return;
                }
                if (timedMode && gamePhase != 1) {
                    return;
                }
                // The play state is saved first, so leaving the pause menu with popState resumes
                // play.
                pushState();
                state = 17;
                openMenu(4, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Resume game when visible.
     */
    public final void showNotify() {
        hidden = false;
    }

    /**
     * Load resource table from file.
     *
     * @param path resource file path
     * @param loadData true to also load all resource data
     * @return true if loaded successfully
     */
    private static final boolean loadResourceTable(String path, boolean loadData) {
        // Any earlier table is dropped first, so only one table is open and readResource always
        // refers to this path.
        clearResourceTable();
        resourcePath = path;
        // Any exception, such as a missing file, makes the method return false.
        try {
            System.gc();
            // Any class reaches getResourceAsStream; paths are absolute inside the application
            // archive.
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            resourceCount = in.read() & 0xFF; // Entry count (16-bit little-endian)
            // Layout: 2-byte count, count 4-byte offsets relative to the data area, then the data.
            resourceCount += (in.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                // Read offsets (32-bit little-endian)
                resourceOffsets[i] = in.read() & 0xFF;
                resourceOffsets[i] += (in.read() & 0xFF) << 8;
                resourceOffsets[i] += (in.read() & 0xFF) << 16;
                resourceOffsets[i] += (in.read() & 0xFF) << 24;
            }
            // Entries are read back to back from the start of the data area, so offsets must
            // ascend from zero. E.g. offsets {0, 120, 120, 300}: entry 0 is 120 bytes, entry 1
            // empty, entry 2 180 bytes, and the last offset only closes entry 2.
            if (loadData) {
                resourceData = new byte[resourceCount][]; // Load all resource data
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    // Zero-length entries stay null.
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size]; // Read resource chunk
                        in.readFully(resourceData[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clear resource table.
     */
    private static final void clearResourceTable() {
        // Dropping the references lets the preloaded entries be collected unless a caller still
        // holds one.
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Unload one resource from open table.
     *
     * @param i resource index
     */
    private static final void discardResourceData(int i) {
        // Ignored when nothing was preloaded or the ID is outside 0..resourceCount-2.
        if (i < 0 || i >= resourceCount - 1 || resourceData == null) {
            return;
        }
        resourceData[i] = null; // Unload this resource
    }

    /**
     * Read resource data.
     *
     * @param resId resource index
     * @param copy true to return a copy instead of the loaded array
     * @return resource data byte array
     */
    private static final byte[] readResource(int resId, boolean copy) {
        // The last offset is only an end marker, so it is not an entry.
        if (resId < 0 || resId >= resourceCount - 1) {
            return null;
        }
        int size;
        // Size is the gap to the next offset; empty entries return null.
        if ((size = resourceOffsets[resId + 1] - resourceOffsets[resId]) == 0) {
            return null;
        }
        if (resourceData != null) {
            // Without copy, callers share the table's array; it stays usable after
            // clearResourceTable, which only drops the table's reference.
            if (copy) {
                byte[] result = new byte[size]; // Copy resource
                System.arraycopy(resourceData[resId], 0, result, 0, size);
                return result;
            }
            return resourceData[resId]; // Return reference
        }
        // Nothing preloaded: reopen the file and seek past the header to the entry.
        byte[] result = null;
        try {
            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
            // Skip header and offset table, then read the entry
            in.skipBytes(2 + 4 * resourceCount + resourceOffsets[resId]);
            result = new byte[size];
            in.readFully(result);
            in.close();
        } catch (Exception ex) {
        }
        System.gc();
        return result;
    }

    /**
     * Load all music tracks from resource bank.
     */
    public static final void loadMusicStreams() {
        // Must run while /d2 is the open table, since the tracks are its entries 22-26.
        musicStreams = new ByteArrayInputStream[5];
        for (int i = 0; i < 5; i++) {
            try {
                byte[] data = readResource(22 + i, false); // Music track data
                // The stream wraps the array, so the track bytes stay in memory for every replay.
                musicStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Check if music is playing.
     *
     * @return true if the player is started
     */
    public static final boolean isMusicReady() {
        if (currentPlayer != null) {
            try {
                // A realized or prefetched player counts as not ready.
                if (currentPlayer.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Play sound by bank index.
     *
     * @param index sound bank index (-1 = vibrate, 0+ = music track)
     */
    public static final void playSound(int index) {
        // -1 requests a 500 ms vibration, at most once per 500 ms.
        if (index == -1) {
            if (vibrationOn) {
                if (System.currentTimeMillis() - lastVibrateTime > 500L) {
                    Display.getDisplay(cMIDlet.instance).vibrate(500);
                    lastVibrateTime = System.currentTimeMillis();
                }
            }
            return;
        }
        // Other negative indices, such as the -2 used on key navigation, do nothing.
        if (soundOn && index >= 0) {
            System.out.println(new StringBuffer().append("PlaySound(").append(index).append(")").toString());
            // Only one track plays at a time.
            stopSound();
            try { // Reset stream, open player
                // Rewinds the shared buffer so the track starts from its beginning.
                musicStreams[index].reset();
                currentPlayer = Manager.createPlayer(musicStreams[index], mimeTypes[2]); // midi
                currentPlayer.realize();
                currentPlayer.prefetch();
                ((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(60);
                currentPlayer.start(); // start immediately
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stop currently playing sound.
     */
    public static final void stopSound() {
        if (currentPlayer != null) {
            try {
                // close releases the player's resources; playSound creates a new one next time.
                currentPlayer.close(); // deallocate player
                currentPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Load intro sprites (logo, credits, fonts).
     */
    private static final void loadIntro() {
        try {
            // Clears state that an earlier session may have left behind.
            Sprite.globalFlags[0] = 0;
            Actor.playerActor = null;
            System.gc();
            Display.getDisplay(cMIDlet.instance).numAlphaLevels();
            // /d1 entries: 0 shared sprite data, 1 logo, 2 credits picture, 3 font.
            loadResourceTable("/d1", true);
            Sprite.sharedData = readResource(0, false);
            logoSprite = new Sprite();
            logoSprite.load(readResource(1, false), 0);
            creditsSprite = new Sprite();
            creditsSprite.load(readResource(2, false), 0);
            hudSprite = new Sprite();
            hudSprite.load(readResource(3, false), 0);
            hudSprite.resetStyle();
            fontSprite = new Sprite();
            fontSprite.load(readResource(3, false), 0); // reload same resource
            fontSprite.resetStyle();
            // The sprites keep references to their data arrays, which survive the table being
            // cleared.
            clearResourceTable();
        } catch (Exception ex) {
        }
    }

    /**
     * Run intro sequence (splash, credits, language menu, loading).
     */
    public final void runSplash() {
        // Order: intro sprites, logo animation, three credits pages, language menu, asset loading,
        // then the startup sound prompt.
        setFullScreenMode(true);
        loadIntro();
        long frameStart = System.currentTimeMillis();
        state = 1; // intro
        // introStep runs from -1 to 117 with frames of at least 20 ms, about 2.4 s; the picture
        // only changes for steps 10-19 and then holds the logo.
        while (introStep < 118) { // animation frames
            redrawFrame();
            introStep++;
            do { // Frame rate limiter
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 20L);
            frameStart = System.currentTimeMillis();
        }
        // The logo sprite is not needed again.
        logoSprite = null;
        state = 2; // credits
        long startA = System.currentTimeMillis();
        // levelIndex picks the credits page: pages 0 and 1 for two seconds each, the web page for
        // one.
        levelIndex = 0;
        redrawFrame();
        while (System.currentTimeMillis() - startA < 2000L) {
            Thread.yield();
        }
        long startB = System.currentTimeMillis();
        levelIndex = 1;
        redrawFrame();
        while (System.currentTimeMillis() - startB < 2000L) {
            Thread.yield();
        }
        long startC = System.currentTimeMillis();
        levelIndex = 2;
        redrawFrame();
        while (System.currentTimeMillis() - startC < 1000L) {
            Thread.yield();
        }
        state = 25; // language menu
        // Language menu frames are 150 ms apart; drawLanguageMenu ends this loop by setting state
        // 4.
        while (state == 25) {
            long frameTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - frameTime < 150L && state == 25) {
                Thread.yield();
            }
            // inputDelay is counted down here because run's loop has not started yet.
            if (inputDelay > 0) {
                inputDelay--;
            }
            redrawFrame();
        }
        state = 4; // loading
        // tickProgress repaints the loading bar in state 4 as each asset arrives.
        loadGameAssets();
        state = 6; // main menu
        openMenu(0, 1);
        frameCount = 0;
        // The prompt opens on the answer saved last time: item 1 when sound was on, item 2 when
        // off.
        int menuCursor = soundOn ? 1 : 2;
        // Sound stays off until the player answers, so no music starts before then.
        soundOn = false;
        // Menu 6 is the startup sound prompt; its actions 30 and 31 go on to the title screen.
        openMenu(6, menuCursor);
        // Ten ignored frames stop the language confirm press from also answering the prompt.
        setInputDelay(10);
    }

    /**
     * Load all game assets (sprites, texts, sounds).
     */
    private final void loadGameAssets() {
        try {
            // Image for the start and portal screens; stays null when the resource cannot be read.
            logoImage = Image.createImage("".getClass().getResourceAsStream("/voda.png"));
        } catch (Exception ex) {
        }
        // Loads saved settings, unlocks and scores before anything uses them.
        persistGameData(false);
        appVersion = cMIDlet.instance.getAppProperty(versionKey);
        System.gc();
        // From here each tickProgress repaints the loading bar.
        loadProgress = 0;
        try {
            loadResourceTable("/s0", true); // Load main scene table
            sceneSprites = new Sprite[8];
            for (int i = 0; i < 8; i++) { // Load scene sprites
                // Slot 7 is skipped; the end and cutscene pictures load it on demand.
                if (i != 7) {
                    sceneSprites[i] = new Sprite();
                    sceneSprites[i].load(readResource(i, false), 0);
                    // The sprite has parsed the entry, so the table's copy is released.
                    discardResourceData(i); // Unload after parsing
                    if (i >= 0 && i <= 4) { // Second palette derived from the first
                        // Title art 0-4 gets palette 1, which drawLoadingBar paints first as the
                        // dimmed background before revealing palette 0.
                        sceneSprites[i].palettes[1] = Sprite.derivePalette(4, sceneSprites[i].palettes[0]);
                        sceneSprites[i].paletteCount = 2;
                        redrawFlags = -1; // Force redraw
                    }
                    // Repaint the loading screen once the border frames exist.
                    if (i == 6) {
                        redrawFlags = -1;
                    }
                    tickProgress();
                }
            }
            clearResourceTable();
        } catch (Exception ex) {
        }
        tickProgress();
        sceneSprites[5].cacheImages(0, 1, 1, -1);
        sceneSprites[5].cacheImages(0, 5, 6, -1);
        try {
            // /s2 entries 0-17 are the UI sprites, 18-25 extra image data for sprite 0.
            loadResourceTable("/s2", true);
            uiSprites = new Sprite[18];
            for (int i = 0; i < 18; i++) {
                uiSprites[i] = new Sprite();
                uiSprites[i].load(readResource(i, false), 0);
                discardResourceData(i);
                tickProgress();
            }
            // Load extra image data for the first sprite
            byte[][] frameData = new byte[8][];
            for (int i = 0; i < 8; i++) {
                frameData[i] = readResource(18 + i, false);
            }
            clearResourceTable();

            // Sprite 0 gets eight derived palettes, each paired with one block of the extra image
            // data.
            Sprite sprite = uiSprites[0];
            sprite.paletteCount = 9;
            for (int i = 1; i <= 8; i++) { // Derived palettes 1-8
                sprite.palettes[i] = Sprite.derivePalette(4, sprite.palettes[0]);
            }
            // Base palette images first; slots 1-8 then cache their own variant and apply the
            // extra data.
            sprite.cacheImages(0, 0, -1, -1);
            for (int i = 0; i < 8; i++) {
                sprite.cacheImages(i + 1, 0, -1, 0);
                sprite.applyImageData(i + 1, 0, frameData[i]);
            }

            // Free raw sprite data
            sprite.pixelData = null;
            // Raw pixel data, frame offsets and palettes are dropped once images are cached, to
            // save heap.
            sprite.frameOffsets = null;
            sprite.palettes = null;
            System.gc();
            tickProgress();
            // Sprites 1-17 are treated the same way: images cached, raw data released.
            for (int i = 1; i < 18; i++) {
                uiSprites[i].cacheImages(0, 0, -1, -1);
                uiSprites[i].pixelData = null;
                uiSprites[i].frameOffsets = null;
                uiSprites[i].palettes = null;
                System.gc();
                tickProgress();
            }
        } catch (Exception ex) {
        }
        // /d2 entries: 0 trig table, 1-20 texts (four per language), 21 tile types, 22-26 music.
        loadResourceTable("/d2", true);
        tickProgress();

        // Trigonometry table
        Actor.trigTable = new short[181];
        // 181 little-endian 16-bit values.
        byte[] table = readResource(0, false);
        for (int i = 0; i <= 180; i++) {
            Actor.trigTable[i] = (short) ((table[2 * i + 1] & 0xFF) << 8 | table[2 * i] & 0xFF);
        }
        tickProgress();

        // Texts for the current language
        Assets.load(0, readResource(1 + Settings.language * 4, false), readResource(2 + Settings.language * 4, false));
        // Table 0 holds menu and soft key labels, table 1 the other screen texts; each table takes
        // two entries.
        discardResourceData(1);
        discardResourceData(2);
        tickProgress();

        // Entries 3+4L and 4+4L, e.g. 11 and 12 for language 2.
        Assets.load(1, readResource(3 + Settings.language * 4, false), readResource(4 + Settings.language * 4, false));
        discardResourceData(3);
        discardResourceData(4);
        tickProgress();

        // Load tile types and music
        tileTypes = readResource(21, false);
        // Read while /d2 is still the open table.
        loadMusicStreams();
        tickProgress();
        clearResourceTable();
        // Actor arrays and the camera must exist before resetLevelState, which moves the camera
        // and clears every list.
        backgroundActors = new Actor[48];
        frontActors = new Actor[48];
        actors = new Actor[128];
        effects = new Actor[128];
        doorActors = new Actor[128];
        pickupActors = new Actor[128];
        camera = new Actor();
        Actor.cameraActor = camera;
        // The player actor lives for the whole session and is registered again by each level load.
        player = new Actor(Actor.PLAYER, 0, 0, 0, null);
        Actor.playerActor = player;
        resetLevelState();
        tickProgress();
        // Builds the grayscale preview map and title into mapImage for the first main menu.
        drawLevelPreview(mapGraphics);
        tickProgress();
        // -1 stops further tickProgress repaints.
        loadProgress = -1;
        lastFrameTime = System.currentTimeMillis();
        System.gc();
        // Keeps the finished bar on screen until 400 ms after the last frame stamp.
        waitMillis(400L);
    }

    /**
     * Wait until the given time has passed since the last frame.
     */
    private static final void waitMillis(long millis) {
        // Measured from lastFrameTime, not from the call, so time already spent counts toward the
        // wait.
        while (System.currentTimeMillis() - lastFrameTime < millis) {
            Thread.yield(); // Give CPU to other threads
        }
    }

    /**
     * Main game loop - called by Thread.
     */
    public final void run() {
        Thread.yield();
        runSplash();
        tickCount = 0;
        // Each pass paints one frame and then waits until tickSpeed*1000/11 ms (90 ms at 1) have
        // passed, so game speed is tied to this frame rate.
        while (state != 0) { // Main loop until state = 0 (exit)
            Thread.yield();
            // While hidden the loop only yields; hideNotify has already paused play.
            if (hidden) {
                continue;
            }
            // Key handlers ignore presses until this reaches 0.
            if (inputDelay > 0) {
                inputDelay--;
            }
            long frameStart = System.currentTimeMillis();
            if (timerReset) {
                timerReset = false;
            }
            // Published for waitMillis and the loading screens.
            lastFrameTime = frameStart;
            redrawFrame();
            while (System.currentTimeMillis() - frameStart < tickSpeed * 1000 / 11) {
                Thread.yield(); // Frame rate cap
            }
        }
        // Settings are saved once more before the application is destroyed.
        persistGameData(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Repaint and wait for the paint to finish.
     */
    private final void redrawFrame() {
        // serviceRepaints blocks until the pending paint has run, so the game logic in paint runs
        // before the frame timing continues.
        repaint();
        serviceRepaints();
    }

    /**
     * Lifecycle: Paint game screen based on state.
     */
    public final void paint(Graphics graphics) {
        // All game logic runs inside paint, so a nested call must not run it twice.
        if (painting) {
            return;
        }
        painting = true;
        // Keys present now but absent last frame count as new presses; previous 0x400 and current
        // 0x4400 give 0x4000.
        newPresses = ~previousKeys & currentKeys;
        previousKeys = currentKeys;
        // Key edges are still consumed while hidden, so presses made then do not fire afterwards.
        if (hidden) { // Skip paint when hidden
            painting = false;
            return;
        }
        screenGraphics = graphics;
        // Each frame starts with the full 240x300 screen clip.
        setScreenClip(0, 0, 240, 300);
        switch (state) {
            case 1: // Intro animation
                drawIntroScreen();
                break;
            case 2: // Credits
                drawCredits();
                break;
            case 4: // Loading bar
                drawLoadingBar();
                break;
            case 5: // Title screen
                drawTitle();
                break;
            case 6: // Main menu
                runMainMenu();
                break;
            case 7: // Score table
                drawScoreTable();
                break;
            case 8: // Level intro
                runLevelIntro();
                break;
            case 9: // Level select
                runLevelSelect();
                break;
            case 10: // Credits scroll
                runCredits();
                break;
            case 11: // Group menu
                runGroupMenu();
                break;
            case 12: // Sub-menu
                runLevelSubMenu();
                break;
            case 14: // Timed mode loading
                runLoadScreen();
                break;
            case 15: // Level loading
                runLevelStart();
                break;
            case 16: // Play state
                runPlayState();
                break;
            case 17: // Pause menu
                runPauseMenu();
                break;
            case 18: // Cutscene
                runCutscene();
                break;
            case 19: // Level results
                runLevelResults();
                break;
            case 20: // Message screen
                runMessageScreen();
                break;
            case 21: // Message
                runMessage();
                break;
            case 22: // Final unlock message, then credits
                // First visit after the last level: raise targetRound to the maximum and show text
                // 79, which returns here; the next visit opens the credits over the main menu.
                if (targetRound < 15) {
                    frameCount = 0;
                    targetRound = 15;
                    showMessage(getText(1, 79), -1L, 22);
                    break;
                }
                frameCount = 0;
                // The credits later pop back to this main menu state.
                state = 6;
                pushState();
                startCredits();
                break;
            case 23: // Continue or quit screen
                drawStartScreen();
                break;
            case 24: // Portal link screen
                drawPortalScreen();
                break;
            case 25: // Language menu
                drawLanguageMenu();
                break;
            default:
                break;
        }
        // Keys released before any frame saw them are dropped only now, after this frame acted on
        // them.
        if (releasedKeys != 0) {
            currentKeys = 0; // Clear keys released during this frame
        }
        releasedKeys = 0;
        screenGraphics = null;
        painting = false;
    }

    /**
     * Initialize background transition bars (randomized points).
     */
    private static final void initBackgroundBars() {
        int index = 0;
        for (int row = 0; row < 8; row++) { // 8 rows × 20 columns
            for (int col = 0; col < 20; col++) {
                int dist;
                if ((dist = col - 10) < 0) {
                    dist = -dist; // abs(x - 10)
                }
                // For band r and column c each inset is a random 0-49 plus 20r plus (c-10)
                // squared; band 2, column 4 gives 40 + 36 plus 0-49.
                int sq = dist * dist;
                // Each band has 20 lines, each with left and right inset points. Insets grow with
                // the band and with distance from the middle column. That is 8*20*2 = 320 values,
                // which fills barInsets.
                barInsets[index++] = Math.abs(random.nextInt() % 50) + row * 20 + sq; // left point
                barInsets[index++] = Math.abs(random.nextInt() % 50) + row * 20 + sq; // right point
            }
        }
    }

    /**
     * Draw background bars transition.
     */
    private static final void drawBars(int bandCount, int shift) {
        // index walks barInsets in the order initBackgroundBars filled it, 40 values per band.
        int index = 0;
        for (int band = 0; band < bandCount; band++) {
            screenGraphics.setColor(bandColors[band]);
            for (int line = 0; line < 20; line++) {
                int left = barInsets[index++] - shift * 10;
                int right = 240 - barInsets[index++] + shift * 10;
                if (left < right) { // Only if left < right
                    // Every band uses rows 140-159; later bands have larger insets, so they paint
                    // narrower and lighter strips over the middle of earlier ones.
                    screenGraphics.drawLine(left, 140 + line, right, 140 + line);
                }
            }
        }
    }

    /**
     * Draw language selection menu.
     */
    private static final void drawLanguageMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 300);
        screenGraphics.setColor(0xffffff);
        // The highlighted name follows the language as set on the previous frame.
        if (Settings.language == 0) {
            fontSprite.palette = 9; // Selected
        } else {
            fontSprite.palette = 8; // Unselected
        }
        fontSprite.drawTextBlock(screenGraphics, "English", 120, 105, 33);
        if (Settings.language == 1) {
            fontSprite.palette = 9;
        } else {
            fontSprite.palette = 8;
        }
        fontSprite.drawTextBlock(screenGraphics, "Français", 120, 125, 33);
        if (Settings.language == 2) {
            fontSprite.palette = 9;
        } else {
            fontSprite.palette = 8;
        }
        fontSprite.drawTextBlock(screenGraphics, "Deutsch", 120, 145, 33);
        if (Settings.language == 3) {
            fontSprite.palette = 9;
        } else {
            fontSprite.palette = 8;
        }
        fontSprite.drawTextBlock(screenGraphics, "Italiano", 120, 165, 33);
        if (Settings.language == 4) {
            fontSprite.palette = 9;
        } else {
            fontSprite.palette = 8;
        }
        fontSprite.drawTextBlock(screenGraphics, "Español", 120, 185, 33);
        // Held keys are read, not new presses; the 150 ms frame and the setInputDelay below keep
        // it to one row per press.
        if ((currentKeys & 0x404) != 0) { // Up key
            if (menuSelection == 0) {
                menuSelection = 4;
            } else {
                menuSelection--;
            }
        }
        if ((currentKeys & 0x900) != 0) { // Down key
            if (menuSelection == 4) {
                menuSelection = 0;
            } else {
                menuSelection++;
            }
        }
        fontSprite.palette = 8;
        // Each row sets the language at once and shows the prompt and soft key label in that
        // language.
        switch (menuSelection) {
            case 0: // English
                Settings.language = 0;
                fontSprite.drawTextBlock(screenGraphics, "SELECT YOUR LANGUAGE", 120, 25, 33);
                fontSprite.drawTextBlock(screenGraphics, "SELECT", 238, 299, 40);
                break;
            case 1: // French
                Settings.language = 1;
                fontSprite.drawTextBlock(screenGraphics, "SELECTIONNEZ", 120, 25, 33);
                fontSprite.drawTextBlock(screenGraphics, "VOTRE LANGUE", 120, 40, 33);
                fontSprite.drawTextBlock(screenGraphics, "VALIDER", 238, 299, 40);
                break;
            case 2: // German
                Settings.language = 2;
                fontSprite.drawTextBlock(screenGraphics, "WÄHLE DEINE SPRACHE", 120, 25, 33);
                fontSprite.drawTextBlock(screenGraphics, "WÄHLE", 238, 299, 40);
                break;
            case 3: // Italian
                Settings.language = 3;
                fontSprite.drawTextBlock(screenGraphics, "SELEZIONA LA LINGUA", 120, 25, 33);
                fontSprite.drawTextBlock(screenGraphics, "SELEZIONA", 238, 299, 40);
                break;
            case 4: // Spanish
                Settings.language = 4;
                fontSprite.drawTextBlock(screenGraphics, "SELECCIONA TU IDIOMA", 120, 25, 33);
                fontSprite.drawTextBlock(screenGraphics, "SELECCIONAR", 238, 299, 40);
                break;
            default:
                break;
        }
        // Confirm is right soft key, fire or 5; runSplash leaves its language loop when state is
        // no longer 25.
        if ((currentKeys & 0x14020) != 0) { // Confirm keys
            state = 4; // loading
            return;
        }
        if (prevMenuSelection != menuSelection) { // Short input pause on selection change
            // setInputDelay also clears currentKeys, so a held direction only moves again when the
            // device repeats the key.
            setInputDelay(1);
        }
        prevMenuSelection = menuSelection;
    }

    /**
     * Draw intro animation frames (bars shrink/expand).
     */
    private static final void drawIntroScreen() {
        if (introStep == 10) { // Clear screen on first step
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
        }
        if (introStep == 10) { // Randomize bar points
            initBackgroundBars();
        }
        if (introStep >= 11 && introStep <= 19) { // Clear overlay for frames 11-19
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 130, 240, 40);
        }
        if (introStep >= 11 && introStep <= 14) { // Steps 11-14
            // Steps 11-14 draw 2, 4, 6 and 8 bands with shift 14, 10, 6 and 2, so the bands narrow
            // as more appear.
            int bands = (introStep - 10) * 2;
            drawBars(bands, 2 * (9 - bands));
        }
        if (introStep >= 15 && introStep <= 18) { // Steps 15-18
            // Steps 15-18 redraw 2-8 bands with shift 2, 4, 6 and 8, widening them again.
            int bands = (introStep - 14) * 2;
            drawBars(bands, bands);
        }
        if (introStep == 19) {
            // Drawn once at step 19; later steps leave it on screen.
            logoSprite.drawFrame(screenGraphics, 0, 120, 150, 0, 0, 0); // logo
        }
    }

    /**
     * Draw credits screen.
     */
    private static final void drawCredits() {
        screenGraphics.setColor(0xff000000);
        screenGraphics.fillRect(0, 0, 240, 300);
        fontSprite.palette = 3;
        if (levelIndex == 2) { // Website page
            creditsSprite.drawFrame(screenGraphics, 0, 120, 170, 0, 0, 0);
            fontSprite.drawTextBlock(screenGraphics, creditsTexts[levelIndex], 120, 182, 17);
            return;
        }
        // Pages 0 and 1 are text only, centred on the screen.
        fontSprite.drawTextBlock(screenGraphics, creditsTexts[levelIndex], 120, 150, 3);
    }

    /**
     * Increment loading progress (called by loader).
     */
    public final void tickProgress() {
        // Only counts while loadGameAssets holds loadProgress at 0 or more; other callers have no
        // effect.
        if (loadProgress >= 0) { // Assets loading active
            loadProgress++;
            redrawFrame();
        }
    }

    /**
     * Draw loading bar (filled dots progress).
     */
    private static final void drawLoadingBar() {
        int filled;
        // Maps 47 steps to 31 dots; step 24 gives 31*24/47 = 15 dots.
        if ((filled = 31 * loadProgress / 47) < 0) {
            filled = 0; // Out of bounds check
        }
        if (filled > 31) {
            filled = 31;
        }
        // A new dot count asks only for the bar, not the background.
        if (progressFilled != filled) {
            redrawFlags |= 2; // redraw bar only
        }
        // Bit 1, set by a -1 request, repaints the background: dimmed title art, borders, bar
        // frame and 31 empty dots.
        if ((redrawFlags & 1) != 0) { // redraw background
            setScreenClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            if (sceneSprites != null) {
                if (sceneSprites[Settings.language] != null) {
                    sceneSprites[Settings.language].palette = 1;
                    sceneSprites[Settings.language].drawFrame(screenGraphics, 0, 120, 130, 0, 0, 0);
                    sceneSprites[Settings.language].palette = 0;
                }
                if (sceneSprites[6] != null) {
                    sceneSprites[6].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
                    sceneSprites[6].drawFrame(screenGraphics, 1, 120, 300, 0, 0, 0);
                }
            }
            screenGraphics.setColor(0x770000);
            screenGraphics.drawRect(41, 259, 157, 7); // empty bar frame
            screenGraphics.setColor(0x330000);
            for (int i = 0; i < 31; i++) {
                screenGraphics.fillRect(43 + i * 5, 261, 4, 4); // empty dots
            }
            // After a background repaint every dot must be filled again.
            progressFilled = 0;
        }
        if ((redrawFlags & 2) != 0) { // redraw bar only when progress changed
            if (sceneSprites != null && sceneSprites[Settings.language] != null) {
                // Reveals the title art in its normal palette from the top down, 20*step/47 rows;
                // step 24 shows 10 rows.
                setScreenClip(0, 130, 240, 20 * loadProgress / 47);
                sceneSprites[Settings.language].drawFrame(screenGraphics, 0, 120, 130, 0, 0, 0);
                setScreenClip(0, 0, 240, 300);
            }
            screenGraphics.setColor(0xcc0000);
            // Dots are 4 px wide at a 5 px pitch from x 43; only newly reached dots are filled.
            for (int bar = progressFilled; bar < filled; bar++) { // Fill new dots
                screenGraphics.fillRect(43 + bar * 5, 261, 4, 4);
            }
            progressFilled = filled;
        }
        redrawFlags = 0; // Reset flags
    }

    /**
     * Draw title screen with blinking prompt.
     */
    private static final void drawTitle() {
        // The background is repainted once per redraw request; the texts below are drawn every
        // frame.
        if (redrawFlags != 0) { // redraw background
            redrawFlags = 0;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[Settings.language].drawFrame(screenGraphics, 0, 120, 130, 0, 0, 0);
            sceneSprites[6].drawFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(screenGraphics, 1, 120, 300, 0, 0, 0);
        }
        fontSprite.palette = 15;
        fontSprite.drawText(screenGraphics, getText(1, 1), 120, 200, 33);
        // The prompt blinks, switching palette every five frames.
        fontSprite.palette = frameCount / 5 % 2 == 0 ? 4 : 5;
        fontSprite.drawText(screenGraphics, getText(1, 169), 120, 268, 33); // Key prompt
        // previousKeys is the set seen this frame, so any held key opens the main menu.
        if (previousKeys != 0) { // Any key held
            state = 6; // main menu
            openMenu(0, 1);
            frameCount = 0;
            redrawFlags = -1;
            // Ten ignored frames stop the same press from choosing a menu item.
            setInputDelay(10);
        }
    }

    /**
     * Draw soft key labels at screen bottom.
     */
    private static final void drawSoftKeys(Graphics graphics, int leftId, int rightId) {
        // 45 is the no-label ID; left labels sit at x 2, right labels end at x 238.
        if (leftId != 45) { // ignore "none"
            fontSprite.palette = 3;
            fontSprite.drawText(graphics, getText(0, leftId), 2, 297, 36);
        }
        if (rightId != 45) {
            fontSprite.palette = 3;
            fontSprite.drawText(graphics, getText(0, rightId), 238, 297, 40);
        }
    }

    /**
     * Push current state to stack (save menu).
     */
    public static final void pushState() {
        // State, menu and cursor are saved together so popState restores all three; the stacks
        // hold eight entries.
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = currentMenu;
        cursorStack[stackTop] = cursorIndex;
        // The next menu's cursor starts at item 1 unless the caller changes it.
        cursorIndex = 1;
        // frameCount 0 makes the next screen rebuild its cached background.
        frameCount = 0;
    }

    /**
     * Pop previous state from stack (back to menu).
     */
    public static final void popState() {
        state = stateStack[stackTop];
        // openMenu checks the saved cursor again against the menu's current flags.
        openMenu(menuStack[stackTop], cursorStack[stackTop]);
        stackTop--;
        frameCount = 0;
    }

    /**
     * Push and open menu by ID.
     */
    private static final void pushMenu(int menu) {
        pushState();
        openMenu(menu, 1);
    }

    /**
     * Open menu by ID.
     *
     * @param menu menuTable index
     * @param cursor selectable cursor index
     */
    private static final void openMenu(int menu, int cursor) {
        currentMenu = menu;
        cursorIndex = cursor;
        currentMenuItems = menuTable[menu];
        visibleItemCount = 0;
        selectableItemCount = 0;
        // Items are indices 1..length-3; the last two entries are soft key actions, not items.
        for (int i = 1; i <= currentMenuItems.length - 3; i++) {
            if ((currentMenuItems[i] & 0x20000) == 0) { // visible
                visibleItemCount++;
                if ((currentMenuItems[i] & 0x10000) == 0) { // selectable
                    selectableItemCount++;
                }
            }
        }
        // Without selectable items the loop below would never find a stop.
        if (selectableItemCount > 0) {
            while ((currentMenuItems[cursorIndex] & 0x30000) != 0) { // skip hidden/unselectable
                cursorIndex++;
                if (cursorIndex > currentMenuItems.length - 3) {
                    cursorIndex = 1; // wrap around
                }
            }
        }
    }

    /**
     * Get menu item label; toggle items show their current state.
     *
     * @param id item text ID
     * @return localized text string
     */
    public static final String getOptionLabel(int id) {
        // Toggle labels use text id when on and id+1 when off: sound shows text 12 when on and 13
        // when off.
        if (id == 12) { // Sound on/off
            return getText(0, soundOn ? id : id + 1);
        }
        if (id == 14) { // Vibration on/off
            return getText(0, vibrationOn ? id : id + 1);
        }
        if (id == 16) { // Third toggle option
            return getText(0, musicOn ? id : id + 1);
        }
        return getText(0, id);
    }

    /**
     * Draw a gray separator line that fades towards both ends.
     */
    private static final void drawGradientBand(Graphics graphics, int y) {
        for (int i = 0; i < 16; i++) { // 16 passes, each lighter and shorter
            // Shades run 15 to 255 in steps of 16 while the half-width shrinks from 120 to 8, so
            // the centre ends brightest; pass 8 is grey 143 over x 60-179.
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = 120 - (i * 120 >> 4);
            graphics.drawLine(120 - half, y, 120 + half - 1, y); // centered line
        }
    }

    /**
     * Draw menu title and items.
     *
     * @param graphics canvas graphics
     * @param centerY vertical center position
     */
    private static final void drawMenuItems(Graphics graphics, int centerY) {
        setMapClip(graphics, 0, 0, 240, 300);
        // With 8 visible items around y 160 the block starts at 96; after the adjustments below
        // the rows sit at top+16, top+32 and so on.
        int top = centerY - visibleItemCount * 16 / 2; // Center text block
        if ((currentMenuItems[0] & 0xFFFF) != 45) {
            // A title pushes the list down 10 px and is drawn 20 px above it, with the separator 4
            // px above.
            top += 10;
            fontSprite.palette = 6;
            fontSprite.drawText(graphics, getOptionLabel(currentMenuItems[0] & 0xFFFF), 120, top - 20, 17);
            drawGradientBand(graphics, top - 4);
        }
        top -= 13;
        fontSprite.palette = 8;
        // Rows count visible items only, so hidden items leave no gap.
        int row = 1; // Start line index
        for (int i = 1; i <= currentMenuItems.length - 3; i++) {
            int item;
            if (((item = currentMenuItems[i]) & 0x20000) == 0) { // Skip invisible items
                // Disabled items use palette 7, the rest palette 8.
                if ((item & 0x10000) != 0) {
                    fontSprite.palette = 7; // Disabled item
                }
                fontSprite.drawText(graphics, getOptionLabel(item & 0xFFFF), 120, top + row * 16, 17);
                if ((item & 0x10000) != 0) {
                    fontSprite.palette = 8;
                }
                row++;
            }
        }
    }

    /**
     * Draw blinking cursor item.
     */
    private static final void drawMenuCursor(Graphics graphics, int centerY) {
        if (selectableItemCount <= 0) { // Only if items exist
            return;
        }
        // Repeats drawMenuItems' top so the highlight lands on the item's row; the two must change
        // together.
        int top = centerY - visibleItemCount * 16 / 2 - 13;
        if ((currentMenuItems[0] & 0xFFFF) != 45) { // title present
            top += 10;
        }
        // The row is the index minus the hidden items before it; index 4 with item 2 hidden is row
        // 3.
        int cursorRow = cursorIndex;
        for (int i = 1; i < cursorIndex; i++) { // Adjust for invisible items
            if ((currentMenuItems[i] & 0x20000) != 0) {
                cursorRow--;
            }
        }
        fontSprite.palette = blinkTick % 8 < 4 ? 9 : 10; // Blink between two palettes
        fontSprite.drawText(graphics, getOptionLabel(currentMenuItems[cursorIndex] & 0xFFFF), 120, top + cursorRow * 16, 17);
        blinkTick++;
        // Leaves the full-screen clip for later drawing.
        setMapClip(graphics, 0, 0, 240, 300);
    }

    /**
     * Handle menu input (up/down navigation, action confirm, cheat code).
     */
    private static final void handleMenuInput() {
        if (selectableItemCount > 0) { // Only if selectable items exist
            // Up is arrow up or 2; the loop skips hidden and unselectable items and wraps from
            // item 1 to the last.
            if ((newPresses & 0x404) != 0) {
                playSound(-2);
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = currentMenuItems.length - 3; // wrap to bottom
                    }
                } while ((currentMenuItems[cursorIndex] & 0x30000) != 0); // skip hidden/unselectable
                blinkTick = 0;
            } else if ((newPresses & 0x900) != 0) {
                playSound(-2);
                do {
                    cursorIndex++;
                    if (cursorIndex > currentMenuItems.length - 3) {
                        cursorIndex = 1; // wrap to top
                    }
                } while ((currentMenuItems[cursorIndex] & 0x30000) != 0);
                blinkTick = 0;
            }
        }
        if ((newPresses & 0x8000) != 0) { // Left soft key
            // 45 marks a soft key with no action.
            if (currentMenuItems[currentMenuItems.length - 2] != 45) {
                playSound(4);
                handleMenuAction(currentMenuItems[currentMenuItems.length - 2]);
            }
        } else if ((newPresses & 0x10000) != 0) { // Right soft key
            if (currentMenuItems[currentMenuItems.length - 1] != 45) {
                playSound(4);
                handleMenuAction(currentMenuItems[currentMenuItems.length - 1]);
            }
        } else if ((newPresses & 0x4020) != 0 && selectableItemCount > 0) { // Fire or 5-key
            playSound(4);
            handleMenuAction(currentMenuItems[cursorIndex]);
        }

        // Cheat key sequence on menus 0 and 4
        if (currentMenu == 0 || currentMenu == 4) {
            long now; // Reset sequence if timed out (> 2000ms)
            if ((now = System.currentTimeMillis()) - cheatTime > 2000L) {
                cheatTime = now;
                cheatIndex = 0;
            }
            // Only frames with a new press advance or reset the sequence; the expected key may
            // arrive together with others.
            if (newPresses != 0) {
                if ((newPresses & cheatMasks[cheatIndex]) != 0) { // correct key in sequence
                    cheatTime = now;
                    cheatIndex++;
                    if (cheatIndex == cheatMasks.length) { // completed sequence
                        cheatIndex = 0;
                        toggleCheat();
                        if (cheatMode) {
                            showMessage(getText(1, 82), 3000L, state);
                        } else {
                            showMessage(getText(1, 83), 3000L, state);
                        }
                        // Reopening refreshes the menu after the message; frameCount 0 rebuilds
                        // its image.
                        openMenu(currentMenu, 1);
                        frameCount = 0;
                        return;
                    }
                } else { // Wrong key: reset sequence
                    cheatTime = now;
                    cheatIndex = 0;
                }
            }
        }
    }

    /**
     * Handle menu action by ID.
     *
     * @param code action code
     */
    private static final void handleMenuAction(int code) {
        if ((code & 0x10000) != 0) { // Unselectable
            return;
        }
        int action;
        // The low 16 bits are the action, the same number as the item's text ID.
        switch (action = code & 0xFFFF) {
            case 0:
            case 37:
                // pushMenu saves the current menu first, so Back returns here.
                pushMenu(0);
                return;
            case 1: // Open vendor URL
                openPlatformUrl();
                return;
            case 2:
                // Start screen in story mode; its left soft key loads selectedLevel.
                pushState();
                timedMode = false;
                state = 23;
                return;
            case 3:
                pushMenu(2);
                return;
            case 4: // High scores
                pushState();
                state = 7;
                return;
            case 5:
                pushMenu(3);
                return;
            case 6: // Credits
                pushState();
                startCredits();
                return;
            case 7:
                pushMenu(5);
                // Menu 5 opens with its second item highlighted.
                cursorIndex = 2;
                return;
            case 8:
                pushState();
                timedMode = false;
                state = 11; // Group select
                return;
            case 9:
                pushState();
                timedMode = false;
                state = 15; // level start
                return;
            case 10: // New timed game
                pushState();
                timedMode = true;
                // Bit 1 resets round, health, energy, clock and score to a fresh run before the
                // loading screen.
                applyGameMode(1);
                state = 14;
                return;
            case 11: // Continue timed game
                pushState();
                timedMode = true;
                // Keeps the saved round, health, energy, clock and score.
                state = 14;
                return;
            case 12: // Sound on/off
                // Each toggle is saved at once.
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(4); // play test sound
                }
                persistGameData(true);
                frameCount = 0; // refresh menu display
                return;
            case 14: // Vibration on/off
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    playSound(-1); // vibrate test
                }
                persistGameData(true);
                frameCount = 0;
                return;
            // Turning this option off also removes any popup; turning it on has no further effect
            // here.
            case 16:
                musicOn = !musicOn;
                persistGameData(true);
                frameCount = 0;
                if (!musicOn) {
                    clearPopup();
                    return;
                }
                break;
            case 18: // Language select
                pushMenu(7);
                // Menu 7 lists English, French, German, Italian, Spanish, so item
                // Settings.language+1 is the current language.
                openMenu(7, Settings.language + 1);
                return;
            case 19: // Levels 0-6
                pushState();
                // Browse story level intros 0-6.
                enterLevelIntro(0, -1);
                return;
            case 20: // Levels 7-15
                pushState();
                // Browse secret levels 7-15.
                enterLevelIntro(1, -1);
                return;
            case 21:
                pushState();
                // Level select pages 0-3.
                state = 9;
                rangeStart = 0;
                rangeEnd = 3;
                levelIndex = 0;
                return;
            case 23:
                // Resume: return to play and force a full redraw of map and HUD.
                setInputDelay(0);
                redrawFlags = -1;
                dirtyFlags = -1;
                popState();
                return;
            case 24:
                setInputDelay(0);
                // Restart with every setup bit: timed mode restarts from round 1, story mode
                // clears and reloads the actors and resets the level's stats.
                popState();
                if (timedMode) {
                    applyGameMode(255);
                    return;
                }
                applyLevelFlags(255);
                return;
            case 25:
                // Quit to the menu: drop the level, refresh menu 1, then pop the pause, play and,
                // for level 9, the sub-menu states.
                resetLevelState();
                refreshLevelFlag();
                if (state == 17) {
                    popState();
                }
                if (state == 16) {
                    popState();
                }
                if (state == 12 && selectedLevel == 9) {
                    popState();
                }
                setInputDelay(10);
                // A zero duration message is shown for one frame, then returns to the state
                // reached above.
                showMessage(getText(1, 84), 0L, state);
                return;
            case 27:
                // From the pause menu this opens the portal screen; elsewhere state 0 ends the run
                // loop and the application.
                if (state == 17) {
                    state = 24;
                    return;
                }
                state = 0; // exit game
                return;
            case 28:
            case 32: // Back
                popState();
                return;
            case 30: // Sound on, then title
                // Startup prompt: sound on plays track 0 as a test, then shows the title screen.
                soundOn = true;
                playSound(0);
                persistGameData(true);
                state = 5;
                redrawFlags = -1;
                setInputDelay(10);
                return;
            case 31: // Sound off, then title
                soundOn = false;
                persistGameData(true);
                state = 5;
                redrawFlags = -1;
                setInputDelay(10);
                return;
            case 33: // Select current item
                // A right soft key with this action runs the highlighted item.
                if (selectableItemCount > 0) {
                    handleMenuAction(currentMenuItems[cursorIndex]);
                    return;
                }
                break;
            case 40: // English
                // Each language reloads its texts and reopens menu 7 on its own row so the labels
                // redraw.
                Settings.language = 0;
                reloadLanguageAssets();
                openMenu(7, Settings.language + 1);
                return;
            case 41: // German
                Settings.language = 2;
                reloadLanguageAssets();
                openMenu(7, Settings.language + 1);
                return;
            case 42: // French
                Settings.language = 1;
                reloadLanguageAssets();
                openMenu(7, Settings.language + 1);
                return;
            case 43: // Italian
                Settings.language = 3;
                reloadLanguageAssets();
                openMenu(7, Settings.language + 1);
                return;
            case 44: // Spanish
                Settings.language = 4;
                reloadLanguageAssets();
                openMenu(7, Settings.language + 1);
                break;
            default:
                break;
        }
    }

    /**
     * Reload language-specific texts after language change.
     */
    public static final void reloadLanguageAssets() {
        frameCount = 0;
        // Both text tables are dropped before the new ones load, so only one language's texts are
        // held.
        Assets.unload(0); // Clear old language data
        Assets.unload(1);
        // Text entries are 1+4L to 4+4L for language L, e.g. 9-12 for language 2.
        loadResourceTable("/d2", true);
        Assets.load(0, readResource(1 + Settings.language * 4, false), readResource(2 + Settings.language * 4, false));
        discardResourceData(1);
        discardResourceData(2);
        Assets.load(1, readResource(3 + Settings.language * 4, false), readResource(4 + Settings.language * 4, false));
        discardResourceData(3);
        discardResourceData(4);
        // No table stays open for later readResource calls.
        clearResourceTable();
    }

    /**
     * Open platform URL (portal link).
     */
    private static final void openPlatformUrl() {
        try {
            // Failures, such as an unsupported request, are ignored.
            cMIDlet.instance.platformRequest(vendorUrl);
        } catch (Exception ex) {
        }
    }

    /**
     * Disable the group select item while only one level is unlocked.
     */
    private static final void refreshLevelFlag() {
        // With one level unlocked, the first item of menu 1 (action 9) is made unselectable; more
        // levels make it selectable again.
        if (unlockedLevels <= 1) {
            menuTable[1][1] |= 0x10000; // mark unselectable
            return;
        }
        menuTable[1][1] &= ~0x10000;
    }

    /**
     * Draw level preview image with title.
     */
    private static final void drawLevelPreview(Graphics graphics) {
        setMapClip(graphics, 0, 0, 240, 300);
        // Map 11 is loaded on demand; resetLevelState first drops whatever level was in memory.
        if (loadedLevel != 11) { // preview map
            resetLevelState();
            loadLevel(11);
        }
        if (loadedLevel == 11) { // map loaded
            // The whole map is drawn unscrolled at 20 px per tile; buildTileImages and
            // buildTileImage made its tiles grayscale.
            for (int row = 0; row < mapRows; row++) {
                int cellIndex = row * mapCols;
                int y = row * 20;
                for (int col = 0; col < mapCols; col++) {
                    drawCell(graphics, cellIndex, col * 20, y);
                    cellIndex++;
                }
            }
        }
        graphics.setColor(0);
        // Masks the top 48 and bottom 20 px for the title and soft keys.
        graphics.fillRect(0, 0, 240, 48); // top overlay
        graphics.fillRect(0, 280, 240, 20); // bottom overlay
        if (sceneSprites != null) {
            fontSprite.palette = 15;
            fontSprite.drawText(graphics, getText(1, 1), 120, 65, 17);
            if (sceneSprites[Settings.language] != null) {
                sceneSprites[Settings.language].drawFrame(graphics, 0, 120, 4, 0, 0, 0);
            }
        }
    }

    /**
     * Run main menu state (preview + menu overlay).
     */
    private static final void runMainMenu() {
        frameCount++;
        // The first frame builds preview, items and soft keys into mapImage; later frames copy it
        // and draw only the blinking cursor.
        if (frameCount == 1) {
            System.gc();
            drawLevelPreview(mapGraphics);
            drawMenuItems(mapGraphics, 160);
            setMapBufferClip(0, 0, 240, 300);
            drawSoftKeys(mapGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
        }
        setScreenClip(0, 0, 240, 300);
        // Anchor 20 is TOP|LEFT.
        screenGraphics.drawImage(mapImage, 0, 0, 20); // preview background
        drawMenuCursor(screenGraphics, 160); // selection cursor
        // Input is read after drawing, so a choice shows on the next frame.
        handleMenuInput();
    }

    /**
     * Toggle the cheat that unlocks all levels.
     */
    private static final void toggleCheat() {
        // Turning it off also resets progress to one level and round 1 and resets the timed run.
        if (cheatMode) {
            cheatMode = false;
            Actor.secretFlags = 1;
            unlockMask = 0;
            unlockedLevels = 1;
            targetRound = 1;
            applyGameMode(1);
        } else {
            cheatMode = true;
            Actor.secretFlags = 65535; // Unlock all secret levels
            // All completion rewards count as already given, so finishing a level shows no unlock
            // screen.
            unlockMask = 65535;
            unlockedLevels = 10;
            if (unlockedLevels >= 12) {
                unlockedLevels = 11;
            }
            targetRound = 15;
        }
        persistGameData(true); // Save game data
    }

    /**
     * Draw score/high score table.
     */
    private static final void drawScoreTable() {
        frameCount++;
        if ((newPresses & 0x8000) != 0) { // Back soft key
            playSound(4);
            popState();
            redrawFlags = -1;
            return;
        }
        // Built once into mapImage; later frames only copy it.
        if (frameCount == 1) {
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            drawGradientBand(mapGraphics, 80);
            fontSprite.palette = 1;
            fontSprite.drawText(mapGraphics, getText(0, 4), 120, 52, 17); // Title
            fontSprite.palette = 0;
            for (int i = 0; i < 10; i++) { // 10 score rows
                // Row i is labelled i/3+1 dot i%3+1: row 4 is 2.2 and row 9 is 4.1.
                fontSprite.drawText(mapGraphics, new StringBuffer().append(i / 3 + 1).toString(), 25, 90 + i * 16, 17); // chapter
                fontSprite.drawText(mapGraphics, ".", 35, 90 + i * 16, 17); // separator
                fontSprite.drawText(mapGraphics, new StringBuffer().append(i % 3 + 1).toString(), 43, 90 + i * 16, 17); // level within chapter
                // Italian and Spanish move the score and rating 8 px left.
                if (Settings.language != 4 && Settings.language != 3) {
                    fontSprite.drawText(mapGraphics, new StringBuffer().append(bestScores[i]).toString(), 115, 90 + i * 16, 24); // score
                } else {
                    fontSprite.drawText(mapGraphics, new StringBuffer().append(bestScores[i]).toString(), 107, 90 + i * 16, 24); // score
                }
                int rank;
                // Below the low threshold rates text 117, below the high one 118, otherwise 119;
                // level 0 with 500 points rates 118.
                if (bestScores[i] < lowScoreThresholds[i]) {
                    rank = 117;
                } else if (bestScores[i] < highScoreThresholds[i]) {
                    rank = 118;
                } else {
                    rank = 119;
                }
                if (Settings.language != 4 && Settings.language != 3) {
                    fontSprite.drawText(mapGraphics, getText(1, rank), 176, 90 + i * 16, 17); // rating
                } else {
                    fontSprite.drawText(mapGraphics, getText(1, rank), 168, 90 + i * 16, 17); // rating
                }
            }
            drawGradientBand(mapGraphics, 258);
            // The footer shows the timed-mode high score.
            fontSprite.drawText(mapGraphics, new StringBuffer().append(getText(1, 64)).append(highScore).toString(), 120, 266, 17);
            drawSoftKeys(mapGraphics, 32, 45); // Back
        }
        screenGraphics.drawImage(mapImage, 0, 0, 20);
    }

    /**
     * Enter the level intro browser.
     *
     * @param mode level set (0 = levels 0-6, 1 = levels 7-15)
     * @param levelOverride specific level, or -1 for the whole set
     */
    private static final void enterLevelIntro(int mode, int levelOverride) {
        // Unless map 11 is loaded, only its scripts are read: /l0b entry 23 is 12 + 11, streamed
        // without preloading the table.
        if (loadedLevel != 11) { // preview scripts not in memory
            resetLevelState();
            loadResourceTable("/l0b", false);
            levelScriptData = readResource(23, false);
            clearResourceTable();
        }
        camTargetX = 0;
        // Fixed camera that startScriptSection copies into the script camera.
        camTargetY = -3686;
        camera.x = camTargetX;
        camera.y = camTargetY;
        if (mode == 0) {
            rangeStart = 0;
            rangeEnd = 6;
        } else {
            rangeStart = 7;
            rangeEnd = 15;
        }
        // A single level, shown after an unlock, plays a short sound and disables browsing.
        if (levelOverride != -1) { // force specific level
            rangeStart = levelOverride;
            rangeEnd = levelOverride;
            playSound(-2);
        }
        levelIndex = rangeStart;
        state = 8;
        frameCount = 0;
        // Each browsed level is script section levelIndex of map 11.
        startScriptSection(levelIndex);
    }

    /**
     * Run level intro screen (browse levels, play their script).
     */
    private static final void runLevelIntro() {
        frameCount++;
        // A finished script starts over, so the intro loops.
        if (!scriptRunning) { // restart script when finished
            startScriptSection(levelIndex);
        }
        if (rangeStart == rangeEnd) { // Single level: only confirm
            // The right soft key leaves: after secret level 15 back to the main menu, otherwise to
            // the portal screen.
            if ((newPresses & 0x10000) != 0) { // Right soft key
                playSound(4);
                stopScript();
                if (rangeStart == 15) {
                    resetLevelState();
                    // Pops until menu 0 is current, dropping every nested screen.
                    while (currentMenu != 0) {
                        popState();
                    }
                } else {
                    setInputDelay(10);
                    state = 24;
                    frameCount = 0;
                }
                return;
            }
        } else {
            if ((newPresses & 0x8000) != 0) { // Left soft key (back)
                playSound(4);
                stopScript();
                popState();
                return;
            }
            // Left is arrow left or 4, right is arrow right or 6; a change restarts the script and
            // rebuilds the background.
            if ((newPresses & 0x1010) != 0) { // Left keys
                playSound(-2);
                stopScript();
                levelIndex--;
                if (levelIndex < rangeStart) {
                    levelIndex = rangeEnd; // wrap to last level
                }
                startScriptSection(levelIndex);
                frameCount = 1; // Force re-render
            } else if ((newPresses & 0x2040) != 0) { // Right keys
                playSound(-2);
                stopScript();
                levelIndex++;
                if (levelIndex > rangeEnd) {
                    levelIndex = rangeStart; // wrap to first level
                }
                startScriptSection(levelIndex);
                frameCount = 1;
            }
        }
        if (scriptRunning) {
            // Phase 0 skips the band animation, so runScriptStep executes and drawScriptActors
            // draws from the first frame.
            scriptPhase = 0;
            runScriptStep();
        }
        if (frameCount == 1) {
            levelAvailable = true;
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, 0, 240, 300);
            if (loadedLevel == 11) { // map loaded in memory
                // Only rows 4 to mapRows-2; the top rows are under the border and title.
                for (int row = 4; row < mapRows - 1; row++) {
                    int cellIndex = row * mapCols;
                    int y = row * 20;
                    for (int col = 0; col < mapCols; col++) {
                        drawCell(mapGraphics, cellIndex, col * 20, y);
                        cellIndex++;
                    }
                }
            }
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            drawGradientBand(mapGraphics, 80);
            drawGradientBand(mapGraphics, 280);
            if (levelIndex >= 0 && levelIndex < 7) { // Levels 0-6
                if (Settings.language == 2 || Settings.language == 1 || Settings.language == 4) {
                    fontSprite.textFlags = 1;
                }
                fontSprite.palette = 0;
                fontSprite.drawTextBlock(mapGraphics, getText(1, 90 + levelIndex), 120, 40, 3); // level name
                if (Settings.language == 2 || Settings.language == 1 || Settings.language == 4) {
                    fontSprite.resetStyle();
                }
            } else if (levelIndex >= 7 && levelIndex <= 15) { // Secret levels (7-15)
                // The flag is 1 << (levelIndex - 7); level 10 needs bit 8.
                int flag = 0;
                switch (levelIndex) {
                    case 7:
                        flag = 1;
                        break;
                    case 8:
                        flag = 2;
                        break;
                    case 9:
                        flag = 4;
                        break;
                    case 10:
                        flag = 8;
                        break;
                    case 11:
                        flag = 16;
                        break;
                    case 12:
                        flag = 32;
                        break;
                    case 13:
                        flag = 64;
                        break;
                    case 14:
                        flag = 128;
                        break;
                    case 15:
                        flag = 256;
                        break;
                    default:
                        break;
                }
                if ((Actor.secretFlags & flag) == 0) { // Level still locked
                    levelAvailable = false;
                } else {
                    fontSprite.palette = 0;
                    if (Settings.language == 2 || Settings.language == 1) {
                        fontSprite.textFlags = 1;
                    }
                    fontSprite.palette = 0;
                    // Secret level names start at text 106 for level 7.
                    fontSprite.drawTextBlock(mapGraphics, getText(1, 106 + levelIndex - 7), 120, 40, 3); // level name
                    if (Settings.language == 2 || Settings.language == 1) {
                        fontSprite.resetStyle();
                    }
                }
            }
            // A locked secret level shows text 115 in place of its name.
            if (!levelAvailable) { // Show locked message
                fontSprite.palette = 2;
                fontSprite.drawTextBlock(mapGraphics, getText(1, 115), 120, 40, 3);
            }
            if (rangeStart == rangeEnd) { // Only 1 level in range
                fontSprite.palette = 2;
                fontSprite.drawText(mapGraphics, getText(1, 116), 120, 70, 17);
                // Only the right soft key is labelled; its action is handled above.
                drawSoftKeys(mapGraphics, 45, 35);
            } else {
                drawLevelCounter();
            }
        }
        // The cached background is copied each frame; script actors are drawn over it.
        screenGraphics.drawImage(mapImage, 0, 0, 20); // render map
        if (scriptRunning && levelAvailable) { // Draw script actors over map
            // Clip to y 65-287 so actors stay between the title and the footer.
            setScreenClip(0, 65, 240, 223);
            drawScriptActors();
            // Level 12's intro adds the spiral effect once more than 30 opcodes have run, anchored
            // at a fixed player position.
            if (levelIndex == 12 && scriptOps > 30) {
                player.x = 25088;
                player.y = 41728;
                drawSparks();
            }
            setScreenClip(0, 0, 240, 300);
        }
    }

    /**
     * Run level select screen (browse pages).
     */
    private static final void runLevelSelect() {
        frameCount++;
        if ((newPresses & 0x8000) != 0) { // Back soft key
            playSound(4);
            popState();
            redrawFlags = -1;
            return;
        }
        // Left is arrow left or 4, right is arrow right or 6; both wrap within
        // rangeStart..rangeEnd.
        if ((newPresses & 0x1010) != 0) { // Left keys
            playSound(-2);
            levelIndex--;
            if (levelIndex < rangeStart) {
                levelIndex = rangeEnd; // wrap to last
            }
            frameCount = 1; // force re-render
        } else if ((newPresses & 0x2040) != 0) { // Right keys
            playSound(-2);
            levelIndex++;
            if (levelIndex > rangeEnd) {
                levelIndex = rangeStart; // wrap to first
            }
            frameCount = 1;
        }
        // Page levelIndex shows text 86+levelIndex.
        if (frameCount == 1) { // First frame setup
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            if (Settings.language != 4 && Settings.language != 3) {
                fontSprite.drawTextBlock(mapGraphics, getText(1, 86 + levelIndex), 120, 60, 17);
            } else {
                fontSprite.drawTextBlock(mapGraphics, getText(1, 86 + levelIndex), 120, 60, 17);
            }
            drawLevelCounter();
        }
        screenGraphics.drawImage(mapImage, 0, 0, 20);
    }

    /**
     * Draw page counter and button hints at bottom.
     */
    private static final void drawLevelCounter() {
        uiSprites[9].drawFrame(mapGraphics, 4, 100, 294, 0, 0, 0); // left arrow
        uiSprites[9].drawFrame(mapGraphics, 0, 140, 294, 0, 0, 0); // right arrow
        mapGraphics.setColor(0xff000000);
        mapGraphics.fillRect(100, 290, 41, 10); // Clear center area
        fontSprite.palette = 0;
        // Shows the 1-based position in the range: levelIndex 9 in 7..15 gives 3 / 9.
        fontSprite.drawText(mapGraphics, new StringBuffer().append(levelIndex - rangeStart + 1).append(" / ").append(rangeEnd - rangeStart + 1).toString(), 120, 298, 33); // "1 / 3"
        drawSoftKeys(mapGraphics, 32, 45);
    }

    /**
     * Initialize credits scroll with spacing data.
     */
    public static final void startCredits() {
        creditsLineY = new int[49];
        int y = 0;
        // Lays out 49 lines from text 120 on: empty lines take 12 px, lines starting with * 48 px
        // and with - 4 px, and those three kinds are never drawn.
        for (int i = 0; i < 49; i++) {
            creditsLineY[i] = -1;
            String line;
            if ((line = getText(1, 120 + i)).length() == 0) {
                y += 12; // blank line
            } else if (line.charAt(0) == '*') {
                y += 48; // large spacing marker
            } else if (line.charAt(0) == '-') {
                y += 4; // small spacing marker
            } else {
                creditsLineY[i] = y;
                y += 12; // normal line height
            }
        }
        // Adds 100 px of tail and rounds down to 16: 500 px of text gives 592.
        scrollLength = y + 100 & ~0xF; // Scroll length (16-pixel aligned)
        scrollPos = 0;
        lastScrollRow = -1;
        scrollRow = 0;
        // Starts at the slow speed of 2 px per frame.
        scrollSpeed = 512;
        frameCount = 0;
        redrawFlags = -1;
        state = 10;
        // Clears the buffer used as the 24-row ring.
        setMapBufferClip(0, 0, 260, 320);
        mapGraphics.setColor(0xff000000);
        mapGraphics.fillRect(0, 0, 260, 320); // fill entire map image
    }

    /**
     * Run credits screen (scrolling text).
     */
    private static final void runCredits() {
        frameCount++;
        if ((newPresses & 0x8000) != 0) {
            // Frees the layout before returning.
            creditsLineY = null;
            playSound(4);
            popState();
            return;
        }
        // Frame, separators and Back label are drawn once; the scrolling window is redrawn every
        // frame.
        if (redrawFlags != 0) {
            redrawFlags = 0;
            setScreenClip(0, 0, 240, 300);
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 240, 300);
            drawGradientBand(screenGraphics, 57);
            drawGradientBand(screenGraphics, 242);
            drawSoftKeys(screenGraphics, 32, 45); // Back key only
        }
        int speedTarget = previousKeys == 0 ? 512 : 2048; // Faster while a key is held
        // Moves a quarter of the way to the target each frame: from 512 toward 2048 it becomes
        // 896, then 1184.
        scrollSpeed = (3 * scrollSpeed + speedTarget) / 4;
        int linesDrawn = 0;
        // Whole pixels of this frame's speed; 512 advances 2 px.
        scrollPos += scrollSpeed >> 8;
        if (scrollPos >= scrollLength) { // Restart when complete
            lastScrollRow = -1;
            scrollPos = 0;
        }
        int row = scrollPos / 8; // 8 pixels per row
        int sub = scrollPos % 8;
        // A new 8 px source row is rendered only when the scroll crosses a row boundary; it goes
        // into the ring slot behind scrollRow.
        if (row != lastScrollRow) { // Render new row when it changes
            lastScrollRow = row;
            scrollRow++;
            if (scrollRow == 24) { // Wrap around buffer (24 rows)
                scrollRow = 0;
            }
            int bandTop;
            if ((bandTop = (scrollRow - 1) * 8) < 0) {
                bandTop += 24 * 8; // wrap to bottom
            }
            setMapBufferClip(0, bandTop, 240, 8); // Clear new row
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, bandTop, 240, 8);
            int rowTop = row * 8;
            for (int i = 0; i < 49; i++) { // Draw lines touching this row
                int markerY;
                // Draws every line that overlaps source rows rowTop..rowTop+8; the layout ascends,
                // so the first line further down stops the loop.
                if ((markerY = creditsLineY[i]) >= 0 && markerY + 12 >= rowTop) {
                    if (markerY > rowTop + 8) { // Beyond rendered row
                        break;
                    }
                    String text = getText(1, 120 + i);
                    if (i == 2) { // Append version to line 2
                        text = new StringBuffer().append(text).append(appVersion).toString();
                    }
                    fontSprite.palette = 0;
                    // Lines are offset into the slot; parts outside it are clipped and drawn again
                    // when their own row comes.
                    fontSprite.drawText(mapGraphics, text, 120, bandTop + markerY - rowTop, 17);
                    linesDrawn++;
                }
            }
        }
        if (linesDrawn == 0) {
            fontSprite.palette = 0;
            fontSprite.drawText(screenGraphics, "Prince of Persia", 120, 150, 17);
        }
        // The window shows 184 px from ring slot scrollRow down to the end, then wraps to slot 0;
        // scrollRow 20 and sub 3 copy buffer 163-191 to y 58-86 and buffer 0-154 to y 87-241.
        int offset = scrollRow * 8; // Pixel offset in buffer
        int visibleHeight = 192 - offset - sub;
        if (visibleHeight > 0) { // Copy top part
            if (visibleHeight > 184) {
                visibleHeight = 184; // 184 = 242 - 58
            }
            setScreenClip(0, 58, 240, visibleHeight);
            screenGraphics.drawImage(mapImage, 0, 58 - sub - offset, 20);
        }
        if (visibleHeight < 184) { // Copy wrapped part
            setScreenClip(0, 58 + visibleHeight, 240, 184 - visibleHeight);
            screenGraphics.drawImage(mapImage, 0, 58 + visibleHeight, 20);
        }
        setScreenClip(0, 0, 240, 300); // Restore full clip
    }

    /**
     * Run level group selection menu (groups of 3 levels).
     */
    private static final void runGroupMenu() {
        if (frameCount == 0) {
            // Index of the last group with an unlocked level: 7 unlocked levels give 2.
            groupCount = (unlockedLevels - 1) / 3; // Last available group
            selectedGroup = selectedLevel / 3;
        }
        // One unlocked level skips straight to the sub-menu, which then starts the level.
        if (unlockedLevels < 2) { // Skip if only 1 level unlocked
            state = 12; // go directly to sub-menu
            runLevelSubMenu();
            return;
        }
        // Pushed so Back in the sub-menu returns here.
        if ((newPresses & 0x14020) != 0) { // Confirm keys
            playSound(4);
            pushState();
            state = 12; // go to sub-menu
            return;
        }
        if ((newPresses & 0x8000) != 0) { // Back soft key
            playSound(4);
            popState();
            return;
        }
        if ((newPresses & 0x404) != 0) { // Up key
            playSound(-2);
            selectedGroup--;
            if (selectedGroup < 0) {
                selectedGroup = groupCount; // wrap to last group
            }
        }
        if ((newPresses & 0x900) != 0) { // Down key
            playSound(-2);
            selectedGroup++;
            if (selectedGroup > groupCount) {
                selectedGroup = 0; // wrap to first group
            }
        }
        frameCount++;
        if (frameCount == 1) { // First frame setup
            drawLevelPreview(mapGraphics);
            fontSprite.palette = 6;
            fontSprite.drawText(mapGraphics, getText(1, 9), 120, 89, 17);
            drawGradientBand(mapGraphics, 106);
            for (int i = 0; i < 4; i++) {
                // Groups 0-3 are listed 30 px apart; those beyond groupCount use the dimmed
                // palette 7.
                drawMenuOption(mapGraphics, 116 + 30 * i, i, i > groupCount ? 7 : 8);
            }
        }
        screenGraphics.drawImage(mapImage, 0, 0, 20);
        // The highlight is redrawn each frame over the cached list.
        drawMenuOption(screenGraphics, 116 + 30 * selectedGroup, selectedGroup, blinkTick % 8 < 4 ? 9 : 10);
        blinkTick++;
        drawSoftKeys(screenGraphics, 32, 33);
    }

    /**
     * Draw a two-line group option.
     */
    private static final void drawMenuOption(Graphics graphics, int y, int index, int style) {
        fontSprite.palette = style;
        // Group g uses texts 10+g and 14+g as its two lines.
        fontSprite.drawText(graphics, getText(1, 10 + index), 120, y, 17);
        fontSprite.drawText(graphics, getText(1, 14 + index), 120, y + 12, 17);
    }

    /**
     * Run level sub-menu (select single level within group).
     */
    private static final void runLevelSubMenu() {
        timedMode = false;
        // Group g spans levels 3g to 3g+2, capped at the last unlocked level: group 1 with 5
        // unlocked gives levels 3 and 4.
        int groupStart = selectedGroup * 3;
        int groupEnd;
        if ((groupEnd = (selectedGroup + 1) * 3 - 1) > unlockedLevels - 1) {
            groupEnd = unlockedLevels - 1; // cap at unlocked levels
        }
        // On entry the remembered level is pulled into the group.
        if (frameCount == 0) { // Initialize level selection
            if (selectedLevel < groupStart) {
                selectedLevel = groupStart;
            }
            if (selectedLevel > groupEnd) {
                selectedLevel = groupEnd;
            }
        }
        // Group 3 or a single unlocked level has nothing to choose, so the tail below starts the
        // level at once.
        if (selectedGroup != 3 && unlockedLevels >= 2) {
            if ((newPresses & 0x14020) != 0) { // Confirm keys
                playSound(4);
                pushState();
                // savedLevel -1 makes the coming resetLevelState drop any save point.
                savedLevel = -1;
                state = 15; // go to level start
                return;
            }
            if ((newPresses & 0x8000) != 0) { // Back soft key
                playSound(4);
                popState();
                return;
            }
            if ((newPresses & 0x404) != 0) { // Up key
                playSound(-2);
                selectedLevel--;
                if (selectedLevel < groupStart) {
                    selectedLevel = groupEnd; // wrap to last in group
                }
            }
            if ((newPresses & 0x900) != 0) { // Down key
                playSound(-2);
                selectedLevel++;
                if (selectedLevel > groupEnd) {
                    selectedLevel = groupStart; // wrap to first in group
                }
            }
            frameCount++;
            if (frameCount == 1) { // First frame setup
                drawLevelPreview(mapGraphics);
                drawMenuOption(mapGraphics, 102, selectedGroup, 6); // group header
                fontSprite.palette = 6;
                fontSprite.drawText(mapGraphics, getText(1, 18), 120, 149, 17);
                drawGradientBand(mapGraphics, 166);
                for (int i = 0; i < 3; i++) { // Draw 3 level options
                    fontSprite.palette = i + groupStart > groupEnd ? 7 : 8; // dimmed if locked
                    // Level names are texts 19 + level.
                    fontSprite.drawText(mapGraphics, getText(1, 19 + i + groupStart), 120, 172 + 16 * i, 17);
                }
            }
            screenGraphics.drawImage(mapImage, 0, 0, 20);
            int row = selectedLevel - groupStart; // relative selection (0, 1, or 2)
            fontSprite.palette = blinkTick % 8 < 4 ? 9 : 10;
            fontSprite.drawText(screenGraphics, getText(1, 19 + selectedLevel), 120, 172 + 16 * row, 17);
            blinkTick++;
            drawSoftKeys(screenGraphics, 32, 33);
            return;
        }
        savedLevel = -1;
        state = 15;
        runLevelStart();
    }

    /**
     * Run timed mode loading screen (loads map 10, waits for a key).
     */
    private static final void runLoadScreen() {
        frameCount++;
        // Frame 1 drops the old level and draws the loading text; loading waits for frame 2 so
        // that text is on screen before the thread blocks.
        if (frameCount == 1) {
            resetLevelState();
            System.gc();
        }
        if (frameCount == 1 || redrawFlags != 0) {
            setScreenClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            fontSprite.palette = 0;
            fontSprite.drawText(screenGraphics, getText(1, 77), 235, 295, 40);
            fontSprite.palette = 8;
            fontSprite.drawText(screenGraphics, getText(1, 53), 120, 150, 17);
        }
        if (frameCount == 2) {
            lastFrameTime = System.currentTimeMillis();
            // Map 10 serves every round; runRoundIntro loads the actors of each round.
            loadLevel(10);
            persistGameData(true);
            setInputDelay(10);
        }
        if (frameCount > 2) {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 280, 240, 20); // Bottom band
            // The prompt shows while frameCount % 8 is 5-7.
            if (frameCount % 8 > 4) { // Blink prompt
                fontSprite.palette = 0;
                fontSprite.drawText(screenGraphics, getText(1, 169), 120, 295, 33);
            }
            // Any held key starts play.
            if (previousKeys != 0) {
                applyGameMode(2);
            }
        }
    }

    /**
     * Timed mode setup: bit 1 resets progress, bit 2 starts play.
     */
    private static final void applyGameMode(int flags) {
        // Fresh run: round 1, full health and energy, 600 ticks (shown as 1:00) and no score.
        if ((flags & 1) != 0) {
            roundNumber = 1;
            savedHealth = 100;
            savedEnergy = 100;
            savedTime = 600;
            savedScore = 0;
        }
        if ((flags & 2) != 0) {
            setInputDelay(10);
            // Menu screens drew into mapImage, so the map buffer must be rebuilt.
            mapDirty = true;
            redrawAll = true;
            state = 16;
            // Play begins with the round intro.
            gamePhase = 0;
            phaseTimer = 0;
            playSound(3);
        }
    }

    /**
     * Run level loading screen (loads the selected level, waits for a key).
     */
    private static final void runLevelStart() {
        frameCount++;
        if (frameCount == 1) {
            resetLevelState();
            System.gc();
        }
        if (frameCount == 1 || redrawFlags != 0) {
            setScreenClip(0, 0, 240, 300);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            fontSprite.palette = 0;
            fontSprite.drawText(screenGraphics, getText(1, 77), 235, 295, 40);
            // Group header and level name follow selectedLevel.
            selectedGroup = selectedLevel / 3;
            drawMenuOption(screenGraphics, 56, selectedGroup, 8);
            fontSprite.palette = 8;
            fontSprite.drawText(screenGraphics, getText(1, 19 + selectedLevel), 120, 162, 17); // Level name
        }
        if (frameCount == 2) {
            lastFrameTime = System.currentTimeMillis();
            // Map first, then bit 2 builds the actors and clears stats, honouring any save point
            // resetLevelState kept.
            loadLevel(selectedLevel);
            applyLevelFlags(2);
            persistGameData(true);
            setInputDelay(10);
        }
        if (frameCount > 2) {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 280, 240, 20); // Bottom band
            if (frameCount % 8 > 4) { // Blink prompt
                fontSprite.palette = 0;
                fontSprite.drawText(screenGraphics, getText(1, 169), 120, 295, 33);
            }
            if (previousKeys != 0) {
                // Any key starts play and the level's music.
                applyLevelFlags(4);
            }
        }
    }

    /**
     * Level setup: bit 1 resets actors, bit 2 loads actors and clears stats, bit 4 starts play.
     */
    private static final void applyLevelFlags(int flags) {
        if ((flags & 1) != 0) {
            clearActorLists();
        }
        if ((flags & 2) != 0) {
            loadLevelActors();
            continueCount = 0;
            collectedCount = 0;
            kills = 0;
            playTime = 0;
        }
        if ((flags & 4) != 0) { // Go to level
            setInputDelay(10);
            mapDirty = true;
            redrawAll = true;
            state = 16; // play state
            // Music by level: levels 0-1 track 1, levels 4 and 7 track 2, the rest track 3.
            switch (selectedLevel) {
                case 0:
                case 1:
                    playSound(1);
                    return;
                case 4:
                case 7:
                    playSound(2);
                    return;
                default:
                    playSound(3);
                    break;
            }
        }
    }

    /**
     * Run timed mode phase.
     */
    private static final void runRoundDispatch() {
        switch (gamePhase) {
            case 0: // Round intro
                runRoundIntro();
                return;
            case 1: // Play phase
                runPlayPhase();
                return;
            case 2: // Result phase
                runResultPhase();
                return;
            case 3: // End sequence
                runEndSequence();
                break;
            default:
                break;
        }
    }

    /**
     * Run round intro phase.
     */
    private static final void runRoundIntro() {
        phaseTimer++;
        // The first frame loads the round's actors and restores the carried values.
        if (phaseTimer == 1) { // Load round
            resetSavePoint();
            clearActorLists();
            // Round 0 actors (the records before the first marker) are always loaded first, then
            // those of the current round. The save point is cleared first by resetSavePoint.
            int savedRound = roundNumber;
            roundNumber = 0;
            loadLevelActors(); // Actors of section 0
            roundNumber = savedRound;
            loadLevelActors(); // Actors of the current round
            if (savedHealth <= 0) {
                savedHealth = 1; // Minimum health to start
            }
            player.health = savedHealth;
            player.attributes[5] = savedEnergy;
            timeRemaining = savedTime;
            totalScore = savedScore;
            persistGameData(true);
        }
        updateCamera();
        updateCameraTransform();
        updateHud();
        // Frames 2-19 show round number out of 15 and the clock; fire skips ahead.
        if (phaseTimer < 20) {
            if ((newPresses & 0x4020) != 0) { // Fire pressed
                phaseTimer = 20;
            }
            fontSprite.palette = 0;
            fontSprite.drawText(screenGraphics, getText(1, 53), 120, 125, 17);
            fontSprite.drawText(screenGraphics, new StringBuffer().append(getText(1, 54)).append(" ").append(roundNumber).append("/").append(15).toString(), 120, 140, 17);
            // Ticks are tenths of a second: 600 shows 1:00, 1234 shows 2:03.
            int minutes = timeRemaining / 10 / 60;
            int seconds = timeRemaining / 10 % 60;
            fontSprite.drawText(screenGraphics, new StringBuffer().append(getText(1, 69)).append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 120, 155, 17);
            return;
        }
        // Frames 20-29 show text 71; then play starts.
        if (phaseTimer < 30) {
            if ((newPresses & 0x4020) != 0) { // Fire pressed
                phaseTimer = 30;
            }
            fontSprite.palette = 0;
            fontSprite.drawText(screenGraphics, getText(1, 71), 120, 140, 17);
            return;
        }
        gamePhase = 1; // play phase
        // Round counters start from zero.
        timedKills = 0;
        elapsedSeconds = 0;
        roundBonus = 0;
        deathState = 0;
        phaseTimer = 0;
    }

    /**
     * Run timed gameplay phase (timer countdown).
     */
    private static final void runPlayPhase() {
        if (!scriptRunning && deathState == 0 && (newPresses & 0x10000) != 0) { // Right soft key: pause
            playSound(4);
            pushState();
            state = 17;
            openMenu(4, 1);
            redrawFlags = -1;
            return;
        }
        // Counts play ticks; the results phase overwrites it with the seconds left.
        elapsedSeconds++;
        if (timeRemaining > 0) {
            timeRemaining--;
        }
        updateScriptActors();
        updateCamera();
        updateCameraTransform();
        updateHud();
        animateNearActors();
        if (deathState == 0) { // Check end conditions
            // Death counts only once the death animation (action state 9) has finished.
            if (player.actionState == 9 && player.isAnimationFinished()) { // dead
                deathState = 1;
                playSound(-2);
            }
            if (timeRemaining == 0) { // Time's up
                deathState = 2;
                playSound(-2);
            }
        }
        // End text is 72 for death and 73 for time out.
        if (deathState != 0) { // Show end message
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 242, 240, 58); // bottom band
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 241, 240, 241);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 240, 240, 240);
            fontSprite.palette = 0;
            fontSprite.drawTextBlock(screenGraphics, getText(1, 72 + deathState - 1), 120, 267, 3);
            drawSoftKeys(screenGraphics, 25, 24);
            if ((newPresses & 0x8000) != 0) { // Left soft key
                // Left soft key: reset the run and quit to the menu through action 25.
                applyGameMode(1);
                playSound(4);
                handleMenuAction(25);
                return;
            }
            if ((newPresses & 0x10000) != 0) { // Right soft key
                // Right soft key: reset the run and replay from round 1.
                applyGameMode(255);
            }
            return;
        }
        // A round is won once no doors and no guards remain, or with the cheat and the star key.
        if (phaseTimer == 0 && (doorCount == 0 && guardCount == 0 || cheatMode && (newPresses & 0x40000) != 0)) {
            phaseTimer = 10; // Round complete
        }
        if (phaseTimer > 0) { // Show round completion message
            fontSprite.palette = 0;
            // The round-complete text shows for ten frames, then the results follow.
            fontSprite.drawText(screenGraphics, new StringBuffer().append(getText(1, 66)).append(roundNumber).append(getText(1, 67)).toString(), 120, 140, 17);
            phaseTimer--;
            if (phaseTimer == 0) {
                gamePhase = 2; // result phase
                setInputDelay(10);
            }
        }
    }

    /**
     * Run result phase (round score).
     */
    private static final void runResultPhase() {
        if (phaseTimer == 0) {
            phaseTimer = 1;
            elapsedSeconds = timeRemaining / 10;
            // Bonus is 1000 per round number plus 100 per second left plus 100 per kill: round 3
            // with 450 ticks left and 2 kills gives 3000 + 4500 + 200 = 7700.
            roundBonus = 1000 * roundNumber + 100 * elapsedSeconds + 100 * timedKills;
            // 400 ticks, the 40 seconds announced below.
            timeRemaining += 400; // Extra time for next round
            totalScore += roundBonus;
            if (highScore < totalScore) {
                highScore = totalScore;
                persistGameData(true);
            }
            // Carried into the next round by runRoundIntro.
            savedHealth = player.health;
            savedEnergy = player.attributes[5];
            savedTime = timeRemaining;
            savedScore = totalScore;
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(mapGraphics, 1, 120, 300, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawText(mapGraphics, new StringBuffer().append(getText(1, 66)).append(roundNumber).append(getText(1, 67)).toString(), 120, 70, 17);
            fontSprite.palette = 0;
            drawStatLine(mapGraphics, 95, getText(1, 68), 1000 * roundNumber);
            drawStatLine(mapGraphics, 110, new StringBuffer().append(getText(1, 58)).append(timedKills).toString(), 100 * timedKills);
            drawStatLine(mapGraphics, 125, new StringBuffer().append(getText(1, 69)).append(elapsedSeconds).append(getText(1, 60)).toString(), 100 * elapsedSeconds);
            drawGradientBand(mapGraphics, 140);
            drawStatLine(mapGraphics, 145, getText(1, 62), roundBonus);
            fontSprite.drawText(mapGraphics, new StringBuffer().append(getText(1, 70)).append(40).append(getText(1, 60)).toString(), 120, 170, 17);
            fontSprite.drawText(mapGraphics, new StringBuffer().append(getText(1, 65)).append(": ").append(totalScore).toString(), 120, 195, 17);
            if (highScore == totalScore) {
                fontSprite.palette = 12;
                fontSprite.drawText(mapGraphics, getText(1, 63), 120, 210, 17);
            }
            drawSoftKeys(mapGraphics, 45, 35);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(mapImage, 0, 0, 20);
        }
        if ((newPresses & 0x14020) != 0) { // Confirm keys
            setInputDelay(10);
            // After round 15 the final sequence follows and the saved run is reset.
            if (roundNumber == 15) {
                applyGameMode(1);
                phaseTimer = 0;
                gamePhase = 3;
                return;
            }
            // Rounds beyond targetRound are locked: the run resets and the player returns to the
            // main menu with text 78.
            if (roundNumber >= targetRound) { // Last unlocked round reached
                applyGameMode(1);
                savedLevel = -1;
                resetLevelState();
                while (currentMenu != 0) {
                    popState(); // Return to main menu
                }
                showMessage(getText(1, 78), 5000L, state);
                return;
            }
            roundNumber++; // Advance to next round
            gamePhase = 0;
            phaseTimer = 0;
            dirtyFlags = -1;
        }
    }

    /**
     * Run end sequence (all rounds complete).
     */
    private static final void runEndSequence() {
        if (phaseTimer == 0) { // Initialize end screen
            phaseTimer = 1;
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, 240, 300);
            loadResourceTable("/s0", false);
            // The end picture is /s0 entry 7, drawn into mapImage and released at once.
            byte[] frameData = readResource(7, false); // end screen graphic
            clearResourceTable();
            sceneSprites[7] = new Sprite();
            sceneSprites[7].load(frameData, 0);
            sceneSprites[7].drawFrame(mapGraphics, 0, 120, 150, 0, 0, 0);
            sceneSprites[7] = null; // Cleanup
            System.gc();
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(mapGraphics, 1, 120, 300, 0, 0, 0);
            fontSprite.palette = 0;
            fontSprite.drawTextBlock(mapGraphics, getText(1, 81), 120, 276, 33);
            drawSoftKeys(mapGraphics, 45, 35);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(mapImage, 0, 0, 20);
        }
        if ((newPresses & 0x14020) != 0) { // Confirm keys
            playSound(4);
            Actor.secretFlags |= 256; // Level 15 unlocked
            if ((unlockMask & 256) == 0) { // First completion
                unlockMask |= 256;
                persistGameData(true);
                // The first completion shows the secret level 15 intro.
                enterLevelIntro(1, 15);
            } else {
                persistGameData(true);
                resetLevelState();
                while (currentMenu != 0) {
                    popState(); // Back to main menu
                }
                showMessage(getText(1, 84), 0L, state);
            }
            setInputDelay(10);
            redrawFlags = -1;
        }
    }

    /**
     * Run play state (main gameplay loop).
     */
    private static final void runPlayState() {
        if (cheatMode && deathState == 0 && (newPresses & 0x80) != 0) { // Cheat: refill
            player.health = 100;
            player.attributes[5] = 100;
            Actor.powerFlag = true;
        }
        // Timed mode has its own phase logic.
        if (timedMode) {
            runRoundDispatch();
            return;
        }
        if (!scriptRunning && deathState == 0 && (newPresses & 0x10000) != 0) { // Right soft key (pause)
            playSound(4);
            pushState();
            state = 17;
            openMenu(4, 1);
            redrawFlags = -1;
            return;
        }
        updateScriptActors();
        // A script can leave play, e.g. by completing the level, so the rest of the frame is
        // skipped.
        if (state != 16) {
            return; // State changed, exit
        }
        updateCamera();
        updateCameraTransform();
        // While a script runs the bands replace the HUD and play time stops.
        if (scriptRunning) {
            drawScriptOverlay();
        } else {
            updateHud();
            if (deathState == 0) { // Track play time
                playTime++;
            }
        }
        animateNearActors();
        // Set by applyLevelFlags and applyGameMode when play starts.
        if (redrawAll) { // Full screen refresh
            redrawAll = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
            dirtyFlags = -1;
        }
        if (deathState == 0 && player.actionState == 9 && player.isAnimationFinished()) { // Check death
            deathState = 1;
            playSound(-2);
        }
        if (deathState == 1) { // Show death screen
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 242, 240, 58); // bottom band
            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 241, 240, 241);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 240, 240, 240);
            fontSprite.palette = 0;
            fontSprite.drawTextBlock(screenGraphics, getText(1, 85), 120, 267, 3);
            // Left is labelled 38 and goes to the start screen to continue; right, labelled 7,
            // opens the portal screen.
            drawSoftKeys(screenGraphics, 38, 7);
            if ((newPresses & 0x10000) != 0) { // Right soft key
                state = 24;
                return;
            }
            if ((newPresses & 0x8000) != 0) { // Left soft key
                // canContinue false makes the start screen restart from the save point.
                canContinue = false;
                state = 23;
            }
            return;
        }
        if (cheatMode && (newPresses & 0x40000) != 0) { // Cheat: finish level
            completeLevel(0);
            return;
        }
    }

    /**
     * Animate actors near the view (only the player while time is frozen).
     */
    private static final void animateNearActors() {
        if (Actor.timeFrozen) {
            player.animate();
            return;
        }
        for (int i = 0; i < frontCount; i++) {
            if (frontActors[i].isNear(1)) {
                frontActors[i].animate();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            // Bit 0x40000000 keeps an actor animating while far from the view.
            if ((actors[i].flags & 0x40000000) != 0 || actors[i].isNear(1)) {
                actors[i].animate();
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].isNear(1)) {
                effects[i].animate();
            }
        }
    }

    /**
     * Run pause menu over the frozen game screen.
     */
    private static final void runPauseMenu() {
        frameCount++;
        // redrawFlags is set when pausing; the game frame is then redrawn and darkened once.
        if (frameCount == 1 || redrawFlags != 0) { // Build pause menu
            System.gc();
            if (redrawFlags != 0) { // Draw background from gameplay
                updateCameraTransform();
                if (scriptRunning) {
                    drawScriptOverlay();
                } else {
                    updateHud();
                }
                setScreenClip(0, 0, 240, 300);
                screenGraphics.setColor(0); // Draw diagonal lines pattern
                // A black diagonal line every 2 px darkens the frozen frame.
                for (int x = -300; x < 240; x += 2) {
                    screenGraphics.drawLine(x, 0, x + 300, 300);
                }
                sceneSprites[6].drawFrame(screenGraphics, 3, 120, 150, 0, 0, 0);
                drawSoftKeys(screenGraphics, currentMenuItems[currentMenuItems.length - 2], currentMenuItems[currentMenuItems.length - 1]);
                redrawFlags = 0;
            }
            // The menu box is built in mapImage; mapDirty forces the map buffer to be rebuilt on
            // resume because this overwrote it.
            mapGraphics.setColor(0x2b210f);
            mapGraphics.fillRect(55, 89, 130, 122); // Menu backing
            mapGraphics.setColor(0x403216);
            mapGraphics.drawRect(55, 89, 129, 121); // Menu border
            sceneSprites[6].drawFrame(mapGraphics, 3, 120, 150, 0, 0, 0);
            drawMenuItems(mapGraphics, 150);
            mapDirty = true;
            dirtyFlags = -1;
        }
        // Only the box region is copied each frame.
        setScreenClip(55, 89, 130, 122);
        screenGraphics.drawImage(mapImage, 0, 0, 20); // Copy menu background
        drawMenuCursor(screenGraphics, 150);
        handleMenuInput();
    }

    /**
     * Mark the level complete and go to its cutscene.
     */
    private static final void completeLevel(int unused) {
        if (scriptRunning) {
            stopScript();
        }
        int flagBits = 0;
        // Story level n in 0-6 unlocks secret level n+8 through bit 2 << n: level 3 sets 16, the
        // flag of level 11.
        switch (selectedLevel) { // Secret level unlocked by this level
            case 0:
                flagBits = 2;
                break;
            case 1:
                flagBits = 4;
                break;
            case 2:
                flagBits = 8;
                break;
            case 3:
                flagBits = 16;
                break;
            case 4:
                flagBits = 32;
                break;
            case 5:
                flagBits = 64;
                break;
            case 6:
                flagBits = 128;
                break;
            default:
                break;
        }
        Actor.secretFlags |= flagBits;
        persistGameData(true);
        state = 18; // cutscene
        // -1 so runCutscene's first increment reaches 0 and sets up.
        frameCount = -1;
    }

    /**
     * Run cutscene pages.
     */
    private static final void runCutscene() {
        frameCount++;
        if (frameCount == 0) { // Initialize cutscene
            cutsceneIndex = -1;
            cutsceneFrame = 0;
            // Levels 0, 1, 2, 4, 5, 8 and 9 have cutscenes 0-6; the rest go straight to results.
            if (selectedLevel == 0) {
                cutsceneIndex = 0;
            }
            if (selectedLevel == 1) {
                cutsceneIndex = 1;
            }
            if (selectedLevel == 2) {
                cutsceneIndex = 2;
            }
            if (selectedLevel == 4) {
                cutsceneIndex = 3;
            }
            if (selectedLevel == 5) {
                cutsceneIndex = 4;
            }
            if (selectedLevel == 8) {
                cutsceneIndex = 5;
            }
            if (selectedLevel == 9) {
                cutsceneIndex = 6;
            }
            if (cutsceneIndex < 0) { // No cutscene
                state = 19; // results screen
                frameCount = -1;
                return;
            }
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, 0, 240, 300); // Background
            // The level is dropped here; the results only need the counters.
            resetLevelState();
            loadResourceTable("/s0", false);
            byte[] frameData = readResource(7, false); // cutscene pictures
            clearResourceTable();
            sceneSprites[7] = new Sprite();
            sceneSprites[7].load(frameData, 0);
            // cutsceneOffsets picks the picture frame: level 5 is cutscene 4, frame 2, with four
            // pages from text 41.
            sceneSprites[7].drawFrame(mapGraphics, cutsceneOffsets[cutsceneIndex], 120, 134, 0, 0, 0);
            sceneSprites[7] = null; // Cleanup
            System.gc();
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(mapGraphics, 1, 120, 300, 0, 0, 0);
        }
        if (frameCount == 1) {
            // Track 0 starts on the second frame.
            playSound(0);
        }
        // Any new key turns the page; after the last page the results follow.
        if (newPresses != 0) { // Next page
            cutsceneFrame++;
            if (cutsceneFrame >= cutsceneFrameCounts[cutsceneIndex]) { // End cutscene
                state = 19; // results screen
                frameCount = -1;
                return;
            }
            frameCount = 1;
        }
        if (frameCount == 1 || redrawFlags != 0) {
            screenGraphics.drawImage(mapImage, 0, 0, 20);
            fontSprite.palette = 8;
            fontSprite.drawTextBlock(screenGraphics, getText(1, cutsceneTextBase[cutsceneIndex] + cutsceneFrame), 120, 260, 33);
            drawSoftKeys(screenGraphics, 45, 35);
        }
    }

    /**
     * Draw score stat line (left and right aligned).
     */
    private static final void drawStatLine(Graphics graphics, int y, String text, int value) {
        fontSprite.drawText(graphics, text, 10, y, 20); // Left-aligned label
        fontSprite.drawText(graphics, new StringBuffer().append(value).toString(), 230, y, 24); // Right-aligned value
    }

    /**
     * Run level results screen (end of level scoring).
     */
    private static final void runLevelResults() {
        frameCount++;
        if (frameCount == 0) { // Calculate and draw level results
            // Score is 1000*(level+1) + 50 per item + 100 per kill - playTime/10 - 500 per
            // continue: level 2, 4 items, 3 kills, 1200 ticks, 1 continue gives 3000 + 200 + 300 -
            // 120 - 500 = 2880.
            roundScore = 1000 * (1 + selectedLevel) + 50 * collectedCount + 100 * kills - playTime / 10 - 500 * continueCount;
            if (roundScore < 0) {
                roundScore = 0; // Minimum score
            }
            isNewBest = false;
            if (roundScore > bestScores[selectedLevel]) {
                bestScores[selectedLevel] = roundScore;
                isNewBest = true;
                persistGameData(true); // Save score
            }
            // Finishing the last unlocked level unlocks the next, up to 10: completing level 3
            // with 4 unlocked raises it to 5.
            if (unlockedLevels <= selectedLevel + 1) { // Unlock next level
                unlockedLevels = selectedLevel + 2;
            }
            if (unlockedLevels > 10) {
                unlockedLevels = 10;
            }
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(mapGraphics, 1, 120, 300, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawText(mapGraphics, getText(1, 55), 120, 55, 17);
            fontSprite.palette = 0;
            drawStatLine(mapGraphics, 80, getText(1, 56), 1000 * (1 + selectedLevel));
            drawStatLine(mapGraphics, 95, new StringBuffer().append(getText(1, 57)).append(collectedCount).toString(), 50 * collectedCount);
            drawStatLine(mapGraphics, 110, new StringBuffer().append(getText(1, 58)).append(kills).toString(), 100 * kills);
            int seconds = playTime / 10;
            // Time is shown as a negative value, one point per second.
            drawStatLine(mapGraphics, 125, new StringBuffer().append(getText(1, 59)).append(seconds).append(getText(1, 60)).toString(), -seconds);
            drawStatLine(mapGraphics, 140, new StringBuffer().append(getText(1, 61)).append(continueCount).toString(), -500 * continueCount);
            drawGradientBand(mapGraphics, 180);
            drawStatLine(mapGraphics, 165, getText(1, 62), roundScore);
            fontSprite.palette = 12;
            int nextY = 190;
            if (isNewBest) { // New best indicator
                fontSprite.drawText(mapGraphics, getText(1, 63), 120, 190, 17);
                nextY = 195;
            }
            int rankText;
            if (roundScore < lowScoreThresholds[selectedLevel]) {
                rankText = 117;
            } else if (roundScore < highScoreThresholds[selectedLevel]) {
                rankText = 118;
            } else {
                rankText = 119;
            }
            fontSprite.drawText(mapGraphics, getText(1, rankText), 120, nextY + 15, 17); // Rating
            drawSoftKeys(mapGraphics, 45, 35);
            redrawFlags = -1;
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(mapImage, 0, 0, 20);
        }
        if ((newPresses & 0x14020) != 0) { // Confirm keys
            int unlockBit = 0;
            int unlockText = 0;
            // unlockText is the secret level this opens, 8 + level, matching completeLevel's bit.
            switch (selectedLevel) {
                case 0:
                    unlockBit = 2;
                    unlockText = 8;
                    break;
                case 1:
                    unlockBit = 4;
                    unlockText = 9;
                    break;
                case 2:
                    unlockBit = 8;
                    unlockText = 10;
                    break;
                case 3:
                    unlockBit = 16;
                    unlockText = 11;
                    break;
                case 4:
                    unlockBit = 32;
                    unlockText = 12;
                    break;
                case 5:
                    unlockBit = 64;
                    unlockText = 13;
                    break;
                case 6:
                    unlockBit = 128;
                    unlockText = 14;
                    break;
                default:
                    break;
            }
            // A reward already given is not shown again.
            if ((unlockMask & unlockBit) != 0) {
                unlockBit = 0;
            }
            unlockMask |= unlockBit;
            persistGameData(true);
            if (unlockBit != 0) { // Show the newly unlocked secret level
                enterLevelIntro(1, unlockText);
                return;
            }
            // After level 9, return to the main menu; state 22 then shows the final texts and the
            // credits.
            if (selectedLevel == 9) { // Last level, return to menu
                while (currentMenu != 0) {
                    popState();
                }
                frameCount = -1;
                showMessage(getText(1, 80), -1L, 22);
                return;
            }
            // Otherwise reset the choice and show the portal screen.
            selectedLevel = 0;
            state = 24;
            frameCount = 0;
        }
    }

    /**
     * Show a message screen; a negative duration waits for a key.
     */
    private static final void showMessage(String text, long duration, int returnState) {
        messageText = text;
        messageDuration = duration;
        messageStartTime = -1L;
        messageReturnState = returnState;
        if (duration < 0L) { // Wait for a key
            state = 21;
            redrawFlags = -1;
            return;
        }
        state = 20; // Timed message
        // Bit 1 draws the message band once; the timed state closes after duration ms, or on a key
        // after one second.
        redrawFlags = 1;
    }

    /**
     * Draw bordered message band.
     */
    private static final void drawBand(int top, int bottom) {
        screenGraphics.setColor(0xffff1111);
        screenGraphics.fillRect(0, top, 240, bottom - top);
        screenGraphics.setColor(0xff000000);
        screenGraphics.drawLine(0, top, 240, top); // top border line
        screenGraphics.drawLine(0, bottom, 240, bottom); // bottom border line
    }

    /**
     * Run timed message screen with auto-return.
     */
    private static final void runMessageScreen() {
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 300);
        }
        // On the first frame the current screen is hatched in red every 2 px before the band is
        // drawn.
        if (messageStartTime < 0L) {
            screenGraphics.setColor(0xaa3333);
            for (int x = -300; x < 240; x += 2) { // Diagonal line pattern
                screenGraphics.drawLine(x, 0, x + 300, 300);
            }
        }
        if ((redrawFlags & 1) != 0) { // Draw message
            redrawFlags &= ~1;
            fontSprite.measureText(messageText);
            // The band reaches 20 px above and below the measured text, centred on y 150.
            drawBand(150 - Sprite.textHeight / 2 - 20, 150 + Sprite.textHeight / 2 + 20);
            fontSprite.palette = 0;
            fontSprite.drawTextBlock(screenGraphics, messageText, 120, 150, 3);
        }
        long now = System.currentTimeMillis();
        if (messageStartTime < 0L) {
            messageStartTime = now; // Set start time on first frame
        }
        // A key closes it only after 1 s; the duration closes it regardless, and 0 closes it after
        // the first frame.
        if (newPresses != 0 && now - messageStartTime >= 1000L || now - messageStartTime >= messageDuration) { // Return to saved state
            state = messageReturnState;
            redrawFlags = -1;
        }
    }

    /**
     * Run message screen that waits for a confirm key.
     */
    private static final void runMessage() {
        // Builds the message page into mapImage while a redraw is pending.
        if (redrawFlags != 0) { // Draw message screen background
            setMapBufferClip(0, 0, 240, 300);
            mapGraphics.setColor(0xff000000);
            mapGraphics.fillRect(0, 0, 240, 300);
            sceneSprites[6].drawFrame(mapGraphics, 0, 120, 0, 0, 0, 0);
            sceneSprites[6].drawFrame(mapGraphics, 1, 120, 300, 0, 0, 0);
            fontSprite.palette = 12;
            fontSprite.drawTextBlock(mapGraphics, messageText, 120, 150, 3); // Message text (centered)
            drawSoftKeys(mapGraphics, 45, 35);
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(mapImage, 0, 0, 20);
        }
        if ((newPresses & 0x14020) != 0) { // Confirm keys
            playSound(4);
            state = messageReturnState; // Return to saved state
            redrawFlags = -1;
        }
    }

    /**
     * Called when an enemy is killed. Increments kill count and shows hint.
     */
    public static final void onEnemyKilled(int enemyId) {
        // Timed and story kills are counted separately for their scores.
        if (timedMode) {
            timedKills++;
        } else {
            kills++;
        }
        playSound(-2);
        // The enemy ID is shown as hint text for 30 frames.
        setHint(enemyId, 30);
    }

    /**
     * Show hint text for a number of frames.
     */
    public static final void setHint(int id, int duration) {
        hintId = id;
        hintTimer = duration;
    }

    /**
     * Show popup text and mark the HUD for redraw.
     */
    public static final void setPopupText(int id) {
        popupTextId = id;
        // 0xffff0000 marks the whole bottom panel, bars and power icon for redraw.
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Clear popup text.
     */
    public static final void clearPopup() {
        popupTextId = -1;
        dirtyFlags |= 0xffff0000; // Mark for redraw
    }

    /**
     * Update gameplay HUD (timer, health bars, items, hints, popup).
     */
    private static final void updateHud() {
        // The hint clears once its timer has run out.
        if (hintTimer > 0) { // Handle hint countdown
            hintTimer--;
        } else {
            hintId = -1; // Clear hint when timer expires
        }
        // A changed hint redraws the top panel and hint area, bits 1 and 2.
        if (lastHintId != hintId) {
            dirtyFlags |= 3;
        }
        int healthBar; // Health bar width
        // Health 0-100 maps to a 151 px bar: 50 gives 75.
        if ((healthBar = player.health * 151 / 100) < 0) {
            healthBar = 0;
        }
        if (healthBar > 151) {
            healthBar = 151;
        }
        if (lastHealthBar != healthBar) { // Health changed
            // Bit 0x20000 redraws the health bar.
            dirtyFlags |= 0x20000;
            // Skipped on the first draw after a reset, when lastHealthBar is -1.
            if (lastHealthBar >= 0) { // Start flash animation
                // Restarts the blink at five or six frames by the parity of the running count; odd
                // counts draw the white overlay.
                if ((healthFlash & 1) != 0) {
                    healthFlash = 5;
                } else {
                    healthFlash = 6;
                }
                healthAnimStart = 0;
                healthAnimEnd = healthBar;
            }
        }
        if (healthFlash > 0) {
            healthFlash--;
            dirtyFlags |= 0x20000;
        }
        int energyBar; // Energy bar width
        if ((energyBar = player.attributes[5] * 151 / 100) < 0) {
            energyBar = 0;
        }
        if (energyBar > 151) {
            energyBar = 151;
        }
        if (lastEnergyBar != energyBar) { // Energy changed
            dirtyFlags |= 0x40000;
            if (lastEnergyBar >= 0 && Math.abs(lastEnergyBar - energyBar) > 4) { // Large change: flash
                if ((energyFlash & 1) != 0) {
                    energyFlash = 5;
                } else {
                    energyFlash = 6;
                }
                energyAnimStart = 0;
                energyAnimEnd = energyBar;
            }
        }
        if (energyFlash > 0) {
            energyFlash--;
            dirtyFlags |= 0x40000;
        }
        if (lastPowerFlag != Actor.powerFlag) {
            dirtyFlags |= 0x80000;
        }
        setScreenClip(0, 0, 240, 300);
        if (fadeState != 0) { // Curtain animation
            if (fadeState == 1) { // Closing
                fadeLevel++;
                if (fadeLevel >= 4) {
                    fadeState = 2;
                }
            }
            if (fadeState == 3) { // Opening
                fadeLevel--;
                if (fadeLevel <= 0) {
                    fadeState = 0;
                    dirtyFlags |= 0xffff0000; // Full redraw
                }
            }
            if (fadeLevel > 0) { // Draw black bars from top/bottom
                // Each level adds 8 px: the top band grows down from y 18, the bottom band up from
                // 282.
                int bandHeight = fadeLevel * 8;
                int bandTop = 282 - bandHeight;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 18, 240, bandHeight); // Draw top band
                if (popupTextId >= 0) {
                    // With a popup the bottom band stops at y 230 and may vanish.
                    bandHeight = 230 - bandTop; // Stop at popup area
                }
                if (bandHeight > 0) { // Draw bottom band
                    screenGraphics.fillRect(0, bandTop, 240, bandHeight);
                }
            }
        }
        Sprite hud = sceneSprites[5];
        if ((dirtyFlags & 1) != 0) { // Top panel background
            hud.drawFrame(screenGraphics, 1, 118, 0, 0, 0, 0);
        }
        for (int slot = 0; slot < 3; slot++) { // 3 item slots
            int icon = 0;
            // Slots beyond Actor.lastItemSlot show no icon.
            if (Actor.lastItemSlot >= slot) {
                icon = Actor.items[slot];
            }
            if ((dirtyFlags & 1) != 0) {
                lastSlotIcons[slot] = -1; // Force refresh
            }
            if (icon != lastSlotIcons[slot]) { // Item changed - redraw slot
                // The slot background is redrawn before the new icon.
                hud.drawModule(screenGraphics, 1, 5 + slot * 20, 0, 0);
                Sprite iconSprite = uiSprites[9];
                switch (icon) {
                    case 1: {
                        icon = -1; // Animated icon, redraw every frame
                        int frame; // Ping-pong frames 0,1,2,1
                        // tickCount % 4 gives 0, 1, 2, 3, and 3 folds back to 1.
                        if ((frame = tickCount % 4) > 2) {
                            frame = 4 - frame;
                        }
                        uiSprites[15].drawFrame(screenGraphics, frame, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    }
                    case 2:
                        iconSprite.drawFrame(screenGraphics, 2, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 4:
                        iconSprite.drawFrame(screenGraphics, 4, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 5:
                        iconSprite.drawFrame(screenGraphics, 8, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 6:
                        iconSprite.drawFrame(screenGraphics, 0, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 8:
                        iconSprite.drawFrame(screenGraphics, 6, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 9:
                        iconSprite.drawFrame(screenGraphics, 3, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    case 10:
                        iconSprite.drawFrame(screenGraphics, 1, 17 + slot * 20, 10, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                lastSlotIcons[slot] = icon; // Update cache
            }
        }
        if ((dirtyFlags & 2) != 0) { // Hint text
            if ((dirtyFlags & 1) == 0) { // Clear hint area if not cleared with background
                screenGraphics.setColor(0x2b210f);
                screenGraphics.fillRect(66, 0, 102, 11);
            }
            if (hintId >= 0) {
                fontSprite.palette = 13;
                // Spanish hint text is centred 4 px further left.
                if (Settings.language == 4) {
                    fontSprite.drawText(screenGraphics, getText(1, hintId), 137, 1, 17);
                } else {
                    fontSprite.drawText(screenGraphics, getText(1, hintId), 141, 1, 17);
                }
            }
            lastHintId = hintId; // Update cache
        }
        // The panel foreground is drawn every frame over slots and hint.
        hud.drawFrame(screenGraphics, 0, 118, 0, 0, 0, 0); // Top panel foreground
        if (timedMode) { // Timer at top right
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            screenGraphics.setColor(0xffffff);
            // Clock as m:ss: 1234 ticks shows 2:03.
            int minutes = timeRemaining / 10 / 60;
            int seconds = timeRemaining / 10 % 60;
            screenGraphics.drawString(new StringBuffer().append(minutes).append(":").append(seconds / 10).append(seconds % 10).toString(), 236, 20, 24);
        }
        if (popupTextId >= 0) { // Popup text in the bottom area
            // The popup replaces the bars in y 230-299, with text from table 3.
            if ((dirtyFlags & 0x10000) != 0) {
                screenGraphics.setColor(0x2b210f);
                screenGraphics.fillRect(0, 230, 240, 70); // Popup area
                screenGraphics.setColor(0x5d461c);
                screenGraphics.drawLine(0, 231, 240, 231);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(0, 230, 240, 230);
                fontSprite.palette = 0;
                if (Settings.language == 2 || Settings.language == 1 || Settings.language == 3) {
                    fontSprite.textFlags = 1;
                }
                fontSprite.drawTextBlock(screenGraphics, getText(3, popupTextId), 120, 265, 3);
                if (Settings.language == 2 || Settings.language == 1 || Settings.language == 3) {
                    fontSprite.resetStyle();
                }
                hud.drawModule(screenGraphics, 18, 232, 294, 0);
                // Returns before the bottom panel foreground, which the popup replaces.
                return;
            }
        } else { // No popup - draw health and energy bars
            if ((dirtyFlags & 0x10000) != 0) {
                hud.drawFrame(screenGraphics, 3, 118, 300, 0, 0, 0); // Bottom panel background
            }
            if ((dirtyFlags & 0x20000) != 0) { // Health bar
                // The bar is three rows, 288-290, from x 48 to 48 + width; the empty remainder
                // runs to x 201.
                if (healthBar > 0) {
                    screenGraphics.setColor(0xbb0000);
                    screenGraphics.drawLine(48, 288, 48 + healthBar, 288);
                    screenGraphics.drawLine(48, 290, 48 + healthBar, 290);
                    screenGraphics.setColor(0xf50000);
                    screenGraphics.drawLine(48, 289, 48 + healthBar, 289);
                }
                screenGraphics.setColor(0x4f0000); // Empty part
                screenGraphics.drawLine(48 + healthBar, 288, 201, 288);
                screenGraphics.drawLine(48 + healthBar, 290, 201, 290);
                screenGraphics.setColor(0x860000);
                screenGraphics.drawLine(48 + healthBar, 289, 201, 289);
                // The white overlay covers 0 to the new width + 2.
                if (healthFlash % 2 == 1) { // Flash frame
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(48 + healthAnimStart, 288, 48 + healthAnimEnd + 2, 288);
                    screenGraphics.drawLine(48 + healthAnimStart, 290, 48 + healthAnimEnd + 2, 290);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(48 + healthAnimStart, 289, 48 + healthAnimEnd + 2, 289);
                }
                if (healthBar > 0) { // Bar end marker
                    // End marker at the bar's tip.
                    hud.drawFrame(screenGraphics, 5, 48 + healthBar, 288, 0, 0, 0);
                }
                lastHealthBar = healthBar; // Update cache
            }
            if ((dirtyFlags & 0x40000) != 0) { // Energy bar
                // The energy bar uses rows 293-295 the same way.
                if (energyBar > 0) {
                    screenGraphics.setColor(0x00b7f5);
                    screenGraphics.drawLine(48, 293, 48 + energyBar, 293);
                    screenGraphics.drawLine(48, 295, 48 + energyBar, 295);
                    screenGraphics.setColor(0x008cbb);
                    screenGraphics.drawLine(48, 294, 48 + energyBar, 294);
                }
                screenGraphics.setColor(0x004986); // Empty part
                screenGraphics.drawLine(48 + energyBar, 293, 201, 293);
                screenGraphics.drawLine(48 + energyBar, 295, 201, 295);
                screenGraphics.setColor(0x002b4f);
                screenGraphics.drawLine(48 + energyBar, 294, 201, 294);
                if (energyFlash % 2 == 1) { // Flash frame
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(48 + energyAnimStart, 293, 48 + energyAnimEnd + 2, 293);
                    screenGraphics.drawLine(48 + energyAnimStart, 295, 48 + energyAnimEnd + 2, 295);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(48 + energyAnimStart, 294, 48 + energyAnimEnd + 2, 294);
                }
                if (energyBar > 0) { // Bar end marker
                    hud.drawFrame(screenGraphics, 7, 48 + energyBar, 293, 0, 0, 0);
                }
                lastEnergyBar = energyBar; // Update cache
            }
            if ((dirtyFlags & 0x80000) != 0) { // Power indicator
                // Frame 8 while the power flag is set, else frame 9.
                hud.drawFrame(screenGraphics, Actor.powerFlag ? 8 : 9, 118, 300, 0, 0, 0);
                lastPowerFlag = Actor.powerFlag;
            }
            hud.drawFrame(screenGraphics, 2, 118, 300, 0, 0, 0); // Bottom panel foreground
        }
    }

    /**
     * Little-endian 16-bit write; returns the next offset so writes can be chained.
     */
    private static final int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) (value >>> 8 & 0xFF);
        return offset;
    }

    /**
     * Little-endian 32-bit write; returns the next offset.
     */
    private static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) (value >>> 8 & 0xFF);
        buffer[offset++] = (byte) (value >>> 16 & 0xFF);
        buffer[offset++] = (byte) (value >>> 24 & 0xFF);
        return offset;
    }

    /**
     * Signed little-endian 16-bit read: bytes FF FF give -1.
     */
    private static final short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read.
     */
    private static final int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xFF | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
    }

    /**
     * Save or load game data in the RecordStore.
     * @param write true to save, false to load
     */
    private static final void persistGameData(boolean write) {
        RecordStore store = null;
        try {
            // Created if absent; only the first record is ever used.
            store = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (write) {
                // Layout: 0 sound, 1 music, 2 vibration, 3-4 secret flags, 5-6 unlock mask, 7
                // round, 8 target round, 9 health, 10 energy, 11-12 clock, 13-16 run score, 17-20
                // high score, 21 group, 22 unlocked levels, 23 level, 24-63 ten best scores.
                byte[] data = new byte[65];
                data[0] = soundOn ? (byte) 1 : (byte) 0;
                data[1] = musicOn ? (byte) 1 : (byte) 0;
                data[2] = vibrationOn ? (byte) 1 : (byte) 0;
                // Secret flags at 3 and unlock mask at 5 leave the offset at 7.
                int offset = writeShort(data, writeShort(data, 3, (short) Actor.secretFlags), (short) unlockMask);
                data[offset++] = (byte) roundNumber;
                data[offset++] = (byte) targetRound;
                data[offset++] = (byte) savedHealth;
                data[offset++] = (byte) savedEnergy;
                // Clock at 11, run score at 13 and high score at 17 leave the offset at 21.
                offset = writeInt(data, writeInt(data, writeShort(data, offset, (short) savedTime), savedScore), highScore);
                data[offset++] = (byte) selectedGroup;
                data[offset++] = (byte) unlockedLevels;
                data[offset++] = (byte) selectedLevel;
                for (int i = 0; i < 10; i++) { // Save high scores
                    offset = writeInt(data, offset, bestScores[i]);
                }
                if (enumeration.hasNextElement()) { // overwrite existing record
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else { // add new record if not exists
                    store.addRecord(data, 0, data.length);
                }
            } else {
                if (enumeration.hasNextElement()) { // Read from first record
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    soundOn = record[0] != 0;
                    musicOn = record[1] != 0;
                    vibrationOn = record[2] != 0;
                    // Read as signed shorts: the cheat value 65535 comes back as -1, which still
                    // has every bit set.
                    Actor.secretFlags = readShort(record, 3);
                    unlockMask = readShort(record, 5);
                    roundNumber = record[7] & 0xFF;
                    targetRound = record[8] & 0xFF;
                    savedHealth = record[9] & 0xFF;
                    savedEnergy = record[10] & 0xFF;
                    savedTime = readShort(record, 11);
                    savedScore = readInt(record, 13);
                    highScore = readInt(record, 17);
                    selectedGroup = record[21] & 0xFF;
                    unlockedLevels = record[22] & 0xFF;
                    selectedLevel = record[23] & 0xFF;
                    int offset = 24; // The best scores begin at byte 24
                    for (int i = 0; i < 10; i++) { // Restore high scores
                        bestScores[i] = readInt(record, offset);
                        offset += 4;
                    }
                }
            }
            enumeration.destroy();
        } catch (Exception ex) {
        }
        if (targetRound < 1) { // Clamp target (1-15)
            targetRound = 1;
        }
        if (targetRound > 15) {
            targetRound = 15;
        }
        if (unlockedLevels < 1) { // Clamp unlocked levels (1-10)
            unlockedLevels = 1;
        }
        if (unlockedLevels > 10) {
            unlockedLevels = 10;
        }
        // Runs after the clamps whether reading or writing failed; record store errors are ignored
        // throughout.
        try {
            if (store != null) { // Close record store
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Register actor in the list for its layer.
     */
    public static final void registerActor(Actor actor) {
        if (recordingIds) { // Assign ID; skip actors removed before the save point
            // IDs follow record order, so a reload numbers the same records the same way.
            actor.id = nextActorId++;
            for (int i = 0; i < savePointRemovedCount; i++) {
                if (actor.id == savePointRemovedIds[i]) {
                    // An actor removed before the save point stays out of every list.
                    return;
                }
            }
        } else {
            // Actors created outside loading get no ID and are never remembered as removed.
            actor.id = -1;
        }

        // Layer -1 goes to the background list, 0 to the front list, 3 to effects and anything
        // else to the main list; a full list drops the actor without notice.
        if (actor.layer == -1) {
            if (backgroundCount < 48) {
                backgroundActors[backgroundCount] = actor;
                backgroundCount++;
                return;
            }
        } else if (actor.layer == 0) {
            if (frontCount < 48) {
                frontActors[frontCount] = actor;
                frontCount++;
                return;
            }
        } else if (actor.layer == 3) {
            if (effectCount < 128) {
                effects[effectCount] = actor;
                effectCount++;
                return;
            }
        } else if (actorCount < 128) { // standard actor list
            actors[actorCount] = actor;
            actorCount++;
            // Doors and pickups are also kept in their own lists; guards are only counted.
            if (actor.type == Actor.DOOR) {
                doorActors[doorCount] = actor;
                doorCount++;
            }
            if (actor.type == Actor.GUARD) {
                guardCount++;
            }
            if (actor.type == Actor.PICKUP) {
                pickupActors[pickupCount] = actor;
                pickupCount++;
            }
        }
    }

    /**
     * Unregister actor from its lists, remembering its ID as removed.
     */
    public static final void unregisterActor(Actor actor) {
        if (actor == null) {
            return;
        }
        // Recorded IDs are remembered so a later save point keeps the actor gone.
        if (actor.id != -1 && removedIdCount < removedIds.length) {
            removedIds[removedIdCount++] = actor.id;
        }
        if (actor.layer == -1) {
            backgroundCount = removeActorFromList(actor, backgroundActors, backgroundCount);
            return;
        }
        if (actor.layer == 0) {
            frontCount = removeActorFromList(actor, frontActors, frontCount);
            return;
        }
        if (actor.layer == 3) {
            effectCount = removeActorFromList(actor, effects, effectCount);
            return;
        }
        // Swapping in the last entry keeps these lists dense but unordered.
        if (actor.type == Actor.DOOR) {
            for (int i = 0; i < doorCount; i++) {
                if (doorActors[i] == actor) {
                    doorActors[i] = doorActors[doorCount - 1];
                    doorActors[doorCount - 1] = null;
                    doorCount--;
                    break;
                }
            }
        }
        if (actor.type == Actor.GUARD) {
            guardCount--;
        }
        if (actor.type == Actor.PICKUP) {
            for (int i = 0; i < pickupCount; i++) {
                if (pickupActors[i] == actor) {
                    pickupActors[i] = pickupActors[pickupCount - 1];
                    pickupActors[pickupCount - 1] = null;
                    pickupCount--;
                    break;
                }
            }
        }
        // The main list keeps its order.
        actorCount = removeActorFromList(actor, actors, actorCount);
    }

    /**
     * Remove actor from list by shifting elements.
     */
    public static final int removeActorFromList(Actor actor, Actor[] list, int count) {
        // Removes every copy, shifting later entries left: [A, B, A, C] without A becomes [B, C]
        // and returns 2.
        for (int i = 0; i < count; i++) {
            if (list[i] == actor) { // Shift elements left to fill gap
                list[i] = null;
                for (int j = i + 1; j < count; j++) {
                    list[j - 1] = list[j];
                }
                count--;
                list[count] = null;
                i--; // Retry same index
            }
        }
        return count;
    }

    /**
     * Reset all level state (when exiting level).
     */
    private static final void resetLevelState() {
        camera.x = 0;
        camera.y = 0;
        camTargetX = 0;
        camTargetY = 0;
        // All map data is dropped so the next loadLevel starts clean.
        tileIds = null;
        tileMapA = null;
        tileLookupA = null;
        tileMapB = null;
        tileLookupB = null;
        tileMapC = null;
        cellImageIndex = null;
        cellTypeTable = null;
        uniqueTileKeys = null;
        tileImages = null;
        skinTileImages = null;
        levelScriptData = null;
        levelActorData = null;
        Assets.unload(3); // level texts
        loadedLevel = -1;
        if (timedMode || savedLevel != selectedLevel) { // Forget the save point
            resetSavePoint();
        }
        System.gc();
        // Clearing the lists last also resets HUD, curtain and script flags.
        clearActorLists();
    }

    /**
     * Clear all actor lists and reset transient state.
     */
    private static final void clearActorLists() {
        for (int i = 0; i < 48; i++) {
            backgroundActors[i] = null;
        }
        backgroundCount = 0;
        for (int i = 0; i < 48; i++) {
            frontActors[i] = null;
        }
        frontCount = 0;
        for (int i = 0; i < 128; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        for (int i = 0; i < 128; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        for (int i = 0; i < 128; i++) {
            doorActors[i] = null;
        }
        doorCount = 0;
        guardCount = 0;
        for (int i = 0; i < 128; i++) {
            pickupActors[i] = null;
        }
        pickupCount = 0;
        resetTransientState();
    }

    /**
     * Reset transient runtime state.
     */
    private static final void resetTransientState() {
        deathState = 0;
        // Normal frame speed.
        tickSpeed = 1;
        cameraTarget = null; // Clear camera override
        fadeLevel = 0; // Reset curtain animation
        fadeState = 0;
        dirtyFlags = -1; // Full HUD redraw
        mapDirty = true;
        timerReset = false;
        // A running script is dropped without stopScript's restore of the player.
        scriptRunning = false;
        hintTimer = 0;
        hintId = -1; // Clear hint message
        pendingMessage = -1;
        popupTextId = -1; // Clear popup text
        freeCamera = false;
        System.gc();
    }

    /**
     * Load level map, texts and data from resources.
     */
    private static final void loadLevel(int level) {
        loadedLevel = level;
        System.gc();
        // /l0a holds six blocks of 12 entries, each at block*12 + level: skin tile IDs, layer A,
        // lookup A with the map size, layer B, lookup B, layer C.
        loadResourceTable("/l0a", true); // Map layers
        tileMapA = readResource(12 + level, false);
        tileMapB = readResource(36 + level, false);
        tileMapC = readResource(60 + level, false);
        byte[] header = readResource(level, false); // Tile IDs
        byte[] lookupA = readResource(24 + level, false); // Map size and lookup table A
        byte[] lookupB = readResource(48 + level, false);
        clearResourceTable();

        // Width and height are the first two bytes of lookup A; 30 by 20 gives 600 cells.
        mapCols = lookupA[0] & 0xFF; // Map dimensions
        mapRows = lookupA[1] & 0xFF;
        mapCellCount = mapCols * mapRows;

        // Decompress RLE-encoded layers
        tileMapA = decompressRle(tileMapA, mapCellCount);
        tileMapB = decompressRle(tileMapB, mapCellCount);
        tileMapC = decompressRle(tileMapC, mapCellCount);

        // Load level scripts and actor placement
        loadResourceTable("/l0b", true);
        // /l0b: entry level is actor placement, 12+level the scripts, and texts at 24+level and
        // 36+level plus 24 per language.
        levelScriptData = readResource(12 + level, false); // Script sections
        levelActorData = readResource(level, false); // Actor placement

        // Level texts for the current language
        Assets.load(3, readResource(24 + level + Settings.language * 12 * 2, false),
                readResource(36 + level + Settings.language * 12 * 2, false));
        clearResourceTable();

        try {
            mapCols = lookupA[0] & 0xFF;
            mapRows = lookupA[1] & 0xFF;
            mapCellCount = mapCols * mapRows;
            // Byte 2 is the count, followed by little-endian 16-bit values from byte 3; both
            // lookups use the same format.
            tileIds = new short[header[2] & 0xFF]; // 8-bit count, 16-bit values
            int p1 = 3;
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = (short) ((header[p1++] & 0xFF) + ((header[p1++] & 0xFF) << 8));
            }
            System.gc();
            tileLookupA = new short[lookupA[2] & 0xFF];
            int p2 = 3;
            for (int i = 0; i < tileLookupA.length; i++) {
                tileLookupA[i] = (short) ((lookupA[p2++] & 0xFF) + ((lookupA[p2++] & 0xFF) << 8));
            }
            System.gc();
            tileLookupB = new short[lookupB[2] & 0xFF];
            int p3 = 3;
            for (int i = 0; i < tileLookupB.length; i++) {
                tileLookupB[i] = (short) ((lookupB[p3++] & 0xFF) + ((lookupB[p3++] & 0xFF) << 8));
            }
            System.gc();
        } catch (Exception ex) {
        }
        camera.x = 0;
        camera.y = 0;
        // Order matters: palettes need the tile and light sprites, buildTileLookup needs the
        // palettes and frees those sprites, and the skin images need the skin sprite, freed after.
        mapSprites = new Sprite[3];
        loadBackSprites(); // Tile sprite
        loadLightSprites(); // Light map sprite
        buildPaletteVariants(); // Lit palettes
        buildTileLookup(); // Tile images per cell
        loadSkinSprites(); // Skin sprite
        buildTileImages(); // Skin tile images
    }

    /**
     * Decompress RLE-encoded tile layer.
     */
    private static final byte[] decompressRle(byte[] src, int size) {
        // High bit set copies the next (c & 0x7F) bytes; clear repeats the next byte (c & 0x7F)
        // times. 0x83 a b c 0x04 z gives a b c z z z z.
        byte[] dst = new byte[size];
        int n = src.length;
        int srcPos = 0;
        int dstPos = 0;
        while (srcPos < n) {
            int control;
            if (((control = src[srcPos++] & 0xFF) & 0x80) != 0) { // Literal: copy next (control & 0x7f) bytes
                int count = control & 0x7F;
                while (count-- > 0) {
                    dst[dstPos++] = src[srcPos++];
                }
                continue;
            }
            int runCount = control & 0x7F; // Run: repeat next byte (control & 0x7f) times
            byte value = src[srcPos++];
            while (runCount-- > 0) {
                dst[dstPos++] = value;
            }
        }
        return dst;
    }

    /**
     * Load skin sprite.
     */
    private static final void loadSkinSprites() {
        try {
            // Each map sprite is entry 0 of its own table.
            loadResourceTable("/s1sk", true);
            mapSprites[0] = new Sprite();
            mapSprites[0].load(readResource(0, false), 0);
            clearResourceTable();
        } catch (Exception ex) {
        }
    }

    /**
     * Load tile sprite.
     */
    private static final void loadBackSprites() {
        try {
            loadResourceTable("/s1bk", true);
            mapSprites[1] = new Sprite();
            mapSprites[1].load(readResource(0, false), 0);
            clearResourceTable();
        } catch (Exception ex) {
        }
    }

    /**
     * Load light map sprite.
     */
    private static final void loadLightSprites() {
        try {
            loadResourceTable("/s1lm", true);
            mapSprites[2] = new Sprite();
            mapSprites[2].load(readResource(0, false), 0);
            clearResourceTable();
        } catch (Exception ex) {
        }
    }

    /**
     * Build images for each skin tile ID.
     */
    private static final void buildTileImages() {
        try {
            // Indexed by skin tile value, since drawCell looks layer A bytes up in it.
            skinTileImages = new Image[tileIds.length]; // One image per tile ID
            if (loadedLevel == 11) { // Preview map - convert to monochrome
                Sprite sprite = mapSprites[0];
                sprite.paletteCount = 2;
                sprite.palettes[1] = new int[sprite.palettes[0].length];
                for (int i = 0; i < sprite.palettes[1].length; i++) {
                    int gray = (((sprite.palettes[0][i] & 0xFF0000) >> 16) + ((sprite.palettes[0][i] & 0xFF00) >> 8) + (sprite.palettes[0][i] & 0xFF)) / 3;
                    sprite.palettes[1][i] = sprite.palettes[0][i] & ~0xFFFFFF | gray << 16; // Average into the red channel
                }
                sprite.palette = 1; // Use derived palette
            }
            for (int i = 0; i < tileIds.length; i++) {
                // Negative IDs mean no skin tile; the slot stays null.
                if (tileIds[i] >= 0) {
                    skinTileImages[i] = Image.createImage(20, 20);
                    // Each module is rendered once into its own 20x20 image.
                    mapSprites[0].drawModule(skinTileImages[i].getGraphics(), tileIds[i], 0, 0, 0); // Render tile to image
                }
            }
        } catch (Exception ex) {
        }
        // The skin tiles are pre-rendered into skinTileImages, so the sprite itself is released.
        mapSprites[0] = null; // Free skin sprite memory
        System.gc();
    }

    /**
     * Build tile lookup: map cells to unique tile/light combinations.
     */
    private static final void buildTileLookup() {
        // Sized by cell count, the most distinct combinations a map can have.
        short[] keysA = new short[mapCellCount];
        short[] keysB = new short[mapCellCount];
        short[] counts = new short[mapCellCount]; // Usage count per combination
        int distinct = 0; // Number of unique combinations found
        // First pass: find all unique combinations
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int cell = col + row * mapCols;
                // A cell's key pairs a tile frame from lookup A (via layer B) with a light frame
                // from lookup B (via layer C).
                short va = tileLookupA[tileMapB[cell] & 0xFF];
                short vb = tileLookupB[tileMapC[cell] & 0xFF];
                int slot = -1;
                // Linear search, so cost grows with cells times distinct keys.
                for (int k = 0; k < distinct; k++) {
                    if (keysA[k] == va && keysB[k] == vb) {
                        slot = k;
                        break;
                    }
                }
                if (slot < 0) { // New combination
                    slot = distinct;
                    distinct++;
                    keysA[slot] = va;
                    keysB[slot] = vb;
                }
                counts[slot]++;
            }
        }

        // Sort by usage count (most used first)
        for (int i = 0; i < distinct; i++) {
            // Selection sort by descending use, so the 256 image slots go to the most common
            // combinations.
            int best = i;
            for (int j = i; j < distinct; j++) {
                if (counts[j] > counts[best]) {
                    best = j;
                }
            }
            if (best != i) { // Swap
                short tc = counts[i];
                counts[i] = counts[best];
                counts[best] = tc;
                short ta = keysA[i];
                keysA[i] = keysA[best];
                keysA[best] = ta;
                short tb = keysB[i];
                keysB[i] = keysB[best];
                keysB[best] = tb;
            }
        }

        // Image-backed entries are capped at 256; rarer combinations keep a slot without an image.
        distinctTileCount = distinct;
        for (int i = 0; i < distinct; i++) { // At most 256 combinations get images
            if (i >= 256) {
                distinctTileCount = i;
                break;
            }
        }

        try {
            System.gc();
            uniqueTileKeys = new int[distinct];
            for (int i = 0; i < distinct; i++) { // Pack into single int: (tileB << 16) | tileA
                // A negative keysA value sign-extends and sets the high half to all ones. The cell
                // lookup below builds keys the same way, so matching stays consistent.
                uniqueTileKeys[i] = keysA[i] | keysB[i] << 16;
            }
            System.gc();

            // Sort the image-backed keys ascending
            for (int i = 0; i < distinctTileCount; i++) {
                // Only the image-backed keys are sorted by value; the rest keep their order.
                int best = i;
                for (int j = i; j < distinctTileCount; j++) {
                    if (uniqueTileKeys[j] < uniqueTileKeys[best]) {
                        best = j;
                    }
                }
                if (best != i) { // Swap keys
                    int tmp = uniqueTileKeys[i];
                    uniqueTileKeys[i] = uniqueTileKeys[best];
                    uniqueTileKeys[best] = tmp;
                }
            }
            // Sized for every distinct key; entries beyond distinctTileCount stay null.
            tileImages = new Image[distinct];
        } catch (Exception ex) {
        }

        try {
            cellImageIndex = new short[mapCellCount]; // Per-cell image mapping
            cellTypeTable = new byte[distinct]; // Per-image cell types
            // Each cell finds its key's slot, which indexes both uniqueTileKeys and tileImages
            // after the sorts.
            for (int cell = 0; cell < mapCellCount; cell++) {
                short a = tileLookupA[tileMapB[cell] & 0xFF];
                int key = a | tileLookupB[tileMapC[cell] & 0xFF] << 16;
                int found = -1;
                int k = 0;
                while (k < distinct) {
                    if (uniqueTileKeys[k] != key) {
                        k++;
                        continue;
                    }
                    found = k; // Found image index
                    // The type comes from tileTypes for the tile frame; a negative frame leaves
                    // type 0.
                    if (a >= 0) { // Update type table
                        cellTypeTable[k] = tileTypes[a];
                    }
                    break;
                }
                // -1 when no key matched.
                cellImageIndex[cell] = (short) found;
            }
            // Free source layers
            tileMapB = null;
            tileMapC = null;
            tileLookupA = null;
            tileLookupB = null;
            System.gc();
        } catch (Exception ex) {
        }

        try {
            for (int i = 0; i < distinctTileCount; i++) {
                // Unpack: low half is the tile frame, high half the light frame.
                short low = (short) (uniqueTileKeys[i] & 0xFFFF);
                short high = (short) (uniqueTileKeys[i] >> 16);
                if (low < 0) {
                    tileImages[i] = null; // Empty tile
                } else {
                    if (high < 0) {
                        high = 0; // Use light level 0 if invalid
                    }
                    tileImages[i] = buildTileImage(low, high); // Build RGB image
                }
            }
            uniqueTileKeys = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Tile and light sprites are released once their images exist.
        mapSprites[1] = null;
        mapSprites[2] = null;
        System.gc();
    }

    /**
     * Get cell type for collision detection.
     *
     * @param x tile column
     * @param y tile row
     * @return cell type, or -1 if out of bounds
     */
    public static final int getCellType(int x, int y) {
        // Cells without a lit tile read as type 0; outside the map -1.
        if (x >= 0 && x < mapCols && y >= 0 && y < mapRows) {
            short index;
            if ((index = cellImageIndex[x + y * mapCols]) < 0) { // No image
                return 0;
            }
            return cellTypeTable[index]; // Get type from precomputed table
        }
        return -1; // Out of bounds = invalid
    }

    /**
     * Reset save point state.
     */
    public static final void resetSavePoint() {
        // -1 lets loadLevelActors use the level start again.
        spawnX = -1;
        spawnY = -1;
        spawnFacing = false;
        spawnEventCode = 0;
        savedStates = null;
        removedIdCount = 0;
        savedStateCount = 0;
        savePointRemovedCount = 0;
    }

    /**
     * Save current actor states (save point).
     */
    public static final void saveActorState() {
        // Ties the save point to the current level.
        savedLevel = selectedLevel;
        savedStateCount = 0;
        // Room for 128 snapshots, the size of the main list.
        savedStates = new int[128][];
        System.gc();
        for (int i = 0; i < actorCount; i++) {
            // Doors, pickups, the player and one further type are not snapshotted.
            if (actors[i].type != Actor.DOOR && actors[i].type != Actor.PICKUP && actors[i].type != Actor.PLAYER && actors[i].type != 196622) {
                savedStates[savedStateCount] = actors[i].saveState();
                savedStateCount++;
            }
        }
        for (int i = 0; i < removedIdCount; i++) { // Save removed IDs
            savePointRemovedIds[i] = removedIds[i];
        }
        savePointRemovedCount = removedIdCount;
        savedTick = tickCount;
    }

    /**
     * Restore actor states from the save point.
     */
    public static final void restoreActorState() {
        // A save point from another level is ignored.
        if (savedLevel != selectedLevel) {
            return;
        }
        for (int i = 0; i < savePointRemovedCount; i++) { // Restore removed IDs
            removedIds[i] = savePointRemovedIds[i];
        }
        removedIdCount = savePointRemovedCount;

        for (int i = 0; i < actorCount; i++) { // Restore actor states by ID match
            for (int j = 0; j < savedStateCount; j++) {
                // Element 0 of each snapshot is compared with the actor ID.
                if (savedStates[j][0] == actors[i].id) {
                    actors[i].restoreState(savedStates[j]);
                }
            }
        }
        tickCount = savedTick; // Restore global tick
    }

    /**
     * Set save point and snapshot actors.
     */
    public static final void setSpawnPoint(int x, int y, boolean facing, int eventCode) {
        // World units to 24.8 fixed point: 100 becomes 25600.
        spawnX = x << 8;
        spawnY = y << 8;
        spawnFacing = facing;
        spawnEventCode = eventCode;
        saveActorState();
    }

    /**
     * Create actors from the level placement records.
     */
    public static final void loadLevelActors() {
        nextActorId = 0;
        // IDs are handed out only during this load.
        recordingIds = true;
        int index = 0; // Byte offset in placement data
        int[] values = new int[17]; // Parsed record values (17 slots)
        int[] payload = new int[14]; // Actor parameters (14 slots)
        byte[] data = levelActorData;
        levelStarted = 0;
        int markerRound = 0; // Current round marker (timed mode)
        while (index < data.length) {
            for (int i = 0; i < 17; i++) { // Clear values array
                values[i] = 0;
            }
            int count = data[index++] & 0xFF; // Value count, then 16-bit values
            for (int i = 0; i < count; i++) {
                // Values are signed 16-bit; unused slots stay 0.
                values[i] = (short) ((data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8));
            }
            int kind = values[0];
            int px = values[1] * 4 / 5; // Position scaled by 4/5
            // Same 4/5 scaling: 250 becomes 200.
            int py = values[2] * 4 / 5;
            for (int i = 0; i < 14; i++) {
                payload[i] = values[i + 3];
            }
            int actorType = -1;
            int spriteIndex = -1;

            // In timed mode only records after the marker for the current round are used. Round
            // markers (kind 17) are always read so that markerRound advances. Reading stops at the
            // first marker past the round. roundNumber 0 selects the records before any marker.
            if (timedMode) { // Only records of the current round
                if (markerRound < roundNumber && kind != 17) {
                    // The record's bytes are already consumed, so continue moves on to the next
                    // record.
                    continue;
                }
                if (markerRound > roundNumber) {
                    break;
                }
            }

            switch (kind) {
                case 0: // Player start
                    levelStarted = 1;
                    if (spawnX == -1 && spawnY == -1) { // Use start unless a save point exists
                        spawnX = px << 8;
                        spawnY = py << 8;
                        spawnFacing = payload[0] != 0;
                    }
                    // The player is registered like the other actors, then placed.
                    registerActor(player);
                    player.place(spawnX, spawnY, spawnFacing);
                    // The camera jumps to its target instead of easing in.
                    updateCamera(); // Center camera on player
                    camera.x = camTargetX;
                    camera.y = camTargetY;
                    mapDirty = true;
                    break;
                case 1:
                    actorType = Actor.DOOR;
                    spriteIndex = 0;
                    break;
                case 4:
                    actorType = Actor.TRIGGER_ZONE;
                    spriteIndex = -1;
                    break;
                case 5:
                    actorType = Actor.SPIKES;
                    spriteIndex = 3;
                    break;
                case 6:
                    actorType = Actor.POLE;
                    spriteIndex = 4;
                    break;
                case 7:
                    actorType = Actor.ROCK;
                    spriteIndex = 5;
                    break;
                case 8:
                    actorType = Actor.CHECKPOINT;
                    spriteIndex = 11;
                    break;
                case 9:
                    actorType = Actor.PICKUP;
                    spriteIndex = 10;
                    break;
                case 10:
                    actorType = Actor.POPUP_ZONE;
                    spriteIndex = -1;
                    break;
                case 11:
                    actorType = Actor.CAMERA_ZONE;
                    spriteIndex = -1;
                    break;
                case 12:
                    actorType = Actor.PIT;
                    spriteIndex = -1;
                    break;
                case 13:
                    actorType = Actor.ITEM;
                    spriteIndex = 9;
                    break;
                case 14:
                    actorType = Actor.LEVER;
                    spriteIndex = 9;
                    break;
                case 15:
                    actorType = Actor.GUARD;
                    spriteIndex = 17;
                    break;
                case 16:
                    actorType = Actor.DECORATION;
                    spriteIndex = 16;
                    break;
                case 17: // Round marker
                    markerRound = payload[0];
                    break;
                default:
                    break;
            }
            if (actorType >= 0) {
                new Actor(actorType, spriteIndex, px, py, payload); // constructor registers the actor
            }
        }
        recordingIds = false;
        // Snapshots are applied after every actor exists, matched by ID.
        restoreActorState();
        if (spawnEventCode != 0) { // Event stored with the save point
            handleEvent(spawnEventCode, 1);
        }
        System.gc();
    }

    /**
     * Starts section index of levelScriptData: byte 0 is skipped, then each section is a
     * little-endian 2-byte length followed by its body. With lengths 10 and 6, section 0's body is
     * bytes 3-12 and section 1's header is at 13 with its body at 15-20.
     */
    public static final void startScriptSection(int index) {
        scriptRunning = true;
        // 19 starts the band slide-in; runScriptStep waits until drawScriptOverlay has counted it
        // below 9.
        scriptPhase = 19;
        scriptSection = 0;
        scriptCursor = 1;
        sectionEnd = (levelScriptData[scriptCursor] & 0xFF) + ((levelScriptData[scriptCursor + 1] & 0xFF) << 8);
        while (scriptSection < index) { // Skip to requested section
            scriptSection++;
            scriptCursor += 2 + sectionEnd;
            sectionEnd = (levelScriptData[scriptCursor] & 0xFF) + ((levelScriptData[scriptCursor + 1] & 0xFF) << 8);
        }
        scriptCursor += 2; // Start of section body
        sectionEnd += scriptCursor;
        sectionStart = scriptCursor;
        scriptOps = 0;
        scriptWait = 0;
        // Bit 0x20000000 stays on the player while the script runs; stopScript clears it.
        player.flags |= 0x20000000;
        // Whole camera units, so the script camera starts where the view is.
        scriptCamX = camera.x & ~0xFF; // Script camera starts at current camera
        scriptCamY = camera.y & ~0xFF;
        scriptCamTargetX = 0;
        scriptCamTargetY = 0;
        scriptSteps = 0;
        scriptActors = new Actor[16]; // 16 slots for script actors
        scriptVars = new int[32]; // 32 script variables
        dirtyFlags = -1; // Full HUD redraw
        // Section 0 of maps 0, 2 and 8 skips the slide-in: setup runs at once and the bands start
        // closing from phase 8.
        if (index == 0 && (loadedLevel == 0 || loadedLevel == 2 || loadedLevel == 8)) {
            scriptPhase = 9;
            runScriptStep();
            scriptPhase = 8;
            runScriptStep();
        }
    }

    /**
     * Stop currently running script.
     */
    public static final void stopScript() {
        if (!scriptRunning) {
            return;
        }
        scriptRunning = false;
        pendingMessage = -1; // Clear pending message
        Actor.lastItemSlot = -1;
        // Bit 0x80000000, cleared by the script's setup, is set again and the script bits are
        // cleared.
        player.flags |= 0x80000000;
        player.flags &= ~0x20000000;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        // Back to action state 1, with animation 47 or 0 depending on flag 0x40000.
        player.actionState = 1;

        if ((player.flags & 0x40000) != 0) {
            player.setAnimation(47);
        } else {
            player.setAnimation(0);
        }

        // Doors frozen by the script's setup are released.
        for (int i = 0; i < doorCount; i++) {
            doorActors[i].flags &= ~0x800000;
        }

        if (scriptActors != null && scriptActors[0] != null) { // Player takes over from script actor 0
            if ((scriptActors[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }
            player.x = scriptActors[0].x;
            // Placed 8 world units (2048) above the script actor.
            player.y = scriptActors[0].y - 2048;
            int animStart;
            // These three start animations put the player in action state 27 with animation 63.
            if ((animStart = scriptActors[0].animStart) == 63 || animStart == 107 || animStart == 65) {
                player.flags |= 0x80000;
                player.actionState = 27;
                player.animationId = 63;
                player.attributes[7] = -1;
                player.attributes[6] = -1;
                player.attributes[11] = -1;
                player.attributes[12] = -1;
                player.setAnimation(player.animationId);
            }
        }

        // Clearing the slots and variables ends the script fully.
        scriptActors = null;
        scriptVars = null;
    }

    /**
     * Runs one script frame: setup at phase 9, nothing while the bands slide, then the camera pan,
     * script actor animation and opcodes until a wait or the section's end. Each opcode is one
     * byte followed by its operands; 16-bit values are little-endian and positions scale by 4/5
     * like placement records.
     */
    public static final void runScriptStep() {
        if (scriptPhase == 9) { // Initial script setup
            // Phase 9 runs once as the bands begin. It freezes the player and doors and zeroes two
            // attributes of pickups.
            player.flags &= 0x7fffffff;
            // Setup freezes the player and every door with flag 0x800000.
            player.flags |= 0x800000;
            for (int i = 0; i < doorCount; i++) {
                doorActors[i].flags |= 0x800000;
            }
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].type == Actor.PICKUP) {
                    actors[i].attributes[2] = 0;
                    actors[i].attributes[3] = 0;
                }
            }
        }

        if (scriptPhase >= 9) { // Bands still animating
            return;
        }

        // The message countdown runs only once the bands have settled.
        if (scriptPhase == 0 && messageDelay > 0) {
            messageDelay--;
            if (messageDelay == 0) {
                pendingMessage = -1;
                redrawFlags |= 2;
            }
        }

        // Ends when every opcode has run and no wait is pending.
        if (sectionStart == sectionEnd && scriptWait == 0) {
            stopScript();
            return;
        }

        // Right soft key or 5 held skips, but only when slot 0 holds an actor.
        if ((previousKeys & 0x10020) != 0 && scriptActors[0] != null) { // Skip key
            stopScript();
            // These level and section pairs finish the level, so skipping them completes it too.
            if (selectedLevel == 1 && scriptSection == 0 || selectedLevel == 3 && scriptSection == 0 || selectedLevel == 4 && scriptSection == 2 || selectedLevel == 9 && scriptSection == 0) {
                handleEvent(255, 0);
            }
            return;
        }

        if (scriptSteps > 0) { // Move script camera towards target
            // Linear pan: each step covers 1/steps of what remains, so 3 steps from 0 to 900 give
            // 300, 600, 900.
            scriptCamX = ((scriptSteps - 1) * scriptCamX + scriptCamTargetX) / scriptSteps;
            scriptCamY = ((scriptSteps - 1) * scriptCamY + scriptCamTargetY) / scriptSteps;
            scriptSteps--;
        }

        for (int i = 0; i < 16; i++) { // Animate script actors
            Actor scriptActor;
            // Script actors with 0x20000000 set are not animated.
            if ((scriptActor = scriptActors[i]) != null && (scriptActor.flags & 0x20000000) == 0) {
                // With 0x8000000 set an actor halts and loses its speed once its animation ends.
                if ((scriptActor.flags & 0x8000000) != 0 && scriptActor.isAnimationFinished()) {
                    scriptActor.halt();
                    scriptActor.speedX = 0;
                    scriptActor.speedY = 0;
                }
                scriptActor.animate();
            }
        }

        // Execute script opcodes
        do {
            if (scriptWait > 0) { // Waiting - continue next frame
                scriptWait--;
                return;
            }
            if (sectionStart >= sectionEnd) {
                return;
            }

            int opStart = sectionStart;
            // Opcodes run back to back in one frame until a wait stops them.
            byte opcode = levelScriptData[sectionStart++];
            scriptOps++;

            switch (opcode) {
                case 11: { // Pan camera to coordinates
                    // Level units scaled by 4/5, then negated into camera units.
                    int tx = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    int ty = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    int steps = levelScriptData[sectionStart++] & 0xFF; // Steps to reach destination
                    scriptCamTargetX = -(tx << 8);
                    scriptCamTargetY = -(ty << 8);
                    if (steps == 0) { // Instant move
                        scriptCamX = scriptCamTargetX;
                        scriptCamY = scriptCamTargetY;
                    }
                    scriptSteps = steps;
                    break;
                }
                case 21: { // Create script actor
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int actorType = levelScriptData[sectionStart++] & 0xFF;
                    int spriteIndex = levelScriptData[sectionStart++] & 0xFF;
                    int px = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    int py = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    int param = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot] = new Actor(actorType, spriteIndex, px, py, param);
                    // Actors made with sprite 0 get flag 0x4000000.
                    if (spriteIndex == 0) {
                        scriptActors[slot].flags |= 0x4000000;
                    }
                    break;
                }
                case 22: { // Remove script actor
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot] = null;
                    break;
                }
                case 23: { // Set actor flags
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    // 32-bit little-endian mask.
                    int mask = (levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)
                            + ((levelScriptData[sectionStart++] & 0xFF) << 16) + ((levelScriptData[sectionStart++] & 0xFF) << 24);
                    scriptActors[slot].flags |= mask;
                    break;
                }
                case 24: { // Clear actor flags
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int mask = (levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)
                            + ((levelScriptData[sectionStart++] & 0xFF) << 16) + ((levelScriptData[sectionStart++] & 0xFF) << 24);
                    scriptActors[slot].flags &= ~mask;
                    break;
                }
                case 25: { // Set actor animation range (255 = none)
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int minId;
                    // 255 means no bound; with both absent the range mode is switched off.
                    if ((minId = levelScriptData[sectionStart++] & 0xFF) == 255) {
                        minId = -1;
                    }
                    int maxId;
                    if ((maxId = levelScriptData[sectionStart++] & 0xFF) == 255) {
                        maxId = -1;
                    }
                    if (minId < 0 && maxId < 0) {
                        scriptActors[slot].animRangeMode = 0;
                        break;
                    }
                    scriptActors[slot].animStart = minId;
                    scriptActors[slot].animEnd = maxId;
                    scriptActors[slot].animRangeMode = -1;
                    break;
                }
                case 26: { // Set actor animation
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int value = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot].setAnimation(value);
                    break;
                }
                case 27: { // Set actor animation plus a variable
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int amount = levelScriptData[sectionStart++] & 0xFF;
                    int varIndex = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot].setAnimation(amount + scriptVars[varIndex]);
                    break;
                }
                case 29: { // Halt actor
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot].halt();
                    break;
                }
                case 30: { // Set actor position
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int px = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    int py = ((levelScriptData[sectionStart++] & 0xFF) + ((levelScriptData[sectionStart++] & 0xFF) << 8)) * 4 / 5;
                    scriptActors[slot].x = px << 8; // Fixed-point 24.8
                    scriptActors[slot].y = py << 8;
                    break;
                }
                case 33: { // Set actor animation ID field
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    int value = levelScriptData[sectionStart++] & 0xFF;
                    scriptActors[slot].animationId = value;
                    break;
                }
                case 41: { // Wait until actor's animation has finished
                    int slot = levelScriptData[sectionStart++] & 0xFF;
                    if (!scriptActors[slot].isAnimationFinished()) {
                        sectionStart = opStart; // Retry this instruction next frame
                        // Undo the count so the retried opcode is counted once.
                        scriptOps--;
                        return;
                    }
                    break;
                }
                case 42: // Wait for a number of frames
                    // Counted down one per frame before the next opcode.
                    scriptWait = levelScriptData[sectionStart++] & 0xFF;
                    break;
                case 43: { // Trigger game event
                    int group = levelScriptData[sectionStart++] & 0xFF;
                    int type = levelScriptData[sectionStart++] & 0xFF;
                    // The two operands become handleEvent's type and argument.
                    handleEvent(group, type);
                    break;
                }
                case 46: { // Set script variable
                    int index = levelScriptData[sectionStart++] & 0xFF;
                    int value = levelScriptData[sectionStart++] & 0xFF;
                    scriptVars[index] = value;
                    break;
                }
                default:
                    break;
            }
        } while (sectionStart != sectionEnd);
    }

    /**
     * Draw script actors.
     */
    public static final void drawScriptActors() {
        if (scriptPhase >= 9) { // bands still animating
            return;
        }
        try {
            // Slot 15 first, so slot 0 ends up on top.
            for (int i = 15; i >= 0; i--) {
                if (scriptActors[i] != null) {
                    scriptActors[i].draw(screenGraphics);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draw script overlay: black bands (top/bottom) + message text.
     */
    public static final void drawScriptOverlay() {
        setScreenClip(0, 0, 240, 300);
        int top = 16;
        int bottom = 56;
        // Each frame moves the phase one step: from 19 to 9 both bands grow by 8 px up to 88, then
        // from phase 8 they shrink back to the resting 16 px top and 56 px bottom.
        if (scriptPhase > 0) { // Band animation
            scriptPhase--;
            if (scriptPhase < 0) {
                scriptPhase = 0;
            }
            int offset = (scriptPhase >= 9 ? 20 - scriptPhase : scriptPhase + 2) * 8;
            if (scriptPhase >= 9) {
                top = offset;
                bottom = offset;
            } else {
                if (offset > 16) {
                    top = offset;
                }
                if (offset > 56) {
                    bottom = offset;
                }
            }
            redrawFlags |= 1;
            redrawFlags |= 2;
        }
        // The top band fills 0 to 18 + top with red rules at its edge; at rest it ends at y 34.
        if ((redrawFlags & 1) != 0) { // Draw top band
            redrawFlags &= ~1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 18 + top);
            screenGraphics.setColor(0xffcc0000);
            screenGraphics.drawLine(0, 17 + top, 240, 17 + top);
            screenGraphics.setColor(0xff770000);
            screenGraphics.fillRect(0, 15 + top, 240, 2);
        }
        if ((redrawFlags & 2) != 0) { // Draw bottom band
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            // The bottom band starts at 282 - bottom, y 226 at rest, and holds the script message.
            screenGraphics.fillRect(0, 282 - bottom, 240, bottom + 18);
            screenGraphics.setColor(0xffcc0000);
            screenGraphics.drawLine(0, 282 - bottom, 240, 282 - bottom);
            screenGraphics.setColor(0xff770000);
            screenGraphics.fillRect(0, 283 - bottom, 240, 2);
            if (pendingMessage != -1) {
                hudSprite.palette = 0;
                if (hintCursorX >= 0) { // Draw speaker cursor
                    // The '^' is drawn at x hintCursorX just above the message.
                    fontSprite.drawText(screenGraphics, "^", hintCursorX, 229, 17);
                }
                fontSprite.palette = 2;
                fontSprite.drawTextBlock(screenGraphics, getText(3, pendingMessage), 120, 254, 3);
            }
        }
        if (scriptActors != null && scriptActors[0] != null) { // Skippable: show soft key
            drawSoftKeys(screenGraphics, 45, 36);
        }
    }

    /**
     * Handle script event.
     *
     * @param type event type
     * @param arg event argument
     */
    public static final void handleEvent(int type, int arg) {
        if (type == 1) { // Show speaker cursor
            hintCursorX = arg;
            redrawFlags |= 2;
        } else if (type == 2) { // Set message delay
            messageDelay = arg;
        } else if (type == 3) { // Set pending message text
            pendingMessage = arg;
            redrawFlags |= 2;
        } else if (type >= 100 && type <= 199) { // Trigger actors with this trigger ID
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].triggerId == type) {
                    actors[i].trigger(arg);
                }
            }
            for (int i = 0; i < effectCount; i++) {
                if (effects[i].triggerId == type) {
                    effects[i].trigger(arg);
                }
            }
        } else if (type == 241) { // Decrease player health
            player.health -= arg;
            if (player.health < 0) {
                player.health = 0;
            }
        } else if (type == 242) { // Increase player health
            player.health += arg;
            if (player.health > 100) {
                player.health = 100;
            }
        } else if (type == 243) { // Decrease player energy
            player.attributes[5] -= arg;
            if (player.attributes[5] < 0) {
                player.attributes[5] = 0;
            }
        } else if (type == 244) { // Increase player energy
            player.attributes[5] += arg;
            if (player.attributes[5] > 100) {
                player.attributes[5] = 100;
            }
        } else if (type == 250) { // Play sound
            playSound(arg);
        } else if (type == 251) { // Start script section
            startScriptSection(arg);
        } else if (type == 255) { // Complete level
            completeLevel(arg);
        } else if (type == 254) { // Free camera on/off
            freeCamera = arg == 1;
        }
        // Checked separately: 400-450 start section type - 400, and 500 completes the level.
        if (type >= 400 && type <= 450) { // Start script section
            startScriptSection(type - 400);
        }
        if (type == 500) { // Complete level
            completeLevel(0);
        }
    }

    /**
     * Run the script, or update actors near the view.
     */
    private static final void updateScriptActors() {
        try {
            // Ticks advance only while time is not frozen.
            if (!Actor.timeFrozen) {
                tickCount++;
            }
            // A running script replaces the actor updates.
            if (scriptRunning) {
                runScriptStep();
                return;
            }
            // Per-frame player and door fields are cleared before the actors update.
            player.flags &= ~0x100000;
            player.attributes[0] = 0;
            for (int i = 0; i < doorCount; i++) {
                doorActors[i].attributes[0] = 0;
            }
            for (int i = 0; i < actorCount; i++) {
                // Same rule as animation: near the view or flagged 0x40000000.
                if ((actors[i].flags & 0x40000000) != 0 || actors[i].isNear(1)) {
                    actors[i].update();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Update camera target from player position and held keys.
     */
    public static final void updateCamera() {
        if (freeCamera) { // Free camera: move towards fixed target
            // The free camera steps 1024 (4 world units) per frame toward its point and snaps once
            // within that distance.
            if (Math.abs(camTargetX + freeCamX) > 1024) {
                if (camTargetX < -freeCamX) {
                    camTargetX += 1024;
                } else {
                    camTargetX -= 1024;
                }
            } else {
                camTargetX = -freeCamX; // Snap when close
            }
            if (Math.abs(camTargetY + freeCamY) > 1024) {
                if (camTargetY < -freeCamY) {
                    camTargetY += 1024;
                    return;
                }
                camTargetY -= 1024;
                return;
            }
            camTargetY = -freeCamY;
            return;
        }
        Actor focus = player;
        if (cameraTarget != null) { // Follow camera target if set
            focus = cameraTarget;
        }
        if (cameraTarget == null && ((focus.flags & 0x80000) == 0 || Actor.holdTarget == null || Actor.holdAnchor == null)) { // Offset by facing direction
            // Facing offsets are 64 or 128 world units, 80 or 160 px at 5/4.
            camTargetX = -focus.x + ((focus.flags & 1) == 0 ? 16384 : 32768);
        } else {
            // 24576 is 96 units, 120 px, the screen's centre.
            camTargetX = -focus.x + 24576; // Centered horizontally
        }
        // 35840 puts the focus 140 units, 175 px, below the view's top.
        camTargetY = -focus.y + 35840;
        if (cameraTarget == null && (focus.flags & 0x20000) != 0) {
            // Flag 0x20000 shifts the view by a further 32 units.
            camTargetY -= 8192;
        }
        if (!freeCamera && player.health <= 0) { // Player dead
            // A dead player is centred and the view shifted 48 units.
            camTargetX = -focus.x + 24576;
            camTargetY -= 12288;
        }
        if ((previousKeys & 0x1010) != 0) { // Left held
            holdLeft++;
        } else {
            holdLeft = 0;
        }
        if ((previousKeys & 0x2040) != 0) { // Right held
            holdRight++;
        } else {
            holdRight = 0;
        }
        if ((previousKeys & 0x404) != 0) { // Up held
            holdUp++;
        } else {
            holdUp = 0;
        }
        if ((previousKeys & 0x900) != 0) { // Down held
            holdDown++;
        } else {
            holdDown = 0;
        }
        // Look ahead in the held direction, ramping up over 6 ticks
        camTargetX += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        // Look-ahead ramps over 6 frames: holdLeft 3 adds 6144, half of 12288 (48 units, 60 px).
        camTargetX -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        // Up looks ahead only 16 units; down uses the full 48.
        camTargetY += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        camTargetY -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    /**
     * Update map view window, redrawing only newly exposed tiles when possible.
     *
     * @param targetX target scroll X
     * @param targetY target scroll Y
     */
    public static final void scrollView(int targetX, int targetY) {
        // Targets are the view origin in world units, 16 per tile; the buffer holds 13 columns by
        // 16 rows, and mapDirty forces a full redraw.
        boolean moved;
        if (!(moved = mapDirty)) {
            int dx;
            // Moving left by dx units needs ceil(-dx/16) columns: dx -20 gives 2.
            if ((dx = targetX - viewTileX * 16) < 0) { // Scroll left
                int steps;
                if ((steps = (-dx + 15) / 16) >= 13) {
                    moved = true; // Too far: full redraw
                } else {
                    viewTileX -= steps;
                    viewOffsetX -= steps;
                    if (viewOffsetX < 0) {
                        viewOffsetX += 13;
                    }
                    // New columns at the left edge go into the ring slots just freed.
                    drawTileRegion(viewTileX, viewTileY, steps, 16);
                }
            } else if (dx > 16) { // Scroll right
                int steps;
                if ((steps = (dx - 1) / 16) >= 13) {
                    moved = true; // Too far: full redraw
                } else {
                    viewTileX += steps;
                    viewOffsetX += steps;
                    if (viewOffsetX >= 13) {
                        viewOffsetX -= 13;
                    }
                    // Draws the columns now at the right edge of the 13-column view.
                    drawTileRegion(viewTileX + 13 - steps, viewTileY, steps, 16);
                }
            }
        }

        if (!moved) { // Check vertical scrolling
            int dy;
            if ((dy = targetY - viewTileY * 16) < 0) { // Scroll up
                int steps;
                if ((steps = (-dy + 15) / 16) >= 16) {
                    moved = true; // Too far: full redraw
                } else {
                    viewTileY -= steps;
                    viewOffsetY -= steps;
                    if (viewOffsetY < 0) {
                        viewOffsetY += 16;
                    }
                    drawTileRegion(viewTileX, viewTileY, 13, steps);
                }
            } else if (dy > 45) { // Scroll down
                int steps;
                if ((steps = (dy - 17) / 16) >= 16) {
                    moved = true; // Too far: full redraw
                } else {
                    viewTileY += steps;
                    viewOffsetY += steps;
                    if (viewOffsetY >= 16) {
                        viewOffsetY -= 16;
                    }
                    drawTileRegion(viewTileX, viewTileY + 16 - steps, 13, steps);
                }
            }
        }

        if (moved) { // Full redraw needed
            // Full redraw: ring offsets reset, then the view is clamped to the map and any excess
            // becomes a ring offset.
            viewTileX = targetX / 16;
            viewTileY = targetY / 16;
            viewOffsetX = 0;
            viewOffsetY = 0;
            if (viewTileX > mapCols - 13) { // Clamp to map bounds
                viewOffsetX = viewTileX - (mapCols - 13);
                viewTileX = mapCols - 13;
            }
            if (viewTileY > mapRows - 16) {
                viewOffsetY = viewTileY - (mapRows - 16);
                viewTileY = mapRows - 16;
            }
            drawTileRegion(viewTileX, viewTileY, 13, 16);
        }
        mapDirty = false;
        cameraFocusX = targetX; // Remember position for drawMapBuffer
        cameraFocusY = targetY;
    }

    /**
     * Redraw a tile region into the wrapped map buffer.
     *
     * @param tileX start column
     * @param tileY start row
     * @param width region width (columns)
     * @param height region height (rows)
     */
    public static final void drawTileRegion(int tileX, int tileY, int width, int height) {
        int endX = tileX + width; // Clip to visible view bounds
        int endY = tileY + height;
        if (tileX < viewTileX) {
            tileX = viewTileX;
        }
        if (endX > viewTileX + 13) {
            endX = viewTileX + 13;
        }
        if (tileY < viewTileY) {
            tileY = viewTileY;
        }
        if (endY > viewTileY + 16) {
            endY = viewTileY + 16;
        }
        if (tileX >= endX || tileY >= endY) {
            return;
        }

        setMapBufferClip(0, 0, 260, 320); // Use full map buffer clip
        int cellRow = tileY * mapCols; // Base cell offset
        // A column's ring slot is (tileX - viewTileX + viewOffsetX) mod 13 times 20 px: view 10,
        // offset 4, column 22 gives slot 3, x 60.
        int pixelX = (tileX + (viewOffsetX - viewTileX)) % 13 * 20;
        int pixelY = (tileY + (viewOffsetY - viewTileY)) % 16 * 20;
        // Single rows and columns use simpler loops.
        if (width == 1) { // Single column
            int py = pixelY;
            for (int row = tileY; row < endY; row++) {
                if (py >= 320) {
                    py -= 320; // Wrap around Y
                }
                drawCell(mapGraphics, tileX + cellRow, pixelX, py);
                cellRow += mapCols;
                py += 20;
            }
        } else if (height == 1) { // Single row
            int px = pixelX;
            for (int col = tileX; col < endX; col++) {
                if (px >= 260) {
                    px -= 260; // Wrap around X
                }
                drawCell(mapGraphics, col + cellRow, px, pixelY);
                px += 20;
            }
        } else { // Full region
            int px = pixelX;
            for (int col = tileX; col < endX; col++) {
                if (px >= 260) {
                    px -= 260; // Wrap around X
                }
                int cr = cellRow;
                int py = pixelY;
                for (int row = tileY; row < endY; row++) {
                    if (py >= 320) {
                        py -= 320; // Wrap around Y
                    }
                    drawCell(mapGraphics, col + cr, px, py);
                    cr += mapCols;
                    py += 20;
                }
                px += 20;
            }
        }
    }

    /**
     * Copy the wrapped map buffer to the screen in up to four parts.
     */
    public static final void drawMapBuffer() {
        int baseX = viewOffsetX * 20; // Buffer offset of the view
        int baseY = viewOffsetY * 20;
        int x = viewOffsetX * 20 + (cameraFocusX - viewTileX * 16) * 5 / 4; // Scale 16 -> 20 pixels per tile
        int y = viewOffsetY * 20 + (cameraFocusY - viewTileY * 16) * 5 / 4;
        if (x > 260) { // Wrap to buffer size
            x -= 260;
        }
        if (y > 320) {
            y -= 320;
        }
        // A 240 px window from buffer x passes the 260 px edge when x > 20, so it splits at 260 -
        // x; the 264 px map height passes 320 when y > 56.
        int xInside = x >= baseX && x > 20 ? 0 : 1;
        int yInside = y >= baseY && y > 56 ? 0 : 1;
        if (xInside != 0) {
            if (yInside != 0) { // Single part
                // Offsets place buffer (x, y) at screen (0, 18), below the HUD.
                drawClippedImage(0, 18, 240, 264, -x, 18 - y);
                return;
            }
            int split = 320 - y; // Split vertically
            drawClippedImage(0, 18, 240, split, -x, 18 - y);
            drawClippedImage(0, 18 + split, 240, 264 - split, -x, 18 + split);
            return;
        }
        if (yInside != 0) { // Split horizontally
            // With x 100, buffer 100-259 fills screen 0-159 and buffer 0-79 fills 160-239.
            int split = 260 - x;
            drawClippedImage(0, 18, split, 264, -x, 18 - y);
            drawClippedImage(split, 18, 240 - split, 264, split, 18 - y);
            return;
        }
        int splitX = 260 - x;
        int splitY = 320 - y;
        drawClippedImage(0, 18, splitX, splitY, -x, 18 - y); // Q1
        drawClippedImage(splitX, 18, 240 - splitX, splitY, splitX, 18 - y); // Q2
        drawClippedImage(0, 18 + splitY, splitX, 264 - splitY, -x, 18 + splitY); // Q3
        drawClippedImage(splitX, 18 + splitY, 240 - splitX, 264 - splitY, splitX, 18 + splitY); // Q4
    }

    /**
     * Draw map buffer region with clipping for overlays.
     *
     * @param x screen x
     * @param y screen y
     * @param w width
     * @param h height
     * @param dx image x offset
     * @param dy image y offset
     */
    public static final void drawClippedImage(int x, int y, int w, int h, int dx, int dy) {
        if (scriptRunning && scriptPhase == 0) { // Keep out of the script bands
            if (y + h < 34) {
                return; // Entirely above visible area
            }
            if (y < 34) { // Clip from top
                h -= 34 - y;
                y = 34;
            }
            if (y > 226) { // Entirely below visible area
                return;
            }
            if (y + h > 226) { // Clip from bottom
                h = 226 - y;
            }
        }
        if (popupTextId >= 0) { // Keep out of the popup area
            if (y > 230) {
                return;
            }
            if (y + h > 230) {
                h = 230 - y;
            }
        }
        setScreenClip(x, y, w, h);
        // Anchor 0 puts the image's top-left at (dx, dy).
        screenGraphics.drawImage(mapImage, dx, dy, 0);
    }

    /**
     * Lighten a color channel by a light value.
     *
     * @param channel color channel (0-255)
     * @param alpha light value (0-255)
     * @return resulting channel value (0-255)
     */
    private static final int blendChannel(int channel, int alpha) {
        // Brightens by channel*256/(255-light), capped at 255: 100 at light 128 gives 201, at
        // light 0 stays 100.
        if (alpha == 255) {
            return 255;
        }
        int scaled;
        if ((scaled = (channel << 8) / (255 - alpha)) > 255) {
            return 255; // capped
        }
        return scaled;
    }

    /**
     * Build tile palette variants for each light map color.
     */
    private static final void buildPaletteVariants() {
        // Built only on the first call; later levels reuse these variants.
        if (paletteVariants != null) {
            return;
        }
        // One variant per light map colour, each a full copy of the tile palette.
        int[] basePalette = mapSprites[1].palettes[0];
        int[] tintPalette = mapSprites[2].palettes[0];
        int baseLength = basePalette.length;
        int tintCount = tintPalette.length;
        paletteVariants = new int[tintCount][];
        for (int i = 0; i < tintCount; i++) {
            paletteVariants[i] = new int[baseLength];
        }
        for (int i = 0; i < tintCount; i++) { // Build each palette variant
            for (int j = 0; j < baseLength; j++) {
                // Alpha is kept; each channel is brightened by the light colour's matching
                // channel.
                int alphaPart = basePalette[j] & ~0xFFFFFF;
                int r = blendChannel((basePalette[j] & 0xFF0000) >> 16, (tintPalette[i] & 0xFF0000) >> 16) << 16;
                int g = blendChannel((basePalette[j] & 0xFF00) >> 8, (tintPalette[i] & 0xFF00) >> 8) << 8;
                int b = blendChannel(basePalette[j] & 0xFF, tintPalette[i] & 0xFF);
                paletteVariants[i][j] = alphaPart | r | g | b;
            }
        }
    }

    /**
     * Build single lit tile image (20x20 RGB).
     *
     * @param tileIndex tile frame index
     * @param variant light map frame index
     * @return RGB image
     */
    private static final Image buildTileImage(int tileIndex, int variant) {
        byte[] pixelIndices = mapSprites[1].pixelData; // RLE pixel indices
        int pos = mapSprites[1].frameOffsets[tileIndex];
        int n = 0;
        while (n < 400) { // 20x20 = 400 pixels
            int count;
            // Bytes above 127 repeat the next byte count-128 times; others are single palette
            // indices, so 0x83 5 7 gives 5 5 5 7.
            if ((count = pixelIndices[pos++] & 0xFF) > 127) { // Run: repeat next byte (count - 128) times
                byte value = pixelIndices[pos++];
                count -= 128;
                while (count-- > 0) {
                    tileIndexBuffer[n++] = value;
                }
                continue;
            }
            tileIndexBuffer[n++] = (byte) count; // Single pixel index
        }
        byte[] variantData = mapSprites[2].pixelData; // Light levels, 4 bits per pixel
        int vpos = mapSprites[2].frameOffsets[variant];
        int p = 0;
        while (p < 400) {
            tilePixels[p] = paletteVariants[variantData[vpos] >> 4 & 15][tileIndexBuffer[p] & 0xFF];
            p++;
            tilePixels[p] = paletteVariants[variantData[vpos] & 15][tileIndexBuffer[p] & 0xFF];
            p++;
            vpos++;
        }
        if (loadedLevel == 11) { // Preview map: monochrome
            for (int i = 0; i < 400; i++) {
                int gray = (((tilePixels[i] & 0xFF0000) >> 16) + ((tilePixels[i] & 0xFF00) >> 8) + (tilePixels[i] & 0xFF)) / 3;
                tilePixels[i] = tilePixels[i] & ~0xFFFFFF | gray << 16;
            }
        }
        boolean hasAlpha = false; // True if any pixel is not fully opaque
        for (int i = 0; i < 400; i++) {
            // 0xFF000000 is fully opaque. The alpha flag is only passed to createRGBImage when
            // some pixel needs it.
            if ((tilePixels[i] & ~0xFFFFFF) != 0xFF000000) {
                hasAlpha = true;
                break;
            }
        }
        return Image.createRGBImage(tilePixels, 20, 20, hasAlpha);
    }

    /**
     * Draw a single map cell (both tile layers).
     *
     * @param graphics target graphics object
     * @param cellIndex cell index in tile map
     * @param x X position
     * @param y Y position
     */
    private static final void drawCell(Graphics graphics, int cellIndex, int x, int y) {
        if (cellIndex < 0 || cellIndex > mapCellCount) {
            return;
        }
        Image image;
        if (tileMapA != null && (image = skinTileImages[tileMapA[cellIndex] & 0xFF]) != null) { // Skin layer
            graphics.drawImage(image, x, y, 0);
        }
        short tile; // Lit tile layer
        if ((tile = cellImageIndex[cellIndex]) >= 0 && tileImages[tile] != null) {
            graphics.drawImage(tileImages[tile], x, y, 0);
        }
    }

    /**
     * Trigger camera shake effect.
     *
     * @param ticks number of shake ticks
     */
    public static final void setShakeTicks(int ticks) {
        shakeTicks = ticks;
    }

    /**
     * Move camera, redraw map and draw all actors and effects.
     */
    private static final void updateCameraTransform() {
        int minX = -(mapCols * 20 - 240 << 8) * 4 / 5; // Map edge limits
        int minY = -(mapRows * 20 - 264 << 8) * 4 / 5;

        if (scriptRunning) { // Script-driven camera position
            camera.x = scriptCamX;
            camera.y = scriptCamY;
        } else { // Clamp target to map bounds
            if (camTargetX > 0) {
                camTargetX = 0;
            }
            if (camTargetX < minX) {
                camTargetX = minX;
            }
            if (camTargetY > 0) {
                camTargetY = 0;
            }
            if (camTargetY < minY) {
                camTargetY = minY;
            }
            // Smoothly move camera towards target
            camera.x = 3 * camera.x + camTargetX >> 2;
            camera.y = 3 * camera.y + camTargetY >> 2;

            if (shakeTicks > 0) { // Apply camera shake effect
                camera.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        } // Snap camera to whole screen pixels
        camera.x = camera.x * 5 / 4;
        camera.x &= ~0xFF;
        camera.x = camera.x * 4 / 5;
        camera.y = camera.y * 5 / 4;
        camera.y &= ~0xFF;
        camera.y = camera.y * 4 / 5;

        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }
        cameraMoved = camera.x >> 8 != lastCamUnitX || camera.y >> 8 != lastCamUnitY;
        if (cameraMoved) {
            lastCamUnitX = camera.x >> 8;
            lastCamUnitY = camera.y >> 8;
        }

        try { // Update actor screen positions
            if (cameraMoved) {
                for (int i = 0; i < backgroundCount; i++) {
                    backgroundActors[i].updateScreenPosition();
                }
            }
            if (cameraMoved) {
                for (int i = 0; i < frontCount; i++) {
                    frontActors[i].updateScreenPosition();
                }
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].updateScreenPosition();
            }
            if (cameraMoved) {
                for (int i = 0; i < effectCount; i++) {
                    effects[i].updateScreenPosition();
                }
            }
        } catch (Exception ex) {
        }

        try { // Update map buffer and copy it to the screen
            scrollView(-(camera.x >> 8), -(camera.y >> 8));
            drawMapBuffer();
        } catch (Exception ex) {
        }

        try {
            int clipY = 18; // Below HUD
            int clipH = 264; // Map height
            if (scriptRunning && scriptPhase == 0) { // Script bands visible
                clipY = 34;
                clipH = 192;
            }
            if (popupTextId >= 0 && clipY + clipH > 230) { // Keep out of the popup area
                clipH = 230 - clipY;
            }
            setScreenClip(0, clipY, 240, clipH);
            for (int i = 0; i < backgroundCount; i++) {
                if (backgroundActors[i].isNear(4)) {
                    backgroundActors[i].draw(screenGraphics);
                }
            }
            for (int i = 0; i < frontCount; i++) {
                if ((frontActors[i].flags & 0x80000000) != 0 || frontActors[i].isNear(4)) {
                    frontActors[i].draw(screenGraphics);
                }
            }
            for (int layer = 1; layer <= 2; layer++) { // Actors in layers 1-2
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].layer == layer && ((actors[i].flags & 0x80000000) != 0 || actors[i].isNear(4))) {
                        actors[i].draw(screenGraphics);
                    }
                }
            }

            if (scriptRunning) {
                drawScriptActors();
            }
            for (int i = 0; i < effectCount; i++) {
                if ((effects[i].flags & 0x80000000) != 0 || effects[i].isNear(4)) {
                    effects[i].draw(screenGraphics);
                }
            }
            if (!timedMode && selectedLevel == 1) {
                drawRainEffect();
            }
            if (Actor.timeFrozen) {
                drawSparks();
            }
            if (!timedMode && (selectedLevel == 4 || selectedLevel == 7)) {
                drawFireflies();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draw rain effect.
     */
    private static final void drawRainEffect() {
        if (rainInit == 0) { // Initialize rain drops on first call
            rainInit = 1;
            for (int i = 0; i < 32; i++) {
                rainX[i] = Math.abs(random.nextInt()) % 480;
                rainY[i] = 18 + Math.abs(random.nextInt()) % 264;
            }
        }

        screenGraphics.setColor(0x333377);
        for (int i = 0; i < 16; i++) { // Short drops
            screenGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 2, rainY[i] + 4);
        }
        screenGraphics.setColor(0x555599);
        for (int i = 0; i < 16; i++) {
            screenGraphics.drawLine(rainX[i] - 2, rainY[i] + 4, rainX[i] - 4, rainY[i] + 8);
        }
        screenGraphics.setColor(0x222266); // Long drops
        for (int i = 16; i < 32; i++) {
            screenGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 6, rainY[i] + 12);
        }
        screenGraphics.setColor(0x444488);
        for (int i = 16; i < 32; i++) {
            screenGraphics.drawLine(rainX[i] - 6, rainY[i] + 12, rainX[i] - 8, rainY[i] + 16);
        }
        screenGraphics.setColor(0x6666aa);
        for (int i = 16; i < 32; i++) {
            screenGraphics.drawLine(rainX[i] - 8, rainY[i] + 16, rainX[i] - 10, rainY[i] + 20);
        }
        if (!Actor.timeFrozen) { // Move drops unless time is frozen
            for (int i = 0; i < 32; i++) {
                rainX[i] -= 10; // Move left and down
                rainY[i] += 20;
                if (rainX[i] < 0 || rainY[i] > 282) { // Respawn at top
                    rainX[i] = Math.abs(random.nextInt()) % 480;
                    rainY[i] = 18 + Math.abs(random.nextInt()) % 16 - 16;
                }
            }
        }
    }

    /**
     * Draw spiral particle effect around the player.
     */
    private static final void drawSparks() {
        int originX = (camera.x + player.x >> 8) * 5 / 4;
        int originY = 18 + ((camera.y + player.y >> 8) - 8 - 8) * 5 / 4;
        if (sparkInit == 0) { // Initialize particles on first call
            sparkInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360; // Random angle (0-359 degrees)
                sparkX[i] = 10 * Actor.cosine(angle);
                sparkY[i] = 10 * Actor.sine(angle);
                sparkLife[i] = Math.abs(random.nextInt()) % 200; // Random lifetime (0-199 frames)
            }
        }

        for (int i = 0; i < 40; i++) { // Update lifetimes
            sparkLife[i]--;
            if (sparkLife[i] <= 0) { // Respawn exhausted particles
                int angle = Math.abs(random.nextInt()) % 360;
                sparkX[i] = 10 * Actor.cosine(angle);
                sparkY[i] = 10 * Actor.sine(angle);
                sparkLife[i] = 200;
            }
        }
        screenGraphics.setColor(0);
        for (int i = 0; i < 40; i++) {
            int life = sparkLife[i];
            int x1 = sparkX[i] + life * Actor.cosine(life * 10) >> 9; // Current particle position
            int y1 = sparkY[i] + life * Actor.sine(life * 10) >> 9;
            int next = sparkLife[i] + 1;
            int x2 = sparkX[i] + next * Actor.cosine(next * 10) >> 9; // Previous frame position
            int y2 = sparkY[i] + next * Actor.sine(next * 10) >> 9;
            screenGraphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
        }
    }

    /**
     * Draw particle burst at a fixed map position (levels 4 and 7).
     */
    private static final void drawFireflies() {
        int offsetX = 0;
        int offsetY = 0;
        if (selectedLevel == 4) {
            offsetX = 800;
            offsetY = 110;
        }
        if (selectedLevel == 7) {
            offsetX = 36;
            offsetY = 1154;
        }
        int x = (offsetX + (camera.x >> 8)) * 5 / 4; // Convert to screen coords
        int y = (offsetY + (camera.y >> 8)) * 5 / 4 + 18;
        if (x < -240 || x > 480 || y < -246 || y > 546) { // Skip when far off-screen
            return;
        }

        if (fireflyInit == 0) { // Initialize particles on first call
            fireflyInit = 1;
            for (int i = 0; i < 40; i++) {
                int angle = Math.abs(random.nextInt()) % 360;
                fireflyX[i] = 2 * Actor.cosine(angle);
                fireflyY[i] = 2 * Actor.sine(angle);
                fireflyLife[i] = Math.abs(random.nextInt()) % 20; // Random lifetime (0-19 frames)
            }
        }

        if (!Actor.timeFrozen) { // Update unless time is frozen
            for (int i = 0; i < 40; i++) {
                fireflyLife[i]--;
                if (fireflyLife[i] <= 0) { // Respawn exhausted particles
                    int angle = Math.abs(random.nextInt()) % 360;
                    fireflyX[i] = 2 * Actor.cosine(angle);
                    fireflyY[i] = 2 * Actor.sine(angle);
                    fireflyLife[i] = 20;
                }
            }
        }

        screenGraphics.setColor(0); // First 10 particles move inwards
        for (int i = 0; i < 10; i++) {
            int life = fireflyLife[i];
            int dx = life * fireflyX[i] >> 8;
            int dy = life * fireflyY[i] >> 8;
            screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
        }
        screenGraphics.setColor(0x000033);
        for (int i = 10; i < 20; i++) {
            int life = fireflyLife[i];
            int dx = life * fireflyX[i] >> 8;
            int dy = life * fireflyY[i] >> 8;
            screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
        }
        screenGraphics.setColor(0xccccff); // Last 20 particles move outwards
        for (int i = 20; i < 30; i++) {
            int life = 20 - fireflyLife[i];
            int dx = life * fireflyX[i] >> 8;
            int dy = life * fireflyY[i] >> 8;
            screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
        }
        screenGraphics.setColor(0xffffff);
        for (int i = 30; i < 40; i++) {
            int life = 20 - fireflyLife[i];
            int dx = life * fireflyX[i] >> 8;
            int dy = life * fireflyY[i] >> 8;
            screenGraphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
        }
    }

    /**
     * Ignore input for a number of frames and clear key state.
     */
    public static final void setInputDelay(int frames) {
        inputDelay = frames;
        previousKeys = 0;
        newPresses = 0;
        currentKeys = 0;
    }

    /**
     * Lifecycle: Handle key press event.
     */
    public final void keyPressed(int keyCode) {
        if (inputDelay > 0) { // Ignore input while delayed
            return;
        }
        currentKeys = mapKeyToFlag(keyCode);
        if ((currentKeys & 0x404) != 0) { // Up: double tap detection
            long now = System.currentTimeMillis();
            if (keyTapCount == 1 && now - lastKeyTapTime < 500L) {
                keyTapCount = 2; // Second tap within 500ms
                lastKeyTapTime = 0L;
            } else {
                keyTapCount = 1;
                lastKeyTapTime = now;
            }
        }
        if ((currentKeys & 0x1010) != 0) { // Left
            long now = System.currentTimeMillis();
            if (keyTapCount == 3 && now - lastKeyTapTime < 500L) {
                keyTapCount = 4; // Second tap within 500ms
                lastKeyTapTime = 0L;
            } else {
                keyTapCount = 3;
                lastKeyTapTime = now;
            }
        }
        if ((currentKeys & 0x2040) != 0) { // Right
            long now = System.currentTimeMillis();
            if (keyTapCount == 5 && now - lastKeyTapTime < 500L) {
                keyTapCount = 6; // Second tap within 500ms
                lastKeyTapTime = 0L;
                return;
            }
            keyTapCount = 5;
            lastKeyTapTime = now;
        }
    }

    /**
     * Lifecycle: Handle key repeat event (held down).
     */
    public final void keyRepeated(int keyCode) {
        if (inputDelay > 0) { // Ignore input while delayed
            return;
        }
        currentKeys = mapKeyToFlag(keyCode);
    }

    /**
     * Lifecycle: Handle key release event.
     */
    public final void keyReleased(int keyCode) {
        int flag = mapKeyToFlag(keyCode);
        if ((previousKeys & flag) != 0) { // Already seen by a frame: clear now
            currentKeys &= ~flag;
            return;
        } // Not seen yet: clear after the next frame
        releasedKeys |= flag;
    }

    /**
     * Map key codes to input bit flags.
     */
    private static final int mapKeyToFlag(int keyCode) {
        if (keyCode < 0) { // Negative codes are special keys
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 0x400; // Up
            case 2:
                return 0x1000; // Left
            case 5:
                return 0x2000; // Right
            case 6:
                return 0x800; // Down
            case 10:
                return 0x100000;
            case 11:
                return 0x200000;
            case 20:
                return 0x4000; // Fire
            case 21:
                return 0x8000; // Left soft key
            case 22:
                return 0x10000; // Right soft key
            case 23:
                return 0x20000;
            case KEY_POUND:
                return 0x80000; // # key
            case KEY_STAR:
                return 0x40000; // * key
            case KEY_NUM0: // Number keys 0-9
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 0x10;
            case KEY_NUM5:
                return 0x20;
            case KEY_NUM6:
                return 0x40;
            case KEY_NUM7:
                return 0x80;
            case KEY_NUM8:
                return 0x100;
            case KEY_NUM9:
                return 0x200;
            default:
                return 0;
        }
    }

    /**
     * Get localized text string by table and index.
     */
    public static final String getText(int table, int index) {
        return Assets.getString(table, index);
    }

    /**
     * Set clip on screen or map buffer graphics.
     *
     * @param graphics graphics to set clip
     * @param x clip x
     * @param y clip y
     * @param w clip width
     * @param h clip height
     */
    private static final void setMapClip(Graphics graphics, int x, int y, int w, int h) {
        if (graphics == mapGraphics) {
            graphics.setClip(0, 0, 260, 320); // Full map buffer area (260x320)
        } else {
            graphics.setClip(0, 0, 240, 300); // Full screen area (240x300)
        }
        graphics.clipRect(x, y, w, h);
    }

    /**
     * Set screen clip region.
     */
    private static final void setScreenClip(int x, int y, int w, int h) {
        screenGraphics.setClip(0, 0, 240, 300); // Reset to full screen
        screenGraphics.clipRect(x, y, w, h);
    }

    /**
     * Set map buffer clip region.
     */
    private static final void setMapBufferClip(int x, int y, int w, int h) {
        mapGraphics.setClip(0, 0, 260, 320);
        mapGraphics.clipRect(x, y, w, h);
    }

    /**
     * Draw continue or quit screen.
     */
    private static final void drawStartScreen() {
        screenGraphics.setColor(255, 0, 0); // Red background
        screenGraphics.fillRect(0, 0, 240, 300);
        screenGraphics.drawImage(logoImage, 120, 110, 33); // Draw logo
        screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)); // Large bold font
        screenGraphics.setColor(0xffffff); // White text
        screenGraphics.drawString("PRINCE OF PERSIA", 120, 150, 33);
        if (Settings.language == 4) { // Spanish: plain font
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            screenGraphics.drawString(getText(1, 0), 120, 175, 33);
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        } else {
            screenGraphics.drawString(getText(1, 0), 120, 175, 33);
        }
        screenGraphics.drawString(getText(1, 1), 120, 220, 33);
        screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)); // Small bold font
        screenGraphics.drawString(getText(1, 8), 120, 250, 33);
        screenGraphics.drawString(getText(1, 7), 2, 299, 36); // Bottom-left label
        screenGraphics.drawString(getText(1, 6), 238, 299, 40); // Bottom-right label
        if (newPresses != 0) {
            handleStartInput();
        }
    }

    /**
     * Draw portal link screen.
     */
    private static final void drawPortalScreen() {
        screenGraphics.setColor(255, 0, 0); // Red background
        screenGraphics.fillRect(0, 0, 240, 300);
        screenGraphics.drawImage(logoImage, 120, 110, 33); // Draw logo
        screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)); // Large bold font
        screenGraphics.setColor(0xffffff); // White text
        screenGraphics.drawString("PRINCE OF PERSIA", 120, 150, 33);
        if (Settings.language == 4) { // Spanish: plain font
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            screenGraphics.drawString(getText(1, 0), 120, 175, 33);
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        } else {
            screenGraphics.drawString(getText(1, 0), 120, 175, 33);
        }
        screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)); // Small bold font
        screenGraphics.drawString(getText(1, 2), 120, 210, 33);
        screenGraphics.drawString(getText(1, 3), 120, 240, 33);
        screenGraphics.drawString(getText(1, 4), 120, 270, 33);
        screenGraphics.drawString(getText(1, 5), 2, 299, 36); // Bottom-left label
        screenGraphics.drawString(getText(1, 6), 238, 299, 40); // Bottom-right label
        if (newPresses != 0) {
            handlePortalInput();
        }
    }

    /**
     * Process input for continue or quit screen.
     */
    private static final void handleStartInput() {
        if ((currentKeys & 0x8000) != 0) { // Left soft key
            if (canContinue) {
                timedMode = false;
                state = 15; // Reload level
            } else { // Restart from save point
                canContinue = true;
                continueCount++;
                clearActorLists();
                loadLevelActors();
                applyLevelFlags(4); // Start gameplay
                if (selectedLevel == 9 && continueCount == 2) {
                    startScriptSection(1);
                }
            }
        }
        if ((currentKeys & 0x10000) != 0) { // Right soft key
            cMIDlet.instance.destroyApp(true); // Exit game
        }
        setInputDelay(10); // Prevent immediate re-triggering
    }

    /**
     * Process input for portal link screen.
     */
    private static final void handlePortalInput() {
        if ((currentKeys & 0x8000) != 0) { // Left soft key
            openPlatformUrl();
        }
        if ((currentKeys & 0x10000) != 0) { // Right soft key
            cMIDlet.instance.destroyApp(true); // Exit game
        }
        setInputDelay(10); // Prevent immediate re-triggering
    }
}
