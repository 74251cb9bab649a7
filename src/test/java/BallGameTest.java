/*
 * Drives the ball game in the headless emulator, pressing keys through Host and writing straight
 * into the game's static fields, then polling until the game thread shows the expected result. The
 * MIDlet starts once per class. Before each test the saved game record is deleted and level one is
 * started fresh from the level list. The helpers are used in order: snake halts play and lays out
 * a chosen row of balls, shoot aims at one of them and resumes play with FIRE, and settled polls
 * until nothing flies and the snake has the wanted length.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The ball game (Mid): playing, the rules of the snake, pause, level end and the cheat. */
public class BallGameTest {
    /**
     * Short aliases for the colour codes, so expected strings and regexes built from them match
     * the output of colors().
     */
    static final int R = Ball.COLOR_RED, Y = Ball.COLOR_YELLOW, G = Ball.COLOR_GREEN, B = Ball.COLOR_BLUE;

    /**
     * One emulator run serves the whole class; starting it per test would bring back the first-run
     * language list each time.
     */
    @BeforeClass
    public static void startMid() throws Exception {
        Host.start("Mid");
    }

    @Before
    public void newGameOfLevelOne() throws Exception {
        // Leaves whatever scene a previous test ended in; deleting the game record keeps the main
        // menu from offering Continue instead of New game.
        Host.toMenu();
        Menu.delRS(Menu.RS_GAME);
        Menu.level = 0;
        Host.choose(Data.T_MENU_NEW_GAME);
        Host.scene("level list", Menu.SCENE_MAP);
        Host.key(Host.FIRE);
        Host.scene("game", Menu.SCENE_GAME);
        // Waiting for the first-balls mode to end means the snake exists and rolls before any test
        // reads or replaces it.
        Host.waitFor("the first balls", 5000, () -> Game.drawingmode != Game.DM_FIRSTBALLS);
    }

    /**
     * Colour and bonus are set after construction and narrowed to short for Ball's fields.
     */
    static Ball ball(int color, int bonus) {
        Ball b = new Ball(false);
        b.color = (short) color;
        b.bonus = (short) bonus;
        return b;
    }

    /** Lays these balls (head first, touching) on the inner end of the road, with no more to come. */
    static void snake(Ball... balls) throws Exception {
        // Play is stopped and the thread sleeps 100 ms so the game loop is unlikely to be
        // mid-frame when its vectors are swapped out below.
        Game.playing = false;
        Thread.sleep(100);
        // The head sits 40 road points before the end. Ball i lies at head - i * BALL_DISTANCE, so
        // with three balls they lie at head, head - d and head - 2d, each touching the next.
        int head = Ball.numPoints - 40;
        Game.ballSnake = new Vector();
        for (int i = 0; i < balls.length; ++i) {
            balls[i].position = head - i * Game.BALL_DISTANCE;
            Game.ballSnake.addElement(balls[i]);
        }
        // With no flying balls, no fairies and ballsLeft 0, no new balls are fed in, so only the
        // laid-out balls decide colours and score.
        Game.ballFly = new Vector();
        Game.faeries = new Vector();
        Game.ballsLeft = 0;
        Game.score = 0;
        Game.drawingmode = Game.DM_MOVE;
        // Zeroing the stop and slow times keeps any bonus effect from an earlier moment out of
        // this snake's motion.
        Game.prevStop = Game.prevSlow = 0;
    }

    /** Fires this ball to arrive between snake balls i and i + 1 (aimed at ball i, which rolls on meanwhile). */
    static void shoot(Ball shot, int i) throws Exception {
        int p = ((Ball) Game.ballSnake.elementAt(i)).position;
        // dy is bulletY minus the ball's y because screen y grows downward; a ball straight above
        // the gun gives dx 0 and dy > 0, so atan2 yields 90 degrees.
        int dx = Ball.positions[p][0] - Game.bulletX, dy = Game.bulletY - Ball.positions[p][1];
        // Adding 360 and taking the remainder maps atan2's -180..180 range into 0..359; for
        // example, -30 becomes 330.
        Game.aimAngle = ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
        Game.ballCurrent = shot;
        Game.prevShoot = 0;
        Game.playing = true;
        Host.key(Host.FIRE);
    }

    /**
     * Joins each ball's colour code from head to tail, so a blue then a green snake reads as B
     * followed by G.
     */
    static String colors() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Game.ballSnake.size(); ++i) s.append(((Ball) Game.ballSnake.elementAt(i)).color);
        return s.toString();
    }

    /**
     * All three conditions must hold together: nothing in flight, the mode back at DM_MOVE after
     * any explosion, and the exact size. Eight seconds leaves room for the explosion and the
     * closing of the gap.
     */
    static void settled(int size) throws Exception {
        Host.waitFor("the snake to settle at " + size + " balls", 8000,
                () -> Game.ballFly.isEmpty() && Game.drawingmode == Game.DM_MOVE && Game.ballSnake.size() == size);
    }

    @Test
    public void theSnakeRollsTheAimTurnsAndFireShootsTheCurrentBall() throws Exception {
        int head = ((Ball) Game.ballSnake.firstElement()).position;
        Host.waitFor("the snake to roll", 2000, () -> ((Ball) Game.ballSnake.firstElement()).position > head);
        int angle = Game.aimAngle;
        // UP must change the aim angle. FIRE must make the former next ball current and put
        // exactly one ball in flight.
        Host.key(Host.UP);
        assertNotEquals(angle, Game.aimAngle);
        Ball next = Game.ballNext;
        Host.key(Host.FIRE);
        assertSame(next, Game.ballCurrent);
        assertEquals(1, Game.ballFly.size());
    }

    @Test
    public void aBallThatTouchesTheSnakeIsInserted() throws Exception {
        snake(ball(R, 0), ball(Y, 0), ball(B, 0));
        shoot(ball(G, 0), 0);
        settled(4);
        // Deleting every character but the green code leaves one per green ball. A length of 1
        // with a score of 0 shows the shot was inserted and nothing exploded.
        assertEquals(1, colors().replaceAll("[^" + G + "]", "").length());
        assertEquals(0, Game.score);
    }

    @Test
    public void threeOfOneColourExplodeWithAFairyAndTheGapClosesIntoAChain() throws Exception {
        // A red shot between reds 2 and 3 makes three reds. Once they go, the yellow at 1 meets
        // the yellows at 4 and 5, a second run of three, so only blue and green remain.
        snake(ball(B, 0), ball(Y, 0), ball(R, 0), ball(R, 0), ball(Y, 0), ball(Y, 0), ball(G, 0));
        shoot(ball(R, 0), 2);
        // The score first rises at the red explosion, when exactly one fairy must exist; a later
        // rise comes from the chain.
        Host.waitFor("the reds to explode", 3000, () -> Game.score > 0);
        assertEquals(1, Game.faeries.size());
        long first = Game.score;
        settled(2);
        assertEquals("" + B + G, colors());
        assertTrue(Game.score > first);
    }

    @Test
    public void bonusBallsStopSlowDoubleAndBombWhenTheyExplode() throws Exception {
        // The shot red lands among five reds, four of them with bonuses. Two blues come before
        // them and one yellow and five greens after.
        snake(ball(B, 0), ball(B, 0), ball(R, 0), ball(R, Ball.BONUS_GLYPH), ball(R, Ball.BONUS_STAR), ball(R, Ball.BONUS_DIM),
                ball(R, Ball.BONUS_BOMB), ball(Y, 0), ball(G, 0), ball(G, 0), ball(G, 0), ball(G, 0), ball(G, 0));
        int size = Game.ballSnake.size();
        long time = System.currentTimeMillis();
        shoot(ball(R, 0), 2);
        Host.waitFor("the bonus balls to explode", 3000, () -> Game.score > 0);
        // Both times being at or after the moment before the shot shows that the stop and slow
        // bonuses fired in this test.
        assertTrue(Game.prevStop >= time);
        assertTrue(Game.prevSlow >= time);
        assertTrue(Game.isStopped);
        Host.waitFor("the explosion", 3000, () -> Game.drawingmode != Game.DM_BOOM);
        // The +1 counts the shot ball, so removed is every ball that left the road. For example,
        // 12 removed gives a score of (1 + 5 + 12 + 3) * 2 = 42.
        int removed = size + 1 - Game.ballSnake.size();
        // the bomb took the yellow and greens beside it; score: 1 + 5 (bomb) + 1 a ball + 3 (doubler), doubled
        assertTrue(colors(), colors().indexOf(Y) < 0);
        assertEquals((1 + 5 + removed + 3) * 2, Game.score);
    }

    @Test
    public void theAnyColourShotTakesTheRunsOnBothSides() throws Exception {
        snake(ball(B, 0), ball(G, 0), ball(G, 0), ball(Y, 0), ball(Y, 0), ball(R, 0));
        // The any-colour ball lands between the greens at 1..2 and the yellows at 3..4, and both
        // runs must go, leaving blue and red.
        shoot(ball(R, Ball.BONUS_ANY), 2);
        settled(2);
        assertEquals("" + B + R, colors());
    }

    @Test
    public void softLeftPausesAndResumesSoftRightSavesAndContinueRestoresTheGame() throws Exception {
        // SOFT_L pauses play and must already have written the game record; a second SOFT_L
        // resumes.
        Host.key(Host.SOFT_L);
        assertFalse(Game.playing);
        assertTrue(Menu.hasRS(Menu.RS_GAME));
        Host.key(Host.SOFT_L);
        assertTrue(Game.playing);

        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        String colors = colors();
        int head = ((Ball) Game.ballSnake.firstElement()).position;
        long score = Game.score;
        int left = Game.ballsLeft, angle = Game.aimAngle;
        assertEquals(Data.T_MENU_CONTINUE, Host.items()[0]);
        // With the snake in memory emptied, matching colours after Continue can only come from the
        // saved record.
        Game.ballSnake = new Vector();
        Host.key(Host.FIRE);
        Host.scene("continued game", Menu.SCENE_CONTINUE);
        assertEquals(colors, colors());
        // The head position may come back one road point off, hence the delta of 1.
        assertEquals(head, ((Ball) Game.ballSnake.firstElement()).position, 1);
        assertEquals(score, Game.score);
        assertEquals(left, Game.ballsLeft);
        assertEquals(angle, Game.aimAngle);
    }

    @Test
    public void levelPassedUnlocksTheNextAndKeepsTheBestScoreFailedRetriesAndLevel15EndsTheGame() throws Exception {
        Menu.maxVisitedLevel = 0;
        Menu.scores[0] = 0;
        // snake() with no balls leaves an empty road with none to come, which ends the level as
        // passed once play resumes.
        snake();
        Game.score = 42;
        Game.playing = true;
        Host.scene("level passed", Menu.SCENE_LEVEL_DONE);
        assertEquals(1, Menu.maxVisitedLevel);
        assertEquals(42, Menu.scores[0]);

        Host.key(Host.FIRE);
        Host.scene("level list", Menu.SCENE_MAP);
        // After the pass two levels are listed; UP then FIRE starts level index 0 again.
        Host.keys(Host.UP, Host.FIRE);
        Host.scene("game", Menu.SCENE_GAME);
        assertEquals(0, Game.gameLevel);
        snake(ball(R, 0), ball(Y, 0));
        ((Ball) Game.ballSnake.firstElement()).position = Ball.numPoints - 2;
        ((Ball) Game.ballSnake.lastElement()).position = Ball.numPoints - 6;
        Game.score = 7;
        Game.playing = true;
        Host.scene("level failed", Menu.SCENE_LEVEL_FAIL);
        assertEquals(42, Menu.scores[0]);
        Host.key(Host.FIRE);
        Host.scene("retry", Menu.SCENE_GAME);
        assertEquals(0, Game.gameLevel);

        // Passing through the main menu lets Menu.level be set before the game scene starts, so
        // level index 14 begins; clearing it must show the final page.
        Menu.setNextScene(Menu.SCENE_MAIN);
        Menu.level = 14;
        Menu.setNextScene(Menu.SCENE_GAME);
        snake();
        Game.playing = true;
        Host.scene("final page", Menu.SCENE_FINAL);
    }

    @Test
    public void theCheatSequencePassesTheLevel() throws Exception {
        // Digit keys go in as character codes; this sequence alone must end the level as passed.
        Host.keys('0', '0', '4', '8', '6', '1', '3');
        Host.scene("level passed", Menu.SCENE_LEVEL_DONE);
    }

    @Test
    public void explosionsVibrateOnlyWhenVibrationIsOn() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = {0};
        // A dynamic proxy over the emulator's Device interface counts vibrate calls and forwards
        // every call to the real device, so the game runs as usual.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) ++vibrations[0];
                    return method.invoke(device, args);
                }));
        try {
            // The same three-red explosion runs with vibration off and then on; exactly one
            // vibration is expected only when it is on.
            for (boolean on : new boolean[]{false, true}) {
                Data.isVibraOn = on;
                vibrations[0] = 0;
                snake(ball(B, 0), ball(R, 0), ball(R, 0), ball(G, 0));
                shoot(ball(R, 0), 1);
                settled(2);
                assertEquals(on ? 1 : 0, vibrations[0]);
            }
        } finally {
            // The real device is restored even when an assertion fails, so later tests do not run
            // through the counting proxy.
            DeviceFactory.setDevice(device);
        }
    }
}
