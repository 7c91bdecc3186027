/*
 * Keeps five menu pages, each a list view with an empty hint text, in static vectors and hands
 * them to a pager one fragment per index. initPages inflates the pages once, and MainMenuDialog
 * reads the list and hint vectors to fill and style them. releasePages drops them, so the next
 * initPages builds a new set. The same view objects are reused by every fragment made for an
 * index.
 */
package app.drawing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;

import java.util.Vector;

public class MenuPageFragment extends Fragment {

    /** Five views prepared for the menu items of five specific menu. */
    static Vector<ViewGroup> pageViews = null;

    /** List views for the above (view of pager) five pages. */
    static Vector<ListView>  listViews = null;

    /** Hint text views shown when a list of the five pages is empty. */
    static Vector<TextView>  emptyHints = null;

    /**
     * Nothing happens while pageViews is non-null, so repeated calls keep the first set of views.
     * The three vectors are filled together, so index i refers to the same page in each.
     */
    public static void initPages(final Context context) {
        // The null check and the creation happen under one class lock, so two concurrent calls
        // cannot both inflate a set of pages.
        synchronized (MenuPageFragment.class) {
            if (pageViews == null) {
                pageViews = new Vector<ViewGroup>();
                listViews = new Vector<ListView>();
                emptyHints = new Vector<TextView>();

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                ViewGroup pageLayout;
                for (int i = 0; i < 5; i++) {
                    // Inflated with no parent. Each page is attached later, when a fragment
                    // returns it from onCreateView.
                    pageLayout = (ViewGroup)inflater.inflate(
                            R.layout.slidable_mainstates_menu_page,
                            null, false);
                    pageViews.add(pageLayout);
                    listViews.add((ListView)pageLayout.findViewById(
                            R.id.id_listview_slidable_mainstates_menu_page));
                    emptyHints.add((TextView)pageLayout.findViewById(
                            R.id.id_textview_slidable_mainstates_menu_page));
                }
            }
        }
    }

    /**
     * Once all three fields are null, the next initPages inflates new views, and MainMenuDialog
     * then sees different list views and rebinds its listener and styles.
     */
    public static void releasePages() {
        if (pageViews != null) {
            pageViews.clear();
        }
        if (listViews != null) {
            listViews.clear();
        }
        if (emptyHints != null) {
            emptyHints.clear();
        }
        pageViews = null;
        listViews = null;
        emptyHints = null;
    }

    public static MenuPageFragment newInstance(final int index) {
        MenuPageFragment mdFragment = new MenuPageFragment();

        Bundle tabBundle = new Bundle();
        // The index goes into the fragment arguments under "pos", which onCreateView reads back.
        tabBundle.putInt("pos", index);
        mdFragment.setArguments(tabBundle);

        return mdFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int index = getArguments().getInt("pos");

        // A view can have only one parent. The shared page may still sit in a previous fragment's
        // container, so it is detached before being returned again.
        final ViewParent parent = pageViews.elementAt(index).getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(pageViews.elementAt(index));
        }

        return pageViews.elementAt(index);
    }
}
