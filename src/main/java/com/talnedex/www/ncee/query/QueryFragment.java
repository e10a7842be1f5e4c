/*
 * Builds the query tab: a fixed list of six entries, each an icon, a label and a target activity,
 * shown as a grid with PART columns. The adapter inflates one card per entry, widening each card
 * to roughly a third of the screen, and a tap on a card starts the activity of the entry at that
 * card's layout position. The list is built in onCreateView and is not changed afterwards.
 */
package com.talnedex.www.ncee.query;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

import java.util.ArrayList;
import java.util.List;

public class QueryFragment extends Fragment {

    /**
     * Column count of the grid; also divides the screen width when sizing each card, so both stay
     * consistent if this changes.
     */
    private static int PART=3;

    private GridLayoutManager gridLayoutManager;
    private RecyclerView rView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_query, container, false);
        TextView textView=view.findViewById(R.id.toolbar_middle);
        textView.setText(getString(R.string.query_title));
        textView.setVisibility(View.VISIBLE);

        // Order here is the grid order: with three columns, the first three entries fill the top
        // row and the last three the second row.
        List<QueryItem> queryItems=new ArrayList<>();
        queryItems.add(new QueryItem(R.mipmap.query_plan,"最新招生计划",NewPlanActivity.class));
        queryItems.add(new QueryItem(R.mipmap.query_segment,"一分一段换算",SegmentActivity.class));
        queryItems.add(new QueryItem(R.mipmap.query_character,"职业倾向测试",CharacterActivity.class));
        queryItems.add(new QueryItem(R.mipmap.query_batch,"批次分控线",BatchScoreActivity.class));
        queryItems.add(new QueryItem(R.mipmap.query_process,"报考历程",ProcessActivity.class));
        queryItems.add(new QueryItem(R.mipmap.query_news,"新闻资讯",NewsesActivity.class));

        gridLayoutManager=new GridLayoutManager(getContext(),PART);
        rView=view.findViewById(R.id.recycle_list_container);
        // setHasFixedSize is valid because the item list never changes after the adapter is
        // created.
        rView.setHasFixedSize(true);
        rView.setLayoutManager(gridLayoutManager);
        rView.setAdapter(new SimpleItemRecyclerViewAdapter(queryItems));
        return view;
    }

    /**
     * itemImageId holds a drawable resource id, which is passed to setImageResource.
     */
    private class QueryItem{

        private int itemImageId;
        private String itemText;
        /**
         * The click handler skips entries whose activity class is null, so an entry could be shown
         * without being tappable.
         */
        private Class<? extends Activity> itemActivity;

        private QueryItem(int itemImageId,String itemText,Class<? extends Activity> itemActivity) {
            this.itemImageId = itemImageId;
            this.itemText=itemText;
            this.itemActivity=itemActivity;
        }

        public int getItemImageId() {
            return itemImageId;
        }

        public void setItemImageId(int itemImageId) {
            this.itemImageId = itemImageId;
        }

        public String getItemText() {
            return itemText;
        }

        public void setItemText(String itemText) {
            this.itemText = itemText;
        }

        public Class<? extends Activity> getItemActivity() {
            return itemActivity;
        }

        public void setItemActivity(Class<? extends Activity> itemActivity) {
            this.itemActivity = itemActivity;
        }
    }

    /**
     * Holds the list passed in by reference and never copies or modifies it.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private List<QueryItem> mValues;

        public SimpleItemRecyclerViewAdapter(List<QueryItem> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_query_list_content, parent, false);
            Point size=new Point();
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
            // Minimum width is the screen width in pixels divided by PART minus a 10-pixel margin;
            // on a 1080-pixel-wide screen that is 1080 / 3 - 10 = 350.
            view.setMinimumWidth(size.x/PART-10);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mQueryItemText.setText(mValues.get(position).getItemText());
            holder.mQueryItemImage.setImageResource(mValues.get(position).getItemImageId());
            // The listener looks up the entry from the view's layout position at click time
            // instead of capturing position, so it stays correct if the holder is rebound.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mValues.get(rView.getChildLayoutPosition(v)).getItemActivity()!=null){
                        Intent intent=new Intent(getContext(),
                                mValues.get(rView.getChildLayoutPosition(v)).getItemActivity());
                        // Started through the fragment's context, which is its hosting activity
                        // while the fragment is attached.
                        getContext().startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mQueryItemText;
            public final ImageView mQueryItemImage;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mQueryItemText = view.findViewById(R.id.query_grid_text);
                mQueryItemImage = view.findViewById(R.id.query_grid_image);
            }
        }
    }
}
