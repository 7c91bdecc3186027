/*
 * Fills a ListView with templates read from the numbered folders 1 to 5 under the templates
 * directory, followed by one extra "add" row. refresh turns each subfolder into a TemplateItem: it
 * reads the name and intro text, lists the .tcf files under fronts and backs, and checks a marker
 * file for the demo flag. It then tells the adapter to redraw. The adapter shows each item with a
 * GIF demo loaded through Glide, and uses the view tag to tell add rows (null tag) from item rows
 * (a ViewHolder tag). Clicks on the add row go to addListener, and clicks and long clicks on item
 * rows go to itemListener; plain clicks first log an analytics event.
 */
package app.drawing;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * List of templates with a trailing item for adding a new one.
 */
public final class TemplateList implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    public static interface AddListener
    {
        /** Called when the "+" item is clicked. */
        public void onAddClick();
    }

    /**
     * Either listener may stay null. Clicks are then ignored, and long clicks return false.
     */
    public EditableItem.Listener itemListener = null;
    public AddListener addListener = null;

    /** Template item data. */
    static final class TemplateItem implements EditableItem
    {
        /**
         * Selects the DrawingTool that createTool returns. refresh sets it from the numbered folder
         * (1 to 5) the item was found in.
         */
        public int type = 1;
        public String name = "TEMPLATE";
        public String intro = "";
        public String path;
        public List<String> fronts = new LinkedList<String>();
        public List<String> backs = new LinkedList<String>();
        public boolean needDemoUsage;

        /**
         * Back paths are the .tcf paths found under backs, and front paths the .tcf paths found
         * under fronts.
         */
        @Override
        public List<String> getBackPaths()
        {
            return backs;
        }

        @Override
        public List<String> getFrontPaths()
        {
            return fronts;
        }

        @Override
        public boolean needsDemo()
        {
            return needDemoUsage;
        }

        /**
         * Clears the flag in memory and creates the empty marker file that refresh checks, so the
         * demo is not offered again after a rescan. File errors are swallowed, which leaves only
         * the in-memory flag cleared.
         */
        @Override
        public void markDemoOffered()
        {
            needDemoUsage = false;
            try {
                File f = new File(path + "/NotNeedDemoUsage");
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (Throwable t) {}
        }

        /**
         * Returns null for any type outside 1 to 5.
         */
        @Override
        public DrawingTool createTool(boolean demo)
        {
            DrawingTool toolFactory = null;
            switch(type) {
            case 1: toolFactory = new DefaultToolMode(demo); break;
            case 2: toolFactory = new ModeToolFactory(demo); break;
            case 3: toolFactory = new ToolModeSetup(demo); break;
            case 4: toolFactory = new NewCanvasMode(demo); break;
            case 5: toolFactory = new AnimationMode(demo); break;
            }
            return toolFactory;
        }
    }

    private final GlobalData globalData = GlobalData.getInstance();
    List<TemplateItem> items;

    private Fragment fragment;
    private ListView listView;
    private LayoutInflater inflater;
    private TemplateAdapter adapter;

    /** Adapter for template items. */
    final class TemplateAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // One more than the number of items, for the trailing add row.
            return items.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position itself rather than the item; item lookups go through items.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Find a proper view.
            View tmpView = null;
            // The add row carries a null tag. A recycled item row has a non-null tag, so it is not
            // reused here and a fresh add layout is inflated instead.
            if (position == items.size()) {
                if (convertView == null || convertView.getTag() != null) {
                    tmpView = inflater.inflate(R.layout.new_advanced_file, parent, false);
                    tmpView.setTag(null);
                } else {
                    tmpView = convertView;
                }
            } else {
                ViewHolder holder;
                // An item row needs a ViewHolder tag, so a recycled add row (null tag) is not
                // reused here.
                if (convertView == null || convertView.getTag() == null) {
                    tmpView = inflater.inflate(R.layout.template_item, parent, false);
                    holder = new ViewHolder();
                    holder.demoImage = (ImageView)tmpView.findViewById(R.id.id_TI_demo);
                    holder.nameText = (TextView)tmpView.findViewById(R.id.id_TI_name);
                    holder.introText = (TextView)tmpView.findViewById(R.id.id_TI_intro);
                    tmpView.setTag(holder);
                } else {
                    tmpView = convertView;
                    holder = (ViewHolder)tmpView.getTag();
                }
                // Fill the view with data.
                final TemplateItem item = items.get(position);
                holder.nameText.setText(item.name);
                holder.introText.setText(item.intro);
                // The failure image is set first, so a recycled view does not keep the previous
                // item's picture if the load below throws.
                holder.demoImage.setImageResource(R.drawable.demoimg_load_failed);
                File f1 = new File(item.path + "/demo1.gif");
                File f2 = new File(item.path + "/demo2.gif");
                // The second demo is shown only now and then.
                if (!f2.isFile() || new Random().nextInt(10) != 0) {
                    f2 = f1;
                }
                try {
                    // When the chosen file is missing, Glide loads the failure drawable instead.
                    // Any exception leaves the failure image that was set above.
                    if (f2.isFile()) {
                        Glide.with(fragment).load(f2).dontTransform().dontAnimate().into(holder.demoImage);
                    } else {
                        RequestManager requestManager = Glide.with(fragment);
                        Integer failedImage = R.drawable.demoimg_load_failed;
                        requestManager.load(failedImage).into(holder.demoImage);
                    }
                } catch (Throwable t) {}
            }

            return tmpView;
        }

        /** Data to keep on a view. */
        final class ViewHolder
        {
            ImageView demoImage;
            TextView nameText;
            TextView introText;
        }
    }

    /**
     * Constructs with layout and handle the item adding action.
     */
    public TemplateList(Fragment parentFragment, ListView l)
    {
        fragment = parentFragment;
        listView = l;
        inflater = LayoutInflater.from(fragment.getActivity());
        items = new LinkedList<TemplateItem>();
        adapter = new TemplateAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The disk scan runs synchronously on the calling thread.
        refresh();
    }

    /** Collects all items in template. */
    public final void refresh()
    {
        items.clear();
        // These buffers are shared by every item and filled by a single read call, so at most the
        // first 20 bytes of name.txt and 100 bytes of intro.txt are used.
        byte[] nameBuffer = new byte[20];
        byte[] introBuffer = new byte[100];
        String root = globalData.pathProvider.getTemplatesDir() + "/";
        // The folder number becomes the item's type, which createTool switches on.
        for (int typeIndex = 1; typeIndex <= 5; ++typeIndex) {
            File templateDir = new File(root + typeIndex);
            if (!templateDir.isDirectory()) {
                continue;
            }
            // Collect item folders.
            List<File> itemFolders = new LinkedList<File>();
            for (File f : templateDir.listFiles()) {
                if (f.isDirectory()) {
                    itemFolders.add(f);
                }
            }
            // Refresh items.
            for (File f : itemFolders) {
                TemplateItem item = new TemplateItem();
                // Refresh name, introduction, frames.
                item.type = typeIndex;
                item.path = f.getAbsolutePath();
                File sf = new File(f.getAbsolutePath() + "/name.txt");
                // The same variable serves both text files, and each stream is closed in its own
                // finally block.
                FileInputStream fis = null;
                if (sf.isFile()) {
                    try {
                        fis = new FileInputStream(sf);
                        int nameLen = fis.read(nameBuffer);
                        // An empty or unreadable name.txt keeps the default name.
                        if (nameLen > 0) {
                            item.name = new String(nameBuffer, 0, nameLen, "UTF-8");
                        }
                    } catch (Throwable t) {
                    } finally {
                        MiscUtils.closeQuietly(fis);
                    }
                }
                sf = new File(f.getAbsolutePath() + "/intro.txt");
                if (sf.isFile()) {
                    try {
                        fis = new FileInputStream(sf);
                        int introLen = fis.read(introBuffer);
                        if (introLen > 0) {
                            item.intro = new String(introBuffer, 0, introLen, "UTF-8");
                        }
                    } catch (Throwable t) {
                    } finally {
                        MiscUtils.closeQuietly(fis);
                    }
                }
                // Fresh lists replace the defaults. A missing fronts folder is created unless a
                // plain file already has that name, and its list then stays empty.
                item.fronts = new LinkedList<String>();
                sf = new File(f.getAbsolutePath() + "/fronts");
                if (sf.isDirectory()) {
                    // Only files accepted by MinLengthSuffixFilter for ".tcf" are listed.
                    for (File front : sf.listFiles(new MinLengthSuffixFilter(".tcf"))) {
                        item.fronts.add(front.getAbsolutePath());
                    }
                } else if (!sf.isFile()) {
                    sf.mkdirs();
                }
                item.backs = new LinkedList<String>();
                sf = new File(f.getAbsolutePath() + "/backs");
                if (sf.isDirectory()) {
                    for (File back : sf.listFiles(new MinLengthSuffixFilter(".tcf"))) {
                        item.backs.add(back.getAbsolutePath());
                    }
                } else if (!sf.isFile()) {
                    sf.mkdirs();
                }
                // The demo keeps being offered until this marker file exists.
                sf = new File(f.getAbsolutePath() + "/NotNeedDemoUsage");
                if (sf.isFile()) {
                    item.needDemoUsage = false;
                } else {
                    item.needDemoUsage = true;
                }
                items.add(item);
            }
        }
        // The adapter's count is derived from items, so the list only redraws correctly after this
        // notification.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A position equal to items.size() is the add row.
        if (position == items.size()) {
            // Add item.
            if (addListener != null) {
                final FragmentActivity activity = fragment.getActivity();
                Map<String, String> map = new HashMap<String, String>();
                map.put("mumplate_type", "advanced_step1");
                // Logs an analytics event for the advanced add step before notifying the listener.
                MobclickAgent.onEvent(activity, "new_tcf", map);
                addListener.onAddClick();
            }
        } else {
            // Select an item in the list.
            if (itemListener != null) {
                final FragmentActivity activity = fragment.getActivity();
                // The type number is logged as a string, for example "3".
                String type = items.get(position).type + "";
                Map<String, String> map = new HashMap<String, String>();
                map.put("mumplate_type", type);
                MobclickAgent.onEvent(activity, "new_tcf", map);
                itemListener.onSelected(items.get(position));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A long press on the add row is not consumed.
        if (position == items.size()) {
            // Add item.
            return false;
        } else {
            // Select an item in the list.
            if (itemListener != null) {
                itemListener.onSelectedWithView(items.get(position), view);
                return true;
            } else {
                return false;
            }
        }
    }
}
