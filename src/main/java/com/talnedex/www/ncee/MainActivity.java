/*
 * Hosts the main screen: a five-tab bottom bar whose tabs each swap one lazily created fragment
 * into a single container. Fragments are hidden and shown rather than replaced, so each keeps its
 * state. onCreate schedules a repeating "MSG" broadcast and builds the bar with a hidden badge per
 * tab. It also subscribes to three RxBus topics that select a tab, hide every badge, or set badge
 * counts from a map. Picking a tab whose badge is visible opens MsgActivity and then hides that
 * badge. After setup, at most one startup dialog is chosen from config flags and downloaded files,
 * and an update check starts.
 */
package com.talnedex.www.ncee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BadgeItem;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.talnedex.www.ncee.diaolg.FlashDialogFragment;
import com.talnedex.www.ncee.diaolg.MessageDialogFragment;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.operation.OperationFragment;
import com.talnedex.www.ncee.query.QueryFragment;
import com.talnedex.www.ncee.search.SearchFragment;
import com.talnedex.www.ncee.user.UserFragment;
import com.talnedex.www.ncee.util.FileUtil;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareConfig;
import com.talnedex.www.ncee.util.UpdateApp;
import com.talnedex.www.ncee.wish.MsgActivity;
import com.talnedex.www.ncee.wish.WishFragment;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

//主页主类
public class MainActivity extends AppCompatActivity {
    private BottomNavigationBar bottomNavigationBar;

    /**
     * Fragment now visible in R.id.fragment_content. addOrShowFragment compares against it to skip
     * a repeat selection and hides it before showing another; it is null until the first fragment
     * is added.
     */
    private Fragment currentFragment=null;
    /**
     * Each tab's fragment is created the first time its tab is chosen and then kept, so switching
     * back reuses the same instance and its state.
     */
    private WishFragment wishFragment;
    private Fragment operationFragment;
    private Fragment searchFragment;
    private Fragment queryFragment;
    private Fragment userFragment;

    //底部栏各标签的徽章标记
    private BadgeItem wish;
    private BadgeItem operation;
    private BadgeItem search;
    private BadgeItem query;
    private BadgeItem myself;

    /**
     * Subscriptions to the selectTab, clearBadge and badgeItem topics, disposed in onDestroy so
     * the bus stops calling into a destroyed activity.
     */
    private Disposable d1, d2, d3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are made anew below and the bar starts at the first tab, so none is
        // restored from a saved state, where it would lie on top of the new one.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        //定时推送消息
        Intent intent = new Intent("MSG");
        // Request code 0 with an equal Intent yields the matching PendingIntent on each launch, so
        // the setRepeating below replaces the earlier alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Fires at once and then every refresh minutes, waking the device each time. Any stored
        // value under 1 (NceeApplication writes -1 when none is set) falls back to 120 minutes.
        // Example: refresh 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (ShareConfig.getConfig(getApplicationContext(), "refresh") < 1 ? 120 : ShareConfig.getConfig(getApplicationContext(), "refresh")) * 60 * 1000, pi);

        // Every badge starts hidden and only a badgeItem event shows one; whether a badge is
        // hidden later decides if choosing its tab opens MsgActivity.
        wish = new BadgeItem()
                .hide();

        operation = new BadgeItem()
                .hide();

        search = new BadgeItem()
                .hide();

        query = new BadgeItem()
                .hide();

        myself = new BadgeItem()
                .hide();

        // The order the items are added fixes tab positions 0 to 4 (wish, operation, search,
        // query, myself), which the selectTab payload and the switch in onTabSelected both rely
        // on. Position 0 matches the wish fragment added by setDefaultFragment.
        bottomNavigationBar = findViewById(R.id.fragment_navigation);

        //底部栏的五个标志
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.mipmap.main_wish_f, getString(R.string.bottom_navigation_wish)).setBadgeItem(wish))
                .addItem(new BottomNavigationItem(R.mipmap.main_news_f, getString(R.string.bottom_navigation_operation)).setBadgeItem(operation))
                .addItem(new BottomNavigationItem(R.mipmap.main_search_f, getString(R.string.bottom_navigation_search)).setBadgeItem(search))
                .addItem(new BottomNavigationItem(R.mipmap.main_query_f, getString(R.string.bottom_navigation_query)).setBadgeItem(query))
                .addItem(new BottomNavigationItem(R.mipmap.main_myself_f, getString(R.string.bottom_navigation_myself)).setBadgeItem(myself))
                .setFirstSelectedPosition(0)
                .initialise();

        // The payload is cast to int, so senders must post an Integer tab position from 0 to 4.
        d1 = RxBus.getDefault().toObservable("selectTab", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        bottomNavigationBar.selectTab((int) object);
                    }
                });

        // Hides all five badges without changing the selected tab; afterwards no tab opens
        // MsgActivity until a new badgeItem event arrives.
        d2 = RxBus.getDefault().toObservable("clearBadge", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        wish.hide();
                        operation.hide();
                        search.hide();
                        query.hide();
                        myself.hide();
                    }
                });

        d3 = RxBus.getDefault().toObservable("badgeItem", Event.class)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        // Sent for every badgeItem event, before any badge changes, always with
                        // the value 1 whatever the map holds.
                        RxBus.getDefault().post(new Event("message", 1));

                        // The payload must be a map from tab key to count; any other type makes
                        // this cast throw inside the subscriber.
                        Map<String, Integer> map = (HashMap<String, Integer>) object;

                        for (String key:map.keySet()
                                ) {
                            // Keys other than the five tab names match no case and are ignored,
                            // and tabs missing from the map keep their badge as it was. Example:
                            // {"wish": 3} shows "3" on tab 0 and leaves the other four untouched.
                            switch (key) {
                                case "wish":
                                    wish.setText(String.valueOf(map.get("wish"))).show();
                                    break;
                                case "operation":
                                    operation.setText(String.valueOf(map.get("operation"))).show();
                                    break;
                                case "search":
                                    search.setText(String.valueOf(map.get("search"))).show();
                                    break;
                                case "query":
                                    query.setText(String.valueOf(map.get("query"))).show();
                                    break;
                                case "myself":
                                    myself.setText(String.valueOf(map.get("myself"))).show();
                                    break;
                            }
                        }
                    }
                });
        // Adds the wish fragment before the listener is attached, so currentFragment is already
        // set when the first tap arrives.
        setDefaultFragment();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Each case creates its fragment on first use and swaps it in, then checks that
                // tab's badge. If the badge was showing, MsgActivity opens; the badge is then
                // hidden, so the next selection of that tab does not open it again.
                switch (position){
                    case 0:
                        if (wishFragment == null) {
                            wishFragment = new WishFragment();
                        }
                        // Each swap gets a fresh transaction. addOrShowFragment commits it, or
                        // drops it uncommitted when this fragment is already current.
                        addOrShowFragment(getSupportFragmentManager().beginTransaction(), wishFragment);

                        if (!wish.isHidden()) {
                            Intent intent = new Intent(MainActivity.this, MsgActivity.class);
                            startActivity(intent);
                        }
                        wish.hide();
                        break;
                    case 1:
                        if(operationFragment==null){
                            operationFragment=new OperationFragment();
                        }
                        addOrShowFragment(getSupportFragmentManager().beginTransaction(),operationFragment);

                        if (!operation.isHidden()) {
                            Intent intent = new Intent(MainActivity.this, MsgActivity.class);
                            startActivity(intent);
                        }
                        operation.hide();
                        break;
                    case 2:
                        if (searchFragment == null) {
                            searchFragment = new SearchFragment();
                        }
                        addOrShowFragment(getSupportFragmentManager().beginTransaction(), searchFragment);

                        if (!search.isHidden()) {
                            Intent intent = new Intent(MainActivity.this, MsgActivity.class);
                            startActivity(intent);
                        }
                        search.hide();
                        break;
                    case 3:
                        if (queryFragment == null) {
                            queryFragment = new QueryFragment();
                        }
                        addOrShowFragment(getSupportFragmentManager().beginTransaction(), queryFragment);

                        if (!query.isHidden()) {
                            Intent intent = new Intent(MainActivity.this, MsgActivity.class);
                            startActivity(intent);
                        }
                        query.hide();
                        break;
                    case 4:
                        if (userFragment == null) {
                            userFragment = new UserFragment();
                        }
                        addOrShowFragment(getSupportFragmentManager().beginTransaction(), userFragment);

                        if (!myself.isHidden()) {
                            Intent intent = new Intent(MainActivity.this, MsgActivity.class);
                            startActivity(intent);
                        }
                        myself.hide();
                        break;
                    default:
                        break;
                }
            }

            // Tapping the tab already in view does nothing here, so its badge neither opens
            // MsgActivity nor is hidden.
            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

        // Runs after the default fragment is added, so any startup dialog appears over the wish
        // tab.
        show();

        //每次登录都检查更新
        UpdateApp update = new UpdateApp();
        update.getAppVersion(MainActivity.this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three are assigned unconditionally in onCreate, so none is null by the time this
        // runs.
        d1.dispose();
        d2.dispose();
        d3.dispose();
    }

    /**
     * Same steps as tab 0 in the listener, minus the badge check, used to fill the container at
     * startup.
     */
    private void setDefaultFragment() {
        if (wishFragment == null) {
            wishFragment = new WishFragment();
        }
        addOrShowFragment(getSupportFragmentManager().beginTransaction(), wishFragment);
    }

    /**
     * Makes fragment the visible one and commits transaction. The first call only adds it. Later
     * calls hide the current fragment and add the new one if it was never added, or show it
     * otherwise, so fragments are kept alive rather than replaced. If fragment is already current,
     * it returns without committing. commitAllowingStateLoss lets a swap run even after state has
     * been saved, and that change is then missing from the saved state.
     */
    private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
        if (currentFragment == fragment)
            return;

        if (currentFragment == null) {
                transaction.add(R.id.fragment_content, fragment).commitAllowingStateLoss();
            currentFragment = fragment;
        } else {
            if (!fragment.isAdded()) {
                transaction.hide(currentFragment).add(R.id.fragment_content, fragment).commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
            }
            currentFragment = fragment;
        }

    }
    //onBackPressed双击检测标识
    private static boolean mBackKeyPressed = false;

    //连续按两次返回键程序退出
    @Override
    public void onBackPressed() {
        // The first press shows a toast and sets the flag. A second press within 2000 ms, before
        // the timer clears the flag, finishes and ends the process.
        if (!mBackKeyPressed) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mBackKeyPressed = true;
            // The task runs on the Timer's own thread, not the UI thread, and touches nothing but
            // the static flag, which all instances of this activity share.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);
        }else {   //退出程序
            //粗暴一点
            finish();
            // Ends the whole app process, not just this activity, so every other activity in it
            // goes too.
            System.exit(0);
        }
    }

    /**
     * A message is shown only when the msg flag is 1 and a title is stored; NceeApplication.getMsg
     * writes the title. A flag of 1 with an empty or unlistable folder shows nothing and does not
     * fall through to the next branch. For example, introduce = 1 with an empty folder skips the
     * flash check entirely.
     */
    private void show() {
        /*优先级：服务器推送的消息>应用内置介绍>人工添加的闪屏*/
        //查询本地存储，看是否有服务器推送的消息
        //若有，弹出消息对话框显示消息
        //若没有，看是否需要弹出应用内置介绍
        //若不需要，弹出人工添加的闪屏
        /*文件目录格式：应用文件目录/down/introduce/内置介绍无序文件子目录集合;应用文件目录/down/flash/闪屏显示文件目录集合*/
        if (1 == ShareConfig.getConfig(getApplicationContext(), "msg") && getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).getString("title", null) != null) {
            String title = getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).getString("title", null);
            String content = getApplicationContext().getSharedPreferences("msg", MODE_PRIVATE).getString("content", null);

            MessageDialogFragment messageDialogFragment = MessageDialogFragment.newInstance(title, content);
            messageDialogFragment.show(getSupportFragmentManager().beginTransaction(), "message");
        } else if (1 == ShareConfig.getConfig(getApplicationContext(), "introduce")) {
            if (FileUtil.fileExists("" + new File(getApplicationContext().getFilesDir() + "/down/introduce/"))) {
                // File.list() gives bare entry names in no set order, and null when the path
                // cannot be listed; fileExists above is checked first.
                List<String> list = new ArrayList<>(Arrays.asList(new File(getApplicationContext().getFilesDir() + "/down/introduce/").list()));
                if (list.size() > 0) {
                    Random random = new Random();

                    // One name is picked uniformly and the list is cut to just that name, so the
                    // dialog gets a one-item list. Example: three entries, nextInt(3) returns 2,
                    // and only the third name is passed.
                    String id = list.get(random.nextInt(list.size()));
                    list.clear();
                    list.add(id);

                    FlashDialogFragment fragment = FlashDialogFragment.newInstance("introduce", list);
                    fragment.show(getSupportFragmentManager().beginTransaction(), "introduce");
                }
            }
        } else if (1 == ShareConfig.getConfig(getApplicationContext(), "flash")) {
            if (FileUtil.fileExists("" + new File(getApplicationContext().getFilesDir() + "/down/flash/"))) {
                // Unlike the introduce branch, every flash entry is passed, in the order list()
                // returned them.
                List<String> list = new ArrayList<>(Arrays.asList(new File(getApplicationContext().getFilesDir() + "/down/flash/").list()));
                if (list.size() > 0) {
                    FlashDialogFragment fragment = FlashDialogFragment.newInstance("flash", list);
                    fragment.show(getSupportFragmentManager().beginTransaction(), "flash");
                }
            }
        }
    }
}
