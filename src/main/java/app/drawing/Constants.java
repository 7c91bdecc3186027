package app.drawing;

/**
 * Static holder; both fields stay 0 until assigned.
 */
public final class Constants {
    public static int displayWidth;
    public static int displayHeight;
}
