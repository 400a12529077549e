public final class Selection {
    public static int start;
    public static int end;

    public static void setRange(int s, int e) {
        end = e;
        start = s;
    }

    /**
     * Clears both bounds only when e equals the stored end; s is never read.
     */
    public static void clearRange(int s, int e) {
        if (end == e) {
            end = 0;
            start = 0;
        }
    }
}
