/*
 * Builds one page of the guide: the position stored in the arguments picks the animator installed
 * in the page's GuideAnimationView, the text colours and strings, and whether the start button
 * shows. The animation view is then registered in the host GuideActivity's animationViews under
 * that position, so the activity can reach each page's view.
 */
package app.drawing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.activity.MainActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideActivity;
import cn.en.personal.ypt.TinyCreator.activity.guideactivity.GuideAnimationView;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

/**
 * 引导页面的简单Fragment.
 * 用于各引导示例的显示和动画效果的播放.
 */
public final class GuideFragment extends Fragment {

    /**
     * The position goes in the arguments bundle, which the framework restores when it recreates
     * the fragment. onCreateView reads it back and expects these arguments to be present.
     */
    public static GuideFragment newInstance(int pos) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取各级UI
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_guide, container, false);
        final GuideAnimationView animationView = (GuideAnimationView)root.findViewById(R.id.id_GuideAnimationView_fragment_guide);
        TextView titleView = (TextView)root.findViewById(R.id.id_textview_title_fragment_guide);
        TextView descView = (TextView)root.findViewById(R.id.id_textview_desc_fragment_guide);
        Button startButton = (Button)root.findViewById(R.id.id_btn_StartCreate_fragment_guide);
        startButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only page 2 leaves this button visible. Finishing the host after starting
                // MainActivity removes the guide from the back stack, so Back does not return to
                // it.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        // 对UI按照引导内容进行更新和填充
        GlobalData globalData = GlobalData.getInstance();
        // Positions other than 0 to 2 install no drawer and keep the layout's texts, colours and
        // button visibility.
        int pos = getArguments().getInt("pos");
        switch (pos) {
            case 0:
                animationView.setDrawer(new PointTraceAnimation(animationView));
                titleView.setTextColor(0xFF0000FF);
                descView.setTextColor(0xFF0000FF);
                titleView.setText(globalData.getString(R.string.Title_Draw_fragment_guide));
                descView.setText(globalData.getString(R.string.Desc_Draw_fragment_guide));
                // INVISIBLE rather than GONE keeps the button's space, so the page layout stays
                // the same on every page.
                startButton.setVisibility(View.INVISIBLE);
                break;

            case 1:
                animationView.setDrawer(new BitmapPathAnimation(animationView));
                titleView.setTextColor(0xFFFF0000);
                descView.setTextColor(0xFFFF0000);
                titleView.setText(globalData.getString(R.string.Title_Animation_fragment_guide));
                descView.setText(globalData.getString(R.string.Desc_Animation_fragment_guide));
                startButton.setVisibility(View.INVISIBLE);
                break;

            case 2:
                animationView.setDrawer(new SoundedAnimation(animationView));
                titleView.setTextColor(0xFF00FF00);
                descView.setTextColor(0xFF00FF00);
                titleView.setText(globalData.getString(R.string.Title_Music_fragment_guide));
                descView.setText(globalData.getString(R.string.Desc_Music_fragment_guide));
                break;

            default:
                break;
        }

        // 将动画视口视图纳入父级Activity的管理
        FragmentActivity activity = getActivity();
        // Done only when the host is a GuideActivity; the slot for pos is overwritten each time
        // this page's view is recreated.
        if (activity instanceof GuideActivity) {
            ((GuideActivity) activity).animationViews[pos] = animationView;
        }
        return root;
    }
}
