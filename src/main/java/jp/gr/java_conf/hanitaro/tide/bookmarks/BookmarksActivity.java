/*
 * Lists the saved port bookmarks from the bookmarks table in sort_no order. The user can open one,
 * drag rows to reorder them, delete rows in remove mode, or add a port picked in
 * SelectPortActivity, up to five. This activity and the adapter hold the same List instance, so
 * the adapter's add, move and remove change bookmarks directly, and updateBookmark or addBookmark
 * then write it to the database. bookmarksChanged records a committed write so that leaving by
 * back key or toolbar navigation returns RESULT_OK; picking a row returns its portId and position
 * instead.
 */
package jp.gr.java_conf.hanitaro.tide.bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.hanitaro.tide.R;
import jp.gr.java_conf.hanitaro.tide.manager.DatabaseManager;
import jp.gr.java_conf.hanitaro.tide.map.SelectPortActivity;

public class BookmarksActivity extends AppCompatActivity {

    private final static String TAG = "BookmarksActivity";

    /**
     * Request code matched in onActivityResult for the port picker.
     */
    private final static int SELECT_PORT_ACTIVITY = 3;
    private final static int MAX_BOOKMARK_COUNT = 5;

    private BookmarksAdapter adapter;

    private List<Integer> bookmarks = new ArrayList<>();
    /**
     * Set only after a committed database write; decides whether leaving reports RESULT_OK.
     */
    private boolean bookmarksChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        bookmarksChanged = false;

        MaterialToolbar bookmarksToolBar = findViewById(R.id.bookmarksToolBar);
        bookmarksToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing written the result is left unset, so the caller sees the default
                // RESULT_CANCELED.
                if (bookmarksChanged) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });

        bookmarksToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_item_remove) {
                    // 「削除」メニュー
                    if (item.getTitle().equals(getString(R.string.remove))) {
                        // 削除モード
                        adapter.setRemoveMode(true);
                        // A full rebind is needed because every visible row toggles its delete
                        // button and sort handle.
                        adapter.notifyDataSetChanged();
                        // The menu title is itself the mode flag tested above, so it must change
                        // together with the adapter's mode.
                        item.setTitle(getString(R.string.done));
                    } else {
                        // 通常モード
                        adapter.setRemoveMode(false);
                        adapter.notifyDataSetChanged();
                        item.setTitle(getString(R.string.remove));
                    }
                    return true;
                }
                return false;
            }
        });

        // ポートの追加
        Button addPortButton = findViewById(R.id.addPortButton);
        addPortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five stored bookmarks the picker is not opened, and the dialog is skipped
                // if the activity is already finishing.
                if (bookmarks.size()>=MAX_BOOKMARK_COUNT) {
                    if (!isFinishing()) {
                        new MaterialAlertDialogBuilder(BookmarksActivity.this)
                                .setMessage(getString(R.string.bookmarks_over_limit_message))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                } else {
                    Intent intent = new Intent(BookmarksActivity.this, SelectPortActivity.class);
                    startActivityForResult(intent, SELECT_PORT_ACTIVITY);
                }
            }
        });


        // ブックマークリストの初期化
        RecyclerView recyclerView = findViewById(R.id.bookmarksRecyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //ブックマーク情報
        bookmarks = loadData();

        // Given the same list object as bookmarks, which is how updateBookmark sees the adapter's
        // edits.
        adapter = new BookmarksAdapter(bookmarks) {
            @Override
            void onItemClick(View view, int index, int portId) {
                Intent intent = new Intent();
                intent.putExtra("portId", portId);
                // The row position is returned as the tab position.
                intent.putExtra("tabPosition", index);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            void onItemDelete(View view, int index, int portId) {
                // Removal from the shared list must come before updateBookmark, which rewrites the
                // table from that list.
                adapter.removeItem(index);
                adapter.notifyItemRemoved(index);
                updateBookmark();
            }
        };

        recyclerView.setAdapter(adapter);

        // Rows drag only up or down; the swipe directions are 0, so no swipe is started and
        // onSwiped stays empty.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN //ドラッグの出来る方向		
                , 0 //スワイプの出来る方向
        ) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // 移動元と移動先の位置
                int fromPosition = viewHolder.getAbsoluteAdapterPosition();
                int toPosition = target.getAbsoluteAdapterPosition();
                // onMove fires for each row passed during a drag, so the table is rewritten on
                // every step; dragging row 0 to row 2 gives moves 0 to 1, then 1 to 2.
                adapter.moveItem(fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                updateBookmark();

                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });

        helper.attachToRecyclerView(recyclerView);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets the result before the default back handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bookmarksChanged) {
                setResult(RESULT_OK);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PORT_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // data is read only when the picker returned RESULT_OK.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        int portId = bundle.getInt("portId");
                        // The item joins the shared list first, so addBookmark sees the new size:
                        // with two bookmarks at sort_no 0 and 1, the new one is stored at 3 and
                        // still sorts last.
                        adapter.addItem(portId);
                        adapter.notifyDataSetChanged();
                        addBookmark(portId);
                    }
                }
                break;
        }

    }

    private List<Integer> loadData() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Rows come back in sort_no order, so list index matches display order; an empty table
        // gives an empty list.
        Cursor cursor = db.rawQuery("select _id, port_id from bookmarks order by sort_no", null);
        List<Integer> data = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                int portId = cursor.getInt(cursor.getColumnIndex("port_id"));
                data.add(portId);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Log.d(TAG, "bookmarks:" + data.toString());

        return data;
    }

    private void updateBookmark() {
        Log.d(TAG, "dataset:" + bookmarks.toString());
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The delete-all and the reinserts share one transaction. If any statement throws,
        // setTransactionSuccessful is skipped, endTransaction rolls back, the old rows stay and
        // bookmarksChanged is not set.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM bookmarks");
            for (int i = 0; i < bookmarks.size(); i++) {
                int portId = bookmarks.get(i);
                Log.d(TAG, "insert portId:" + portId);
                // sort_no is renumbered from the list index, 0 to size-1, on every rewrite.
                db.execSQL("INSERT INTO bookmarks(port_id, sort_no) VALUES(" +
                        portId + ", " +
                        i + ")");
            }
            db.setTransactionSuccessful();

            bookmarksChanged = true;
        } finally {
            db.endTransaction();
        }
    }

    private void addBookmark(int portId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO bookmarks(port_id, sort_no) VALUES(" +
                    portId + ", " +
                    bookmarks.size() + ")");
            db.setTransactionSuccessful();

            bookmarksChanged = true;
        } finally {
            db.endTransaction();
        }
    }

}
