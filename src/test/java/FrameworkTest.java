/*
 * Checks the framework parts shared by the MIDlets while running under Mid: start-up loading, the
 * options record, menu lists and wrapping, settings, help and about, the level list, and pausing
 * when the app goes to the background. Scenes are reached with Host's key presses, or forced
 * through Menu.setNextScene and direct writes to Menu's static fields. Tests that change shared
 * state, such as the language or the unlocked level, set it back at the end so the next test in
 * this run starts from the same menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shared framework, under the ball game's MIDlet. */
public class FrameworkTest {
    @BeforeClass
    public static void startMid() throws Exception {
        Host.start("Mid");
    }

    @Test
    public void startUpLoadsEverythingAndAsksLanguageThenSoundThenRestoresTheOptionsLater() throws Exception {
        // Start-up must have loaded both FontText languages, the first ChM image and the game
        // background.
        assertEquals(2, FontText.getLangCount());
        assertNotNull(ChM.img[0]);
        assertNotNull(Game.imgBackground);
        // a first start: no options yet, so the language list, then the sound question
        Host.toMenu();
        // Deleting the options record and reloading makes the load scene act as a first start,
        // ending at the language list.
        Menu.delRS(Menu.RS_OPT);
        Menu.setNextScene(Menu.SCENE_LOAD);
        Host.scene("language list", Menu.SCENE_LANG);
        Host.toMenu();
        // Host.toMenu answers Yes to the sound question, so sound is on and the options record now
        // exists.
        assertTrue(Data.isSoundOn);
        assertTrue(Menu.hasRS(Menu.RS_OPT));

        // a later start: the saved options come back and it goes straight to the menu
        boolean vibra = Data.isVibraOn;
        // Vibration and language are changed only in memory; after another load they must match
        // the saved record.
        Data.isVibraOn = !vibra;
        FontText.curLang = 1;
        Menu.setNextScene(Menu.SCENE_LOAD);
        Host.scene("main menu on a later start", Menu.SCENE_MAIN);
        assertEquals(vibra, Data.isVibraOn);
        assertEquals(0, FontText.curLang);

        // the sprite loader reads its byte tables whole from a stream that gives a byte at a time
        byte[] table = {1, 2, 3, 4};
        // The stream hands out at most one byte per read call, so readByteArray must keep reading
        // until all 4 bytes arrive instead of stopping after the first.
        assertArrayEquals(table, Dev.readByteArray(new DataInputStream(new ByteArrayInputStream(table) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }), 4));
    }

    @Test
    public void mainMenuListsItsItemsWithMoreGamesFromTheJadAndWrapsRound() throws Exception {
        Host.toMenu();
        // With no saved game the first item is New game rather than Continue, giving six items.
        Menu.delRS(Menu.RS_GAME);
        Menu.setNextScene(Menu.SCENE_MAIN);
        assertArrayEquals(new int[]{Data.T_MENU_NEW_GAME, Data.T_MENU_SETTINGS, Data.T_MENU_HELP, Data.T_MENU_ABOUT,
                Data.T_MENU_MORE, Data.T_MENU_EXIT}, Host.items());
        assertEquals(0, Menu.curItem);
        // UP from item 0 wraps to the last item, 5, and DOWN wraps back to 0.
        Host.key(Host.UP);
        assertEquals(5, Menu.curItem);
        Host.key(Host.DOWN);
        assertEquals(0, Menu.curItem);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndChangeTheLanguageAndKeepThem() throws Exception {
        Host.toMenu();
        Host.choose(Data.T_MENU_SETTINGS);
        Host.scene("settings", Menu.SCENE_OPTIONS);
        boolean sound = Data.isSoundOn, vibra = Data.isVibraOn;
        // FIRE toggles the first setting, sound, and DOWN then FIRE toggles the second, vibration;
        // the third item opens the language list.
        Host.key(Host.FIRE);
        Host.keys(Host.DOWN, Host.FIRE);
        assertEquals(!sound, Data.isSoundOn);
        assertEquals(!vibra, Data.isVibraOn);
        Host.keys(Host.DOWN, Host.FIRE);
        Host.scene("language list", Menu.SCENE_LANG);
        Host.keys(Host.DOWN, Host.FIRE);
        Host.scene("main menu", Menu.SCENE_MAIN);
        assertEquals(1, FontText.curLang);
        // Language index 1 must now supply the main menu title.
        assertArrayEquals(FontText.stringToByte("Hauptmenue"), FontText.textByIndex(Data.T_MENU_MAIN, FontText.curLang));

        // what the record store holds comes back
        Data.isSoundOn = sound;
        Data.isVibraOn = vibra;
        FontText.curLang = 0;
        Menu.loadOpt();
        assertEquals(!sound, Data.isSoundOn);
        assertEquals(!vibra, Data.isVibraOn);
        assertEquals(1, FontText.curLang);
        FontText.curLang = 0;
        Menu.saveOpt();
    }

    @Test
    public void helpScrollsWithUpAndDownAndSoftRightGoesBack() throws Exception {
        Host.toMenu();
        Host.choose(Data.T_MENU_HELP);
        Host.scene("help", Menu.SCENE_HELP);
        // A short pause lets the help scene settle before the scroll position is read.
        Thread.sleep(100);
        assertEquals(0, Menu.scroll);
        Host.keys(Host.DOWN, Host.DOWN);
        assertEquals(2, Menu.scroll);
        Host.key(Host.UP);
        assertEquals(1, Menu.scroll);
        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        Host.choose(Data.T_MENU_ABOUT);
        Host.scene("about", Menu.SCENE_ABOUT);
        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
    }

    @Test
    public void levelListShowsTheUnlockedLevelsAndFireStartsTheChosenOne() throws Exception {
        Host.toMenu();
        // With maxVisitedLevel 2 the list holds three levels and opens on the highest; UP selects
        // index 1.
        Menu.maxVisitedLevel = 2;
        Host.choose(Data.T_MENU_NEW_GAME);
        Host.scene("level list", Menu.SCENE_MAP);
        assertEquals(3, Menu.itemCnt);
        assertEquals(2, Menu.level);
        Host.key(Host.UP);
        assertEquals(1, Menu.level);
        Host.key(Host.FIRE);
        Host.scene("game", Menu.SCENE_GAME);
        assertEquals(1, Game.gameLevel);
        assertTrue(Game.playing);
        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        // Reset so later tests see only the first level unlocked.
        Menu.maxVisitedLevel = 0;
    }

    @Test
    public void goingToTheBackgroundWhilePlayingPausesAndComingBackShowsTheMenu() throws Exception {
        Host.toMenu();
        Menu.level = 0;
        Menu.setNextScene(Menu.SCENE_GAME);
        Host.waitFor("balls on the road", 5000, () -> Game.ballSnake.size() > 1);
        // hideNotify is called directly, as the platform does when the app leaves the screen.
        // During play it must save the game and show the main menu with Continue.
        Menu.instance.hideNotify();
        assertEquals(Menu.SCENE_MAIN, Menu.curScene);
        assertTrue(Menu.hasRS(Menu.RS_GAME));
        assertEquals(Data.T_MENU_CONTINUE, Host.items()[0]);

        Host.choose(Data.T_MENU_CONTINUE);
        Host.scene("game", Menu.SCENE_CONTINUE);
        // showNotify during a continued game must also end at the main menu.
        Menu.instance.showNotify();
        assertEquals(Menu.SCENE_MAIN, Menu.curScene);
        // The record is deleted so later tests start without Continue.
        Menu.delRS(Menu.RS_GAME);
    }
}
