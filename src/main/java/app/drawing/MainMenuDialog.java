/*
 * Shows the drawing screen's main menu as a dialog with five tabs, each tab paired with a pager
 * page that lists one group of actions. The dialog's controller comes from the static
 * pendingController set by create(). The five page list views are static and held by
 * MenuPageFragment, so they outlive any single dialog. Each time the view is built, onCreateView
 * picks the string and icon arrays for every page from the current tool, the activity mode, the
 * settings and the traced image, then fills the lists through the activity. The last shown tab is
 * kept in a static field from onDetach to the next build.
 */
package app.drawing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * The controller field initializer reads pendingController before the constructor body runs, so a
 * new instance copies the pending controller and then clears the static field.
 */
public final class MainMenuDialog extends DialogFragment {

    /** Means to connect with the main drawing interface. */
    private DrawingMenuListener controller = pendingController;

    /** Controller to be taken by the next {@link MainMenuDialog} instance
     * to be created. */
    private static DrawingMenuListener pendingController = null;

    /** Tab shown last, cached and used by the next created view. */
    private static int lastTabIndex = 0;

    /** Save the tab host to read last tab index when this is detached. */
    private TabHost tabHost;

    /** Build with a previously created controller, which is to be
     * immediately assigned to the built instance. */
    public static MainMenuDialog create(final DrawingMenuListener ctrl) {
        // The static is set before the constructor runs so the new instance's field initializer
        // can pick it up. The constructor then resets it to null.
        pendingController = ctrl;
        return new MainMenuDialog();
    }

    /** Because the argument for constructor can't be passed in fragment,
     * use a static controller here. */
    public MainMenuDialog() {
        // Field initializers have already run at this point, so controller keeps the pending
        // value. An instance built directly with no create() call just before gets whatever
        // pendingController holds, which is null after any earlier construction.
        pendingController = null;
    }

    /**
     * Reads the page list views from MenuPageFragment.listViews, so MenuPageFragment.initPages
     * must have filled it beforehand. elementAt(0) to elementAt(4) need at least five entries.
     */
    @Override
    public final View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        // No title.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Use the predefined layout.
        final View slidableMenuLayout
                        = inflater.inflate(R.layout.slidable_mainstates_menu_of_drawing_activity, container);

        // Set button #1 for going back to the parent.
        final Button backButton = (Button)slidableMenuLayout.findViewById(
                R.id.id_btn_BackToParent_SlidableMainstatesMenuOfDrawingActivity);
        // The menu is dismissed before the activity is asked to confirm saving and exit.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                controller.menu.dismiss();
                controller.activity.confirmSaveAndExit();
            }
        });

        // Set button #2 for preview action.
        final Button previewButton = (Button)slidableMenuLayout.findViewById(
                R.id.id_btn_PreviewAnimation_SlidableMainstatesMenuOfDrawingActivity);
        // Passes the string resource id R.string.Preview as the action code, the same kind of id
        // that the operation lists hand to performAction.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                controller.menu.dismiss();
                controller.listener.performAction(R.string.Preview);
            }
        });

        // Set button #3 for canceling menu dialog.
        final Button cancelButton = (Button)slidableMenuLayout.findViewById(
                R.id.id_btn_Cancle_SlidableMainstatesMenuOfDrawingActivity);
        // onStart makes the dialog non-cancelable, so this button, together with the back and
        // preview buttons, is how the menu gets closed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                controller.menu.dismiss();
            }
        });

        // Set tabs for the menu pages.
        tabHost = (TabHost)slidableMenuLayout
                                .findViewById(R.id.id_tabhost_SlidableMainstatesMenuOfDrawingActivity);
        // A TabHost found by id needs setup() before any tab is added.
        tabHost.setup();

        // Set ViewPager to get menu pages.
        final ViewPager viewPager = (ViewPager)slidableMenuLayout
                                .findViewById(R.id.id_viewpager_SlidableMainstatesMenuOfDrawingActivity);

        // Menu pager adapter, having tabs to be added to.
        final MainMenuPagerAdapter pagerAdapter
            = new MainMenuPagerAdapter( getChildFragmentManager(), getActivity(),
                                        tabHost, viewPager);

        // The adapter adds one pager page for each tab, so tab i and page i share index i. The
        // five list views read below rely on that order.
        final Context context = getActivity();
        pagerAdapter.addTab(
                tabHost.newTabSpec("mainMenuTab1").setIndicator(
                        context.getString(R.string.MainMenuTab1IndicatorName)));
        pagerAdapter.addTab(
                tabHost.newTabSpec("mainMenuTab2").setIndicator(
                        context.getString(R.string.MainMenuTab2IndicatorName)));
        pagerAdapter.addTab(
                tabHost.newTabSpec("mainMenuTab3").setIndicator(
                        context.getString(R.string.MainMenuTab3IndicatorName)));
        pagerAdapter.addTab(
                tabHost.newTabSpec("mainMenuTab4").setIndicator(
                        context.getString(R.string.MainMenuTab4IndicatorName)));
        pagerAdapter.addTab(
                tabHost.newTabSpec("mainMenuTab5").setIndicator(
                        context.getString(R.string.MainMenuTab5IndicatorName)));

        // Get and keep the list views of each menu page.
        final ListView mainstatesListView = MenuPageFragment.listViews.elementAt(0);
        final ListView paintListView      = MenuPageFragment.listViews.elementAt(1);
        final ListView shapeChoiceListView= MenuPageFragment.listViews.elementAt(2);
        final ListView playOrTraceListView= MenuPageFragment.listViews.elementAt(3);
        final ListView exportListView     = MenuPageFragment.listViews.elementAt(4);

        // The controller keeps this dialog's tab host, and the tab color loop reads it back from
        // there.
        controller.tabHost = tabHost;
        final TabWidget tabWidget = controller.tabHost.getTabWidget();
        TextView textView;
        View tabView;
        // Runs after all five addTab calls, so each tab indicator's title turns gray.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabView = tabWidget.getChildAt(i);
            textView = (TextView)tabView.findViewById(android.R.id.title);
            textView.setTextColor(Color.GRAY);
        }

        // If the list views have changed, bind the listener and the styles to the new ones
        if ((controller.mainList != mainstatesListView) || (controller.paintList != paintListView)
                || (controller.shapeList != shapeChoiceListView)
                || (controller.playOrTraceList != playOrTraceListView)
                || (controller.exportList != exportListView)) {

            // This block runs only when the static list views differ from the ones the controller
            // already holds. That happens on the first build and after
            // MenuPageFragment.releasePages and initPages create new views. Reopening the dialog
            // over the same views skips rebinding and restyling.
            controller.mainList = mainstatesListView;
            controller.paintList = paintListView;
            controller.shapeList = shapeChoiceListView;
            controller.playOrTraceList = playOrTraceListView;
            controller.exportList = exportListView;
            controller.mainList.setOnItemClickListener(controller);
            controller.paintList.setOnItemClickListener(controller);
            controller.shapeList.setOnItemClickListener(controller);
            controller.playOrTraceList.setOnItemClickListener(controller);
            controller.exportList.setOnItemClickListener(controller);

            // White background
            controller.mainList.setBackgroundColor(Color.WHITE);
            controller.paintList.setBackgroundColor(Color.WHITE);
            controller.shapeList.setBackgroundColor(Color.WHITE);
            controller.playOrTraceList.setBackgroundColor(Color.WHITE);
            controller.exportList.setBackgroundColor(Color.WHITE);
            // Horizontal dividers
            controller.mainList.setDivider(controller.activity.getResources()
                    .getDrawable(android.R.drawable.divider_horizontal_bright));
            controller.paintList.setDivider(controller.activity.getResources()
                    .getDrawable(android.R.drawable.divider_horizontal_bright));
            controller.shapeList.setDivider(controller.activity.getResources()
                    .getDrawable(android.R.drawable.divider_horizontal_bright));
            controller.playOrTraceList.setDivider(controller.activity.getResources()
                    .getDrawable(android.R.drawable.divider_horizontal_bright));
            controller.exportList.setDivider(controller.activity.getResources()
                    .getDrawable(android.R.drawable.divider_horizontal_bright));
            // Divider height
            controller.mainList.setDividerHeight(3);
            controller.paintList.setDividerHeight(3);
            controller.shapeList.setDividerHeight(3);
            controller.playOrTraceList.setDividerHeight(3);
            controller.exportList.setDividerHeight(3);
        }

        // Restores the tab saved by onDetach. The whole class shares it, and it starts at 0.
        tabHost.setCurrentTab(lastTabIndex);

        // For example, a saved tab of 0 or 1 moves to tab 2, while a saved tab of 3 or 4 is kept.
        if (!controller.activity.currentTool.hasShape()) {
            // The first page stays empty, so show the third tab at least.
            if (controller.tabHost.getCurrentTab() < 2) {
                controller.tabHost.setCurrentTab(2);
            }
            // Empty arrays rather than null give populateMenu a list with no items, and the empty
            // hint loop below then shows that page's hint.
            controller.mainListStrings = new int[0];
            controller.paintListStrings = controller.paintStrings;
            controller.shapeListStrings = controller.basicShapeStrings;
            controller.mainListIcons = new int[0];
            controller.paintListIcons = controller.paintIcons;
            controller.shapeListIcons = controller.basicShapeIcons;
        } else {
            // Any mode other than 2 or 3 keeps mainListStrings and mainListIcons from the last time the
            // menu was built.
            switch (controller.activity.mode) {
                case 2:
                    if (controller.activity.currentTool.isEditing()) {
                        // This checks the exact class, so a subclass of FreehandTool takes the
                        // shape tween branch.
                        if (controller.activity.currentTool.getClass() == FreehandTool.class) {
                            // Labels are joined with the edit menu strings and icons with its icons. Both
                            // pairs feed the first page together.
                            controller.mainListStrings = MiscUtils.concatIntArrays(controller.editTweenStrings,
                                    controller.activity.currentTool.getEditMenuStrings());
                            controller.mainListIcons = MiscUtils.concatIntArrays(controller.editTweenIcons,
                                    controller.activity.currentTool.getEditMenuIcons());
                        } else {
                            controller.mainListStrings = MiscUtils.concatIntArrays(controller.shapeTweenStrings,
                                    controller.activity.currentTool.getEditMenuStrings());
                            controller.mainListIcons = MiscUtils.concatIntArrays(controller.shapeTweenIcons,
                                    controller.activity.currentTool.getEditMenuIcons());
                        }
                    } else {
                        // When no edit is in progress in mode 2, the first page offers the
                        // sequence actions.
                        controller.mainListStrings = controller.sequenceStrings;
                        controller.mainListIcons = controller.sequenceIcons;
                    }
                    break;
                case 3:
                    controller.mainListStrings = controller.endTweenStrings;
                    controller.mainListIcons = controller.endTweenIcons;
                    break;
                default:
                    break;
            }
            // When a shape exists, the paint and shape pages are refreshed in every mode,
            // including modes that leave the first page unchanged.
            controller.paintListStrings = controller.activity.currentTool.getPaintMenuStrings();
            controller.shapeListStrings = controller.existingShapeStrings;
            controller.paintListIcons = controller.activity.currentTool.getPaintMenuIcons();
            controller.shapeListIcons = controller.existingShapeIcons;
        }

        // The fourth page depends on the one-by-one frame mode and on the state of the traced image.
        final ImageLayer imgLayer = controller.globalData.project.renderer.background;
        // The choice of its arrays depends on that mode, whether an image path exists, and
        // whether its bitmap is loaded.
        if (controller.globalData.settings.menuShown) {
            // Worked case: with menuShown false and an image path whose bitmap is not loaded yet,
            // the third branch of the else block picks displayTracedStrings and
            // displayTracedIcons.
            if (!imgLayer.hasImagePath()) {
                controller.playOrTraceListStrings = controller.playingCanvasStrings;
                controller.playOrTraceListIcons = controller.playingCanvasIcons;
            } else if (imgLayer.isBitmapLoaded()) {
                controller.playOrTraceListStrings = controller.playingTracedStrings;
                controller.playOrTraceListIcons = controller.playingTracedIcons;
            } else {
                controller.playOrTraceListStrings = controller.displayPlayingStrings;
                controller.playOrTraceListIcons = controller.displayPlayingIcons;
            }
        } else {
            if (!imgLayer.hasImagePath()) {
                controller.playOrTraceListStrings = controller.canvasStrings;
                controller.playOrTraceListIcons = controller.canvasIcons;
            } else if (imgLayer.isBitmapLoaded()) {
                controller.playOrTraceListStrings = controller.tracedStrings;
                controller.playOrTraceListIcons = controller.tracedIcons;
            } else {
                controller.playOrTraceListStrings = controller.displayTracedStrings;
                controller.playOrTraceListIcons = controller.displayTracedIcons;
            }
        }
        // The export page gets the same arrays in every state.
        controller.exportListStrings = controller.exportStrings;
        controller.exportListIcons = controller.exportIcons;

        // Display lists in the menu pages.
        controller.activity.populateMenu(controller.mainList, controller.mainListStrings, controller.mainListIcons);
        controller.activity.populateMenu(controller.paintList, controller.paintListStrings, controller.paintListIcons);
        controller.activity.populateMenu(controller.shapeList, controller.shapeListStrings, controller.shapeListIcons);
        controller.activity.populateMenu(controller.playOrTraceList, controller.playOrTraceListStrings, controller.playOrTraceListIcons);
        controller.activity.populateMenu(controller.exportList, controller.exportListStrings, controller.exportListIcons);

        // Show or hide empty hints for each list.
        for (int i = 0; i < MenuPageFragment.listViews.size(); i ++) {
            // This must run after populateMenu, because getCount reflects the items just
            // populated. The hint at index i belongs to the list at index i, since initPages adds
            // them in pairs.
            if (MenuPageFragment.listViews.elementAt(i).getCount() == 0) {
                MenuPageFragment.emptyHints.elementAt(i).setVisibility(View.VISIBLE);
            } else {
                MenuPageFragment.emptyHints.elementAt(i).setVisibility(View.GONE);
            }
        }

        // The inflated layout is the dialog's content. Its pages are filled later, as the pager
        // creates MenuPageFragments.
        return slidableMenuLayout;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The window is set up here rather than in onCreateView, since the dialog's window is laid
        // out once it starts. Example: screen metrics of 1080 by 1920 give a 972 by 1344 window
        // pinned to the top.
        getDialog().getWindow().setGravity(Gravity.TOP);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        final GlobalData globalData = GlobalData.getInstance();
        getDialog().getWindow().setLayout(
                (int)(0.9 * globalData.screenMetrics.width),
                (int)(0.7 * globalData.screenMetrics.height));
        // Non-cancelable, so the back key and touches outside the window leave the menu open.
        setCancelable(false);
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        if (tabHost != null) {
            // tabHost stays null if no view was ever created. In that case the previous saved
            // index is kept.
            lastTabIndex = tabHost.getCurrentTab();
        }
    }

    /** Main menu pager adapter, keeping the tabs and the pages in step. */
    public static final class MainMenuPagerAdapter
        extends FragmentPagerAdapter
        implements
            ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

        private final Context context;
        private final TabHost tabHost;
        private final ViewPager pager;
        private int pageCount;

        /**
         * Binds the tab host and the pager to each other in both directions. Tab changes move the
         * pager and page swipes move the tab.
         */
        public MainMenuPagerAdapter(
                final FragmentManager fm,
                final Activity hostActivity,
                final TabHost tabHost,
                final ViewPager pager) {

            super(fm);

            this.context = hostActivity;
            this.tabHost = tabHost;
            this.pager = pager;
            this.tabHost.setOnTabChangedListener(this);
            // The adapter starts with a count of 0, and each addTab raises it by one.
            this.pager.setAdapter(this);
            this.pager.addOnPageChangeListener(this);
            pageCount = 0;
        }

        public final void addTab(final TabHost.TabSpec tabSpec) {
            tabSpec.setContent(new BlankTabContentFactory());
            tabHost.addTab(tabSpec);
            // notifyDataSetChanged tells the pager that the page count has changed, so it lays out
            // the new page.
            pageCount ++;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a position that has no fragment yet. The
            // returned fragment shows the shared static page view for that index.
            return MenuPageFragment.newInstance(position);
        }

        @Override
        public final void onTabChanged(String tabId) {
            // Selecting a tab moves the pager to the same index. That fires onPageSelected, which
            // sets the tab that is already current, so the exchange stops there.
            pager.setCurrentItem(tabHost.getCurrentTab());
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // DO NOTHING
        }

        @Override
        public final void onPageSelected(int position) {
            // Keep the tab widget from taking focus while the tab follows the page.
            TabWidget tabWidget = tabHost.getTabWidget();
            int originalFocusability = tabWidget.getDescendantFocusability();
            // Changing the current tab can move focus into the tab widget. Blocking descendants
            // during the call keeps focus where the swipe left it, and the previous setting is
            // restored right after.
            tabWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(position);
            tabWidget.setDescendantFocusability(originalFocusability);
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // DO NOTHING
        }

        /** Empty tab content; the pages are shown by the pager. */
        final class BlankTabContentFactory implements TabHost.TabContentFactory {
            @Override
            public final View createTabContent(String tag) {
                // TabHost needs a content view for each tab. The pages are shown by the ViewPager,
                // so this returns an empty placeholder with zero minimum size.
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }
}
