/*
 * Exercises the hostage game run by MainMidlet on the shared framework, driving GameScreen's
 * static fields directly and pressing keys through Host. The constants are the values the tests
 * compare with slotState and gameState. quiet() waits for play, pushes the next spawn an hour away
 * and empties all nine slots, so a test can then place exactly what it wants with slot(). Digit
 * keys '1' to '9' aim at slots 0 to 8, tap sends a pointer press, and state() polls gameState
 * until it reaches the wanted value.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hostage game (MainMidlet) on the shared framework. */
public class HostageTest {
    static final int EMPTY = 48, B_UP = 49, C_UP = 50, A_UP = 51, D_UP = 52, HOSTAGE_UP = 53, TREAT_UP = 54;
    static final int PLAYING = 60, COMPLETE = 61, FAILED = 62, FINAL = 63, TAKER = 65, TAKER_HIT = 66, TAKER_MISSED = 67;

    @BeforeClass
    public static void startMainMidlet() throws Exception {
        Host.start("MainMidlet");
    }

    /**
     * Each test starts a new game at the level the list opens on, from the main menu.
     */
    @Before
    public void newGame() throws Exception {
        Host.toMenu();
        Host.choose(Data.T_MENU_NEW_GAME);
        Host.scene("level list", Menu.SCENE_MAP);
        Host.key(Host.FIRE);
        Host.scene("game", Menu.SCENE_GAME);
    }

    static void playing() throws Exception {
        // Six seconds covers the level intro, state 59, before play begins.
        Host.waitFor("play", 6000, () -> GameScreen.gameState == PLAYING);
    }

    /** No more pop-ups: only the slots a test sets. */
    static void quiet() throws Exception {
        playing();
        // The last spawn time is set an hour ahead, longer than any spawnDelay (at most 1500 ms),
        // so nothing pops up during the test.
        GameScreen.lastSpawnTime = System.currentTimeMillis() + 3600000L;
        for (int i = 0; i < 9; ++i) slot(i, EMPTY);
    }

    static void slot(int i, int state) {
        // The time is stamped first, so any timing the game measures from slotTime starts now.
        GameScreen.slotTime[i] = System.currentTimeMillis();
        GameScreen.slotState[i] = (short) state;
    }

    static void tap(int x, int y) {
        ((GameScreen) Menu.instance).pointerPressed(x, y);
    }

    static void state(String what, int state, long ms) throws Exception {
        Host.waitFor(what, ms, () -> GameScreen.gameState == state);
    }

    @Test
    public void startsThroughTheFrameworkToItsMenuWithItsOwnFontAndTexts() throws Exception {
        assertEquals(1, BitmapFont.getLangCount());
        assertEquals(BitmapFont.encode("Level").length, BitmapFont.getLineCodes(1, 0).length);
        assertNotNull(GameScreen.hostageTakerImages[3]);
        assertNotNull(GameScreen.layoutX);
        Host.toMenu();
        assertEquals(Data.T_MENU_MAIN, Menu.header);
        assertEquals(2, FontText.getLangCount());
    }

    @Test
    public void newGameShowsTheLevelIntroThenPlay() throws Exception {
        // State 59 is the intro; it must show level 0 with the game running. Play then starts with
        // health 100 and no kills.
        state("level intro", 59, 2000);
        assertEquals(0, GameScreen.level);
        assertTrue(GameScreen.running);
        playing();
        assertEquals(100, GameScreen.health);
        assertEquals(0, GameScreen.kills);
    }

    @Test
    public void targetsPopUpAndFireTheHealthFallsAndTheScreenShakes() throws Exception {
        playing();
        // Spawns are random, so this polls for up to 10 s until some target has fired and the
        // screen shakes.
        Host.waitFor("a target to fire and the screen to shake", 10000, () -> GameScreen.shaking && GameScreen.health < 100);
    }

    @Test
    public void aShotKillsATargetLosesAHostageHealsOnATreatAndMarksAMiss() throws Exception {
        quiet();
        slot(0, B_UP);
        slot(1, C_UP);
        slot(2, A_UP);
        slot(3, HOSTAGE_UP);
        slot(4, TREAT_UP);
        // Health starts at 50 so the treat's effect can be seen: it must bring health back to 100.
        GameScreen.health = 50;
        // Key '1' hits slot 0. Each of the three targets moves to its own hit state and adds a
        // kill, while the hostage in slot 3 counts as lost.
        Host.key('1');
        assertEquals(30, GameScreen.slotState[0]);
        Host.key('2');
        assertEquals(34, GameScreen.slotState[1]);
        Host.key('3');
        assertEquals(38, GameScreen.slotState[2]);
        assertEquals(3, GameScreen.kills);
        Host.key('4');
        assertEquals(45, GameScreen.slotState[3]);
        assertEquals(1, GameScreen.hostagesLost);
        Host.key('5');
        assertEquals(EMPTY, GameScreen.slotState[4]);
        assertEquals(100, GameScreen.health);
        // Key '6' hits empty slot 5. It must only set a miss mark, with the kill count unchanged.
        Host.key('6');
        assertTrue(GameScreen.missMarks[5]);
        assertEquals(3, GameScreen.kills);
    }

    @Test
    public void theBombTargetBlowsUpEverySlot() throws Exception {
        quiet();
        slot(0, B_UP);
        slot(1, HOSTAGE_UP);
        slot(2, TREAT_UP);
        slot(7, D_UP);
        // Hitting the D target in slot 7 must hit every slot: the target in slot 0 adds a kill,
        // the hostage in slot 1 is lost and the treat slot empties.
        Host.key('8');
        assertTrue(GameScreen.exploding);
        assertEquals(2, GameScreen.kills);
        assertEquals(1, GameScreen.hostagesLost);
        assertArrayEquals(new short[]{30, 45, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, 42, EMPTY}, GameScreen.slotState);
    }

    @Test
    public void theHostageTakerIsHitOnlyWhenTheAimIsOnHisSideAndTimeOutLosesTheHostage() throws Exception {
        quiet();
        Random random = GameScreen.random;
        // This subclass returns the same value from nextInt on every call, so the slot choice and
        // the hostage-taker roll are both fixed. The real Random is put back in finally.
        GameScreen.random = new Random() {
            public int nextInt() {
                return 85; // a free slot (4), then the hostage-taker's roll
            }
        };
        try {
            // Zeroing both times makes a spawn and a hostage scene due at once.
            GameScreen.lastHostageSceneTime = GameScreen.lastSpawnTime = 0;
            state("the hostage-taker", TAKER, 3000);
        } finally {
            GameScreen.random = random;
        }
        GameScreen.lastSpawnTime = System.currentTimeMillis() + 3600000L;
        // The aim swings on its own; once aimX is -6 or less, key '5' must hit the taker and add a
        // kill.
        Host.waitFor("the aim on his side", 5000, () -> GameScreen.aimX <= -6);
        Host.key('5');
        assertEquals(TAKER_HIT, GameScreen.gameState);
        assertEquals(1, GameScreen.kills);

        // Two rounds restart the taker scene with the aim on the hostage's side: first key '5',
        // then a tap 10 pixels above slot 4. Each must miss and lose one more hostage, giving 1
        // and then 2.
        for (int tap = 0; tap < 2; ++tap) {
            GameScreen.stateTime = System.currentTimeMillis();
            GameScreen.gameState = TAKER;
            Host.waitFor("the aim on the hostage's side", 5000, () -> GameScreen.aimX >= 6);
            if (tap == 0) Host.key('5');
            else tap(GameScreen.posX[4], GameScreen.posY[4] - 10);
            assertEquals(TAKER_MISSED, GameScreen.gameState);
            assertEquals(1 + tap, GameScreen.hostagesLost);
        }

        GameScreen.gameState = TAKER;
        // Backdating stateTime by the level-0 countdown of 5000 ms leaves no time left, so the
        // scene must time out within 1 s and lose a third hostage.
        GameScreen.stateTime = System.currentTimeMillis() - Levels.takerCountdown[0];
        state("time out", TAKER_MISSED, 1000);
        assertEquals(3, GameScreen.hostagesLost);
    }

    @Test
    public void levelCompleteGoesToTheNextLevelThatContinuePlaysAfterARestartFailureRetriesAndLevel12EndsTheGame() throws Exception {
        quiet();
        // One kill short of killsToWin[0], which is 10, so the single hit ends the level; the 7 s
        // wait covers the completion screen.
        GameScreen.kills = Levels.killsToWin[0] - 1;
        slot(0, B_UP);
        Host.key('1');
        state("level complete", COMPLETE, 1000);
        state("next level intro", 59, 7000);
        assertEquals(1, GameScreen.level);
        assertEquals(Levels.killsToWin[0], GameScreen.totalKills);

        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        // as after a restart: no game in memory
        Menu.active = false;
        GameScreen.level = 0;
        GameScreen.totalKills = 0;
        GameScreen.pauseStartTime = 0;
        Menu.setNextScene(Menu.SCENE_MAIN);
        assertEquals(Data.T_MENU_CONTINUE, Host.items()[0]);
        Host.key(Host.FIRE);
        Host.scene("continued game", Menu.SCENE_CONTINUE);
        assertEquals(1, GameScreen.level);
        assertEquals(Levels.killsToWin[0], GameScreen.totalKills);

        quiet();
        // Zero health fails the level, and the retry keeps level 1.
        GameScreen.health = 0;
        state("level failed", FAILED, 1000);
        state("retry", 59, 4000);
        assertEquals(1, GameScreen.level);
        quiet();
        // hostagesAllowed[1] is 3, so setting 4 lost hostages must also fail the level.
        GameScreen.hostagesLost = Levels.hostagesAllowed[1] + 1;
        state("level failed on hostages", FAILED, 1000);

        state("retry", 59, 4000);
        quiet();
        // Index 11 is the last level; reaching its 35 kills must show the final totals.
        GameScreen.level = 11;
        GameScreen.kills = Levels.killsToWin[11];
        state("final totals", FINAL, 2000);
    }

    @Test
    public void slotNumbersToggleWithSoftLeftOrATapAndSoftRightPausesToContinue() throws Exception {
        playing();
        Host.key(Host.SOFT_L);
        assertTrue(GameScreen.showSlotNumbers);
        // A tap at the bottom-left corner turns the slot numbers back off, and one at the
        // bottom-right pauses like SOFT_R.
        tap(5, Menu.H - 5);
        assertFalse(GameScreen.showSlotNumbers);

        // Kills are set to 3 so Continue can be seen to keep them.
        int kills = GameScreen.kills = 3;
        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        assertFalse(GameScreen.running);
        assertEquals(Data.T_MENU_CONTINUE, Host.items()[0]);
        Host.key(Host.FIRE);
        Host.scene("continued game", Menu.SCENE_CONTINUE);
        assertTrue(GameScreen.running);
        assertEquals(kills, GameScreen.kills);

        tap(Menu.W - 5, Menu.H - 5);
        assertEquals(Menu.SCENE_MAIN, Menu.curScene);
        assertFalse(GameScreen.running);
        Host.key(Host.FIRE);
        Host.scene("continued game", Menu.SCENE_CONTINUE);
        // hideNotify during play must also show the main menu and stop the game.
        Menu.instance.hideNotify();
        assertEquals(Menu.SCENE_MAIN, Menu.curScene);
        assertFalse(GameScreen.running);
    }

    @Test
    public void cheatSequencesTakeEffectWithTheirMessages() throws Exception {
        quiet();
        // Health starts at 10 so the cheat's restore to 100 can be seen.
        GameScreen.health = 10;
        // Sending the same sequence a second time must switch god mode, and later hostage protect,
        // back off.
        Host.keys('0', '4', '4', '3', '3', '2', '5', '5', '5', '0');
        assertEquals(100, GameScreen.health);
        assertEquals("!health up!", GameScreen.cheatMessage);
        Host.keys('0', '4', '6', '6', '6', '3', '0');
        assertTrue(GameScreen.godMode);
        assertEquals("!!GOD!!", GameScreen.cheatMessage);
        Host.keys('0', '4', '6', '6', '6', '3', '0');
        assertFalse(GameScreen.godMode);
        Host.keys('0', '0', '3', '3', '3', '6', '0');
        assertTrue(GameScreen.hostageProtect);
        Host.keys('0', '0', '3', '3', '3', '6', '0');
        assertFalse(GameScreen.hostageProtect);
        assertEquals("!!hostage protect - off!!", GameScreen.cheatMessage);
        // A target in slot 0 gives the explode cheat something to hit.
        slot(0, B_UP);
        Host.keys('0', '5', '5', '4', '4', '4', '5', '5', '5', '0');
        assertTrue(GameScreen.exploding);
        assertEquals(30, GameScreen.slotState[0]);
        Host.keys('0', '5', '5', '5', '3', '3', '8', '8', '8', '0');
        assertEquals(COMPLETE, GameScreen.gameState);
        assertEquals("!You are cheater:)!", GameScreen.cheatMessage);
        // After the complete screen the next level's intro and play must come before the last
        // sequence, which jumps to the final state.
        state("next level", 59, 7000);
        playing();
        Host.keys('0', '4', '2', '6', '3', '3', '0');
        assertEquals(FINAL, GameScreen.gameState);
        assertEquals("!You are real cheater:)!", GameScreen.cheatMessage);
    }
}
