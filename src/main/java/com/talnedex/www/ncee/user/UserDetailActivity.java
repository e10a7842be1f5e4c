/*
 * Shows the signed-in user's profile, read from ShareUser, and lets the user edit name, school,
 * sex, grade and city, change password, or log out. Each edit sets the on-screen label first, then
 * posts it to a server endpoint under R.string.url in a Flowable that runs the blocking NoHttp
 * call on the io scheduler and handles the JSON reply on the main thread. When the reply has
 * result true, the stored user is read again, updated and written back through ShareUser, and some
 * changes are also posted on RxBus. Name and school are edited in SetItemActivity and come back
 * through onActivityResult; sex, grade and city use an OptionsPickerView. The city list is fetched
 * once in onCreate by getCities, and the city row does nothing until that fetch succeeds.
 */
package com.talnedex.www.ncee.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnedex.www.ncee.R;
import com.talnedex.www.ncee.activity.SetItemActivity;
import com.talnedex.www.ncee.entity.Event;
import com.talnedex.www.ncee.entity.User;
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
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The whole screen is wired in onCreate; all server writes are triggered by view listeners or by
 * onActivityResult, and none are made when the activity starts except the city list fetch.
 */
public class UserDetailActivity extends AppCompatActivity {

	/**
	 * Kept so anonymous listeners can pass the activity to OptionsPickerView and Toast without
	 * writing UserDetailActivity.this each time.
	 */
	private Context context = this;
	private LinearLayout userDetailLlPic;
	private ImageView userDetailPic;
	private LinearLayout userDetailLlName;
	private TextView userDetailName;
	private LinearLayout userDetailLlSex;
	private TextView userDetailSex;
	private LinearLayout userDetailLlSchool;
	private TextView userDetailSchool;
	private LinearLayout userDetailLlGrade;
	private TextView userDetailGrade;
	private LinearLayout userDetailLlCity;
	private TextView userDetailCity;
	private LinearLayout userDetailLlLevel;
	private TextView userDetailLevel;
	private LinearLayout userDetailLlInt;
	private TextView userDetailInt;
	private TextView userDetailTel;
	private Button userDetailChange;
	private Button userDetailLogout;
	
	/**
	 * Local copy of the stored user. Each successful update replaces it with a fresh ShareUser
	 * read before changing one field, so other fields already stored are kept.
	 */
	private User user;
	/**
	 * Request codes for startActivityForResult. onActivityResult also requires the returned
	 * resultCode to equal NAME_INTENT_CODE before it looks at any of them.
	 */
	private static final int NAME_INTENT_CODE = 1000;
	private static final int SCHOOL_INTENT_CODE = 1001;
	private static final int CHANGE_PASSWORD_CODE = 1002;
	/**
	 * Empty until getCities gets a reply; the city row click only opens a picker while this list
	 * has entries.
	 */
	private ArrayList<String> cities = new ArrayList<String>();

	/**
	 * Replaced with a new picker on every sex, grade or city click, so each picker gets its own
	 * list and listener.
	 */
	private OptionsPickerView pvOptions;
	/**
	 * Index 0 means no sex set: it is sent to the server as an empty string and stored on the user
	 * as null.
	 */
	private static final ArrayList<String> SEX = new ArrayList<String>() {
		{
			add("未知");
			add("男");
			add("女");
		}
	};
	/**
	 * A grade is stored and sent as its index plus one, e.g. the second entry gives grade 2.
	 */
	private static final ArrayList<String> GRADE = new ArrayList<String>() {
		{
			add("高一");
			add("高二");
			add("高三");
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		// The code below reads user fields without a null check, so a user must already be stored
		// when this screen opens.
		user = ShareUser.getUser(getApplicationContext());
		// The fetch is asynchronous, so cities is still empty when onCreate returns; the city row
		// starts working once the reply arrives.
		if(cities.size()==0)getCities();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// The default title is blanked so only the centred toolbar_middle text shows.
			actionBar.setTitle("");
		}
		TextView middleText = findViewById(R.id.toolbar_middle);
		middleText.setText("用户信息");
		middleText.setVisibility(View.VISIBLE);

		userDetailLlPic = findViewById(R.id.user_detail_ll_pic);
		userDetailLlPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		userDetailPic= findViewById(R.id.user_detail_pic);

		if(user.getPicUrl()!=null){
			// The picture is loaded from filesDir/down/<picUrl>.jpg; if that file can't be read,
			// createFromPath gives null and the image view is left empty.
			userDetailPic.setImageDrawable(Drawable.createFromPath(getApplicationContext().getFilesDir() + "/down/" + user.getPicUrl() + ".jpg"));
		}

		userDetailLlName = findViewById(R.id.user_detail_ll_name);
		userDetailLlName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SetItemActivity returns the typed text in the "item" extra, which
				// onActivityResult applies to the field chosen by the request code.
				Intent intent = new Intent(getApplication(), SetItemActivity.class);
				intent.putExtra("title", "昵称");
				intent.putExtra("hint", "请使用真是姓名");
				startActivityForResult(intent, NAME_INTENT_CODE);
			}
		});
		userDetailName= findViewById(R.id.user_detail_name);
		if(user.getName()!=null){
			userDetailName.setText(user.getName());
		}

		userDetailLlSex = findViewById(R.id.user_detail_ll_sex);
		userDetailLlSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pvOptions = new OptionsPickerView(context);
				pvOptions.setTitle("选择性别");
				pvOptions.setPicker(SEX);
				pvOptions.setCyclic(false);
				pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						// The label changes at once and stays changed even if the request below
						// fails.
						userDetailSex.setText(SEX.get(options1));
						Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
							@Override
							public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
								Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateSex", RequestMethod.POST);
								// The value is taken back from the label: position 0 in SEX sends
								// an empty string, any other choice sends the label text itself.
								request.add("sex", SEX.indexOf(userDetailSex.getText().toString())==0?"":userDetailSex.getText().toString());
								// A blocking call; it is safe here only because subscribeOn moves
								// this subscribe body to the io scheduler.
								Response<JSONObject> response = NoHttp.startRequestSync(request);
								if (response.isSucceed()) {
									e.onNext(response);
								} else {
									// After tryOnError the onComplete call below has no effect,
									// since the stream has already ended.
									e.tryOnError(response.getException());
								}
								e.onComplete();
							}
						}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
								.map(new Function<Response<JSONObject>, JSONObject>() {
									@Override
									public JSONObject apply(Response<JSONObject> jsonObjectResponse) throws Exception {
										// get() yields the parsed JSON body that the main-thread
										// consumer checks.
										return jsonObjectResponse.get();
									}
								})
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Consumer<JSONObject>() {
									@Override
									public void accept(JSONObject jsonObject) throws Exception {
										// An "error" code is passed to DoError, and "result" is
										// still checked on its own, so a reply can carry both.
										if (jsonObject.has("error")) {
											DoError.set(UserDetailActivity.this, jsonObject.getInt("error"));
										}
										if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
											// Read the stored user again so the write below
											// changes only sex and keeps every other stored field.
											user = ShareUser.getUser(getApplicationContext());
											user.setSex(SEX.indexOf(userDetailSex.getText().toString())==0?null:userDetailSex.getText().toString());
											ShareUser.setUser(getApplicationContext(),user);
										}
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
									}
								});
					}
				});
				// 弹出选择器
				pvOptions.show();
			}
		});
		userDetailSex= findViewById(R.id.user_detail_sex);
		// With no stored sex the label shows SEX[0], so the picker flow can map it back to the
		// empty value.
		userDetailSex.setText(user.getSex()==null?SEX.get(0):user.getSex());

		userDetailLlSchool = findViewById(R.id.user_detail_ll_school);
		userDetailLlSchool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), SetItemActivity.class);
				intent.putExtra("title", "在读学校名称");
				intent.putExtra("hint", "请填写真实学校名称");
				startActivityForResult(intent, SCHOOL_INTENT_CODE);
			}
		});
		userDetailSchool= findViewById(R.id.user_detail_school);
		if(user.getSchool()!=null){
			userDetailSchool.setText(user.getSchool());
		}

		userDetailLlGrade = findViewById(R.id.user_detail_ll_grade);
		userDetailLlGrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pvOptions = new OptionsPickerView(context);
				pvOptions.setTitle("选择年级");
				pvOptions.setPicker(GRADE);
				pvOptions.setCyclic(false);
				// The picker always opens on index 2, the third grade, whatever grade is stored.
				pvOptions.setSelectOptions(2);
				pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2, int options3) {
						userDetailGrade.setText(GRADE.get(options1));

						Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
							@Override
							public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
								Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateGrade", RequestMethod.POST);
								// Grade is sent as its 1-based number, e.g. the first entry sends
								// 1.
								request.add("grade", GRADE.indexOf(userDetailGrade.getText().toString())+1);
								Response<JSONObject> response = NoHttp.startRequestSync(request);
								if (response.isSucceed()) {
									e.onNext(response);
								} else {
									e.tryOnError(response.getException());
								}
								e.onComplete();
							}
						}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
											DoError.set(UserDetailActivity.this, jsonObject.getInt("error"));
										}
										if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
											user = ShareUser.getUser(getApplicationContext());
											user.setGrade(GRADE.indexOf(userDetailGrade.getText().toString())+1);
											ShareUser.setUser(getApplicationContext(),user);
											// The new grade number is posted as a "restTime" event
											// so RxBus subscribers can react to the change.
											RxBus.getDefault().post(new Event("restTime",GRADE.indexOf(userDetailGrade.getText().toString())+1));
										}
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
									}
								});



					}
				});
				// 弹出选择器
				pvOptions.show();
			}
		});
		userDetailGrade= findViewById(R.id.user_detail_grade);
		// getGrade is 1-based here, so a stored grade of 1 shows GRADE.get(0); values outside 1..3
		// make get throw.
		userDetailGrade.setText(GRADE.get(user.getGrade()-1));

		userDetailLlCity = findViewById(R.id.user_detail_ll_city);
		userDetailLlCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the city list has not loaded, or its fetch failed, the click is ignored
				// with no message.
				if(cities.size()>0){
					pvOptions = new OptionsPickerView(context);
					pvOptions.setTitle("选择城市");
					pvOptions.setPicker(cities);
					pvOptions.setCyclic(false);
					// With no stored city the picker opens on index 5; otherwise it opens on the
					// position indexOf finds for the stored city.
					pvOptions.setSelectOptions(user.getCity()==null?5:cities.indexOf(user.getCity()));
					pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
						@Override
						public void onOptionsSelect(int options1, int option2, int options3) {
							userDetailCity.setText(cities.get(options1));
							Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
								@Override
								public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
									Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateCity", RequestMethod.POST);
									// The city is sent exactly as shown, which is the list entry
									// the user picked.
									request.add("city", userDetailCity.getText().toString());
									Response<JSONObject> response = NoHttp.startRequestSync(request);
									if (response.isSucceed()) {
										e.onNext(response);
									} else {
										e.tryOnError(response.getException());
									}
									e.onComplete();
								}
							}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
												DoError.set(UserDetailActivity.this, jsonObject.getInt("error"));
											}
											if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
												user = ShareUser.getUser(getApplicationContext());
												user.setCity(userDetailCity.getText().toString());
												ShareUser.setUser(getApplicationContext(),user);
											}
										}
									}, new Consumer<Throwable>() {
										@Override
										public void accept(Throwable throwable) throws Exception {
										}
									});

						}
					});
					// 弹出选择器
					pvOptions.show();
				}
			}
		});
		userDetailCity= findViewById(R.id.user_detail_city);
		if(user.getCity()!=null){
			userDetailCity.setText(user.getCity());
		}

		userDetailLlLevel = findViewById(R.id.user_detail_ll_level);
		userDetailLlLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		userDetailLevel= findViewById(R.id.user_detail_level);
		// Level and points are display only; their rows have empty click listeners.
		userDetailLevel.setText(String.valueOf(user.getVipLevel()));

		userDetailLlInt = findViewById(R.id.user_detail_ll_int);
		userDetailLlInt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		userDetailInt= findViewById(R.id.user_detail_int);
		userDetailInt.setText(String.valueOf(user.getVipInt()));

		userDetailTel= findViewById(R.id.user_detail_tel);
		userDetailTel.setText(user.getTel());
		userDetailTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone number can't be edited here; a tap only shows a toast saying it is the
				// number used to register.
				Toast.makeText(context, "注册时使用的电话号码", Toast.LENGTH_SHORT).show();
			}
		});

		userDetailChange= findViewById(R.id.user_detail_change);
		userDetailChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserDetailActivity.this, UserChangePasswordActivity.class);
				// The password screen's reply is read in onActivityResult under
				// CHANGE_PASSWORD_CODE and can trigger a logout.
				startActivityForResult(intent, CHANGE_PASSWORD_CODE);
			}
		});
		userDetailLogout= findViewById(R.id.user_detail_logout);
		userDetailLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logout request sends no parameters. Any parsed reply counts as success,
				// while a failed request reaches the empty error consumer and the screen stays
				// open.
				Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
					@Override
					public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
						Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/logout", RequestMethod.POST);
						Response<JSONObject> response = NoHttp.startRequestSync(request);
						if (response.isSucceed()) {
							e.onNext(response);
						} else {
							e.tryOnError(response.getException());
						}
						e.onComplete();
					}
				}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
								// Clear the stored user, post a "change" event for RxBus
								// subscribers, then close this screen.
								ShareUser.setUser(getApplicationContext(),null);
								RxBus.getDefault().post(new Event("change",1));
								finish();
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
							}
						});


			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The toolbar up arrow closes the screen instead of going to a parent activity.
			case android.R.id.home:
				this.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// All whitespace is removed, not just the ends, e.g. " Li Ming " becomes "LiMing";
			// text that is only spaces becomes empty and is ignored below.
			final String item = data.getStringExtra("item").replaceAll("\\s*", "");
			// Both conditions must hold for any field to change: the returned resultCode must be
			// NAME_INTENT_CODE (1000), and the cleaned text must not be empty. The requestCode
			// then picks the field.
			if (NAME_INTENT_CODE == resultCode && !"".equals(item)){
				switch (requestCode) {
					case NAME_INTENT_CODE:
						userDetailName.setText(item);
						Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
							@Override
							public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
								Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateName", RequestMethod.POST);
								// The name sent is read back from the label just set, so it is the
								// whitespace-free text.
								request.add("name", userDetailName.getText().toString());
								Response<JSONObject> response = NoHttp.startRequestSync(request);
								if (response.isSucceed()) {
									e.onNext(response);
								} else {
									e.tryOnError(response.getException());
								}
								e.onComplete();
							}
						}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
											DoError.set(UserDetailActivity.this, jsonObject.getInt("error"));
										}
										if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
											user = ShareUser.getUser(getApplicationContext());
											user.setName(userDetailName.getText().toString());
											ShareUser.setUser(getApplicationContext(),user);
											// The new name is posted as a "name" event so RxBus
											// subscribers can show it.
											RxBus.getDefault().post(new Event("name",userDetailName.getText().toString()));
										}
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
										// Unlike the picker flows, a failed name or school request
										// shows the net_error toast, but the label keeps the new
										// text.
										Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
									}
								});
						break;
					case SCHOOL_INTENT_CODE:
						// School follows the same steps as name: set the label, post it, and store
						// it on result true.
						userDetailSchool.setText(item);
						Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
							@Override
							public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
								Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "user/updateSchool", RequestMethod.POST);
								request.add("school", userDetailSchool.getText().toString());
								Response<JSONObject> response = NoHttp.startRequestSync(request);
								if (response.isSucceed()) {
									e.onNext(response);
								} else {
									e.tryOnError(response.getException());
								}
								e.onComplete();
							}
						}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
											DoError.set(UserDetailActivity.this, jsonObject.getInt("error"));
										}
										if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
											user = ShareUser.getUser(getApplicationContext());
											user.setSchool(userDetailSchool.getText().toString());
											ShareUser.setUser(getApplicationContext(),user);
										}
									}
								}, new Consumer<Throwable>() {
									@Override
									public void accept(Throwable throwable) throws Exception {
										Toast.makeText(context, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
									}
								});
						break;
					case CHANGE_PASSWORD_CODE:
						// parseBoolean is true only for "true" in any letter case; performClick
						// then runs the same logout request as the button.
						if (Boolean.parseBoolean(item)){
							userDetailLogout.performClick();
						}
						break;
				}
			}
		}
		// super is called after the handling above, for every result whether or not it was used
		// here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the city list once for the city picker. On success it replaces cities with the parsed
	 * list; on failure it empties it.
	 */
	private void getCities() {
		Flowable.create(new FlowableOnSubscribe<Response<JSONObject>>() {
			@Override
			public void subscribe(FlowableEmitter<Response<JSONObject>> e) throws Exception {
				// No method is passed, so the request uses the library's default method, and no
				// parameters are added.
				Request<JSONObject> request = NoHttp.createJsonObjectRequest(getString(R.string.url) + "getCities");
				Response<JSONObject> response = NoHttp.startRequestSync(request);
				if (response.isSucceed()) {
					e.onNext(response);
				} else {
					e.tryOnError(response.getException());
				}
				e.onComplete();
			}
		}, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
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
						if (jsonObject.has("result")) {
							// "result" must be a JSON string array. Assigning a new list, not
							// filling the old one, is fine because each picker reads cities when
							// it is opened.
							cities = new Gson().fromJson(jsonObject.getString("result"), new TypeToken<List<String>>() {}.getType());
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						// An empty list keeps the city row inactive; nothing retries the fetch
						// while this activity is open.
						cities.clear();
					}
				});
	}
}
