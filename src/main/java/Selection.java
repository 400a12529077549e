public final class Selection {
    public static int gameAction;
    public static int keyCode;

    public static void setKey(int action, int code) {
        keyCode = code;
        gameAction = action;
    }

    /**
     * Clears both only when code equals the stored key code; action is never read.
     */
    public static void clearKey(int action, int code) {
        if (keyCode == code) {
            keyCode = 0;
            gameAction = 0;
        }
    }
}
