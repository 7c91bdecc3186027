package app.drawing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.LoadBDFileActivity;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * Lists the saved .tcf files. Picking one opens it through LoadBDFileActivity, whose result goes
 * to the host activity.
 */
public final class MyArtsFragment extends Fragment implements TcfListController.TcfSelectionListener {
    private final GlobalData globalData = GlobalData.getInstance();

    private TcfListController controller;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_showing_tcfs, container, false);
        controller = new TcfListController(getActivity(), (ViewGroup) v);
        controller.listener = this;
        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The controller does not fill the list itself; files saved or imported meanwhile show here.
        controller.refreshList();
    }

    @Override
    public final void onTcfSelected(final String tcfFileName) {
        // The opened file is saved back under its own name, as after a save in the editor.
        globalData.projectName = tcfFileName.substring(0, tcfFileName.length() - 4);
        globalData.hasSavedName = true;
        globalData.savedName = globalData.projectName;
        getActivity().startActivityForResult(new Intent(getActivity(), LoadBDFileActivity.class), 0);
    }
}
