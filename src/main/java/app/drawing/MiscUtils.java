/*
 * Static helpers used across the drawing code: array and Vector conversions, sorted and
 * identity-unique insertion, geometry, rasterizing Bezier curves and lines into x, y integer
 * lists, colour tweaks, name probing in the temp directory, untitled-name generation, bitmap
 * loading, sharing and legacy theming. Helpers that touch files, strings, resources or messages go
 * through the GlobalData singleton held in a static field. addBezierPoints hands each sampled
 * segment to addLinePoints, and each name watcher calls the matching availability probe on every
 * edit.
 */
package app.drawing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class MiscUtils {
    private static GlobalData globals = GlobalData.getInstance();
    private static String className = MiscUtils.class.getName();

    /**
     * Returns a new array holding A's elements followed by B's, e.g. {1,2} and {3} give {1,2,3};
     * neither input is changed.
     */
    public static int[] concatIntArrays(int[] A, int[] B) {
        int aLen = A.length;
        int bLen = B.length;
        int[] C = new int[aLen + bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    public static Vector<Integer> toVector(int[] intarray) {
        Vector<Integer> vec=new Vector<>();
        for (int i : intarray) {
            vec.add(i);
        }
        return vec;
    }

    public static int[] toIntArray(Vector<Integer> vec) {
        int[] intarray=new int[vec.size()];
        for (int i=0;i<vec.size();i++) {
            intarray[i]=vec.elementAt(i);
        }
        return intarray;
    }

    /**
     * The array holds the same Point objects as the vector, not copies, so a change made through
     * either is seen by both.
     */
    public static Point[] toPointArray(Vector<Point> pointlist) {
        Point[] points=new Point[pointlist.size()];
        for (int i=0;i<pointlist.size();i++) {
            points[i]=pointlist.elementAt(i);
        }
        return points;
    }

    /**
     * One PositionTrack per vertex, in vertex order; an empty vector gives an empty result.
     */
    public static Vector<PositionTrack> toPositionTracks(Vector<Point> vertices, int time) {
        // from pixel coordinates to Vector<PositionTrack>
        Vector<PositionTrack> tracks=new Vector<>();
        int k;
        for (k=0;k< vertices.size();k++) {
            // Each vertex's x and y go into separate PointList objects with the same time, then
            // are paired into one PositionTrack.
            PointList x=new PointList(vertices.elementAt(k).x,time);
            PointList y=new PointList(vertices.elementAt(k).y,time);
            tracks.add(new PositionTrack(x,y));
        }
        return tracks;
    }
    
    /**
     * One Paint shared by every drawCornerMarks call; its colour and stroke width stay as last set
     * when a call returns.
     */
    final static private Paint paint=new Paint();

    /**
     * The canvas is translated by left for the drawing and by -left at the end, so the caller's
     * transform is restored on a normal return.
     */
    public static void drawCornerMarks(Canvas canvas, int left, int height, int width, int strokeWidth) {
        // draw a green frame with a red frame inside it
        // from now on the origin is (left,0)
        canvas.translate(left,0);

        // odd stroke widths are rounded up to even
        if (strokeWidth%2==1) {
            strokeWidth++;
        }

        paint.setStrokeWidth(strokeWidth);
        // With the even width w, green lines are centred at w/2, so each band runs from the edge
        // to w, and red lines are centred at 3w/2, one band further in; e.g. w=3 becomes 4, giving
        // innerMark 2 and outerMark 6. Red lines also start and end strokeWidth in from each edge,
        // so their ends stay inside the green band.
        int innerMark=(strokeWidth+1)/2;
        int outerMark=innerMark+strokeWidth;
        // green marks
        paint.setColor(Color.GREEN);
        // left
        canvas.drawLine(innerMark,0, innerMark,height-1, paint);
        // right
        canvas.drawLine(width-1-innerMark, 0, width-1-innerMark, height-1, paint);
        // top
        canvas.drawLine(0, innerMark, width-1, innerMark, paint);
        // bottom
        canvas.drawLine(0, height-1-innerMark, width-1, height-1-innerMark, paint);
        
        // keep a distance between green and red marks
        // red marks
        paint.setColor(Color.RED);
        // left
        canvas.drawLine(outerMark, strokeWidth, outerMark, height-1-strokeWidth, paint);
        // right
        canvas.drawLine(width-1-outerMark, strokeWidth, width-1-outerMark, height-1-strokeWidth, paint);
        // top
        canvas.drawLine(strokeWidth, outerMark, width-1-strokeWidth, outerMark, paint);
        // bottom
        canvas.drawLine(strokeWidth, height-1-outerMark, width-1-strokeWidth, height-1-outerMark, paint);
        // back to normal origin
        canvas.translate(-left,0);
    }

    /**
     * Moves each channel halfway around 0..255 instead of subtracting it from 255, e.g. 200
     * becomes 72 and 0 becomes 128; input alpha is discarded and Color.rgb makes the result
     * opaque.
     */
    public static int invertColor(int color) {
        int red=Color.red(color);
        int green=Color.green(color);
        int blue=Color.blue(color);
        return Color.rgb((red+128)%256, (green+128)%256, (blue+128)%256);
    }

    /**
     * Converts channel values given as signed bytes into 0..255, e.g. -1 becomes 255 and -128
     * becomes 128; values already in 0..255 pass unchanged.
     */
    public static int toRgbUnsigned(int red, int green, int blue) {
        if (red<0) {
            red=256+red;
        }
        if (green<0) {
            green=256+green;
        }
        if (blue<0) {
            blue=256+blue;
        }
        return Color.rgb(red,green,blue);
    }

    /**
     * Compares content with contentEquals and stops at the first match; an empty vector gives
     * false.
     */
    public static boolean containsString(Vector<String> string_group, String item) {
        boolean bFound=false;
        int i;
        for (i=0;i<string_group.size();i++) {
            if (string_group.elementAt(i).contentEquals(item)) {
                bFound=true;
                break;
            }
        }
        return bFound;
    }

    public static TextWatcher createFileNameWatcher() {
        return new TextWatcher() {
            // Starts as a placeholder and afterwards holds the latest text that passed
            // isFileNameAvailable; a rejected edit is replaced by it in full.
            String lastValid="UNDEFINED";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                    String input = s.toString();
                    // The whole text is re-checked as one name after every edit; the replacement
                    // is itself an edit, so this callback runs again with the restored text.
                    if (!isFileNameAvailable(input)) {
                        // revert to the last usable name
                        s.replace(0, s.length(), lastValid);
                    } else {
                        lastValid=input;
                    }
                }
            };
    }

    /**
     * True when the temp directory already holds a file with this name plus the fixed probe
     * extension, or when such a file can be created there; null gives false.
     */
    public static boolean isFileNameAvailable(String filename) {
        // return whether filename(while creating) is available
        boolean bAvailable=false;
        if (filename!=null) {
            // probe the name with a temporary file
            File testFile=new File(globals.pathProvider.getTempDir()+"/"+filename+".xxx");
            if (testFile.exists()) {
                bAvailable=true;
            }
            else {
                boolean created;
                try {
                    created=testFile.createNewFile();
                    if (created) {
                        bAvailable=true;
                    } else {
                        bAvailable=false;
                    }
                } catch (IOException e) {
                    // failed to create file
                    bAvailable=false;
                } finally {
                    // Runs whether creation succeeded, returned false or threw, so a probe this
                    // call created is removed again; the branch for an already existing file never
                    // reaches it.
                    testFile.delete();
                }
            }
        }
        return bAvailable;
    }

    public static TextWatcher createFolderNameWatcher() {
        return new TextWatcher() {
            String lastValid="UNDEFINED";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (!isFolderNameAvailable(input)) {
                    // revert to the last usable name
                    s.replace(0, s.length(), lastValid);
                } else {
                    lastValid=input;
                }
            }
        };
    }

    /**
     * Same probe as isFileNameAvailable but with a directory named exactly folderName: an existing
     * one counts as available, otherwise mkdir decides, and the test directory is removed
     * afterwards.
     */
    public static boolean isFolderNameAvailable(String folderName) {
        // return whether folderName(while creating) is available
        boolean bAvailable=false;
        if (folderName!=null) {
            // test folder, create a folder and see if it is available
            File testDir=new File(globals.pathProvider.getTempDir()+"/"+folderName);
            if (testDir.exists()) {
                bAvailable=true;
            }
            else {
                boolean created;
                created=testDir.mkdir();
                if (created) {
                    // made folder and require deleting
                    testDir.delete();
                    bAvailable=true;
                } else {
                    bAvailable=false;
                    testDir.delete();
                }
            }
        }
        return bAvailable;
    }    

    /**
     * Looks each id up through GlobalData in order; null gives an empty array rather than null.
     */
    public static String[] resolveStrings(int[] ids) {
        String[] strings;
        if (ids==null) {
            strings=new String[0];
        } else {
            strings=new String[ids.length];
            for (int j=0;j<ids.length;j++) {
                strings[j]=globals.getString(ids[j]);
            }
        }
        return strings;
    }

    /**
     * Square box around the circle, e.g. centre (10,10) with radius 4 gives left 6, top 6, right
     * 14, bottom 14.
     */
    public static RectF circleBounds(float centerX, float centerY, float radius) {
        RectF bounds=new RectF();
        bounds.set(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
        return bounds;
    }

    /**
     * Assumes list is already ascending with no duplicates. A value above the last element is
     * appended without scanning; otherwise it goes before the first larger element, e.g. 7 into
     * [2,5,9] stops at index 2 and gives [2,5,7,9].
     */
    public static void insertSorted(Vector<Integer> list, int value) {
        // keeps list sorted from low to high, skipping values already present
        if (list.size()==0) {
            list.add(value);
        } else {
            if (value>list.elementAt(list.size()-1)) {
                list.add(value);
            } else {
                if (value==list.elementAt(list.size()-1)) {
                    // already present
                } else {
                    if (value<list.elementAt(list.size()-1)) {
                        int j;
                        for (j=0;j<list.size();j++) {
                            if (value==list.elementAt(j)) {
                                // already present
                                break;
                            }
                            if (value<list.elementAt(j)) {
                                list.insertElementAt(value,j);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Values are inserted one at a time, so one repeated in src or already in dst is not added
     * again.
     */
    public static void insertAllSorted(Vector<Integer> dst, Vector<Integer> src) {
        // keeps dst sorted from low to high
        for (int j=0;j<src.size();j++) {
            insertSorted(dst, src.elementAt(j).intValue());
        }
    }

    public static <T> boolean addUnique(Vector<T> objlist, T obj) {
        boolean isNew = true;
        for (int i=0;i<objlist.size();i++) {
            // Compares by identity (==), not equals, so an equal but distinct object is still
            // added; the return value says whether obj was added.
            if (objlist.elementAt(i)==obj) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            objlist.add(obj);
        }
        return isNew;
    }

    /**
     * Avoids the square root when distances are only compared, e.g. (0,0) to (3,4) gives 25.
     */
    public static float squaredDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(squaredDistance(x1, y1, x2, y2));
    }

    /**
     * Distance from point 1 to the line through points 2 and 3, computed as twice the area over
     * the base b; e.g. (0,4), (0,0), (3,0) give h=4, a=5, b=3, p=6, area 6 and height 4. When
     * points 2 and 3 coincide, it returns the distance from point 1 to point 2.
     */
    public static float triangleHeight(float x1, float y1, float x2, float y2, float x3, float y3) {
        float h = distance(x1, y1, x2, y2);
        float a = distance(x1, y1, x3, y3);
        float b = distance(x2, y2, x3, y3);
        // to prevent /0 exception
        if (b!=0) {
            // Heron's formula, height = 2 * area / base
            float p=(h+a+b)/2;
            h=(float)(Math.sqrt(p*(p-h)*(p-a)*(p-b))*2/b);
        }
        return h;
    }

    /**
     * Collects existing titles from the .tcf files by dropping their four-character suffix, picks
     * the default name or an occasional special one, then numbers the default name until it is
     * unused.
     */
    public static String nextUntitledName() {
        // before showing saving dialogue, find an available name
        String untitledName="";

        File tcdir=new File(globals.pathProvider.getTcfDir());
        String[] tcfiles=tcdir.list(new SuffixFilter(".tcf"));
        Vector<String> titles=new Vector<>();
        for (String f : tcfiles) {
            titles.add(f.substring(0,f.length()-4));
        }

        // either the untitled name or easter eggs
        untitledName = globals.getString(R.string.UntitledFileName_MyArticle_common_string);
        // Any failure while choosing a special name is swallowed, keeping whatever name was set
        // before it.
        try {
            // happy new year (Gregorian)
            Calendar cal=Calendar.getInstance();
            if (1==cal.get(Calendar.DAY_OF_YEAR)) {
                untitledName = globals.getString(R.string.HappyNewYear_common_string);
            } else {
                // spring festival dates: year, month (0-based), day
                int[] cny={2017,0,28,2018,1,16,2019,1,5,2020,1-1,25,2021,2-1,12};
                boolean modified=false;
                // Checks five year, month, day triples and stops at the first match; Calendar
                // months are 0-based.
                for (int i=0;(i<15)&&!modified;i+=3) {
                    if ((cal.get(Calendar.YEAR)==cny[i])
                        &&(cal.get(Calendar.MONTH)==cny[i+1])
                        &&(cal.get(Calendar.DATE)==cny[i+2])) {
                        untitledName=globals.getString(R.string.HappySpringFestival_common_string);
                        modified=true;
                    }
                }
            }
            String[] waiterBots={"Michelangelo","Donatello","Leonardo","Raphael"};
            Random boredRandomizer = new Random();
            // one chance in 1764
            int roll = boredRandomizer.nextInt(1764);
            // When this roll hits, a random waiterBots entry replaces any name chosen above.
            if (0==roll) {
                int botIndex = boredRandomizer.nextInt(waiterBots.length);
                untitledName = waiterBots[botIndex];
            }
        } catch (Throwable ignored) {
        }
        int cardinal=1;
        // Any taken name, special or not, becomes the default name plus a counter; e.g. if the
        // default name and its (1) form both exist, it returns the (2) form.
        while (containsString(titles,untitledName)) {
            untitledName=globals.getString(R.string.UntitledFileName_MyArticle_common_string)+"("+cardinal+")";
            cardinal+=1;
        }
        return untitledName;
    }

    /**
     * Samples the cubic curve at evenly spaced t and joins consecutive samples with addLinePoints,
     * appending pixel x, y pairs to coords.
     */
    public static void addBezierPoints(float p1x, float p1y, float c1x, float c1y,
                                       float c2x, float c2y, float p2x, float p2y, List<Integer> coords) {
        // from B(0) to B(1)
        float perimeter=0;
        perimeter+=distance(p1x, p1y, c1x, c1y);
        perimeter+=distance(c1x, c1y, c2x, c2y);
        perimeter+=distance(c2x, c2y, p2x, p2y);
        // The control polygon is at least as long as the curve, so one segment per about 6 units
        // of it keeps segments short; e.g. a length of 30 gives 6 segments from 7 samples at t =
        // 0, 1/6, ..., 1.
        int vertexCount=(int)(perimeter/6)+1;
        float[] bezier=new float[(vertexCount+1)*2];
        for (int i=0;i<=vertexCount;i++) {
            float t=(float)i/vertexCount;
            bezier[i*2]=(1-t)*(1-t)*(1-t)*p1x+3*t*(1-t)*(1-t)*c1x+3*t*t*(1-t)*c2x+t*t*t*p2x;
            bezier[i*2+1]=(1-t)*(1-t)*(1-t)*p1y+3*t*(1-t)*(1-t)*c1y+3*t*t*(1-t)*c2y+t*t*t*p2y;
        }
        int j;
        // Each pass joins one sample to the next after truncating both to ints; the shared end of
        // one segment is appended again as the start of the next.
        for (j=0;j+3<bezier.length;j+=2) {
            addLinePoints((int)bezier[j],(int)bezier[j+1],(int)bezier[j+2],(int)bezier[j+3], coords);
        }
    }

    /**
     * Steps only horizontally or vertically, never diagonally, so it emits |dx|+|dy|+1 pixels
     * including both ends; a zero-length line gives one pixel, and equal deltas keep x as the
     * major axis.
     */
    public static void addLinePoints(int x1, int y1, int x2, int y2, List<Integer> coords) {
        // appends the x, y pair of every pixel stepped along the line
        int deltaX=x2-x1;
        int deltaY=y2-y1;
        int absDeltaX=Math.abs(deltaX);
        int absDeltaY=Math.abs(deltaY);
        // choose the major axis
        int majorDelta=absDeltaX;
        int minorDelta=absDeltaY;
        int majorStep=(int)Math.signum(deltaX);
        int minorStep=(int)Math.signum(deltaY);
        int biggerDeltaIsX=1;
        if (absDeltaX<absDeltaY) {
            biggerDeltaIsX=0;
            minorDelta=absDeltaX;
            majorDelta=absDeltaY;
            majorStep=(int)Math.signum(deltaY);
            minorStep=(int)Math.signum(deltaX);
        }
        // The error starts at half the major delta, and a minor step is taken once it reaches
        // majorDelta; e.g. (0,0) to (3,1) gives errors 1, 2, 3, 0, 1 and pixels (0,0), (1,0),
        // (2,0), (2,1), (3,1).
        int accumErr=majorDelta/2;
        int k;int pixels=minorDelta+majorDelta+1;
        for (k=0;k<pixels;k++) {
            coords.add(x1);
            coords.add(y1);
            if (accumErr>=majorDelta) {
                if (biggerDeltaIsX==1) {
                    y1+=minorStep;
                } else {
                    x1+=minorStep;
                }
                accumErr-=majorDelta;
            } else {
                if (biggerDeltaIsX==1) {
                    x1+=majorStep;
                } else {
                    y1+=majorStep;
                }
                accumErr+=minorDelta;
            }
        }
    }

    /**
     * width is in dp. The first decode only reads the size; subsampling brings the decode near the
     * target, and the final scale sets the exact width, e.g. 1000 px wide and a 300 px target give
     * inSampleSize 4, about 250 px decoded, then stretched to 300 with the height scaled in
     * proportion.
     */
    public static Bitmap loadScaledBitmap(int id, int width) {
        // decode the resource subsampled close to the target width, then scale exactly
        Bitmap bitmap;
        int targetWidth=globals.screenMetrics.dpToPx(width);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // read the size only
        Resources resources=globals.getResources();
        BitmapFactory.decodeResource(resources, id, options);
        options.inSampleSize=(int)Math.ceil((float)options.outWidth/targetWidth);
        // according to targetWidth
        options.inJustDecodeBounds = false;
        bitmap=BitmapFactory.decodeResource(resources, id, options);
        bitmap=Bitmap.createScaledBitmap(bitmap, targetWidth, bitmap.getHeight()*targetWidth/bitmap.getWidth(), false);
        return bitmap;
    }

    /**
     * Returns true only when the chooser started without an exception; a GIF while the network is
     * unreachable only shows a message and returns false.
     */
    public static boolean shareFile(Activity requestor, String mimeType, String filePathName) {
        boolean actionLaunched=false;
        if (mimeType.equals("image/gif") && !globals.networkStatus.isReachable()) {
            // gifs are not shared without a network connection
            globals.showMessage(globals.getString(R.string.ShareFailedBecauseNoNet_common_string,filePathName));
        } else {
            // The FileProvider authority is the package name plus .fileprovider, so it must match
            // a provider declared by the app; if the URI lookup or the chooser throws, the error
            // is shown and false is returned.
            try {
                File file = new File(filePathName);
                ShareCompat.IntentBuilder.from(requestor)
                    .setType(mimeType)
                    .setStream(FileProvider.getUriForFile(requestor, requestor.getPackageName() + ".fileprovider", file))
                    .startChooser();
                actionLaunched=true;
            } catch (Throwable t) {
                globals.showError(R.string.ShareFailed_common_string, t);
            }
        }
        return actionLaunched;
    }

    // Closes the closeable quietly
    public static void closeQuietly(Closeable closeable) {
        // Every Throwable from close, not only IOException, is discarded; null does nothing.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // Enumerates the specified path on the AssetManager, ignoring blank entries
    public static String[] listNonEmptyAssets(AssetManager manager, String path) {
        try {
            String[] entries = manager.list(path);
            ArrayList<String> results = new ArrayList<>(entries.length);
            for (String entry : entries) {
                // TextUtils.isEmpty drops both null and zero-length entries; the rest keep the
                // listing order.
                if (!TextUtils.isEmpty(entry)) {
                    results.add(entry);
                }
            }
            String[] array = new String[results.size()];
            results.toArray(array);
            return array;
        } catch (IOException e) {
            // the path could not be listed
            return new String[0];
        }
    }    

    /**
     * Depth-first, pre-order: each child is added before its own descendants; the starting view
     * itself is not added, and a view that is not a group adds nothing.
     */
    private static void collectChildViews(final View v, final List<View> children) {        
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)v;            
            for (int i = 0; i < vg.getChildCount(); i++) {                
                View c = vg.getChildAt(i);                
                children.add(c);                
                collectChildViews(c, children);
            }
        }
    }    

    /**
     * Acts only below Honeycomb: the root gets a white background, and every descendant TextView,
     * subclasses included, gets black text, while the root's own text colour is left alone. On
     * newer versions it does nothing.
     */
    public static void applyLegacyTheme(final View v) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {            
            v.setBackgroundColor(Color.WHITE);            
            final List<View> children = new ArrayList<>(); 
            collectChildViews(v, children);            
            for (final View c : children) {                
                if (c instanceof TextView) {
                    ((TextView) c).setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * True when some installed activity can handle a VIEW intent for a web address; the address is
     * used only for this lookup.
     */
    public static Boolean canOpenBrowser() {
        Uri webpage = Uri.parse("http://www.360.cn");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PackageManager packageManager = GlobalData.getInstance().getPackageManager();
        return intent.resolveActivity(packageManager) == null ?  false :  true;
    }

    /**
     * Distance between the first two pointers; the event must carry at least two pointers for
     * getX(1) and getY(1) to work.
     */
    public static double pinchSpan(MotionEvent event) {
        double x1=event.getX(0);
        double y1=event.getY(0);
        double x2=event.getX(1);
        double y2=event.getY(1);
        return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
    }

    // returns -1 and shows a message when s is not a number
    public static int parseIntOrDefault(String s) {
        // Null and non-numeric strings both end in the catch; an input of -1 parses to the same
        // value with no message, so the result alone can't tell them apart.
        int v;
        try {
            v=Integer.parseInt(s);
        } catch (NumberFormatException e) {
            globals.showMessage(globals.getString(R.string.NumberFormatError,s));
            v=-1;
        }
        return v;
    }

    private static Random random=null;

    public static int nextRandomRgb() {
        if (random==null) {
            random=new Random();
        }
        // Any value from 0 to 16777215, that is 24 bits of red, green and blue with the alpha byte
        // zero; the Random is created on first use and reused after.
        return random.nextInt(16777216);
    }
}
