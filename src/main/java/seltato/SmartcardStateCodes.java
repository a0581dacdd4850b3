/*
 * Groups six public Integer constants, with values 1, 2, 10, 100, 101 and 102, named as states.
 */
package seltato;

public class SmartcardStateCodes {

  public static final Integer STATE_ONE= 1;
  public static final Integer STATE_TWO= 2;
  public static final Integer STATE_TEN= 10;
  public static final Integer STATE_HUNDRED= 100;
  public static final Integer STATE_HUNDRED_ONE= 101;
  public static final Integer STATE_HUNDRED_TWO= 102;

}
