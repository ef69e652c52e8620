/*
 * Lists the photos or videos of one type (intent extra "type": 0 photos, 1 videos) in a six-column
 * grid, where the user can open one or select several for deletion. The files, selection flags,
 * thumbnails and durations are parallel arrays indexed by grid position and rebuilt together by
 * refreshFileList. selectedNum caches how many flags are set and feeds the "n/total" counter. A
 * browse/edit mode flag decides whether a tap opens a viewer or toggles a selection, and the
 * adapter redraws checkboxes from the flags after each mode or bulk change. Video metadata comes
 * from an FFmpeg retriever created in init and released in onDestroy.
 */
package app.garvito.planecontroller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.garvito.planecontroller.R;
import app.garvito.planecontroller.util.FileUtil;
import app.garvito.planecontroller.util.TransformUtil;
import app.garvito.planecontroller.util.UIUtil;

import com.squareup.picasso.Picasso;

import java.io.File;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaListActivity extends Activity implements View.OnClickListener {

    /**
     * Also sizes the thumbnails: each cell is a square one-sixth of the screen-size value wide.
     */
    private static final int GRID_COLUMNS = 6;

    // 0: photos, 1: videos
    private int mediaType = 0;
    private static final int BROWSE = 0;
    private static final int EDIT   = 1;
    /**
     * Flipped only by switchOperationMode. EDIT shows the edit bar and the checkbox layer on every
     * cell.
     */
    private int operationMode = BROWSE;

    private GridView gridHolder;
    private MyGridViewAdapter adapter;

    private View editBar;
    private TextView selected;
    private TextView edit;

    /**
     * Paths from FileUtil.getFilesInFolder. Index i in files, thumbnail, videoLength and select
     * all describe the same item.
     */
    private String[] files;
    private Bitmap[] thumbnail;
    /**
     * Duration strings from TransformUtil.ms2sec. Filled only when mediaType is 1.
     */
    private String[] videoLength;
    private FFmpegMediaMetadataRetriever metadataRetriever;
    /**
     * Reallocated with all entries false on every refresh, so its length always equals
     * files.length.
     */
    private boolean[] select;
    /**
     * Kept in step with select by countSelected, selectAll and unselectAll, each of which also
     * rewrites the counter text.
     */
    private int selectedNum;

    private LayoutInflater inflater;
    private int imageWidth;

    private AlertDialog deleteWarning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_list_layout);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        metadataRetriever.release();
    }

    private void init() {
        mediaType = getIntent().getIntExtra("type", 0);
        if (mediaType == 1) ((TextView) findViewById(R.id.title)).setText(getString(R.string.videos));

        inflater = LayoutInflater.from(this);
        // Uses the first value from UIUtil.getScreenSize divided by GRID_COLUMNS, for example 1080
        // / 6 = 180 pixels per square thumbnail.
        imageWidth = UIUtil.getScreenSize(this)[0] / GRID_COLUMNS;

        editBar = findViewById(R.id.edit_bar);
        selected = findViewById(R.id.selected);
        edit = findViewById(R.id.edit);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);

        DialogInterface.OnClickListener deleteDialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Confirming with nothing selected just closes the dialog. Otherwise the
                        // selected files that still exist are deleted, the list is reloaded (which
                        // clears every selection), and the mode is flipped back.
                        if (selectedNum > 0) {
                            for (int i = 0; i != select.length; i++) {
                                if (select[i]) {
                                    File f = new File(files[i]);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                            }
                            refreshFileList();
                            switchOperationMode();
                        }
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.hint_delete_files);
        builder.setPositiveButton(R.string.confirm, deleteDialogOnClickListener);
        builder.setNegativeButton(R.string.cancel, deleteDialogOnClickListener);
        deleteWarning = builder.create();

        // Must exist before refreshFileList, which reads video metadata through it.
        metadataRetriever = new FFmpegMediaMetadataRetriever();

        // Files are loaded before the adapter is attached, so getCount has an array to measure.
        refreshFileList();

        adapter = new MyGridViewAdapter();
        gridHolder = findViewById(R.id.list_holder);
        gridHolder.setAdapter(adapter);
        gridHolder.setOnItemClickListener(new MyOnItemClickListener());
    }

    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode the tapped cell's checkbox and shadow are updated directly instead of
            // redrawing the grid, and then the total is recounted.
            if (operationMode == EDIT) {
                ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(!select[position]);
                select[position] = !select[position];
                view.findViewById(R.id.shadow_selected).setVisibility(select[position] ? View.VISIBLE : View.INVISIBLE);
                countSelected();
            } else {
                Intent intent = null;
                if (mediaType == 0) {
                    // Photos open PreviewActivity and videos open ReplayActivity, each receiving
                    // the file under the "path" extra.
                    intent = new Intent(MediaListActivity.this, PreviewActivity.class);
                } else {
                    intent = new Intent(MediaListActivity.this, ReplayActivity.class);
                }
                intent.putExtra("path", files[position]);
                startActivity(intent);
            }
        }
    }

    private void switchOperationMode() {
        if (operationMode == BROWSE) {
            operationMode = EDIT;
            // Entering edit mode always starts with nothing selected.
            unselectAll();
            selected.setText(selectedNum + "/" + files.length);
            editBar.setVisibility(View.VISIBLE);
            edit.setText(R.string.cancel);
        } else {
            operationMode = BROWSE;
            editBar.setVisibility(View.INVISIBLE);
            edit.setText(R.string.edit);
        }
        // Redraws every cell so the select layer appears or disappears along with the mode.
        adapter.notifyDataSetChanged();
    }

    private void unselectAll() {
        selectedNum = 0;
        for (int i = 0; i != select.length; i++) {
            select[i] = false;
        }
        selected.setText(selectedNum + "/" + select.length);
    }

    private void selectAll() {
        selectedNum = select.length;
        for (int i = 0; i != select.length; i++) {
            select[i] = true;
        }
        selected.setText(selectedNum + "/" + select.length);
    }

    private void countSelected() {
        selectedNum = 0;
        for (int i = 0; i != select.length; i++) {
            if (select[i]) {
                selectedNum++;
            }
        }
        selected.setText(selectedNum + "/" + select.length);
    }

    private class MyGridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Recycled cells are reused, and each visible per-item view below is rewritten so
            // stale content is not shown.
            if (convertView != null) v = convertView;
            else v = inflater.inflate(R.layout.media_item, null);

            if (mediaType == 0) {
                // Picasso loads the photo scaled and center-cropped to the square cell size
                // computed in init.
                Picasso.with(MediaListActivity.this)
                        .load(new File(files[position]))
                        .resize(imageWidth, imageWidth)
                        .centerCrop()
                        .into((ImageView) v.findViewById(R.id.image));
            } else {
                // For videos that could not be read, the thumbnail and length entries stay null,
                // which shows an empty image and empty text.
                v.findViewById(R.id.video_entry).setVisibility(View.VISIBLE);
                ((ImageView) v.findViewById(R.id.image)).setImageBitmap(thumbnail[position]);
                ((TextView) v.findViewById(R.id.video_length)).setText(videoLength[position]);
            }
            if (operationMode == EDIT) {
                v.findViewById(R.id.select_layer).setVisibility(View.VISIBLE);
                ((CheckBox) v.findViewById(R.id.checkbox)).setChecked(select[position]);
                v.findViewById(R.id.shadow_selected).setVisibility(select[position] ? View.VISIBLE : View.INVISIBLE);
            } else {
                v.findViewById(R.id.select_layer).setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }

    private void refreshFileList() {
        files = FileUtil.getFilesInFolder(mediaType);
        // The fresh array is all false, so countSelected resets selectedNum to 0 and rewrites the
        // counter against the new total.
        select = new boolean[files.length];
        countSelected();
        if (mediaType == 1) {
            thumbnail = new Bitmap[files.length];
            videoLength = new String[files.length];
            for (int i = 0; i != files.length; i++) {
                try {
                    // Each video is opened in turn on the calling thread, both during init and
                    // after every deletion.
                    metadataRetriever.setDataSource(files[i]);
                    thumbnail[i] = metadataRetriever.getFrameAtTime();
                    String rawLen = metadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
                    videoLength[i] = TransformUtil.ms2sec(rawLen);
                } catch (IllegalArgumentException e) {
                    // A video that can't be read is listed without a thumbnail or length.
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit:
                switchOperationMode();
                break;
            case R.id.delete:
                deleteWarning.show();
                break;
            case R.id.select_all:
                // Acts as a toggle. With 3 of 5 selected it selects all 5, and with 5 of 5 it
                // clears them. An empty list clears, since 0 < 0 is false.
                if (selectedNum < files.length) {
                    selectAll();
                    adapter.notifyDataSetChanged();
                } else {
                    unselectAll();
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }
}
