package news.android.com;

public class Constants {

    // Size and position of the bubble; BubbleService loads them from the "screenoff" preferences
    // and falls back to these same defaults.
    public static int WIDTH = 50;
    /**
     * With the defaults X and Y of 0, the tests expect x plus y to be 0.
     */
    public static int X = 0;
    public static int Y = 0;
}
