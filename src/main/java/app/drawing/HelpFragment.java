/*
 * Shows the usage tips as a plain list, one row for each string of the tips array.
 */
package app.drawing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.en.personal.ypt.TinyCreator.R;

/**
 * Help page of the home screen: lists the app's usage tips.
 */
public final class HelpFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code, with no layout file; it is the whole page.
        ListView listView = new ListView(getActivity());
        // simple_list_item_1 gives each row a single text line.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.all_usage_tips)));
        return listView;
    }
}
