/*
 * Shows one person's profile and lets the user edit it one field at a time, sending each changed
 * value to the server. Typed fields use an EditText whose paired label switches between edit and
 * save. Choice fields open an OptionsPickerView, and the next tap on the label saves the pick.
 * onCreate fills every view from the UserPerson passed as JSON in the intent. Each save method
 * sends a synchronous NoHttp request on an io thread, unwraps the JSON body and handles it on the
 * main thread: a true "result" copies the value into person, and an "error" key or a failure
 * restores the view from person. person therefore holds the last confirmed values, which the
 * change checks and rollbacks both use, while the area section combines a radio group with
 * province checkboxes loaded once from the server.
 */
package com.talnedex.www.ncee.vip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
import com.talnedex.www.ncee.entity.UserPerson;
import com.talnedex.www.ncee.util.Checked;
import com.talnedex.www.ncee.util.DoError;
import com.talnedex.www.ncee.util.RxBus;
import com.talnedex.www.ncee.util.ShareUser;
import com.talnedex.www.ncee.util.pickerview.OptionsPickerView;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class VipPersonActivity extends AppCompatActivity {
    /**
     * Activity reference kept in a field so anonymous listeners and Rx callbacks can pass it to
     * pickers, intents, Toasts and DoError, where a bare this would name the inner class.
     */
    private Context context = this;
    /**
     * Last values the server confirmed, replaced in onCreate by the object parsed from the intent.
     * Before sending, each field is compared with it; on a failed save the view is restored from
     * it; and it changes only after a response whose "result" is true.
     */
    private UserPerson person = new UserPerson();

    private EditText name;
    private TextView nameSet;
    /**
     * Edit-mode flag for a typed field: true while the EditText is enabled and the label shows the
     * save text. The click handler flips it before acting, so validation and saving run only on
     * the tap that leaves edit mode. The other typed fields below follow the same pattern.
     */
    private boolean isName = false;

    private EditText code;
    private TextView codeSet;
    private boolean isCode = false;

    private EditText card;
    private TextView cardSet;
    private boolean isCard = false;

    private EditText school;
    private TextView schoolSet;
    private boolean isSchool = false;

    private TextView city;
    private TextView citySet;
    /**
     * For a picker field the flag turns true only after a pick that differs from person, which
     * makes the next label tap save instead of reopening the picker. Only a successful save turns
     * it false again; a failed save leaves it true, so the next tap retries the save.
     */
    private boolean isCity = false;

    private TextView high;
    private TextView highSet;
    private boolean isHigh = false;

    private TextView vision;
    private TextView visionSet;
    private boolean isVision = false;

    private EditText email;
    private TextView emailSet;
    private boolean isEmail = false;

    private EditText weixin;
    private TextView weixinSet;
    private boolean isWeixin = false;

    private TextView first;
    private TextView firstSet;
    private boolean isFirst = false;

    private TextView end;
    private TextView endSet;
    private boolean isEnd = false;

    private TextView assistant;
    private TextView assistantSet;
    private boolean isAssistant = false;

    /**
     * Edit-mode flag for the area section; the radios are enabled only while it is true, and the
     * save decision runs on the tap that sets it false.
     */
    private boolean isArea = false;

    /**
     * Single picker slot; each choice method builds a fresh picker and stores it here, so only the
     * most recently opened one is referenced.
     */
    private OptionsPickerView pvOptions;
    /**
     * Stays empty until the server's city list arrives; choiceCity uses that emptiness to decide
     * whether to fetch before showing the picker.
     */
    private ArrayList<String> cities = new ArrayList<>();
    /**
     * First column of the height picker, the part before the decimal point; paired with a
     * two-digit entry from highDetail it forms values such as "1.72".
     */
    private ArrayList<String> highs = new ArrayList<>(Arrays.asList("1", "2"));
    private ArrayList<String> firsts = new ArrayList<>(Arrays.asList("不限", "学校", "专业"));
    private ArrayList<String> ends = new ArrayList<>(Arrays.asList("不限", "就业", "考研", "留学"));
    private ArrayList<String> assistants = new ArrayList<>(Arrays.asList("无", "入学", "转专业", "就业"));
    /**
     * Built during field initialisation from highs, so highs must be declared above it; it holds
     * one list of two-digit fractions per entry of highs.
     */
    private ArrayList<ArrayList> highDetail = setHighDetail();
    /**
     * Vision values from 4.0 to 5.3 in steps of 0.1, fourteen strings in all, used as the picker's
     * first column.
     */
    private ArrayList<String> visions = setVision();
    /**
     * Parallel to visions: entry i is a one-element list holding the value shown beside visions[i]
     * in the picker's second column. It reads visions during initialisation, so it must stay
     * declared after it.
     */
    private ArrayList<ArrayList> visionOld = setVisionOld();
    //area
    private List<RadioButton> areaRadios = new ArrayList<>();
    /**
     * Province checkboxes created once by showAreaArea. Until they exist the list is empty, and
     * several methods use that emptiness to mean the provinces have not been loaded.
     */
    private List<CheckBox> areaArea = new ArrayList<>();
    private RadioGroup areaRg;
    private TextView areaSet;

    /**
     * Builds the screen. The intent's extras must carry a "person" JSON string, because every view
     * below is filled from the object parsed from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_person);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }


        Intent intent = getIntent();
        // The parsed object replaces the default UserPerson, so from here on every getter reflects
        // what the caller passed in.
        person = new Gson().fromJson(intent.getExtras().getString("person"), UserPerson.class);


        TextView middle = findViewById(R.id.toolbar_middle);
        middle.setText("完善个人信息");
        middle.setVisibility(View.VISIBLE);


        name = findViewById(R.id.person_name);
        nameSet = findViewById(R.id.person_name_set);
        name.setText(person.getName());
        // Typed-field pattern: the first tap enables and focuses the EditText and shows the save
        // label in red; the second tap disables it, restores the edit label and then validates.
        // Because the flag flips first, a rejected value is reset and a Toast is shown while the
        // field is already locked again.
        nameSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isName = !isName;
                name.setEnabled(isName);
                if (isName) name.requestFocus();
                nameSet.setText(isName ? "保存" : "修改");
                nameSet.setTextColor(isName ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isName) {
                    // Accepts 2 to 4 characters (length above 1 and below 5) that
                    // Checked.checkChinese approves. For example, a three-character name passes
                    // the length test, while a five-character one is replaced by person's name. A
                    // request is sent only when the text differs from person, so saving an
                    // unchanged name costs no round trip.
                    if (name.getText().toString().length() > 1 && name.getText().toString().length() < 5 && Checked.checkChinese(name.getText().toString())) {
                        if (!name.getText().toString().equals(person.getName())) saveName();
                    } else {
                        name.setText(person.getName());
                        Toast.makeText(getApplicationContext(), "请输入2至4个汉字!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        code = findViewById(R.id.person_code);
        codeSet = findViewById(R.id.person_code_set);
        code.setText(person.getCode());
        codeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCode = !isCode;
                code.setEnabled(isCode);
                if (isCode) code.requestFocus();
                codeSet.setText(isCode ? "保存" : "修改");
                codeSet.setTextColor(isCode ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isCode) {
                    // Requires exactly 14 characters that also pass Checked.checkCode; any other
                    // length restores the stored code before the check runs.
                    if (code.getText().toString().length() == 14 && Checked.checkCode(code.getText().toString())) {
                        if (!code.getText().toString().equals(person.getCode())) saveCode();
                    } else {
                        code.setText(person.getCode());
                        Toast.makeText(getApplicationContext(), "请输入14位国家标准考号", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        card = findViewById(R.id.person_card);
        cardSet = findViewById(R.id.person_card_set);
        card.setText(person.getCard());
        cardSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCard = !isCard;
                card.setEnabled(isCard);
                if (isCard) card.requestFocus();
                cardSet.setText(isCard ? "保存" : "修改");
                cardSet.setTextColor(isCard ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isCard) {
                    // Requires exactly 18 characters that also pass Checked.checkCard. Unlike name
                    // and code, a successful save updates only person, as saveCard shows.
                    if (card.getText().toString().length() == 18 && Checked.checkCard(card.getText().toString())) {
                        if (!card.getText().toString().equals(person.getCard())) saveCard();
                    } else {
                        card.setText(person.getCard());
                        Toast.makeText(getApplicationContext(), "请输入正确的18位身份证号码", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        school = findViewById(R.id.person_school);
        schoolSet = findViewById(R.id.person_school_set);
        school.setText(person.getSchool());
        schoolSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSchool = !isSchool;
                school.setEnabled(isSchool);
                if (isSchool) school.requestFocus();
                schoolSet.setText(isSchool ? "保存" : "修改");
                schoolSet.setTextColor(isSchool ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isSchool) {
                    // Needs at least three characters (length above 2) that pass
                    // Checked.checkChinese; there is no upper length limit here.
                    if (school.getText().toString().length() > 2 && Checked.checkChinese(school.getText().toString())) {
                        if (!school.getText().toString().equals(person.getSchool())) saveSchool();
                    } else {
                        school.setText(person.getSchool());
                        Toast.makeText(getApplicationContext(), "请输所在高中学校名称", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        city = findViewById(R.id.person_city);
        citySet = findViewById(R.id.person_city_set);
        city.setText(person.getCity());
        // The first tap opens the city picker. Only a pick that differs from person sets isCity,
        // and after that the tap sends saveCity instead; picking the current city leaves the label
        // opening the picker.
        citySet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isCity) choiceCity();
                else saveCity();
            }
        });

        high = findViewById(R.id.person_high);
        highSet = findViewById(R.id.person_high_set);
        // Height and vision are shown through String.valueOf of person's numbers; their save
        // methods parse the displayed text back with Float.parseFloat, so the text must stay a
        // plain decimal.
        high.setText(String.valueOf(person.getHigh()));
        highSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isHigh) choiceHigh();
                else saveHigh();
            }
        });

        vision = findViewById(R.id.person_vision);
        visionSet = findViewById(R.id.person_vision_set);
        vision.setText(String.valueOf(person.getVision()));
        visionSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isVision) choiceVision();
                else saveVision();
            }
        });

        email = findViewById(R.id.person_email);
        emailSet = findViewById(R.id.person_email_set);
        email.setText(person.getEmail());
        emailSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isEmail = !isEmail;
                email.setEnabled(isEmail);
                if (isEmail) email.requestFocus();
                emailSet.setText(isEmail ? "保存" : "修改");
                emailSet.setTextColor(isEmail ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isEmail) {
                    // The only rule is Checked.checkEmail; there is no separate length limit, and
                    // the value goes through the generic setUserPerson endpoint.
                    if (Checked.checkEmail(email.getText().toString())) {
                        if (!email.getText().toString().equals(person.getEmail())) saveEmail();
                    } else {
                        email.setText(person.getEmail());
                        Toast.makeText(getApplicationContext(), "请输入正确的email", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        weixin = findViewById(R.id.person_weixin);
        weixinSet = findViewById(R.id.person_weixin_set);
        weixin.setText(person.getWeixin());
        weixinSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWeixin = !isWeixin;
                weixin.setEnabled(isWeixin);
                if (isWeixin) weixin.requestFocus();
                weixinSet.setText(isWeixin ? "保存" : "修改");
                weixinSet.setTextColor(isWeixin ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                if (!isWeixin) {
                    // Any non-empty text is accepted; blank input restores the stored value and
                    // shows a Toast.
                    if (!"".equals(weixin.getText().toString())) {
                        if (!weixin.getText().toString().equals(person.getWeixin())) saveWeixin();
                    } else {
                        weixin.setText(person.getWeixin());
                        Toast.makeText(getApplicationContext(), "请输入正确的微信号", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        first = findViewById(R.id.person_first);
        firstSet = findViewById(R.id.person_first_set);
        first.setText(person.getFirst());
        // Same two-step picker flow as the city: choiceFirst sets the flag only on a changed pick,
        // and the next tap calls saveFirst.
        firstSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFirst) choiceFirst();
                else saveFirst();
            }
        });

        end = findViewById(R.id.person_end);
        endSet = findViewById(R.id.person_end_set);
        end.setText(person.getEnd());
        endSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isEnd) choiceEnd();
                else saveEnd();
            }
        });

        assistant = findViewById(R.id.person_assistant);
        assistantSet = findViewById(R.id.person_assistant_set);
        assistant.setText(person.getAssistant());
        assistantSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAssistant) choiceAssistant();
                else saveAssistant();
            }
        });

        // Radios are added in layout order because their list index defines the area codes used by
        // setAreaRg and by the save handler below.
        areaRg = findViewById(R.id.person_area_rg);
        areaRadios.add(findViewById(R.id.person_area_1));
        areaRadios.add(findViewById(R.id.person_area_2));
        areaRadios.add(findViewById(R.id.person_area_3));
        areaRadios.add(findViewById(R.id.person_area_4));
        // Checks the radio that matches person's stored area before the change listener is
        // attached, so this first check does not open the province panel.
        setAreaRg();

        areaRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Picking the fourth radio reveals the province panel and loads or refreshes its
                // boxes; any other radio hides it. The listener also runs when setAreaRg changes
                // the checked radio after a failed area save.
                if (checkedId == R.id.person_area_4) {
                    findViewById(R.id.person_area_area).setVisibility(View.VISIBLE);
                    showAreaArea();
                } else {
                    findViewById(R.id.person_area_area).setVisibility(View.GONE);
                }
            }
        });

        areaSet = findViewById(R.id.person_area_set);
        areaSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering edit mode enables the radios and, if the fourth is chosen, shows and
                // fills the province panel. Leaving edit mode saves only when the value differs
                // from person's (provinces only once their boxes exist), then hides the panel.
                isArea = !isArea;
                setAreaRg(isArea);
                areaSet.setText(isArea ? "保存" : "修改");
                areaSet.setTextColor(isArea ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                if (isArea) {
                    if (areaRg.getCheckedRadioButtonId() == R.id.person_area_4) {
                        findViewById(R.id.person_area_area).setVisibility(View.VISIBLE);
                        showAreaArea();
                    }
                } else {
                    if (areaRg.getCheckedRadioButtonId() == R.id.person_area_4) {
                        // Provinces are compared only once their boxes exist. getAreaArea joins
                        // the checked names, and a request is sent only if that string differs
                        // from person's stored area.
                        if (areaArea.size() > 0 && !getAreaArea().equals(person.getArea()))
                            saveArea(getAreaArea());
                    } else {
                        // Turns the checked radio into a code: its list index minus one. For
                        // example, the second radio has index 1, giving "0"; the first gives "-1".
                        String id = String.valueOf(areaRadios.indexOf(findViewById(areaRg.getCheckedRadioButtonId())) - 1);
                        if (!id.equals(person.getArea()))
                            saveArea(id);
                    }
                    // The panel is hidden whatever the outcome; the boxes stay in areaArea, so
                    // reopening only re-syncs their checks.
                    findViewById(R.id.person_area_area).setVisibility(View.GONE);
                }
            }
        });

        // Opens the subject-score screen with no extras; that screen is responsible for its own
        // data.
        findViewById(R.id.person_subject_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VipSubjectScoreActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * The toolbar's up arrow closes the screen; any other item is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                flag = true;
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * Sends the name to user/updateName. On success it updates person, rewrites the stored User
     * through ShareUser and posts an RxBus Event keyed "name" with the new value; every failure
     * path puts person's name back into the field.
     */
    private void saveName() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        // The request is built inside subscribe, so with subscribeOn(io) both the
                        // EditText read and the blocking startRequestSync run off the main thread,
                        // when the subscription starts.
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "user/updateName", RequestMethod.POST);
                        request.add("name", name.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        // An unsuccessful response is passed to tryOnError, which routes it to the
                        // Throwable consumer; the onComplete that follows has no effect once the
                        // emitter has already terminated with an error.
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {
                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        // Unwraps the parsed JSON body so the main-thread consumer works on the
                        // server's object, not the NoHttp Response.
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        // Three outcomes: an "error" key restores the field, shows a Toast and
                        // hands the numeric code to DoError; a "result" of true commits the value;
                        // anything else, including a missing or false result, restores the field.
                        if (jsonObject.has("error")) {
                            name.setText(person.getName());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(VipPersonActivity.this, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            // The field was disabled when edit mode ended, so its text normally
                            // still equals the value that was sent.
                            person.setName(name.getText().toString());
                            // Read, change, write back: keeps the locally stored User in step with
                            // the server, since person alone lives only as long as this screen.
                            User user = ShareUser.getUser(getApplicationContext());
                            user.setName(person.getName());
                            ShareUser.setUser(getApplicationContext(), user);
                            RxBus.getDefault().post(new Event("name", person.getName()));

                        } else {
                            name.setText(person.getName());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        name.setText(person.getName());
                        // Transport failures show the exception's own message instead of the
                        // generic failure text.
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the exam code to user/updateCode; on success it updates person, the stored User and
     * posts an Event keyed "code", mirroring saveName.
     */
    private void saveCode() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "user/updateCode", RequestMethod.POST);
                        request.add("code", code.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {
                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            code.setText(person.getCode());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(VipPersonActivity.this, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setCode(code.getText().toString());
                            User user = ShareUser.getUser(getApplicationContext());
                            user.setCode(person.getCode());
                            ShareUser.setUser(getApplicationContext(), user);
                            RxBus.getDefault().post(new Event("code", person.getCode()));

                        } else {
                            code.setText(person.getCode());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        code.setText(person.getCode());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the ID card number through expert/setUserPerson with type "card". Success updates only
     * person: no stored User change and no Event.
     */
    private void saveCard() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "card");
                        request.add("value", card.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {
                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            card.setText(person.getCard());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(VipPersonActivity.this, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setCard(card.getText().toString());
                        } else {
                            card.setText(person.getCard());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        card.setText(person.getCard());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the school to user/updateSchool; success updates person and the stored User but posts
     * no Event.
     */
    private void saveSchool() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "user/updateSchool", RequestMethod.POST);
                        request.add("school", school.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {
                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(@NonNull JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            school.setText(person.getSchool());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(VipPersonActivity.this, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setSchool(school.getText().toString());
                            User user = ShareUser.getUser(getApplicationContext());
                            user.setSchool(person.getSchool());
                            ShareUser.setUser(getApplicationContext(), user);

                        } else {
                            school.setText(person.getSchool());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        school.setText(person.getSchool());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the city picker. When cities is already filled it builds the picker at once; otherwise
     * it first fetches getCities and builds the same picker in the success callback, which caches
     * the list for later taps.
     */
    private void choiceCity() {
        if (cities.size() > 0) {
            pvOptions = new OptionsPickerView<>(context);
            pvOptions.setTitle("选择城市");
            pvOptions.setPicker(cities);
            pvOptions.setCyclic(false);
            // Preselects index 5 when person has no city; otherwise it preselects the stored
            // city's position in the list.
            pvOptions.setSelectOptions(person.getCity() == null ? 5 : cities.indexOf(person.getCity()));
            pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3) {
                    // Same city: nothing happens. Different city: the text is shown and isCity
                    // flips from false to true, because this picker opens only while isCity is
                    // false.
                    if (!cities.get(options1).equals(person.getCity())) {
                        city.setText(cities.get(options1));
                        isCity = !isCity;
                        citySet.setText(isCity ? "保存" : "修改");
                        citySet.setTextColor(isCity ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                    }
                }
            });
            pvOptions.show();
        } else {
            // Fetches the city list with a request given no method argument; the body's "result"
            // holds a JSON array of names.
            Flowable.create(
                    new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                    getString(R.string.url) + "getCities");

                            // Blocks the io thread until the server answers; the result reaches
                            // the main thread only through observeOn.
                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                emitter.onNext(response);
                            } else {

                                emitter.tryOnError(response.getException());
                            }
                            emitter.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<JSONObject>, JSONObject>() {
                        @Override
                        public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                            return jsonObjectResponse.get();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(JSONObject jsonObject) throws Exception {
                            if (jsonObject.has("error")) {
                                DoError.set(context, jsonObject.getInt("error"));
                            } else if (jsonObject.has("result")) {
                                // Replacing cities with the parsed list means later taps take the
                                // cached branch and skip the network.
                                cities = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>() {
                                }.getType());
                                pvOptions = new OptionsPickerView<>(context);
                                pvOptions.setTitle("选择城市");
                                pvOptions.setPicker(cities);
                                pvOptions.setCyclic(false);
                                pvOptions.setSelectOptions(person.getCity() == null ? 5 : cities.indexOf(person.getCity()));
                                pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
                                    @Override
                                    public void onOptionsSelect(int options1, int option2, int options3) {
                                        if (!cities.get(options1).equals(person.getCity())) {
                                            city.setText(cities.get(options1));
                                            isCity = !isCity;
                                            citySet.setText(isCity ? "保存" : "修改");
                                            citySet.setTextColor(isCity ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                                        }
                                    }
                                });
                                pvOptions.show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure cities stays empty, so the next tap tries the fetch
                            // again.
                            cities.clear();
                        }
                    });
        }
    }

    /**
     * Sends the displayed city to user/updateCity. Success updates person and the stored User,
     * then turns isCity false so the label offers the picker again; failures restore the text but
     * keep isCity true, so the next tap retries the save.
     */
    private void saveCity() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "user/updateCity", RequestMethod.POST);
                        request.add("city", city.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            city.setText(person.getCity());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setCity(city.getText().toString());
                            User user = ShareUser.getUser(getApplicationContext());
                            user.setCity(person.getCity());
                            ShareUser.setUser(getApplicationContext(), user);

                            // Leaves save mode only here, after the server has confirmed the
                            // change.
                            isCity = !isCity;
                            citySet.setText(isCity ? "保存" : "修改");
                            citySet.setTextColor(isCity ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                        } else {
                            city.setText(person.getCity());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        city.setText(person.getCity());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One list of 99 strings, "00" to "98", per entry of highs; values below 10 get a leading
     * zero, so j = 5 becomes "05" and, joined with "1", reads as 1.05.
     */
    private ArrayList<ArrayList> setHighDetail() {
        ArrayList<ArrayList> highDetail = new ArrayList<>();
        for (int i = 0; i < highs.size(); i++) {
            ArrayList<String> detail = new ArrayList<>();
            for (int j = 0; j < 99; j++) {
                detail.add(j < 10 ? "0" + String.valueOf(j) : String.valueOf(j));
            }
            highDetail.add(detail);
        }
        return highDetail;
    }

    private void choiceHigh() {
        pvOptions = new OptionsPickerView<>(context);
        pvOptions.setTitle("选择身高");
        pvOptions.setPicker(highs, highDetail, false);
        pvOptions.setCyclic(false, false, false);
        // Preselects first column 0 and second column 70, i.e. "1" and "70", showing 1.70.
        pvOptions.setSelectOptions(0, 70);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Joins the two columns into a decimal: options1 = 0 and option2 = 72 give "1.72",
                // parsed as 1.72.
                Float option = Float.parseFloat(highs.get(options1) + "." + highDetail.get(options1).get(option2));
                if (option != person.getHigh()) {
                    high.setText(String.valueOf(option));
                    isHigh = !isHigh;
                    highSet.setText(isHigh ? "保存" : "修改");
                    highSet.setTextColor(isHigh ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        pvOptions.show();
    }

    /**
     * Sends the displayed height through expert/setUserPerson with type "high". Success parses the
     * text back into person and leaves save mode; every failure shows person's stored height again
     * and keeps isHigh true.
     */
    private void saveHigh() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "high").add("value", high.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            high.setText(String.valueOf(person.getHigh()));
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            // Parsing the label text only works because it was produced by
                            // String.valueOf of a Float in choiceHigh.
                            person.setHigh(Float.parseFloat(high.getText().toString()));

                            isHigh = !isHigh;
                            highSet.setText(isHigh ? "保存" : "修改");
                            highSet.setTextColor(isHigh ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                        } else {
                            high.setText(String.valueOf(person.getHigh()));
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        high.setText(String.valueOf(person.getHigh()));
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The outer loop covers 4 and 5, the inner one 0 to 9, and the break stops the 5 row after 3.
     * That gives 4.0 through 4.9 followed by 5.0 through 5.3, fourteen values.
     */
    private ArrayList<String> setVision() {
        ArrayList result = new ArrayList();
        for (int i = 4; i < 6; i++) {
            for (int j = 0; j < 10; j++) {
                if (i == 5 && j > 3) break;
                result.add(String.valueOf(i) + "." + String.valueOf(j));
            }
        }
        return result;
    }

    /**
     * Builds one single-element list for each vision value through the switch. setVision produces
     * only values 4.0 to 5.3, and every one of them has a case, so each inner list ends up with
     * one entry.
     */
    private ArrayList<ArrayList> setVisionOld() {
        ArrayList<ArrayList> visionOld = new ArrayList<>();
        for (int i = 0; i < visions.size(); i++) {
            ArrayList<String> old = new ArrayList<>();
            switch (visions.get(i)) {
                case "4.0":
                    old.add("0.1");
                    break;
                case "4.1":
                    old.add("0.12");
                    break;
                case "4.2":
                    old.add("0.15");
                    break;
                case "4.3":
                    old.add("0.2");
                    break;
                case "4.4":
                    old.add("0.25");
                    break;
                case "4.5":
                    old.add("0.3");
                    break;
                case "4.6":
                    old.add("0.4");
                    break;
                case "4.7":
                    old.add("0.5");
                    break;
                case "4.8":
                    old.add("0.6");
                    break;
                case "4.9":
                    old.add("0.8");
                    break;
                case "5.0":
                    old.add("1.0");
                    break;
                case "5.1":
                    old.add("1.2");
                    break;
                case "5.2":
                    old.add("1.5");
                    break;
                case "5.3":
                    old.add("2.0");
                    break;
            }
            visionOld.add(old);
        }
        return visionOld;
    }

    private void choiceVision() {
        pvOptions = new OptionsPickerView<>(context);
        pvOptions.setTitle("选择视力");
        pvOptions.setPicker(visions, visionOld, true);
        pvOptions.setCyclic(false, false, false);
        // Preselects index 10 of visions, which is "5.0", and the first entry of its paired list.
        pvOptions.setSelectOptions(10, 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Only the first column's value is kept; the second column is shown for reference
                // and ignored when saving.
                Float option = Float.parseFloat(visions.get(options1));
                if (option != person.getVision()) {
                    vision.setText(String.valueOf(option));
                    isVision = !isVision;
                    visionSet.setText(isVision ? "保存" : "修改");
                    visionSet.setTextColor(isVision ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        pvOptions.show();
    }

    /**
     * Sends the displayed vision through expert/setUserPerson with type "vision"; success parses
     * the text into person and leaves save mode, and failures restore person's value while keeping
     * isVision true.
     */
    private void saveVision() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "vision").add("value", vision.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            vision.setText(String.valueOf(person.getVision()));
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setVision(Float.parseFloat(vision.getText().toString()));

                            isVision = !isVision;
                            visionSet.setText(isVision ? "保存" : "修改");
                            visionSet.setTextColor(isVision ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));

                        } else {
                            vision.setText(String.valueOf(person.getVision()));
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        vision.setText(String.valueOf(person.getVision()));
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the email through expert/setUserPerson with type "email"; success updates only person,
     * and failures restore the field from person.
     */
    private void saveEmail() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "email").add("value", email.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            email.setText(person.getEmail());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setEmail(email.getText().toString());

                        } else {
                            email.setText(person.getEmail());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        email.setText(person.getEmail());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the Weixin value through expert/setUserPerson with type "weixin"; as with email, only
     * person changes on success.
     */
    private void saveWeixin() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "weixin").add("value", weixin.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            weixin.setText(person.getWeixin());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setWeixin(weixin.getText().toString());

                        } else {
                            weixin.setText(person.getWeixin());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        weixin.setText(person.getWeixin());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Picker over the three fixed options for the first field, preselecting the stored value's
     * position or index 0 when person has none.
     */
    private void choiceFirst() {
        pvOptions = new OptionsPickerView<>(context);
        pvOptions.setTitle("选择志愿优先类型");
        pvOptions.setPicker(firsts);
        pvOptions.setCyclic(false);
        pvOptions.setSelectOptions(person.getFirst() != null ? firsts.indexOf(person.getFirst()) : 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Only a pick that differs from person shows the new value and arms the label for
                // saveFirst.
                if (!firsts.get(options1).equals(person.getFirst())) {
                    first.setText(firsts.get(options1));
                    isFirst = !isFirst;
                    firstSet.setText(isFirst ? "保存" : "修改");
                    firstSet.setTextColor(isFirst ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        pvOptions.show();
    }

    /**
     * Sends the first-field choice through expert/setUserPerson with type "first"; success commits
     * it to person and leaves save mode, and failures restore the label text while keeping isFirst
     * true.
     */
    private void saveFirst() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "first").add("value", first.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            first.setText(person.getFirst());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setFirst(first.getText().toString());

                            isFirst = !isFirst;
                            firstSet.setText(isFirst ? "保存" : "修改");
                            firstSet.setTextColor(isFirst ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                        } else {
                            first.setText(person.getFirst());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        first.setText(person.getFirst());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Picker over the four fixed options for the end field, preselecting the stored value's
     * position or index 0.
     */
    private void choiceEnd() {
        pvOptions = new OptionsPickerView<>(context);
        pvOptions.setTitle("选择毕业方向");
        pvOptions.setPicker(ends);
        pvOptions.setCyclic(false);
        pvOptions.setSelectOptions(person.getEnd() != null ? ends.indexOf(person.getEnd()) : 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (!ends.get(options1).equals(person.getEnd())) {
                    end.setText(ends.get(options1));
                    isEnd = !isEnd;
                    endSet.setText(isEnd ? "保存" : "修改");
                    endSet.setTextColor(isEnd ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        pvOptions.show();
    }

    /**
     * Sends the end choice through expert/setUserPerson with type "end"; the success and rollback
     * handling matches saveFirst.
     */
    private void saveEnd() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "end").add("value", end.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            end.setText(person.getEnd());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setEnd(end.getText().toString());

                            isEnd = !isEnd;
                            endSet.setText(isEnd ? "保存" : "修改");
                            endSet.setTextColor(isEnd ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                        } else {
                            end.setText(person.getEnd());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        end.setText(person.getEnd());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Picker over the four fixed assistant options, preselecting the stored value's position or
     * index 0 when nothing is stored.
     */
    private void choiceAssistant() {
        pvOptions = new OptionsPickerView<>(context);
        pvOptions.setTitle("选择就业帮助");
        pvOptions.setPicker(assistants);
        pvOptions.setCyclic(false);
        pvOptions.setSelectOptions(person.getAssistant() != null ? assistants.indexOf(person.getAssistant()) : 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                if (!assistants.get(options1).equals(person.getAssistant())) {
                    assistant.setText(assistants.get(options1));
                    isAssistant = !isAssistant;
                    assistantSet.setText(isAssistant ? "保存" : "修改");
                    assistantSet.setTextColor(isAssistant ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        pvOptions.show();
    }

    /**
     * Sends the assistant choice through expert/setUserPerson with type "assistant"; success
     * commits it to person and clears isAssistant, failures keep it set.
     */
    private void saveAssistant() {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "assistant").add("value", assistant.getText().toString());

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            assistant.setText(person.getAssistant());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            person.setAssistant(assistant.getText().toString());

                            isAssistant = !isAssistant;
                            assistantSet.setText(isAssistant ? "保存" : "修改");
                            assistantSet.setTextColor(isAssistant ? getResources().getColor(R.color.red) : getResources().getColor(R.color.colorPrimary));
                        } else {
                            assistant.setText(person.getAssistant());
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        assistant.setText(person.getAssistant());
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks the radio that matches person's area and is also the rollback step for failed area
     * saves; a null area leaves the group as it is.
     */
    private void setAreaRg() {
        // "-1", "0" and "1" select the first three radios; any other value is a province list
        if (person.getArea() != null) {
            if ("-1".equals(person.getArea()) || "0".equals(person.getArea()) || "1".equals(person.getArea())) {
                // The code plus one is the radio index: "-1" selects index 0, "0" index 1 and "1"
                // index 2.
                areaRg.check(areaRadios.get(Integer.parseInt(person.getArea()) + 1).getId());
            } else {
                // Any other non-null value is treated as a province list and checks the last
                // radio.
                areaRg.check(areaRadios.get(areaRadios.size() - 1).getId());
            }
        }
    }

    /**
     * Enables or disables all four radios together; the area label calls it with isArea so they
     * can change only in edit mode.
     */
    private void setAreaRg(boolean isEnable) {
        for (RadioButton radio : areaRadios) {
            radio.setEnabled(isEnable);
        }
    }

    /**
     * On first use it fetches getProvinces, creates one checkbox per province and then calls
     * itself; with the boxes in place that second call takes the sync branch. Later calls only
     * re-sync the checks with person's stored area.
     */
    private void showAreaArea() {
        if (areaArea.size() == 0) {
            Flowable.create(
                    new FlowableOnSubscribe<Response<JSONObject>>() {
                        @Override
                        public void subscribe(@NonNull FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                            Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getProvinces");

                            Response<JSONObject> response = NoHttp.startRequestSync(request);
                            if (response.isSucceed()) {
                                emitter.onNext(response);
                            } else {
                                emitter.tryOnError(response.getException());
                            }
                            emitter.onComplete();
                        }
                    }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Response<JSONObject>, JSONObject>() {
                        @Override
                        public JSONObject apply(@NonNull Response<JSONObject> jsonObjectResponse) throws Exception {
                            return jsonObjectResponse.get();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSONObject>() {
                        @Override
                        public void accept(@NonNull JSONObject jsonObject) throws Exception {
                            if (jsonObject.has("result")) {
                                List<String> provinces = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<ArrayList<String>>() {
                                }.getType());
                                // An empty province list creates nothing and leaves areaArea
                                // empty, so the next call fetches again.
                                if (provinces.size() > 0) {
                                    // Removes the stored User's own province from the list before
                                    // the boxes are built, so it never appears as a choice; remove
                                    // drops only the first equal entry and does nothing if there
                                    // is none.
                                    provinces.remove(ShareUser.getUser(getApplicationContext()).getProvince());

                                    LinearLayout area = findViewById(R.id.person_area_area);
                                    LinearLayout row = new LinearLayout(area.getContext());
                                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    // Lays out five boxes per row. A row is attached after every
                                    // fifth box (i % 5 == 4) and after the last one, so twelve
                                    // provinces give rows of 5, 5 and 2.
                                    for (int i = 0; i < provinces.size(); i++) {
                                        CheckBox c = new CheckBox(area.getContext());
                                        c.setPadding(5, 5, 5, 5);
                                        c.setTextColor(Color.DKGRAY);
                                        c.setButtonDrawable(R.drawable.check_select);
                                        c.setText(provinces.get(i));
                                        // A weight of 1 on each box spreads the boxes evenly
                                        // across the row.
                                        c.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                                        areaArea.add(c);
                                        row.addView(c);
                                        if (i % 5 == 4 || i == provinces.size() - 1) {
                                            area.addView(row);
                                            row = new LinearLayout(area.getContext());
                                            row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        }
                                    }
                                    // The boxes now exist, so this call goes to the sync branch
                                    // and checks them against person's area.
                                    showAreaArea();
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            Toast.makeText(context,throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (person.getArea() != null) {
            for (CheckBox c : areaArea) {
                // Uses a substring test on the stored string, so a box is checked whenever its
                // name appears anywhere in the joined province list.
                c.setChecked(person.getArea().contains(c.getText()));
            }
        }
    }

    /**
     * Joins the checked province names with a full-width comma. Each name gets a leading separator
     * and substring(1) drops the first one, so checking A and B gives "，A，B" and then "A，B"; with
     * nothing checked the result is empty.
     */
    private String getAreaArea() {
        String areas = "";
        for (CheckBox c : areaArea) {
            if (c.isChecked()) areas += "，" + c.getText();
        }
        return areas.length() == 0 ? "" : areas.substring(1);
    }

    /**
     * Sends an area value through expert/setUserPerson with type "area": either a code "-1", "0"
     * or "1", or a list joined by getAreaArea. Success stores the value in person; every failure
     * calls setAreaRg to re-check the stored radio, and when that changes the checked radio the
     * group's listener runs too.
     */
    private void saveArea(final String area) {
        Flowable.create(
                new FlowableOnSubscribe<Response<JSONObject>>() {
                    @Override
                    public void subscribe(FlowableEmitter<Response<JSONObject>> emitter) throws Exception {
                        Request<JSONObject> request = NoHttp.createJsonObjectRequest(
                                getString(R.string.url) + "expert/setUserPerson", RequestMethod.POST);
                        request.add("type", "area").add("value", area);

                        Response<JSONObject> response = NoHttp.startRequestSync(request);
                        if (response.isSucceed()) {
                            emitter.onNext(response);
                        } else {

                            emitter.tryOnError(response.getException());
                        }
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map(new Function<Response<JSONObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
                        return jsonObjectResponse.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject.has("error")) {
                            setAreaRg();
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                            DoError.set(context, jsonObject.getInt("error"));
                        } else if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                            // person is updated only here, so later comparisons in the area
                            // label's handler and the checkbox sync in showAreaArea use the
                            // confirmed value.
                            person.setArea(area);

                        } else {
                            setAreaRg();
                            Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setAreaRg();
                        Toast.makeText(getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
