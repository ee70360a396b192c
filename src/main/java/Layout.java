final class Layout
{
    /**
     * 34 values laid out as 17 pairs.
     */
    public static final int[] layoutData = new int[]{   1, 7,    1, 0,    1, 3,    1, 3,    1, 3,    1, 3,    4, 3,
                                                        1, 3,    1, 3,    0, 3,    2, 0,    2, 0,    2, 0,    0, 3,
                                                        0, 3,    0, 3,    0, 3 };
}
