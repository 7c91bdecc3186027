/*
 * Public sites that NetworkStatus and DailyBonusChecker contact in order; the array length divides
 * their timeout budgets.
 */
package app.drawing;

public final class ProbeUrls {
    public static final String [] urls = {"https://www.360.cn", "https://www.baidu.com", "https://www.google.com"};
}
