/*
 * Animates one fairy that wanders over the screen and then flies off it. Each frame, process
 * retires the fairy once it is more than 10 pixels outside the screen. It also moves the fairy at
 * most once every TIME_TO_FLY ms, reconsiders its heading at most once every TIME_DIRECTION_CHANGE
 * ms, and draws it. For the first TIME_FREE_FLIGHT ms the heading drifts at random; after that a
 * target heading toward the farthest screen edge is fixed once and the fairy turns to it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Fairy 
{
  public static final int TIME_FREE_FLIGHT = 5000;
  public static final int TIME_DIRECTION_CHANGE = 500;
  public static final int TIME_TO_FLY = 200;
  
  public static final int STEP_LINE = 9;
  public static final int STEP_DIAG = 6;
  
  private static final String[] Directions = {"R", "RD", "D", "LD","L", "LU", "U", "RU" };
  private static final int[] Animations = {Data.ANI_FAIRY_R, Data.ANI_FAIRY_RD, Data.ANI_FAIRY_D, Data.ANI_FAIRY_LD, Data.ANI_FAIRY_L, Data.ANI_FAIRY_LU, Data.ANI_FAIRY_U, Data.ANI_FAIRY_RU};
  private static final int[] MainRC = {0,0,Menu.W, Menu.H};
  
  private long startTime;
  private long endTime;
  private long prevChangeTime;
  private long prevFlight;
  
  private int X; //x on screen
  private int Y; //y on screen
  
  private int flyDirection; //direction index from 0 to 7, clockwise starting from right
  private int magnetDirection; //direction which fairy should take
  private boolean freeFlight; //whether fairy flies itself
 
  
  public boolean active; //alive or already flew out
  
  /**
   * defDirection passes the distances to the top, bottom, left and right edges, so this returns
   * the heading toward the farthest edge, with ties going to the earlier argument. Example on a
   * 240 by 320 screen at X=30, Y=50: the values are 50, 270, 30 and 210, so b wins and 2 (down) is
   * returned.
   */
  private int max4(int a,int b, int c, int d){
    if((a >=b)&&(a >=c)&&(a >=d))
      return 6;
    if((b >=c)&&(b >=d))
      return 2;
    if((c >=d))
      return 4;
    return 0;
  }
  private int random(int max){
    return Game.rnd(max);
  }
  private void defDirection()
  {
    
    magnetDirection =  max4(Y,(Menu.H-Y), X, (Menu.W-X));
    
  }
  private void changeDirection()
  {
    // While drifting, or once already on the target, the heading shifts by -1 plus random(2) and
    // is wrapped back into 0..7. Otherwise it jumps to the target only when random(1) returns 1.
    if(freeFlight||(flyDirection == magnetDirection))
    {
      flyDirection+=- 1 + random(2);
      if(flyDirection>=Animations.length)
        flyDirection=0;
      else
        if(flyDirection< 0)
          flyDirection = Animations.length-1;
    } else 
    {
      if(random(1)==1)
      {
        flyDirection = magnetDirection;
      }
    }
  }
  
  private void drawFairy(Graphics g)
  {
    ChM.renderAnimImage(g,Animations[flyDirection], X, Y, 0, false, MainRC); 
    ChM.renderAnimImage(g, Data.ANI_TRACE, X, Y, 0, false, MainRC);
  }
  private void moveFairy()
  {
    // Diagonal steps of 6 on each axis cover about 8.5 pixels, close to the 9-pixel straight step.
    switch(flyDirection)
    {
      case 0:
        X+= STEP_LINE;
      break;
      case 1:
        X+= STEP_DIAG;
        Y+= STEP_DIAG;
      break;
      case 2:
        Y+= STEP_LINE;
      break;
      case 3:
        X-= STEP_DIAG;
        Y+= STEP_DIAG;
      break;
      case 4:
        X-= STEP_LINE;
      break;
      case 5:
        X-= STEP_DIAG;
        Y-= STEP_DIAG;
      break;
      case 6:
        Y-= STEP_LINE;
      break;
      case 7:
        Y-= STEP_DIAG;
        X+= STEP_DIAG;
      break;
      
    }
  }

  public void save(DataOutputStream dos) throws IOException
  {
    // Times are saved as ages relative to now, so elapsed durations and pending deadlines survive
    // however long the save lies unused. The stream constructor must read the fields in exactly
    // this order.
    long Time = System.currentTimeMillis();
    dos.writeLong(Time-startTime);
    dos.writeLong(Time-endTime);
    dos.writeLong(Time-prevChangeTime);
    dos.writeLong(Time-prevFlight);
    dos.writeInt(X);
    dos.writeInt(Y);
    dos.writeInt(flyDirection);
    dos.writeInt(magnetDirection);
    dos.writeBoolean(freeFlight);
    dos.writeBoolean(active);
  }
  
  public Fairy(DataInputStream dis) throws IOException
  {
    long Time = System.currentTimeMillis();
    startTime = Time-dis.readLong();
    endTime = Time-dis.readLong();
    prevChangeTime = Time-dis.readLong();
    prevFlight = Time-dis.readLong();
    X=dis.readInt();
    Y=dis.readInt();
    flyDirection = dis.readInt();
    magnetDirection = dis.readInt();
    freeFlight = dis.readBoolean();
    active=dis.readBoolean();
  }
  
  public Fairy(int _X, int _Y) 
  {
    X= _X;
    Y= _Y;
    startTime = System.currentTimeMillis();
    prevChangeTime = startTime;
    prevFlight = startTime;
    endTime = startTime + TIME_FREE_FLIGHT;
    active = true;
    freeFlight = true;
    flyDirection = random(8);
  }
  public void process(Graphics g)
  {
    if(!active)
      return;
    // Leaving more than 10 pixels past any edge ends the fairy; nothing in this class sets active
    // back to true.
    if((X<-10)||(X>Menu.W+10)||(Y<-10)||(Y>Menu.H+10))
    {
      active = false;
      return;
    }
    long Time = System.currentTimeMillis();
    if(freeFlight&&(Time>endTime))
    {
      freeFlight = false;
      defDirection();
    }
    
    if(Time-prevFlight > TIME_TO_FLY){
      moveFairy();
      
      prevFlight = Time;
      // Heading changes are checked only on frames that move, so a change happens at the first
      // move more than 500 ms after the previous change.
      if(Time-prevChangeTime > TIME_DIRECTION_CHANGE)
      {
        changeDirection();
        prevChangeTime = Time;
      }
    }
    drawFairy(g);
  }
}
