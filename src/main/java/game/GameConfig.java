/*
 * Holds fixed lookup tables as static constants. A set of eight-entry parallel tables pairs tip
 * texts with three weight columns, ranks, descriptions and enable flags. Only the two score
 * offsets are mutable statics.
 */
package game;

public class GameConfig
{
  public static final String[] unlockLabels = { 
    "解锁条件", 
    "身份指数", 
    "胜负指数（全局）", 
    "胜负指数（地主）", 
    "胜负指数（农民）", 
    "牌品" };

  /**
   * seatPos, passPos, playPos, playFocus, bubbleTailPos and bubblePos each hold three entries, so
   * one index in 0..2 addresses all of them.
   */
  public static final int[] seatPos = { 
    12517393, 
    720913, 
    721074 };

  /**
   * Four entries here, against six in dealSlidePos.
   */
  public static final int[] resultPos = { 
    2752618, 
    9371754, 
    2752655, 
    9371791 };

  public static final int[] dealSlidePos = { 
    10747982, 
    13369376, 
    4784205, 
    1572895, 
    5308568, 
    1638593 };

  public static final int[] passPos = { 
    13303944, 
    6750249, 
    6750377 };

  public static final int[] playPos = { 
    12583050, 
    5767224, 
    5767333 };

  public static final int[] playFocus = { 
    50, 
    12, 
    12 };

  public static final int[] bubbleTailPos = { 
    1966264, 
    3080211, 
    11272211 };

  public static final int[] bubblePos = { 
    590010, 
    4194316, 
    11403276 };

  /**
   * Eight entries. tipWeightsA, tipWeightsB, tipWeightsC, tipRanks, descriptions and enabledFlags
   * each also have eight, so one index selects a matching entry in all of them.
   */
  public static final String[] tipTexts = { 
    "随机得到牌", 
    "随机得到牌", 
    "随机得到牌", 
    "对牌较多", 
    "三张较多", 
    "单顺较多", 
    "双顺较多", 
    "三顺较多" };

  public static final int[] tipWeightsA = { 
    80, 
    50, 
    10, 
    50, 
    30, 
    25, 
    40, 
    5 };

  public static final int[] tipWeightsB = { 
    20, 
    40, 
    70, 
    60, 
    10, 
    20, 
    20, 
    80 };

  public static final int[] tipWeightsC = { 
    30, 
    40, 
    30, 
    20, 
    60, 
    70, 
    50, 
    10 };

  public static final int[] tipRanks = { 
    7, 8, 6, 5, 4, 3, 2, 1 };

  public static final String[] descriptions = { 
    "分敌我，喜欢拆牌出，对于对手的牌，能打住绝不手软。", 
    "不分敌我，喜欢拆牌出，能打住就绝不手软。", 
    "把牌都攒手里，等对手快发完时，才开始发牌。", 
    "专打对手，本家牌一律不管。", 
    "喜欢顶牌。", 
    "喜欢顺牌。", 
    "不分敌我，能打就打，但不乱拆牌。", 
    "敌我分明，且不随意拆牌。" };

  public static final boolean[] enabledFlags = { 
    true, true, true, true, true, true, true, true };

  /**
   * Unlike the tables, these two offsets are not final and can be changed at run time.
   */
  public static int scoreOffsetX = 51;

  public static int scoreOffsetY = 15;
}
