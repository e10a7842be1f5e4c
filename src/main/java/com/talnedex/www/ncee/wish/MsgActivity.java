/*
 * Shows the stored messages in a scrolling list and lets the user open one in a dialog, which
 * marks it read, or clear read or all messages from the menu. onCreate fills the adapter from the
 * shared SQLite helper and posts a "clearBadge" event on the bus. The menu actions change the
 * database and then hand the reloaded list to the adapter. onDestroy posts a "message" event, so
 * subscribers hear when the list closes.
 */
package com.talnedex.www.ncee.wish;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.Message;
import com.talnedex.www.ncee.util.MessageSQLiteHelper;
import com.talnedex.www.ncee.util.RxBus;

import java.text.SimpleDateFormat;
import java.util.List;

public class MsgActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the menu handler replaces its list after clearing, so onCreate must
     * run before any menu item is chosen.
     */
    SimpleItemRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 自定义标题栏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("消息列表");
        }

        RecyclerView mRecyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Messages are read once here; later database changes appear only when setItems is called
        // with a fresh list.
        adapter = new SimpleItemRecyclerViewAdapter(MessageSQLiteHelper.getInstance(getApplicationContext()).getMessages());
        mRecyclerView.setAdapter(adapter);

        // Tells bus subscribers that the message list has been opened.
        RxBus.getDefault().post(new Event("clearBadge", 1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three handled items; only the default branch defers to the superclass
        // result.
        boolean handled = true;
        // Fetched before the switch so that every branch, including the default one, closes it
        // after use.
        MessageSQLiteHelper db = MessageSQLiteHelper.getInstance(getApplicationContext());
        switch (item.getItemId()){
            case android.R.id.home:
                db.close();
                this.finish();
                break;
            case R.id.message_list_read:
                // Reloading after the delete keeps the visible list in step with the table.
                db.clearRead();
                adapter.setItems(db.getMessages());
                db.close();
                break;
            case R.id.message_list_del:
                db.clearAll();
                adapter.setItems(db.getMessages());
                db.close();
                break;
            default:
                db.close();
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every exit, whether through the up button or system back, after the activity is
        // torn down.
        RxBus.getDefault().post(new Event("message", 1));
    }


    /**
     * Declared as an inner class, not static, so its click listener can reach the activity's
     * getSupportFragmentManager.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Replaced whole by setItems rather than edited in place.
         */
        private List<Message> mValues;

        public SimpleItemRecyclerViewAdapter(List<Message> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_msg_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Declared final so the click listener below can capture this row's message.
            final Message message = mValues.get(position);
            holder.mMsgTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.getTime()));
            holder.mMsgTitle.setText(message.getTitle());
            holder.mMsgContent.setText(message.getContent());
            // The listener is set again on every bind, so a recycled view always acts on the
            // message now shown in it.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment=MessageDialogFragment.newInstance(message.getTitle(),message.getContent());
                    FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
                    messageDialogFragment.show(transaction,"message");
                    MessageSQLiteHelper db = MessageSQLiteHelper.getInstance(v.getContext().getApplicationContext());
                    // Marks the row read in the database by id; the adapter list is not reloaded,
                    // so a later "clear read" removes it.
                    db.setRead(message.getId());
                    db.close();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public void setItems(List<Message> items){
            this.mValues=items;
            // Redraws every row, because the whole list may have changed.
            notifyDataSetChanged();
        }

        /**
         * Looks up the row's views once when the row is inflated, so binding only sets text.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mMsgTime;
            public final TextView mMsgTitle;
            public final TextView mMsgContent;


            public ViewHolder(View view) {
                super(view);
                mView = view;
                mMsgTime = view.findViewById(R.id.msg_time);
                mMsgTitle = view.findViewById(R.id.msg_tltle);
                mMsgContent = view.findViewById(R.id.msg_content);

            }

        }
    }
}
