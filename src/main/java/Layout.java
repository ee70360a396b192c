final class Layout
{
    /**
     * 34 values laid out as 17 pairs: for each form, the buttonLabels indexes of its soft keys 1
     * and 2.
     */
    public static final int[] softKeyLabels = new int[]{   1, 7,    1, 0,    1, 3,    1, 3,    1, 3,    1, 3,    4, 3,
                                                           1, 3,    1, 3,    0, 3,    2, 0,    2, 0,    2, 0,    0, 3,
                                                           0, 3,    0, 3,    0, 3 };
}
