/*
 * Shows a read-only list of version log entries passed in by the caller. onCreate decodes the
 * "versions" extra, a JSON array, into Version objects with Gson and hands that list to an inner
 * RecyclerView adapter. The adapter inflates one card per entry and fills four labelled text
 * fields from it. The Up button in the toolbar closes the screen.
 */
package com.talnedex.www.ncee.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Version;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 版本日志界面
 */
public class UserSetVersionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_set_version);

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The default title is blanked so the toolbar shows no activity label.
            ab.setTitle("");
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extra must hold a JSON array string whose elements match Version's fields; it is the
        // screen's only input.
        String versions = bundle.getString("versions");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Version> type, which Gson needs
        // to build Version elements instead of plain maps.
        List<Version> versionList = gson.fromJson(versions, new TypeToken<List<Version>>() {
        }.getType());

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // A fixed size lets RecyclerView skip re-measuring itself when items change; nothing in
        // this class changes the list after it is set.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(versionList));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up arrow reports android.R.id.home, and finishing returns to whatever screen
            // started this one.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Held by reference, and each bind position indexes straight into it.
         */
        private final List<Version> mValues;

        public SimpleItemRecyclerViewAdapter(List<Version> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_user_set_version, parent, false);
            return new ViewHolder(view);
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mUserSetVersionNumber.setText("版本号："+String.valueOf(mValues.get(position).getVersion()));
            // The force flag is shown as 是 for true and 否 for false.
            holder.mUserSetVersionForce.setText("重大升级："+(mValues.get(position).isForce()?"是":"否"));
            holder.mUserSetVersionScript.setText("更新内容："+mValues.get(position).getScript());
            // A new formatter is built for every bound row and gives year-month-day followed by a
            // 24-hour time with seconds.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.mUserSetVersionTime.setText("更新时间："+sdf.format(mValues.get(position).getTime()));
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the four text views once per inflated card, so binding a recycled card does no
         * further lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mUserSetVersionNumber;
            public final TextView mUserSetVersionForce;
            public final TextView mUserSetVersionScript;
            public final TextView mUserSetVersionTime;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mUserSetVersionNumber=view.findViewById(R.id.user_set_version_number);
                mUserSetVersionForce=view.findViewById(R.id.user_set_version_force);
                mUserSetVersionScript=view.findViewById(R.id.user_set_version_script);
                mUserSetVersionTime=view.findViewById(R.id.user_set_version_time);
            }
        }
    }
}
