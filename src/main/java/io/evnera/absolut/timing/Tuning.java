package io.evnera.absolut.timing;

/**
 * Shared tuning constants.
 */
public final class Tuning {

    /**
     * A short, so values above 32767 do not fit.
     */
    public static short baseUnit = 1000;

    /**
     * Computed once when the class loads; later changes to baseUnit do not update these constants.
     */
    public static final int stepOne = baseUnit * 1;
    public static final int stepTwo = baseUnit * 1;
    public static final int stepThree = baseUnit * 1;

    public static int initialWindow = 2;

    public static int[] windowSizesA = {2, 2 , 4};
    public static int windowSizeB = 2;
    public static int[] windowSizesB = {1, 2, 4};

    public static int windowSizeC = 2;
    public static int[] windowSizesC = {3,3,1};

    /**
     * Integer division: 1000 / 7 gives 142.
     */
    public static final int divisor = baseUnit/7;

    public static int counter = 0;

    public static int doubleUnit = baseUnit*2;
    public static int quintupleUnit = baseUnit*5;

    public static int maxRounds = 6;

    public static int[] oneSetOfPowers = {1, 2, 4, 8, 16, 32, 32};

    public static long now() { return System.currentTimeMillis(); }

}
