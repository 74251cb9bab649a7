public class Flyer 
{
  /**
   * Sine and cosine for 0..90 degrees in 1-degree steps, scaled by 1000.
   */
  public static int[] SIN = {0,  17,  35,  52,  70,  87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000}; 
  public static int[] COS = {1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982, 978, 974, 970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515, 500, 485, 469, 454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0};
  /**
   * Folds flyAngle into a table index plus signs, with up as negative Y on screen. The angle must
   * be 0..360, or the index falls outside the tables. Example: angle 30 and flyPos 5 give X =
   * bulletX + 5*10*866/1000 = bulletX + 43 and Y = bulletY - 25.
   */
  public static short[] findXY(Ball b)
  {
    short[] result = new short[2];
    int index=0;
    int oney=1,onex=1;
    if(b.flyAngle<91)
    { 
      //x is right
      //y is up
      oney=-1;
      index=b.flyAngle;
    } else if(b.flyAngle<181)
    {
      //x is left
      //y is up
      oney=-1;
      onex=-1;
      index=90-(b.flyAngle-90);
    } else if(b.flyAngle<271)
    {
      //x is left
      //y is down
      onex=-1;
      index=b.flyAngle-180;
    } else 
    {
      //x is right
      //y is down
      index=90-(b.flyAngle-270);
    }
    // Multiplying before the division by 1000 keeps precision, and the result is truncated to
    // short.
    result[0] = (short)(Game.bulletX + onex*b.flyPos*10*COS[index]/1000);
    result[1] = (short)(Game.bulletY + oney*b.flyPos*10*SIN[index]/1000);
    return result;
  }
  /**
   * Uses the same quadrant folding, so the angle must also be 0..360.
   */
  public static short[] findXY(int angle)
  {
    short[] result = new short[2];
    int index=0;
    int oney=1,onex=1;
    if(angle<91)
    { 
      //x is right
      //y is up
      oney=-1;
      index=angle;
    } else if(angle<181)
    {
      //x is left
      //y is up
      oney=-1;
      onex=-1;
      index=90-(angle-90);
    } else if(angle<271)
    {
      //x is left
      //y is down
      onex=-1;
      index=angle-180;
    } else 
    {
      //x is right
      //y is down
      index=90-(angle-270);
    }
    result[0] = (short)(onex *Game.bulletX* COS[index]/1000);
    result[1] = (short)(oney *Game.bulletX* SIN[index]/1000);
    return result;
  }
  //find initial angle
  public static int findAngle(int X, int Y)
  {
    return 0;
  }
  
}
