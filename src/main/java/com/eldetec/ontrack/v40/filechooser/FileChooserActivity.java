/*
 * Lets the user pick a file by walking directories, with one activity instance per level. The
 * first instance lists storage roots from getStorageDirectories. Tapping a directory starts a new
 * instance through startActivityForResult, passing the directory's path and its entries as extras.
 * Tapping a file finishes with RESULT_CODE_CHOSEN and the path, and onActivityResult in each
 * parent forwards that result or an abort upward, so the whole stack closes back to the original
 * caller.
 */
package com.eldetec.ontrack.v40.filechooser;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.torvifen.canone.CanOne;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FileChooserActivity extends BaseActivity
{
    /**
     * Request code each level uses to open the next level. The result codes are what the caller of
     * the first level receives, with the chosen absolute path in the RESULT_CHOSEN_FILE extra.
     */
    public static int REQUEST_CODE_CHOOSE_A_FILE = 25;
    public static int RESULT_CODE_ABORT = 26;
    public static int RESULT_CODE_CHOSEN = 27;
    public static String RESULT_CHOSEN_FILE = "file_chooser_chosen_file";

    @Override
    protected void onResume() {
        super.onResume();
        CanOne.logState(getString(R.string.canone_state_filechooser_page));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v40_file_list);

        String current_dir = null;

        // The title shows only the last path segment, e.g. "/storage/emulated/0/Download" becomes
        // "Download". The root level shows the select-storage string instead.
        if(getIntent().hasExtra("current_dir"))
        {
            File title_file = new File(getIntent().getStringExtra("current_dir"));
            current_dir = title_file.getName();
        }
        else current_dir = getString(R.string.v40_text_select_storage);

        ((TextView)findViewById(R.id.top_bar_title)).setText(current_dir);

        String[] file_path;

        // Without file_items this is the root level, so storage roots are listed instead of a
        // directory's entries.
        if(getIntent().hasExtra("file_items"))
        {
            file_path = getIntent().getStringArrayExtra("file_items");
        }
        else file_path = getStorageDirectories();

        // An empty or missing list hides the ListView and shows the empty-list view, e.g. for a
        // tapped directory with no readable entries.
        if(file_path != null && file_path.length > 0)
        {
            File[] files = new File[file_path.length];

            for(int i = 0; i < file_path.length; ++i)
            {
                files[i] = new File(file_path[i]);
            }

            AdapterForList adapter = new AdapterForList(getApplicationContext(), files);

            ClickListenerForList clck_lsnr = new ClickListenerForList();

            ((ListView)findViewById(R.id.file_list)).setAdapter(adapter);
            ((ListView)findViewById(R.id.file_list)).setOnItemClickListener(clck_lsnr);
        }
        else
        {
            findViewById(R.id.file_list).setVisibility(View.GONE);
            findViewById(R.id.empty_file_list).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.top_bar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                abort();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the two custom codes are acted on. Any other result, such as the RESULT_CANCELED
        // given when the child is closed with Back, leaves this level open on its own list.
        if(requestCode == REQUEST_CODE_CHOOSE_A_FILE)
        {
            if(resultCode == RESULT_CODE_ABORT)
            {
                abort();
            }
            else if(resultCode == RESULT_CODE_CHOSEN)
            {
                // Passes the child's intent through unchanged, so the chosen path reaches the
                // first caller intact however deep the chooser went.
                setResult(RESULT_CODE_CHOSEN, data);
                finish();
            }
        }
    }

    private void abort()
    {
        // The top-bar icon and a child's abort both end here, so one abort closes every level in
        // turn.
        setResult(RESULT_CODE_ABORT);
        finish();
    }

    private String[] getStorageDirectories() {

        Pattern DIR_SEPARATOR = Pattern.compile("/");

        // A set, so a path that comes from several variables is listed only once. Its iteration
        // order decides the list order, which is not sorted.
        Set<String> rv = new HashSet<String>();

        String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");


        // Without EMULATED_STORAGE_TARGET, the EXTERNAL_STORAGE path is used, or the literal
        // /storage/sdcard0 when that is empty too.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.

            if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {

            // Device has emulated storage; external storage paths should have

            // userId burned into them.

            String rawUserId = "";

            // Before API 17 the user id stays empty. From API 17 it is the last segment of the
            // external storage directory, if that segment parses as an integer. For example,
            // "/storage/emulated/0" gives "0", so with target "/storage/emulated" the entry is
            // "/storage/emulated/0". A last segment such as "sdcard" throws NumberFormatException,
            // and the bare target is added.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            } else {
                final File path = Environment.getExternalStorageDirectory();
                String absolutePath = path.getAbsolutePath();
                String[] folders = DIR_SEPARATOR.split(absolutePath);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }

            // /storage/emulated/0[1,2,...]

            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add all secondary storages

        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {

            // All Secondary SD-CARDs split into array

            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // SECONDARY_STORAGE holds paths joined by File.pathSeparator, so
            // "/storage/extSdCard:/storage/usbdisk" adds two entries.
            Collections.addAll(rv, rawSecondaryStorages);
        }

        return rv.toArray(new String[rv.size()]);
    }

    private class ClickListenerForList implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
        {
            File file = (File)adapter.getItemAtPosition(position);

            String full_path = file.getAbsolutePath();

            if(file.isDirectory())
            {
                Intent intent = new Intent(getApplicationContext(), FileChooserActivity.class);
                intent.putExtra("current_dir", full_path);

                // listFiles returns null for an unreadable directory. The empty array then gives
                // the child an empty file_items list, which makes it show its empty view.
                File[] content = file.listFiles();

                if(content == null) content = new File[0];

                String[] strings = new String[content.length];

                for(int i = 0; i < content.length; ++i)
                {
                    strings[i] = content[i].getAbsolutePath();
                }

                intent.putExtra("file_items", strings);
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_A_FILE);
            }
            else
            {
                Intent result_intent = new Intent();
                result_intent.putExtra(RESULT_CHOSEN_FILE, full_path);

                // Finishing here hands the result to the parent level's onActivityResult, or to
                // the first caller when this is the root.
                setResult(RESULT_CODE_CHOSEN, result_intent);
                finish();
            }
        }
    }

    private class AdapterForList extends ArrayAdapter<Object>
    {
        public AdapterForList(Context context, Object[] objects)
        {
            super(context, R.layout.v40_file_list_item, objects);
        }

        /**
         * Inflates a row only when no recycled view is offered, and keeps its child views in a
         * ViewHolder tag so recycled rows skip the findViewById lookups. The icon and name are
         * refreshed on every call, because a recycled row may have shown another file.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewHolder holder = null;

            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.v40_file_list_item, parent, false);

                holder = new ViewHolder();
                holder.img = (ImageView)convertView.findViewById(R.id.file_list_item_img);
                holder.txt = (TextView)convertView.findViewById(R.id.file_list_item_txt);
                holder.div = convertView.findViewById(R.id.file_list_item_divider);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            File file = (File)getItem(position);

            if(file.isDirectory())
            {
                holder.img.setImageResource(R.drawable.v40_folder);
            }
            else
            {
                holder.img.setImageResource(R.drawable.v40_file);
            }

            holder.txt.setText(file.getName());

            return convertView;
        }

        private class ViewHolder
        {
            public ImageView img;
            public TextView txt;
            public View div;
        }
    }
}
