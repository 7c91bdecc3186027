package app.drawing;

/**
 * Progress counters of a template merge; both fields stay 0 until assigned.
 */
public final class Constants {
    public static int templatePathsTried;
    public static int templateProjectsMerged;
}
