/*
 * Holds drawing UI state: menu and timing options read from the "preference" store, which shape
 * tools are selected and filled, the current stroke and fill colors, brush sizing, and a view
 * matrix. Stored integers outside their accepted ranges fall back to defaults. Every layer starts
 * visible.
 */
package app.drawing;

import android.content.Context;
import android.content.SharedPreferences;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public class DrawSettings {

    public boolean playMusic;

    private final String tag = DrawSettings.class.getName();
    public ShapeSequence menuView = null;
    public boolean menuDisplayed;
    public int scaleIndex;
    public int timeBlock;
    public boolean autoTimeBlock;
    public boolean menuShown = false;
    /**
     * Must stay declared above layerVisible, whose initializer reads the project layers through
     * this field.
     */
    public GlobalData globalData = GlobalData.getInstance();

    public int currentTime = 0;
    public int currentLayer = 1;

    /**
     * One slot more than the layer count. The instance initializer below enables all of them before
     * the constructor body runs.
     */
    public boolean[] layerVisible = new boolean[globalData.project.layers.layers
            .size() + 1];

    {
        for (int i = 0; i < layerVisible.length; i++) {
            layerVisible[i] = true;
        }
    }

    public DrawSettings() {
        playMusic = true;
        SharedPreferences pref = globalData.getSharedPreferences("preference",
                Context.MODE_PRIVATE);
        menuDisplayed = pref.getBoolean("DRAGGABLE_MENU_DISPLAYED", true);
        this.scaleIndex = pref.getInt("INDEX_OF_SCALE_OF_DRAGGABLE_MENU", 3);
        // Only indices 0 to 4 are accepted; any other value, for example 7, becomes 3.
        if (scaleIndex < 0 || scaleIndex > 4) {
            scaleIndex = 3;
        }

        timeBlock = pref.getInt("TIME_BLOCK", 200);
        // Accepts 1 to 10000. Zero, negatives and anything larger reset to 200.
        if (timeBlock <= 0 || timeBlock > 10000) {
            timeBlock = 200;
        }
        autoTimeBlock = pref.getBoolean("IF_AUTO_PLUS_TIME_BLOCK", false);

        pencilSelected = pref.getBoolean("PENCIL_SELECTED", true);
        penSelected = pref.getBoolean("PEN_SELECTED", true);
        circleSelected = pref.getBoolean("CIRCLE_SELECTED", true);
        lineSelected = pref.getBoolean("LINE_SELECTED", true);
        curveSelected = pref.getBoolean("HANDWRITINGCURVE_SELECTED", false);

        pencilFilled = pref.getBoolean("PENCIL_HAS_FILLED_COLOR", false);
        penFilled = pref.getBoolean("PEN_HAS_FILLED_COLOR", false);
        circleFilled = pref.getBoolean("CIRCLE_HAS_FILLED_COLOR", true);
        curveFilled = pref
                .getBoolean("HANDWRITINGCURVE_HAS_FILLED_COLOR", false);

        lineWidth = 3;
        // The stroke starts green (0xFF00), the fill blue (255), both fully opaque.
        strokeColor = 255 << 8;
        strokeAlpha = 255;
        fillColor = 255;
        fillAlpha = 255;

        defaultSize = 25.0f;
        // 25 dp converted to this screen's pixels, used as the brush size at scale 1.
        baseSize = globalData.screenMetrics.dpToPx(defaultSize);
        scaleFactor = 30.0f;
        viewMatrix = new ViewMatrix();
    }

    public int brushSize;

    public final void setScale(float scale) {
        // The brush shrinks as scale grows: a 75 px base at scale 2 gives 37. Any result below 1
        // is raised to 1.
        this.brushSize = (int) (baseSize / scale);
        if (brushSize <= 0) {
            brushSize = 1;
        }
    }

    private float defaultSize;
    public int baseSize;
    public float scaleFactor;

    public boolean pencilSelected, penSelected, circleSelected, lineSelected,
            curveSelected;
    public boolean pencilFilled, penFilled, circleFilled, curveFilled;

    /**
     * volatile, so a write on one thread is visible to reads on another without locking.
     */
    public volatile int lineWidth;
    public volatile int strokeColor;
    public volatile int strokeAlpha;
    public volatile int fillColor;
    public volatile int fillAlpha;

    public ViewMatrix viewMatrix;
}
