// Per-level settings of the hostage game, one entry per level (12 levels, index 0..11).
public final class Levels {
    // damage dealt when a target fires: kinds B, C, A, D
    public static final int[] damageB = {5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10};
    /**
     * Every table is read by level index, so each must keep exactly 12 entries; a level past 11
     * would throw ArrayIndexOutOfBoundsException.
     */
    public static final int[] damageC = {8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 14};
    /**
     * Kind A hits hardest at every level: 12 at level 0 up to 20 at level 11, against 5 to 10 for
     * kind B.
     */
    public static final int[] damageA = {12, 12, 13, 14, 15, 16, 16, 17, 18, 18, 19, 20};
    /**
     * Kind D lies between B and C: 6 at level 0, 12 at level 11.
     */
    public static final int[] damageD = {6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 12};
    // time between spawns
    public static final int[] spawnDelay = {1500, 1400, 1300, 1200, 1100, 1000, 950, 900, 850, 800, 750, 700};
    // kills that finish the level
    public static final int[] killsToWin = {10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 35};
    // hostages that may be lost
    public static final int[] hostagesAllowed = {3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1};
    // targets on screen at once
    public static final int[] maxTargets = {2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6};
    // how long a target or hostage stays up
    public static final int[] stayTime = {2000, 1900, 1800, 1700, 1600, 1500, 1400, 1300, 1200, 1100, 1050, 1000};
    // pop-up animation time
    public static final int[] popUpTime = {600, 580, 560, 540, 520, 500, 480, 450, 420, 390, 360, 330};
    // firing time
    public static final int[] fireTime = {500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500};
    // death animation time
    public static final int[] deathTime = {800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800, 800};
    // the hostage-taker's countdown
    public static final int[] takerCountdown = {5000, 5000, 4800, 4600, 4400, 4200, 4000, 3800, 3600, 3400, 3200, 3000};
}
