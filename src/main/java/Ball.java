/*
 * Models one ball of the game, either sitting on a track at an index into the shared `positions`
 * table or flying as a shot with `flyAngle` and `flyPos`. The constructors pick a random colour
 * from 1 to 5 and possibly a bonus. A ball can also be restored field by field from a saved
 * stream. While `refresh` is false, `drawBall` chooses a colour animation or a bonus sub-image and
 * renders it through `ChM`. `setRefresh` records the shared animation clock so that `drawExpl` can
 * play an explosion until `ChM` reports it finished.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Ball {

	/**
	 * Percent chance, tested against `Game.rnd(100)`, that a track ball gets one of the bonuses
	 * from glyph to dim.
	 */
	public final static int BONUS_PROBABILITY = 21;
	public final static int BONUS_ANY_PROBABILITY = 10;

	public final static int BONUS_NONE = 0;
	public final static int BONUS_GLYPH = 1;
	public final static int BONUS_BOMB = 2;
	public final static int BONUS_STAR = 3;
	public final static int BONUS_DIM = 4;
	public final static int BONUS_ANY = 5;

	public final static int COLOR_RED = 1;
	public final static int COLOR_YELLOW = 2;
	public final static int COLOR_PURPLE = 3;
	public final static int COLOR_GREEN = 4;
	public final static int COLOR_BLUE = 5;

	public int position;
	public short color;
	public short bonus;
	public short flyAngle;
	public short flyPos;
	/**
	 * Colours a shot may take once `Game.ballsLeft` reaches 0, so late shots can be limited to the
	 * colours in this array.
	 */
	public static short []availColors = new short[5];
	public boolean refresh;
	public int anim_start;
	
	/**
	 * Only balls on the track react. Stamping `anim_start` with the current clock stops `drawBall`
	 * from drawing and starts the explosion timing used by `drawExpl`.
	 */
	public void setRefresh(){
		
		if(position >= 0){
			refresh = true;
			anim_start = ChM.iAnimationIndex;
		}
		
	}
	
	public static short numPoints;
	public static short [][]positions;

	/**
	 * Reads a short count followed by that many x,y short pairs. Any exception is swallowed, so a
	 * stream that ends early leaves the remaining pairs at zero.
	 */
	public static void loadPositions(final DataInputStream dis) {
		try {
			numPoints = dis.readShort();
			positions = new short[numPoints][2];
			for (int i = 0; i < numPoints; ++i) {
				positions[i][0] = dis.readShort();
				positions[i][1] = dis.readShort();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Fields are read in a fixed order (int, four shorts, boolean, int), and the writer must use
	 * the same order.
	 */
	public Ball(final DataInputStream dis) throws IOException {
		position = dis.readInt();
		color = dis.readShort();
		bonus = dis.readShort();
		flyAngle = dis.readShort();
		flyPos = dis.readShort();
		refresh = dis.readBoolean();
		anim_start = dis.readInt();
	}

	/**
	 * A track ball starts at position 0 with a bonus drawn from `1 + rnd(BONUS_DIM)`. A shot ball
	 * uses `availColors` only when no balls are left and the array is non-empty, and becomes the
	 * any-colour bonus with `BONUS_ANY_PROBABILITY` chance.
	 */
	public Ball(final boolean isInSnake) {
		if (isInSnake) {
			color = (short)(1 + Game.rnd(5));
			position = 0;
			if (Game.rnd(100) < BONUS_PROBABILITY) {
				bonus = (short)(1 + Game.rnd(BONUS_DIM));
			} else {
				bonus = BONUS_NONE;
			}
		} else {
			if (Game.ballsLeft > 0 || availColors.length == 0) {
				color = (short)(1 + Game.rnd(5));
			} else {
				color = availColors[Game.rnd(availColors.length)];
			}
			flyPos = 0;
			if (Game.rnd(100) < BONUS_ANY_PROBABILITY) {
				bonus = BONUS_ANY;
			} else {
				bonus = BONUS_NONE;
			}
		}

	}

	public void drawBall(final Graphics g, final short[] coords) {
		drawBall(g, coords[0], coords[1]);
	}

	public void drawBall(final Graphics g) {
		// Balls with a negative or out-of-table position are not drawn.
		if (position >= 0 && position < numPoints) {
			drawBall(g, positions[position][0], positions[position][1]);			
		}
	}

	public void drawBall(final Graphics g, final int x, final int y) {
		if(!refresh){
		if (bonus == BONUS_NONE) {
			int idAnim = 19;
			switch (color) {
				case COLOR_RED:
					idAnim = Data.ANI_BALL_R;
				break;
				case COLOR_YELLOW:
					idAnim = Data.ANI_BALL_Y;
				break;
				case COLOR_PURPLE:
					idAnim = Data.ANI_BALL_P;
				break;
				case COLOR_GREEN:
					idAnim = Data.ANI_BALL_G;
				break;
				case COLOR_BLUE:
					idAnim = Data.ANI_BALL_B;
				break;
			}
			// A larger delay divides the clock, so frames advance slower: 50 while stopped, 3
			// while slowed, and `ChM.ANIMATION_SPEED` otherwise.
			if(Game.isStopped)
				ChM.renderAnimImage(g, idAnim, x, y, 0, 50, false, Game.RC);
			else if(Game.isSlowed)
				ChM.renderAnimImage(g, idAnim, x, y, 0, 3, false, Game.RC);
			else
				ChM.renderAnimImage(g, idAnim, x, y, 0, false, Game.RC);
		} else {
			int idSub = 15;
			switch (bonus) {
				case BONUS_GLYPH:
					idSub = Data.SUB_BALLS_16;
				break;
				case BONUS_BOMB:
					idSub = Data.SUB_BALLS_17;
				break;
				case BONUS_STAR:
					idSub = Data.SUB_BALLS_18;
				break;
				case BONUS_DIM:
					idSub = Data.SUB_BALLS_19;
				break;
				case BONUS_ANY:
					idSub = Data.SUB_BALLS_20;
				break;
			}
			ChM.renderSubImage(g, idSub, x, y, Graphics.HCENTER | Graphics.VCENTER, Game.RC, false);
		}
		}
	}

	/**
	 * Returns true while the explosion is still playing. Every bonus ball shares one explosion,
	 * and plain balls use their colour's explosion. It returns false when the ball is off the
	 * track or the animation has run out.
	 */
	public boolean drawExpl(Graphics g){
		
		int curAnim = 0;
		
		if(position < 0)
			return false;
		
		if(bonus != 0){
			curAnim = Data.ANI_M_EXPL;	
		}else{
			switch(color){
			case COLOR_RED:
				curAnim = Data.ANI_BALL_R_EXPL;
			break;
			case COLOR_YELLOW:
				curAnim = Data.ANI_BALL_Y_EXPL;
			break;
			case COLOR_PURPLE:
				curAnim = Data.ANI_BALL_P_EXPL;
			break;
			case COLOR_GREEN:
				curAnim = Data.ANI_BALL_G_EXPL;
			break;
			case COLOR_BLUE:
				curAnim = Data.ANI_BALL_B_EXPL;
			break;
			}
		}
		
		if(!ChM.isAnimationFinished(curAnim, anim_start)){
		
			ChM.renderAnimImage(g, curAnim, positions[position][0], positions[position][1], anim_start, false, Game.RC);
		
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Gives 0 if `rhs` carries any bonus, 1 on equal colours and -1 otherwise. The bonus of this
	 * ball is not checked.
	 */
	public int compare(final Ball rhs) {
		if (rhs.bonus != BONUS_NONE) {
			return 0;
		}
		if (color == rhs.color) {
			return 1;
		}
		return -1;
	}

}
