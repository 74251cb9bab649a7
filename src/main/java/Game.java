/*
 * Runs one level of a ball-chain shooter. Each frame, gameLoop calls update, which handles the
 * soft keys, win and fail checks and timed steps, and then paintGame draws the scene. The chain
 * lives in ballSnake: index 0 is the ball furthest along the path (largest position), and the last
 * element is the newest ball added at the start. Shots stay in ballFly until insertBall splices
 * them into the chain; checkSnake then marks any matched run with setRefresh, scores it and sets
 * DM_BOOM. paintGame plays the explosions, then deleteBalls removes them and DM_BACKMOVE pulls the
 * front part back to close the gap.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Menu implements Runnable {

	/**
	 * Grows only through countAndBonus and is reset to zero by newGame.
	 */
	public static long	score		= 0;
	public static long	startGameTime	= 0;
	/**
	 * Timestamps in milliseconds that update compares against the intervals below to throttle
	 * snake steps, flying steps and shots.
	 */
	public static long	prevSnakeIter	= 0;
	public static long	prevFlyIter	= 0;
	public static long	prevShoot	= 0;
	
	private static Random	generator = new Random();
	
	/**
	 * Intervals in milliseconds; SNAKE_ITER_TIME is doubled while the slow bonus is active, and
	 * SHOOT_DISTANCE is the least time between two shots.
	 */
	private final static int	SNAKE_ITER_TIME	= 250;
	private final static int	FLY_ITER_TIME	= 50;
	private final static int	SHOOT_DISTANCE	= 300;
	
	public static Vector	ballSnake	= new Vector();
	public static Vector	ballFly		= new Vector();
	public static Vector	faeries		= new Vector();
	/**
	 * Shared enumeration reused by iterateBalls and paintGame; it is taken fresh from ballSnake
	 * before each use.
	 */
	private static Enumeration	counter;

	public static	Ball	ballNext;
	public static	Ball	ballCurrent;
	
	/**
	 * Balls still to be appended at the tail, starting from LEVELS[level][2]; once it reaches 0,
	 * findColors begins narrowing the colors handed out.
	 */
	public static int	ballsLeft;

	/**
	 * Aim in degrees, stepped by ANGLE_MOVE per frame while a key is held and wrapped back into
	 * 0..360 by update.
	 */
	public static int	aimAngle = 0;
	public final static int ANGLE_MOVE = 6;

	/**
	 * Counts snake steps toward the next tail spawn; when it reaches BALL_DISTANCE, iterateBalls
	 * appends a ball and subtracts BALL_DISTANCE.
	 */
	public static int shiftBalls = 0;

	public static final	short DM_MOVE = 0;	// normal movement
	public static final short DM_BOOM = 1;	// explode matched balls
	public static final short DM_BACKMOVE = 2;	// snake closing gaps backward
	public static final short DM_FAILMOVE = 3;	// snake forward
	public static final short DM_FIRSTBALLS = 4;	// first balls entering the road
	public static short		drawingmode = DM_MOVE;

	public static int		anim_tact;


	public static boolean	playing	= false;		// control from key
	public static int		bulletX, bulletY;	// W/2, H/2 by default
	public static final int STREAK_SIZE = 3;	// number of dups to disappear
	private final static int	SLOW_TIME	= 10000;
	private final static int	STOP_TIME	= 5000;
	/**
	 * Times when the last slow and stop bonuses fired; each effect lasts SLOW_TIME or STOP_TIME ms
	 * after its timestamp.
	 */
	public static long	prevSlow;
	public static long	prevStop;

	/**
	 * Masking off the sign bit keeps the modulo non-negative, so the result lies in 0..arg-1; an
	 * arg of 0 throws ArithmeticException.
	 */
	public static short		rnd( int arg ) {
		return (short)((generator.nextInt() & 0x7fffffff) % arg);
	}

	public Game() {
		setloadCnt(4);	// parts after menu
	}
	
	/**
	 * Any Throwable from one frame is printed and swallowed, so the loop keeps running on the next
	 * frame.
	 */
	public void gameLoop( Graphics g ) {
		try {
			update();
			paintGame(g);
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Only acts once no balls are left to spawn: it rebuilds Ball.availColors from the plain balls
	 * left in the chain, then recolors the current, next and flying balls whose color is gone, so
	 * every shot can still match.
	 */
	private static void findColors() {
		if (ballsLeft > 0) return;
		Vector avail = new Vector();
		for( int i1 = 0; i1 < ballSnake.size(); i1++ ){
			Ball cur = (Ball) ballSnake.elementAt( i1 ) ;
			if (cur.bonus == 0) {
				Short color = new Short(cur.color);
				if (!avail.contains(color)) avail.addElement(color);
			}
		}
		Ball.availColors = new short [avail.size()];
		for(int i2 = 0; i2 < avail.size(); i2++) Ball.availColors[i2] = ((Short)avail.elementAt(i2)).shortValue();
		// An empty chain leaves availColors empty; returning here avoids rnd(0), which would
		// divide by zero.
		if (avail.size() == 0) return;
		
		if (!avail.contains(new Short(ballCurrent.color))) {
			ballCurrent.color = Ball.availColors[rnd(Ball.availColors.length)];
		}
		if (!avail.contains(new Short(ballNext.color))) {
			ballNext.color = Ball.availColors[rnd(Ball.availColors.length)];
		}
		for (int i3 = 0; i3 < ballFly.size(); i3++) {
			Ball cur = (Ball) ballFly.elementAt(i3);
			if (!avail.contains(new Short(cur.color))) {
				cur.color = Ball.availColors[rnd(Ball.availColors.length)];
			}
		}
	}
	/**
	 * Scans from index p toward the front (l falls) and toward the tail (r rises) while neighbours
	 * stay touching (gap of at most BALL_DISTANCE) and match in color; non-plain balls match any
	 * color. Example: balls at 40, 36 and 32, all red, with p at the middle one give a streak of
	 * 3, so indices 0..2 are marked. A BONUS_ANY ball takes its color separately on each side from
	 * the first plain ball, and it marks its run whatever the length.
	 */
	private static	void	checkSnake( int p ) {
		Ball cur;
		int l = p - 1, r = p + 1;
		int curStreak = 1;
		int curColor = 0;
		int prevPos, startPos;
		boolean wasFound = false;
		cur = (Ball) ballSnake.elementAt( p );
		prevPos = startPos = cur.position;
		
		if (cur.bonus == Ball.BONUS_ANY) {
			wasFound = true;
			while (l >= 0) {
				cur = (Ball) ballSnake.elementAt( l );
				// A gap wider than BALL_DISTANCE ends the run; ++l steps back so l is the last
				// ball included, and the same applies to --r below.
				if (cur.position - prevPos > BALL_DISTANCE) {
					++l;
					break;
				}
				prevPos = cur.position;
				if (cur.bonus != 0) { --l; continue; }
				// A curColor of 0 stands for "not chosen yet", so each side of a wildcard can
				// match a different color.
				if (curColor == 0) curColor = cur.color;
				if (cur.color != curColor) {
					++l;
					break;
				}
				--l;
			}
			if (l < 0) l = 0;
			curColor = 0;
			prevPos = startPos;
			while (r < ballSnake.size()) {
				cur = (Ball) ballSnake.elementAt( r );
				// Balls with a negative position are not yet on the road and stop the scan.
				if (prevPos - cur.position > BALL_DISTANCE || cur.position < 0) {
					--r;
					break;
				}
				prevPos = cur.position;
				if (cur.bonus != 0) { ++r; continue; }
				if (curColor == 0) curColor = cur.color;
				if (cur.color != curColor) {
					--r;
					break;
				}
				++r;
			}
			if (r >= ballSnake.size()) r = ballSnake.size()-1;
			for (int i = l; i <= r; ++i)
				((Ball)ballSnake.elementAt(i)).setRefresh();
		}
		else {
			if (cur.bonus != 0) return;
			curColor = cur.color;
			while (l >= 0) {
				cur = (Ball) ballSnake.elementAt( l );
				if (cur.position - prevPos > BALL_DISTANCE) {
					++l;
					break;
				}
				prevPos = cur.position;
				if (cur.bonus == 0 && cur.color != curColor) {
					++l;
					break;
				}
				++curStreak;
				--l;
			}
			if (l < 0) l = 0;
			prevPos = startPos;
			while (r < ballSnake.size()) {
				cur = (Ball) ballSnake.elementAt( r );
				if (prevPos - cur.position > BALL_DISTANCE || cur.position < 0) {
					--r;
					break;
				}
				prevPos = cur.position;
				if (cur.bonus == 0 && cur.color != curColor) {
					--r;
					break;
				}
				
				++curStreak;
				++r;
			}
			if (l < 0) l = 0;
			if (curStreak >= STREAK_SIZE) {
				wasFound = true;
				if (r >= ballSnake.size()) r = ballSnake.size()-1;
				for (int i = l; i <= r; ++i) 
					((Ball)ballSnake.elementAt(i)).setRefresh();
			}
		}
		
		// The fairy appears at the shot ball's path point, which must be above 0; scoring runs
		// before DM_BOOM so bonus timers start right away.
		if (wasFound) {
			cur = (Ball) ballSnake.elementAt( p );
			if (cur.position > 0) {
				faeries.addElement(new Fairy(Ball.positions[cur.position][0], Ball.positions[cur.position][1]));
			}
			countAndBonus();
			drawingmode = DM_BOOM;
			Snd.sndPlay(2);
		}
	}


/* count & mark bonuses */
	private static	void countAndBonus() {
		// The first pass widens the marks around each marked bomb to STREAK_SIZE balls on each
		// side for +5. A bomb that an earlier bomb marks at a higher index is expanded as well,
		// because the loop reaches it later. The second pass adds 1 per marked ball and applies
		// bonuses. Example: three plain balls score (1+3)*1 = 4; four balls including a star score
		// (1+4+3)*2 = 16.
		int curScore = 1;
		int doubler = 1;
		int prevPos = 0;
		for (int i = 0; i < ballSnake.size(); ++i) {
			Ball cur = (Ball) ballSnake.elementAt( i );
			prevPos = cur.position;
			if (cur.refresh && cur.bonus == Ball.BONUS_BOMB) {
				for (int j = i; (j >= i - STREAK_SIZE) && (j >= 0); --j) {
					Ball cur2 = (Ball) ballSnake.elementAt( j );
					cur2.setRefresh();
					prevPos = cur2.position;
				}
				for (int j = i; (j <= i + STREAK_SIZE) && (j < ballSnake.size()); ++j) {
					Ball cur2 = (Ball) ballSnake.elementAt( j );
					cur2.setRefresh();
					prevPos = cur2.position;
				}
				curScore += 5;
			}
		}
		long Time = System.currentTimeMillis();
		for (int i = 0; i < ballSnake.size(); ++i) {
			Ball cur = (Ball) ballSnake.elementAt( i );
			if (cur.refresh) {
				curScore += 1;
				switch (cur.bonus) {
					case Ball.BONUS_GLYPH :	// stop
						prevStop = Time;
						break;
					case Ball.BONUS_STAR :	// doubler
						curScore += 3;
						doubler *= 2;
						break;
					case Ball.BONUS_DIM :	// slow
						prevSlow = Time;
						break;
					default :
						break;
				}
			}
		}
		score += curScore * doubler;
	}

	/**
	 * Appends the new ball at the tail, the end nearest the path start.
	 */
	private static void addBall() {
		--ballsLeft;
		ballSnake.addElement( new Ball(true) );
	}
	
	/**
	 * Compares squared distances, so touching means within BALL_SIZE (20) pixels; balls that are
	 * marked or off the road never count.
	 */
	private static boolean isNear (short[] b1, Ball b2) {
		if (b2.position < 0) return false;
		return (!b2.refresh && BALL_SIZE*BALL_SIZE >= (b1[0] - Ball.positions[b2.position][0])*(b1[0] - Ball.positions[b2.position][0]) + (b1[1] - Ball.positions[b2.position][1])*(b1[1] - Ball.positions[b2.position][1]));
	}

	/**
	 * Gives the squared distance, or Integer.MAX_VALUE when the ball is off the road, marked or
	 * beyond BALL_SIZE, so comparisons favour the nearer valid neighbour.
	 */
	private static int distance (short[] b1, Ball b2) {
		if (b2.position < 0) return Integer.MAX_VALUE;
		int result = (b1[0] - Ball.positions[b2.position][0])*(b1[0] - Ball.positions[b2.position][0]) + (b1[1] - Ball.positions[b2.position][1])*(b1[1] - Ball.positions[b2.position][1]);
		if (b2.refresh || BALL_SIZE*BALL_SIZE < result) result = Integer.MAX_VALUE;
		return result;
	}
	
	/**
	 * Finds a chain ball touching the shot, testing the head first, then the tail, then the
	 * interior, and puts the shot on one side of it. The new ball lands 2 away from the magnet
	 * ball. Touching balls ahead move +2 and touching balls behind move -2 until a gap is met,
	 * which keeps the spacing at 4. Example (left insert): magnet at 50 and ball ahead at 54
	 * become shot 52, ahead 56, magnet 48, and the next ball 46 becomes 44.
	 */
	private static boolean insertBall(Ball b) {
		if (ballSnake.size() == 0) return false;
		short[] crd = Flyer.findXY(b);
		boolean leftInsert = true;
		int magnet = -1, shift1 = 2, shift2 = BALL_DISTANCE - shift1;
		boolean result = false;
		if (isNear(crd, (Ball)ballSnake.firstElement())) {
			// At the head, the shot goes in front unless the second ball is also touched.
			leftInsert = ((ballSnake.size() == 1) || !isNear(crd, (Ball)ballSnake.elementAt(1)));
			result = true;
			magnet = 0;
		} else if (!isNear(crd, (Ball) ballSnake.lastElement())) {
			for (int i = 1; i < ballSnake.size() - 1; ++i)
				if (isNear(crd, (Ball) ballSnake.elementAt(i))) {
					result = true;
					magnet = i;
					// Goes in front of the magnet ball when the front neighbour is nearer than the
					// rear one.
					leftInsert = (distance(crd, (Ball) ballSnake.elementAt(i-1)) < distance(crd, (Ball) ballSnake.elementAt(i+1)));
					break;
				}
		}
		else {
			// This branch is reached only with two or more balls, because a lone ball that is not
			// touched at the head is not touched at the tail either, so index size-2 is valid.
			leftInsert = isNear(crd, (Ball)ballSnake.elementAt(ballSnake.size() - 2));
			result = true;
			magnet = ballSnake.size() - 1;
		}
		if (result) {
			if (leftInsert) {
				int prevPos = b.position = ((Ball) ballSnake.elementAt(magnet)).position + shift1;
				ballSnake.insertElementAt(b, magnet);
				for (int i = magnet - 1; i >= 0; --i) {
					Ball cur = (Ball) ballSnake.elementAt( i );
					if (cur.position - prevPos >= BALL_DISTANCE) break;
					prevPos = cur.position += shift1;
				}
				prevPos = b.position;
				for (int i = magnet + 1; i < ballSnake.size(); ++i) {
					Ball cur = (Ball) ballSnake.elementAt( i );
					if (prevPos - cur.position >= BALL_DISTANCE) break;
					prevPos = cur.position -= shift2;
					// When the tail ends up within BALL_DISTANCE of the start, its position
					// becomes the spawn count, which delays the next append.
					if (i == ballSnake.size() - 1 && cur.position <= BALL_DISTANCE) shiftBalls = cur.position;
				}
			}
			else {
				// A right insert places the shot 2 behind the magnet ball, and magnet is moved to
				// the shot's new index.
				int prevPos = b.position = ((Ball) ballSnake.elementAt(magnet)).position - shift2;
				++magnet;
				ballSnake.insertElementAt(b, magnet);
				for (int i = magnet - 1; i >= 0; --i) {
					Ball cur = (Ball) ballSnake.elementAt( i );
					if (cur.position - prevPos >= BALL_DISTANCE) break;
					prevPos = cur.position += shift1;
				}
				prevPos = b.position;
				if (magnet == ballSnake.size() - 1 && prevPos <= BALL_DISTANCE) shiftBalls = prevPos;
				for (int i = magnet + 1; i < ballSnake.size(); ++i) {
					Ball cur = (Ball) ballSnake.elementAt( i );
					if (prevPos - cur.position >= BALL_DISTANCE) break;
					prevPos = cur.position -= shift2;
					if (i == ballSnake.size() - 1 && cur.position <= BALL_DISTANCE) shiftBalls = cur.position;
				}
			}
			// In both branches magnet is now the shot's own index.
			checkSnake(magnet);
		}
		return result;
	}
	
	public static boolean isStopped = false;
	public static boolean isSlowed = false;
	
	private final static int	FIRST_BALLS = 7;
	private static void iterateFlying() {
		for (int i = 0; i < ballFly.size(); ++i) {
			Ball cur = (Ball) ballFly.elementAt(i);
			// A ball that has flown more than H/10 steps is dropped; the while loop also catches
			// the ball that slides into slot i.
			while (i < ballFly.size() && cur.flyPos > H/10) {
				ballFly.removeElementAt(i);
				if (i < ballFly.size()) cur = (Ball) ballFly.elementAt(i);
			}
			++cur.flyPos;
			// On success the shot leaves ballFly, and the ball moved into slot i is tested at
			// once.
			while (insertBall(cur)) {
				ballFly.removeElementAt(i);
				if (i >= ballFly.size()) break;
				cur = (Ball) ballFly.elementAt(i);
			}
		}
	}
	/**
	 * Makes one snake step according to drawingmode, then the shared spawn check at the end
	 * appends tail balls.
	 */
	private static void iterateBalls() {

		switch ( drawingmode ) {
			case DM_MOVE:
				++shiftBalls;
				if (ballSnake.size() == 0) {
					shiftBalls = BALL_DISTANCE;
					break;
				}
				int prevPos = ((Ball) ballSnake.firstElement()).position + 1;
				boolean isShifted = false;
				for (int i = 0; i < ballSnake.size(); ++i) {
					Ball cur = (Ball) ballSnake.elementAt( i );
					// The wildcard bonus lasts until the next move step.
					if (cur.bonus == Ball.BONUS_ANY) cur.bonus = 0;
					if (isShifted) {
						prevPos = cur.position = (prevPos - BALL_DISTANCE);
					} else  {
						++cur.position;
						// The first ball still below 0 after the step is put just behind its
						// on-road neighbour, or at 0. Every ball after it is packed exactly
						// BALL_DISTANCE behind the previous one. Example: neighbour at 2 and tail
						// at -5 give -4, which becomes -2; shiftBalls then gains -2.
						if (cur.position < 0) {
							int was = cur.position;
							isShifted = true;
							cur.position = (i != 0 && prevPos <= BALL_DISTANCE)? prevPos - BALL_DISTANCE : 0;
							shiftBalls += (was - cur.position);
							while (shiftBalls >= BALL_DISTANCE) shiftBalls  -= BALL_DISTANCE;
						}
						prevPos = cur.position;
					}
				}
				int lpos;
				// Once the tail is on the road, a negative count is reset to the tail's position.
				if ((lpos = ((Ball) ballSnake.lastElement()).position) >= 0 && shiftBalls < 0) shiftBalls = lpos;
				break;
			case DM_BACKMOVE:
				boolean wasModified = false;
				if (ballsLeft > 0) {
					if (ballSnake.size() == 0) {
						shiftBalls = BALL_DISTANCE;
						drawingmode = DM_MOVE;
						break;
					}
					// While balls are left, a new one is appended once the tail is BALL_DISTANCE
					// onto the road.
					if (((Ball) ballSnake.lastElement()).position >= BALL_DISTANCE) {
						addBall();
						shiftBalls = 0;
					}
				}
				int prevPoint = 0;
				int pos = 1;
				int move = 2;
				if (ballSnake.size() != 0) prevPoint = ((Ball) ballSnake.firstElement()).position;
				while (pos < ballSnake.size()) {
					int curPoint = ((Ball) ballSnake.elementAt(pos)).position;
					// Finds the first gap from the front. Everything ahead of it moves back 2, or
					// 1 when the gap is exactly BALL_DISTANCE+1, so the gap closes to exactly 4.
					// Example: a gap of 7 shrinks to 5 and then to 4.
					if (prevPoint - curPoint <= BALL_DISTANCE) {
						prevPoint = curPoint;
						++pos;
						continue;
					}
					else {
						wasModified = true;
						if (prevPoint - curPoint == BALL_DISTANCE + 1) move = 1;
						else move = 2;
						break;
					}
				}
				if (wasModified) {
					for (int i1 = 0; i1 < pos; ++i1) ((Ball)ballSnake.elementAt(i1)).position -= move;
					// Once the seam closes, the ball just ahead of it is checked, which allows
					// chain reactions.
					if (((Ball)ballSnake.elementAt(pos-1)).position - ((Ball)ballSnake.elementAt(pos)).position == BALL_DISTANCE)
						checkSnake(pos-1);
				}
				else drawingmode = DM_MOVE;
				break;
			// Every ball jumps 2*BALL_DISTANCE per step until checkConditions sees the tail pass
			// the last point.
			case DM_FAILMOVE:
				counter = ballSnake.elements();
				while( counter.hasMoreElements() ) {
					Ball nd = (Ball) counter.nextElement();
					nd.position += 2*BALL_DISTANCE;
				}
				break;
				
			// Alternates shifts of 2 and BALL_DISTANCE-2. shiftBalls goes 0, 2, then
			// BALL_DISTANCE, which triggers an append below every second step until FIRST_BALLS
			// balls exist.
			case DM_FIRSTBALLS:
				if (ballSnake.size() >= FIRST_BALLS) {
					drawingmode = DM_MOVE;
					break;
				}
				int shift = 2;
				if (shiftBalls == 0) shiftBalls = shift;
				else {
					shift = BALL_DISTANCE - shift;
					shiftBalls = BALL_DISTANCE;
				}
				for (int i = 0; i < ballSnake.size(); ++i)
					((Ball)ballSnake.elementAt(i)).position += shift;
				break;
		}

		// With no balls left, or during DM_FAILMOVE, findColors runs instead; it only acts once
		// ballsLeft is 0.
		if (shiftBalls >= BALL_DISTANCE) {
			shiftBalls -= BALL_DISTANCE;
			if (ballsLeft > 0 && drawingmode != DM_FAILMOVE) addBall();
			else findColors();
		}
	}
	
	/**
	 * Phase 1 loads ChM data and phase 2 loads sounds and the background; failures are swallowed,
	 * which can leave imgBackground null.
	 */
	public void nextLoadPhase( int i ) {
		switch ( i ) {
			case 1:
				try { 
					ChM.loadChMData("ch"); 
				} catch ( Exception e ) { e.printStackTrace(); }
				break;

			case 2:
				Snd.load_sounds();
				try {
					imgBackground = Image.createImage("/-/bg1.png");
				} catch ( Exception e ) {}
		}
	}
	
	public static	int		gameLevel	= -42;
	public static	Image	imgBackground, imgRoad;
	private final static long	ANIM_TIME = 150;
	
	/**
	 * Loads the path point table for Ball from a resource stream.
	 */
	public void loadPositions(String filename) {
		DataInputStream dis = new DataInputStream ( 
			getClass().getResourceAsStream( filename )
		);
		Ball.loadPositions(dis);
	}

	public void newGame(int lev) {
		bulletX = W / 2;
		bulletY = H / 2;
		gameLevel = lev;
		// Column 2 of LEVELS is the ball count; columns 0 and 1 are where paintGame draws the road
		// image.
		ballsLeft = LEVELS[gameLevel][2];
		ballFly = new Vector();
		ballSnake	= new Vector();
		faeries	= new Vector();
		ballNext = new Ball(false);
		ballCurrent = new Ball(false);
		prevSnakeIter = startGameTime = System.currentTimeMillis();
		// Sets both timestamps SLOW_TIME in the past, so neither the slow nor the stop effect is
		// active at the start.
		prevStop = prevSlow = startGameTime - SLOW_TIME;
		score = 0L;
		aimAngle = 0;
		try {
			// Clears the old road image and collects garbage before loading the next one, so both
			// are not held at once.
			imgRoad = null;
			System.gc();
			imgRoad = Image.createImage( "/-/r" + (gameLevel+1) + ".png");
		} catch (Throwable e) {}
		loadPositions("/-/r" + (gameLevel+1) + ".rm");
		drawingmode = DM_FIRSTBALLS;
		playing = true;

		shiftBalls = 0;
		addBall();
	}

	public void	newGame() {
	}
	public void startGame() {
	}

	public void pauseGame() {
		saveGame();
	}
	/**
	 * Resets the timers so the paused time does not count as elapsed, then loads the save before
	 * the path file, since its name depends on the restored gameLevel.
	 */
	public void resumeGame() {
		bulletX = W / 2;
		bulletY = H / 2;
		prevSnakeIter = prevFlyIter = System.currentTimeMillis();
		playing = true;
		loadGame();
		loadPositions("/-/r" + (gameLevel+1) + ".rm");
	}

	private static long lastAnim = 0;
	public static boolean BonusMode = false;
	public static final	short BALL_SPEED = 10;
	public static final short BALL_SIZE = 20;
	public final static int BALL_DISTANCE = 4;

	private void update() {
		// The left soft key toggles pause (save on pause, reload on resume) and is ignored while
		// failing; the right soft key saves and leaves. Both consume the key and skip the frame.
		if ( keys[SOFT_L] && drawingmode != DM_FAILMOVE ) {	// pause game
			if (playing) {
				playing = false;
				saveGame();
			}
			else {
				playing = true;
				loadGame();
				loadPositions("/-/r" + (gameLevel+1) + ".rm");
			}
			keys[SOFT_L] = false;
			return;
		}
		else if( keys[SOFT_R] ) {
			if (playing) pauseGame();
			keys[SOFT_R] = false;
			setNextScene( SCENE_MAIN );
			return;
		}
		
		if (playing) {
			switch( checkConditions() ) {
				// Win: clears the save record, keeps the best score, unlocks the next level except
				// after level 14, which leads to the final scene.
				case 1:
					delRS( "qfairy.save" );
					if (score > scores[gameLevel]) scores[gameLevel] = score;
					if (gameLevel == maxVisitedLevel && gameLevel != 14) ++maxVisitedLevel;
					saveOpt();
					if (gameLevel == 14) setNextScene(SCENE_FINAL);
					else setNextScene( SCENE_LEVEL_DONE );
					break;
				case 2:
					delRS( "qfairy.save" );
					setNextScene( SCENE_LEVEL_FAIL );
					level = gameLevel;
					break;
			}
			
			// When the head reaches the last path point, the fail run starts.
			if (ballSnake.size() != 0 && ((Ball)ballSnake.firstElement()).position >= Ball.numPoints - 1) drawingmode = DM_FAILMOVE;
			long Time = System.currentTimeMillis();
			if (lastAnim + ANIM_TIME < Time) {
				++ChM.iAnimationIndex;
				ChM.iAnimationIndex	%= 1000;
				lastAnim = Time;
			}
			if (prevFlyIter + FLY_ITER_TIME < Time){
				iterateFlying();
				prevFlyIter = Time;
			}
			// A stop bonus freezes the snake for STOP_TIME ms; otherwise it steps every 250 ms, or
			// every 500 ms while slowed. Flying balls keep moving either way.
			if (prevStop + STOP_TIME < Time) {	// not stopped
				isStopped = false;
				int div;
				if (prevSlow + SLOW_TIME < Time) { isSlowed = false; div = 1; }
				else {
					div = 2;
					isSlowed = true;
				}
				if (prevSnakeIter + SNAKE_ITER_TIME*div < Time) {
					iterateBalls();
					prevSnakeIter = Time;
				}
			} else { 
				isStopped = true;
			}

			if (drawingmode != DM_FIRSTBALLS) {
				if (keys[UP] || keys[LEFT]) {
					aimAngle += ANGLE_MOVE;
					// Example: 358 + 6 = 364, which wraps to 4.
					if (aimAngle > 360) aimAngle -= 360;
				}
				if (keys[DOWN] || keys[RIGHT]) {
					aimAngle -= ANGLE_MOVE;
					if (aimAngle < 0) aimAngle += 360;
				}
			}
			// FIRE is consumed even when a shot comes too soon; a shot sends the current ball off
			// at aimAngle, promotes the next ball and draws a new next ball.
			if (drawingmode != DM_FAILMOVE && drawingmode != DM_FIRSTBALLS && keys[FIRE]) {
				keys[FIRE] = false;
				if (prevShoot + SHOOT_DISTANCE < Time) {
					ballCurrent.flyPos = 0;
					ballCurrent.flyAngle = (short) aimAngle;
					ballFly.addElement(ballCurrent);
					prevShoot = Time;
					ballCurrent = ballNext;
					ballNext = new Ball(false);
				}
			}
		}
	}	// update

	private static int currentAnimation = 0;
	/**
	 * Draws back to front: background, centre hole, road, soft keys, start and end holes, aim
	 * line, current ball, info, shots, chain, fairies. The end of DM_BOOM is detected here, so the
	 * game only leaves that mode while frames are painted.
	 */
	private void paintGame(Graphics g) {
		if ( !playing ) {
			ChM.renderSubImage( g, Data.SUB_SOFT_GAME_3, 0, H, Graphics.BOTTOM | Graphics.LEFT, RC, false);
			FontText.renderText( g, Data.T_DIALOG_PAUSE, W/2, H/2, 5);
			return;
		}
		g.setClip(0, 0, W, H);
		g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

		ChM.renderSubImage( g, Data.SUB_HOLE_2, W/2, H/2, Graphics.HCENTER | Graphics.VCENTER, RC, false);
		g.setClip(0, 0, W, H);
		g.drawImage( imgRoad, LEVELS[gameLevel][0], LEVELS[gameLevel][1], Graphics.TOP | Graphics.LEFT);	// draw road
		ChM.renderSubImage( g, Data.SUB_SOFT_GAME_2, 0, H, Graphics.BOTTOM | Graphics.LEFT, RC, false);
		ChM.renderSubImage( g, Data.SUB_SOFT_GAME_1, W, H, Graphics.BOTTOM | Graphics.RIGHT, RC, false);

		ChM.renderSubImage(g, Data.SUB_HOLE_1, Ball.positions[0][0], Ball.positions[0][1], Graphics.HCENTER | Graphics.VCENTER, RC, false);	// begin
		ChM.renderSubImage(g, Data.SUB_HOLE_1, Ball.positions[Ball.numPoints - 1][0], Ball.positions[Ball.numPoints - 1][1], Graphics.HCENTER | Graphics.VCENTER, RC, false);	// end

		renderPointer(g);

		ballCurrent.drawBall(g, W/2, H/2);	// current ball

		renderInfos(g);
		for (int i3 = 0; i3 < ballFly.size(); ++i3) {
			Ball cur = (Ball) ballFly.elementAt(i3);
			cur.drawBall(g, Flyer.findXY(cur));
		}
		if (drawingmode == DM_BOOM) {
			boolean isEnded = true;
			counter = ballSnake.elements();
			while (counter.hasMoreElements()) {
				Ball cur = (Ball) counter.nextElement();
				if (!cur.refresh) cur.drawBall(g);
				else if (cur.drawExpl(g)) isEnded = false;
			}
			// When no explosion reports frames left, the marked balls are removed, colors are
			// narrowed, and the gap closing starts.
			if (isEnded) {
				drawingmode = DM_BACKMOVE;
				deleteBalls();
				findColors();
			}
		} else {
			counter = ballSnake.elements();
			while (counter.hasMoreElements()) {
				Ball cur = (Ball) counter.nextElement();
				cur.drawBall(g);
			}
		}
		processFaeries( g );
	}
	/**
	 * Shows the next ball in the top-right hole and the score at the top left.
	 */
	private	void renderInfos(Graphics g) {
		ChM.renderSubImage( g, Data.SUB_HOLE_2, W-30, 30, Graphics.HCENTER | Graphics.VCENTER, RC, false);
		ballNext.drawBall(g, W-30, 30);		
		FontText.renderText( g, FontText.stringToByte( String.valueOf(score) ), 30, 30, 4);
	}
	private int checkConditions() {
		// 1 means won (cheatState has reached cheatMas.length, or no balls remain to spawn or in
		// the chain); 2 means lost (during the fail run, the tail has passed the last path point).
		if (cheatState == cheatMas.length) return 1;
		if (drawingmode == DM_FAILMOVE && ((Ball)ballSnake.lastElement()).position >= Ball.numPoints) return 2;
		if (ballsLeft <= 0 && ballSnake.size() == 0) return 1;
		return 0;
	}

	private	void	renderPointer(Graphics g) {
		// The aim line is hidden in the same modes in which update blocks shooting.
		if (drawingmode != DM_FAILMOVE && drawingmode != DM_FIRSTBALLS) {
			final short c[] = Flyer.findXY(aimAngle);
			g.setClip(0, 0, W, H);
			g.setColor(255, 0, 0);
			g.drawLine(bulletX, bulletY, bulletX + c[0], bulletY + c[1]);	// strikeout a line 
		}
	}
	private	void	deleteBalls() {
		for (int i3 = 0; i3 < ballSnake.size(); ++i3) {
			// The inner while removes consecutive marked balls without skipping the one that
			// slides into index i3.
			while (i3 < ballSnake.size() && ((Ball) ballSnake.elementAt(i3)).refresh) {
				ballSnake.removeElementAt(i3);
			}
		}
	}
	private void	processFaeries( Graphics g ) {
		for (int i3 = 0; i3 < faeries.size(); ++i3) {
			// Drops inactive fairies in the same way, then processes and draws the fairy at i3.
			while (i3 < faeries.size() && !((Fairy) faeries.elementAt(i3)).active) {
				faeries.removeElementAt(i3);
			}
			if (i3 < faeries.size())
				((Fairy) faeries.elementAt(i3)).process(g);
		}
	}

}
