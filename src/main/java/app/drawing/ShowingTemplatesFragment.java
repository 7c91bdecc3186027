/*
 * Fragment that lists templates through a TemplateListController and acts as both its item
 * listener and its add listener. Picking a template stores the template's paths, layer 1 and a
 * tool in globalData.launchState, then starts CreateTCFFromTemplateActivity; when the template
 * needs a demo, the user is asked about it first. onSelectedWithView offers just the demo action,
 * through a menu or a dialog. The add action sets up a fresh untitled project with a canvas size
 * read from preferences and starts FileAttributesSettingActivity. Both activities are started from
 * the hosting activity with request code 0, so their results go to that activity's
 * onActivityResult.
 */
package app.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.CreateTCFFromTemplateActivity;
import cn.en.personal.ypt.TinyCreator.activity.FileAttributesSettingActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

public final class ShowingTemplatesFragment extends Fragment implements EditableItem.Listener, TemplateList.AddListener {
    private final GlobalData globalData = GlobalData.getInstance();

    private TemplateListController listController;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_showing_templates, container, false);

        // The controller takes the inflated root as its container. The listeners are set right
        // after, before the view is returned.
        listController = new TemplateListController(this, (ViewGroup) v);
        listController.templateList.itemListener = this;
        listController.templateList.addListener = this;
        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onSelected(final EditableItem template) {
        // A template that needs no demo opens straight away. Otherwise the user is first asked
        // whether to demonstrate its use.
        if (! template.needsDemo()) {
            openTemplate(template, false);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.WhetherDemonstrateUseageOfTemplate_fragment_showing_templates);
            builder.setPositiveButton(R.string.Ok_common_string, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    openTemplate(template, true);
                }
            });
            // Declining still opens the template, only without the demo, after showing a note.
            // Dismissing the dialog without pressing a button opens nothing.
            builder.setNegativeButton(R.string.No_common_string, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    globalData.showMessage(R.string.MsgWhenNotDemonstrateUseageOfTemplate_fragment_showing_templates);
                    openTemplate(template, false);
                }
            });
            builder.show();
        }

    }

    /**
     * The intent carries no extras. The template's front and back paths, layer and tool go through
     * globalData.launchState, so they are set before the activity starts.
     */
    private void openTemplate(final EditableItem template, boolean isDemo)
    {
        globalData.launchState.frontPaths = template.getFrontPaths();
        globalData.launchState.backPaths = template.getBackPaths();
        globalData.launchState.layer = 1;

        globalData.launchState.pendingTool = template.createTool(isDemo);

        Intent demoTemplateUsageIntent = new Intent(getActivity(), CreateTCFFromTemplateActivity.class);
        // The template is marked as having had its demo offered before the activity starts,
        // whether or not it was opened as a demo.
        template.markDemoOffered();
        getActivity().startActivityForResult(demoTemplateUsageIntent, 0);
    }

    @Override
    public final void onSelectedWithView(final EditableItem template, View view) {
        // PopupMenu exists only from API 11 (Honeycomb), so older devices get a one-entry list
        // dialog with the same demo action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final String[] kinds = new String[1];

            kinds[0] = getString(R.string.DemonstrateUseageOfTemplate_fragment_showing_templates);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(kinds, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int item) {
                    openTemplate(template, true);
                }
            });

            builder.show();
        } else {
            final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.popupmenu_fragment_showing_templates, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.id_menu_demo_template_usage_fragment_showing_tcfs:
                            openTemplate(template, true);
                            break;
                    }
                    // Every menu item is reported as handled, though only the demo item does
                    // anything.
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    @Override
    public final void onAddClick() {
        // A new project starts unsaved, with the next untitled name and the saved author history.
        globalData.hasSavedName = false;
        globalData.projectName = MiscUtils.nextUntitledName();
        globalData.authorHistory = AuthorHistory.loadSavedAuthor();

        SharedPreferences settings = globalData.getSharedPreferences("preference", Activity.MODE_PRIVATE);
        // Missing keys read as -1; the check below decides whether the saved size can be used.
        int canvasWidth = settings.getInt("WIDTH_DEF", -1);
        int canvasHeight = settings.getInt("HEIGHT_DEF", -1);
        // Fall back to the default canvas size when the saved one is out of range or odd
        if (canvasWidth < globalData.serviceBinder.minWidth || canvasWidth > globalData.serviceBinder.maxWidth ||
                canvasHeight < globalData.serviceBinder.minHeight || canvasHeight > globalData.serviceBinder.maxHeight ||
                canvasWidth % 2 == 1 || canvasHeight % 2 == 1) {
            // Both sides are replaced together even when only one is bad; for example, a saved
            // 241x320 gives 240x320.
            canvasWidth = 240;
            canvasHeight = 320;
        }
        globalData.launchState.width = canvasWidth;
        globalData.launchState.height = canvasHeight;
        // The launch state is filled in before the settings activity starts, because the intent
        // carries no extras.
        globalData.launchState.duration = globalData.serviceBinder.currentDuration;
        globalData.launchState.musicName = "";

        Intent new_file_attributes_setting_intent = new Intent(getActivity(), FileAttributesSettingActivity.class);
        getActivity().startActivityForResult(new_file_attributes_setting_intent, 0);

    }
}
