/*
 * Fetches the news list from the server and shows it in a RecyclerView, loading each item's
 * picture separately. onCreate sets up the toolbar and an adapter over an empty list. getNewses
 * then runs the request on an io thread, parses the result array with Gson on the main thread and
 * hands the new list to the adapter. Each bound row starts its own picture download and sets the
 * bitmap only if the row still shows the same item. A tap on a row opens a MessageDialogFragment
 * with the title and full content.
 */
package com.talnedex.www.ncee.query;

import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists the news from getNewses ({"result":[{title, content, time, picUrl}, ...]}); the picture
 * is image/news/&lt;picUrl&gt;.jpg. Tapping a row shows the whole text.
 */
public class NewsesActivity extends AppCompatActivity {

    /**
     * Starts empty so the adapter has a list to count before the response arrives. getNewses
     * replaces this reference and also passes the new list to the adapter.
     */
    private List<News> newses = new ArrayList<>();
    private SimpleItemRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same screen as the teacher list: toolbar and one RecyclerView.
        setContentView(R.layout.activity_teacher_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Cleared so the default activity label does not show next to the centered
            // toolbar_middle text.
            actionBar.setTitle("");
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_middle);
        toolbarTitle.setText("新闻资讯");
        toolbarTitle.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recycle_list_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same empty list; rows appear only after setItem.
        adapter = new SimpleItemRecyclerViewAdapter(newses);
        recyclerView.setAdapter(adapter);

        // Runs on every onCreate, so a configuration change that recreates the activity fetches
        // the news again.
        getNewses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getNewses() {
        // The blocking NoHttp call runs inside Flowable.create, so subscribeOn(Schedulers.io())
        // moves it off the main thread. The emitter sends either one response or an error.
        Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
            @Override
            public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
                Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getNewses");
                Response<JSONObject> response = NoHttp.startRequestSync(request);
                if (response.isSucceed()) {
                    e.onNext(response);
                } else {
                    // tryOnError delivers the failure only while the chain is still subscribed;
                    // after an error, the onComplete that follows is ignored.
                    e.tryOnError(response.getException());
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Response.get returns the parsed JSONObject. This map still runs on the
                        // io thread, before observeOn switches to the main thread.
                        return jsonObjectResponse.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        // A body without "result" is ignored silently: the list stays as it was
                        // and no message is shown.
                        if (jsonObject.has("result")) {
                            // The anonymous TypeToken subclass keeps the generic ArrayList<News>
                            // type at runtime, so Gson builds News objects and not maps.
                            newses = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<News>>() {
                            }.getType());
                            adapter.setItem(newses);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure in the chain ends here with the same short toast, whether it
                        // is a network error or a parse error thrown in the success consumer.
                        Toast.makeText(NewsesActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One news item as getNewses sends it; time comes as ISO-8601 with a zone, as Gson reads Dates.
     */
    private static class News {
        String title;
        String content;
        Date time;
        String picUrl;
    }

    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Holds whichever list was given last; after setItem it is the same list object as the
         * activity's newses field.
         */
        private List<News> mValues;

        public SimpleItemRecyclerViewAdapter(List<News> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_news_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final News news = mValues.get(position);
            holder.mNewsTitle.setText(news.title);
            holder.mNewsContent.setText(news.content);
            // A missing time shows as an empty string instead of reaching format. A new formatter
            // is built on each bind and uses the device's default zone and locale.
            holder.mNewsTime.setText(news.time == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(news.time));
            // Reset to the launcher icon first, so a recycled row doesn't keep the previous item's
            // picture while the new one loads.
            holder.mNewsPic.setImageResource(R.mipmap.ic_launcher);

            // Rows with a null or empty picUrl keep the launcher icon and make no request.
            if (news.picUrl != null && !"".equals(news.picUrl)) {
                Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<Bitmap>> e) throws Exception {
                        Request<Bitmap> request = NoHttp.createImageRequest(getString(R.string.url)
                                + "image/news/" + news.picUrl + ".jpg");
                        // This mode skips NoHttp's cache and always goes to the network, so each
                        // rebind of a row downloads its picture again.
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
                        Response<Bitmap> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            e.onNext(response);
                        } else {
                            e.tryOnError(response.getException());
                        }
                        e.onComplete();
                    }
                }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                        .map(new Function<Response<Bitmap>, Bitmap>() {
                            @Override
                            public Bitmap apply(Response<Bitmap> bitmapResponse) throws Exception {
                                Bitmap bitmap = bitmapResponse.get();
                                if (bitmap != null) {
                                    // Scaled to 50 by 50 pixels with filtering whatever the source
                                    // size, so a 100 by 50 image is squeezed to half its width and
                                    // keeps its height.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
                                }
                                return bitmap;
                            }
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Bitmap>() {
                            @Override
                            public void accept(Bitmap bitmap) throws Exception {
                                // The row may show another item by now.
                                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION
                                        && mValues.get(holder.getAdapterPosition()) == news) {
                                    holder.mNewsPic.setImageBitmap(bitmap);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        });
            }

            // The listener captures this bind's news, so rebinding a recycled row replaces it with
            // a listener for the new item.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(news.title, news.content);
                    // Each tap commits a fresh transaction under the tag "message", so repeated
                    // taps add further dialogs.
                    messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the current mValues, which is the empty starting list until setItem runs.
            return mValues.size();
        }

        public void setItem(List<News> newses) {
            mValues = newses;
            // Rebinds every visible row, which restarts their picture downloads.
            this.notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * The whole row view; onBindViewHolder puts the click listener on it.
             */
            public final View mView;
            public final TextView mNewsTitle;
            public final TextView mNewsContent;
            public final TextView mNewsTime;
            public final ImageView mNewsPic;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mNewsTitle = view.findViewById(R.id.news_list_title);
                mNewsContent = view.findViewById(R.id.news_list_content);
                mNewsTime = view.findViewById(R.id.news_list_time);
                mNewsPic = view.findViewById(R.id.news_list_pic);
            }
        }
    }
}
