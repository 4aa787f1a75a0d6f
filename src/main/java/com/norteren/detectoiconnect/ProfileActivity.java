/*
 * Shows the user's latest weight, body-composition values, progress toward a goal weight and a BMI
 * dial, and lets the user share a screenshot of chosen sections. Each onResume and each
 * sync-complete broadcast starts LoadProfileDataTask: onPreExecute reads preferences,
 * doInBackground fills the shared float fields from WeightDatabase, and onPostExecute draws them.
 * A share icon tap records selectedShareTarget and opens a popup whose six checkboxes match
 * profileContainer children 1 to 6. The share button hides the unchecked sections, captures the
 * scroll content and starts a share intent, then hideSharePopup restores the layout. The receiver
 * registered in onResume is unregistered in onPause.
 */
package com.norteren.detectoiconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.norteren.detectoiconnect.data.WeightDatabase;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileActivity extends ServiceBoundActivity implements View.OnClickListener {

	/**
	 * The chosen constant decides which package-name fragment shareProfile passes to
	 * MyApplication.createShareIntent.
	 */
	private enum ShareTarget {
		SHARE_FACEBOOK, SHARE_TWITTER, SHARE_MAIL
	}

	private RelativeLayout sharePopup;
	private LinearLayout shareOptionsContainer, shareLayout;
	private Button shareButton;
	private ImageButton twitterButton, facebookButton, mailButton;
	private ScrollView profileScroll;
	private ImageView profilePicView, goalView, weightDiffArrow;
	private TextView currentWeightText, bodyFatText, bodyWaterText,
			boneMassText, muscleMassText, caloriesText, weightDiffText,
			dateText, goalText;
	private LinearLayout profileContainer, currentWeightBar, weightRow,
			bodyFatRow, bodyWaterRow, boneMassRow, muscleMassRow, caloriesRow;

	private SharedPreferences userPrefs;
	private WeightDatabase dbHelper;

	/**
	 * These values are written by LoadProfileDataTask on its background thread and read in its
	 * onPostExecute; 0 means "no value" and is shown as "--".
	 */
	private float currentWeight = 0f;
	private float userHeight = 0f;
	private float bmi = 0f;
	private float goalWeight = 0f;
	private float bodyFat = 0f;
	private float bodyWater = 0f;
	private float boneMass = 0f;
	private float muscle = 0f;
	private float calories = 0f;
	/**
	 * Index into R.array.unit_weight, refreshed from "unit_weight" in onPreExecute before any
	 * weight is formatted.
	 */
	private int weightUnit = 1;
	/**
	 * Set once in bindViews and used as the width of the shared screenshot.
	 */
	private int screenWidth;

	private LoadProfileDataTask profileDataTask;
	/**
	 * Null means no share icon has been tapped since the popup was last closed; hideSharePopup
	 * resets it.
	 */
	private ShareTarget selectedShareTarget = null;

	/**
	 * Created once per activity so the same instance can be registered in onResume and
	 * unregistered in onPause.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.norteren.detectoiconnect.ACTION_SYNC_COMPLETE".equals(intent.getAction())) {
				Toast.makeText(ProfileActivity.this, "Scale has synced to device", Toast.LENGTH_SHORT).show();
				// The new task replaces profileDataTask so that onPause cancels the most recent
				// load.
				profileDataTask = new LoadProfileDataTask();
				profileDataTask.execute();
			}
		}
	};

	/**
	 * Must run after setContentView, since every lookup here goes through the inflated layout.
	 */
	private void bindViews() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		profilePicView = (ImageView) findViewById(R.id.imageView_profile_pic);
		sharePopup = (RelativeLayout) findViewById(R.id.relativeLayout_profile_share_popup);
		shareOptionsContainer = (LinearLayout) findViewById(R.id.linearLayout_profile_share_container);
		shareButton = (Button) findViewById(R.id.button_profile_share);
		shareLayout = (LinearLayout) findViewById(R.id.linearLayout_profile_share);
		facebookButton = (ImageButton) findViewById(R.id.imageButton_profile_share_facebook);
		twitterButton = (ImageButton) findViewById(R.id.imageButton_profile_share_twitter);
		mailButton = (ImageButton) findViewById(R.id.imageButton_profile_share_mail);
		currentWeightBar = (LinearLayout) findViewById(R.id.linearLayout_profile_current_weight);
		profileScroll = (ScrollView) findViewById(R.id.scrollView_profile_container);
		profileContainer = (LinearLayout) findViewById(R.id.linearLayout_profile_container);
		weightRow = (LinearLayout) findViewById(R.id.linearLayout_profile_weight);
		bodyFatRow = (LinearLayout) findViewById(R.id.linearLayout_profile_body_fat);
		bodyWaterRow = (LinearLayout) findViewById(R.id.linearLayout_profile_body_water);
		boneMassRow = (LinearLayout) findViewById(R.id.linearLayout_profile_bone_mass);
		muscleMassRow = (LinearLayout) findViewById(R.id.linearLayout_profile_muscle_mass);
		caloriesRow = (LinearLayout) findViewById(R.id.linearLayout_profile_calories);
		dateText = (TextView) findViewById(R.id.textView_profile_current_weight_date);
		goalText = (TextView) findViewById(R.id.textView_profile_goal);
		weightDiffText = (TextView) findViewById(R.id.textView_profile_current_weight_diff);
		currentWeightText = (TextView) findViewById(R.id.textView_profile_current_weight);
		bodyFatText = (TextView) findViewById(R.id.textView_profile_current_body_fat);
		bodyWaterText = (TextView) findViewById(R.id.textView_profile_current_body_water);
		boneMassText = (TextView) findViewById(R.id.textView_profile_current_bone_mass);
		muscleMassText = (TextView) findViewById(R.id.textView_profile_current_muscle_mass);
		caloriesText = (TextView) findViewById(R.id.textView_profile_recommended_calories);
		// Underlining marks the composition values as tappable; their rows open MainActivity.
		bodyFatText.setPaintFlags(bodyFatText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		bodyWaterText.setPaintFlags(bodyWaterText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		boneMassText.setPaintFlags(boneMassText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		muscleMassText.setPaintFlags(muscleMassText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		caloriesText.setPaintFlags(caloriesText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		weightDiffArrow = (ImageView) findViewById(R.id.imageView_profile_current_weight_diff);
		goalView = (ImageView) findViewById(R.id.imageView_profile_goal);
		shareButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		mailButton.setOnClickListener(this);
		weightRow.setOnClickListener(this);
		bodyFatRow.setOnClickListener(this);
		bodyWaterRow.setOnClickListener(this);
		boneMassRow.setOnClickListener(this);
		muscleMassRow.setOnClickListener(this);
		caloriesRow.setOnClickListener(this);
		findViewById(R.id.imageButton_topbar_setting).setOnClickListener(this);
		profilePicView.setOnClickListener(this);
		// Any touch on the popup's backdrop closes it and consumes the event, so the touch does
		// not reach the views beneath.
		sharePopup.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSharePopup();
				return true;
			}
		});
	}

	/**
	 * Undoes what shareProfile and the share icons change: the popup, hidden sections, hidden
	 * share row and selected icon state.
	 */
	private void hideSharePopup() {
		sharePopup.setVisibility(View.GONE);
		// Children 1 to 6 are the sections tied to checkboxes 0 to 5; child 0 is skipped and is
		// never hidden by shareProfile.
		for (int i = 0; i < 6; i++) {
			profileContainer.getChildAt(i + 1).setVisibility(View.VISIBLE);
		}
		shareLayout.setVisibility(View.VISIBLE);
		clearShareSelection();
		selectedShareTarget = null;
	}

	private void clearShareSelection() {
		facebookButton.setSelected(false);
		mailButton.setSelected(false);
		twitterButton.setSelected(false);
	}

	/**
	 * x and y are the tapped icon's screen position; the popup's pointer icon is placed at that
	 * point plus fixed dp offsets.
	 */
	private void showSharePopup(int x, int y) {
		sharePopup.setVisibility(View.VISIBLE);
		ImageView popupIcon = (ImageView) sharePopup.findViewById(R.id.imageView_profile_share_popup);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(x + MyApplication.dpToPx(9), y + MyApplication.dpToPx(25), 0, 0);
		popupIcon.setLayoutParams(params);
		String deviceName = getSharedPreferences("preference_device", Context.MODE_PRIVATE)
				.getString("device_name", "");
		// Preselect the sections to share depending on the scale model
		int i = 0;
		// The "302" test runs first, so a name containing both "302" and "303" takes the 302
		// branch. Examples: a name with "303" only checks all six boxes; a name with neither,
		// including the empty default, checks only box 0.
		if (!deviceName.contains("302")) {
			if (deviceName.contains("303")) {
				for (i = 0; i < 6; i++) {
					((CheckBox) shareOptionsContainer.getChildAt(i)).setChecked(true);
				}
			} else {
				((CheckBox) shareOptionsContainer.getChildAt(0)).setChecked(true);
				for (i = 1; i < 6; i++) {
					((CheckBox) shareOptionsContainer.getChildAt(i)).setChecked(false);
				}
			}
			// Returning here skips the 302 branch below, which checks boxes 0 and 5 and clears 1
			// to 4.
			return;
		}
		((CheckBox) shareOptionsContainer.getChildAt(0)).setChecked(true);
		((CheckBox) shareOptionsContainer.getChildAt(5)).setChecked(true);
		for (i = 1; i < 5; i++) {
			((CheckBox) shareOptionsContainer.getChildAt(i)).setChecked(false);
		}
	}

	private static int locationPermissionRequestCode = 201911;

	/**
	 * On API 23 and up, asks only for fine location, and only when neither fine nor coarse
	 * location is granted; below API 23 it does nothing.
	 */
	public void checkBluetooth() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Rows and top-bar buttons only choose an intent and start it after the switch; share
		// icons and the share button act at once and leave intent null.
		switch (v.getId()) {
			// The six metric rows open MainActivity with intent_type 0 to 5 in the same order as
			// the rows.
			case R.id.linearLayout_profile_weight:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 0);
				break;
			case R.id.linearLayout_profile_body_fat:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 1);
				break;
			case R.id.linearLayout_profile_body_water:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 2);
				break;
			case R.id.linearLayout_profile_bone_mass:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 3);
				break;
			case R.id.linearLayout_profile_muscle_mass:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 4);
				break;
			case R.id.linearLayout_profile_calories:
				intent = new Intent(this, MainActivity.class);
				intent.putExtra("intent_type", 5);
				break;
			case R.id.imageButton_profile_share_facebook:
			case R.id.imageButton_profile_share_twitter:
			case R.id.imageButton_profile_share_mail:
				// Twitter always takes over; mail and facebook only apply when nothing is selected yet
				if (v.getId() == R.id.imageButton_profile_share_twitter) {
					selectedShareTarget = ShareTarget.SHARE_TWITTER;
				}
				if (v.getId() == R.id.imageButton_profile_share_mail && selectedShareTarget == null) {
					selectedShareTarget = ShareTarget.SHARE_MAIL;
				}
				if (selectedShareTarget == null) {
					selectedShareTarget = ShareTarget.SHARE_FACEBOOK;
				}
				// Scrolling to the top happens before the icon's screen position is read, so the
				// popup is placed from the position after the scroll.
				profileScroll.scrollTo(0, 0);
				v.setSelected(true);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				showSharePopup(location[0], location[1]);
				break;
			case R.id.imageButton_topbar_setting:
				intent = new Intent(this, SettingActivity.class);
				break;
			case R.id.imageView_profile_pic:
				intent = new Intent(this, AccountActivity.class);
				break;
			// Reached from the button inside the popup, so a share target has normally been chosen
			// by a share icon tap first.
			case R.id.button_profile_share:
				shareProfile();
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// userPrefs must be set before onResume, since LoadProfileDataTask.onPreExecute and
		// LoadProfilePhotoTask read it.
		userPrefs = getSharedPreferences("preference_user", Context.MODE_PRIVATE);
		dbHelper = new WeightDatabase(this);
		setContentView(R.layout.activity_profile);
		bindViews();
		checkBluetooth();
	}

	@Override
	protected void onPause() {
		// Cancelling lets onPostExecute skip drawing after the activity has left the foreground.
		if (profileDataTask != null) {
			profileDataTask.cancel(true);
		}
		// Pairs with registerReceiver in onResume; both must stay in these two callbacks or the
		// receiver is unregistered without being registered.
		unregisterReceiver(syncReceiver);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// After a denial checkBluetooth asks again only while the system would still show the
		// request: once the user chose not to be asked again, the denial stands.
		if (requestCode == locationPermissionRequestCode && grantResults.length > 0
				&& grantResults[0] != PackageManager.PERMISSION_GRANTED
				&& shouldShowRequestPermissionRationale(permissions[0])) {
			checkBluetooth();
		}
	}

	@Override
	protected void onResume() {
		// A fresh task is needed each time, because an AsyncTask instance can be executed only
		// once.
		profileDataTask = new LoadProfileDataTask();
		profileDataTask.execute();
		registerReceiver(syncReceiver, ConnectService.syncCompleteFilter());
		// The photo task is not stored, so onPause does not cancel it.
		new LoadProfilePhotoTask().execute();
		super.onResume();
	}

	/**
	 * Call order matters: onPreExecute loads unit, height and goal on the UI thread,
	 * doInBackground reads the database, onPostExecute uses both.
	 */
	private class LoadProfileDataTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Cursor userWeightValues, bodyInfoCursor;
			Calendar calendar = Calendar.getInstance(Locale.US);
			dbHelper.open();
			dbHelper.createTablesIfNeeded();
			// The weight comes from getLatestBody, while the composition values below come from a
			// separate query for the latest entry before now.
			userWeightValues = dbHelper.getLatestBody();
			if (userWeightValues.moveToFirst()) {
				currentWeight = userWeightValues.getFloat(userWeightValues
						.getColumnIndex("weight"));
			} else {
				// With no stored measurement the weight falls back to the "user_weight"
				// preference, which defaults to 0 and then shows as "--".
				currentWeight = userPrefs.getFloat("user_weight", 0f);
			}
			userWeightValues.close();
			bodyInfoCursor = dbHelper
					.getLatestBefore(calendar.getTimeInMillis());
			if (bodyInfoCursor.moveToFirst()) {
				bodyFat = bodyInfoCursor
						.getFloat(bodyInfoCursor.getColumnIndex("fatmass"));
				bodyWater = bodyInfoCursor.getFloat(bodyInfoCursor
						.getColumnIndex("bodywater"));
				boneMass = bodyInfoCursor
						.getFloat(bodyInfoCursor.getColumnIndex("bonemass"));
				muscle = bodyInfoCursor
						.getFloat(bodyInfoCursor.getColumnIndex("muscle"));
				calories = bodyInfoCursor
						.getFloat(bodyInfoCursor.getColumnIndex("calories"));
			} else {
				// Clearing the fields keeps values from an earlier run from being shown when no
				// entry exists.
				bodyFat = 0f;
				bodyWater = 0f;
				boneMass = 0f;
				muscle = 0f;
				calories = 0f;
			}
			// bmi drives the dial and the digit images. It depends on userHeight, which
			// onPreExecute loads before this runs.
			bmi = MyApplication.weightToBmi(userHeight, currentWeight);
			bodyInfoCursor.close();
			dbHelper.close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Stops a task cancelled in onPause from touching views.
			if (isCancelled()) {
				return;
			}
			Calendar calendar = Calendar.getInstance(Locale.US);
			// Shows the current date, not the date of the measurement.
			dateText.setText("Date : "
					+ MyApplication.dateFormatDayMonthYear.format(calendar.getTime()));
			if (currentWeight == 0f) {
				currentWeightText.setText("--");
			} else {
				currentWeightText.setText(MyApplication.formatWeight(currentWeight, 0, weightUnit));
			}
			bodyFatText.setText(""
					+ ((bodyFat == 0f) ? "--" : bodyFat));
			bodyWaterText.setText(""
					+ ((bodyWater == 0f) ? "--" : bodyWater));
			boneMassText.setText(""
					+ ((boneMass == 0f) ? "--" : boneMass));
			muscleMassText.setText(""
					+ ((muscle == 0f) ? "--" : muscle));
			caloriesText.setText(""
					+ ((calories == 0f) ? "--" : calories));
			// Positive means the goal is above the current weight (up arrow, "+"); negative gives
			// the down arrow and "-"; equal hides the arrow.
			float weightDifference = goalWeight - currentWeight;
			weightDiffArrow.setVisibility(View.VISIBLE);
			if (weightDifference == 0f) {
				weightDiffArrow.setVisibility(View.INVISIBLE);
				weightDiffText.setText("--");
			} else if (weightDifference > 0f) {
				weightDiffArrow.setImageResource(R.drawable.profile_index_arrow_up);
				weightDiffText.setText("+"
						+ MyApplication.formatWeight(weightDifference, 0, weightUnit));
			} else {
				weightDiffArrow.setImageResource(R.drawable.profile_index_arrow_down);
				weightDiffText.setText("-"
						+ MyApplication.formatWeight(weightDifference, 0, weightUnit));
			}
			// Both over and under the goal count as distance. Example: goal 70 and weight 77 give
			// difference -7 and (70 - 7) / 70 * 100 = 90%, as does weight 63.
			float goalPercentage = ((goalWeight - Math
					.abs(weightDifference)) / goalWeight) * 100f;
			// Without a goal (stored 0) there is no percent, shown as "--%".
			goalText.setText((goalWeight == 0f) ? "--%" : MyApplication.oneDecimalFormat
					.format(goalPercentage)
					+ "%");
			// Five 20-point bands pick images 0 to 4; 100% or more, the exact goal, picks image 5.
			if (goalPercentage < 20) {
				goalView.setImageResource(R.drawable.profile_goal_percentage0);
			} else if (goalPercentage < 40) {
				goalView.setImageResource(R.drawable.profile_goal_percentage1);
			} else if (goalPercentage < 60) {
				goalView.setImageResource(R.drawable.profile_goal_percentage2);
			} else if (goalPercentage < 80) {
				goalView.setImageResource(R.drawable.profile_goal_percentage3);
			} else if (goalPercentage < 100) {
				goalView.setImageResource(R.drawable.profile_goal_percentage4);
			} else {
				goalView.setImageResource(R.drawable.profile_goal_percentage5);
			}
			int goalLength = 200;
			// Maps the percentage onto a 200 dp bar. Example: 90% gives round(90 * 200 / 100) =
			// 180 dp.
			int goalPercentageNew = Math.round(goalPercentage * goalLength / 100.0f);
			RelativeLayout.LayoutParams params;
			// Below 50 dp the bar keeps a 50 dp minimum width.
			if (goalPercentageNew < 50) {
				params = new RelativeLayout.LayoutParams(
						MyApplication.dpToPx(50),
						LayoutParams.WRAP_CONTENT);
			} else {
				params = new RelativeLayout.LayoutParams(
						MyApplication.dpToPx(goalPercentageNew),
						LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			currentWeightBar.setLayoutParams(params);
			// Past 160 dp the bar's label gets right padding of the excess. Example: 180 dp gives
			// 20 dp padding.
			if (goalPercentageNew > 160) {
				currentWeightBar
						.findViewById(R.id.textView_profile_current_weight_bar)
						.setPadding(
								0,
								0,
								MyApplication
										.dpToPx(goalPercentageNew - 160), MyApplication.dpToPx(3));
			}
			// The "00.0" pattern always gives two integer digits. Example: BMI 22.46 becomes
			// "22.5", so characters 0, 1 and 3 pick images for 2, 2 and 5; index 2 is the decimal
			// separator and is skipped.
			String bmiString = new DecimalFormat("00.0")
					.format(bmi);
			((ImageView) findViewById(R.id.imageView_profile_weight_number1))
					.setImageResource(getResources().getIdentifier(
							"profile_dsshboar_no" + bmiString.charAt(0),
							"drawable", getPackageName()));
			((ImageView) findViewById(R.id.imageView_profile_weight_number2))
					.setImageResource(getResources().getIdentifier(
							"profile_dsshboar_no" + bmiString.charAt(1),
							"drawable", getPackageName()));
			((ImageView) findViewById(R.id.imageView_profile_weight_number3))
					.setImageResource(getResources().getIdentifier(
							"profile_dsshboar_no" + bmiString.charAt(3),
							"drawable", getPackageName()));
			ImageView pointerIcon = (ImageView) findViewById(R.id.imageView_profile_weight_pointer);
			// Map the value 15..35 onto a -90..90 degree pointer angle
			float rotationAngle = (bmi - 15.0f) / 20.0f * 180 - 90.0f;
			// Clamping keeps the pointer on the dial. Example: BMI 25 gives 0 degrees, BMI 40
			// gives 135 clamped to 90, and BMI 0 gives -90.
			if (rotationAngle > 90) {
				rotationAngle = 90;
			} else if (rotationAngle < -90) {
				rotationAngle = -90;
			}
			// Starts from the -90 rest position each time; the pivot sits at the horizontal
			// centre, 87% down the pointer image.
			RotateAnimation rotateAnim = new RotateAnimation(-90, rotationAngle,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.87f);
			rotateAnim.setDuration(1500);
			rotateAnim.setRepeatCount(0);
			// Fill-after keeps the pointer at its final angle once the 1.5 second animation ends.
			rotateAnim.setFillAfter(true);
			pointerIcon.setAnimation(rotateAnim);
			rotateAnim.startNow();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((TextView) findViewById(R.id.textView_profile_name))
					.setText(userPrefs.getString("user_name_first", "") + " "
							+ userPrefs.getString("user_name_last", ""));
			// The default 1 is used when no unit has been saved.
			weightUnit = userPrefs.getInt("unit_weight", 1);
			((TextView) findViewById(R.id.textView_profile_current_weight_unit))
					.setText(getResources().getStringArray(R.array.unit_weight)[weightUnit]);
			((TextView) findViewById(R.id.textView_profile_current_weight_diff_unit))
					.setText(getResources().getStringArray(R.array.unit_weight)[weightUnit]);
			// Height and goal must be read here, before doInBackground, which uses userHeight for
			// bmi; goalWeight is read in onPostExecute.
			userHeight = userPrefs.getFloat("user_height", 0f);
			goalWeight = userPrefs.getFloat("user_goal", 0f);
		}
	}

	/**
	 * Order matters: sections are hidden before the capture so the image holds only the checked
	 * ones, and hideSharePopup restores them afterwards, also when no share app is found.
	 */
	private void shareProfile() {
		File screenshotFile;
		Intent shareIntent = null;
		// Checkbox i controls profileContainer child i + 1, the same pairing hideSharePopup
		// restores.
		for (int i = 0; i < 6; i++) {
			CheckBox shareCheckBox = (CheckBox) shareOptionsContainer
					.getChildAt(i);
			if (!shareCheckBox.isChecked()) {
				profileContainer.getChildAt(i + 1).setVisibility(View.GONE);
			}
		}
		// Keeps the share row itself out of the screenshot.
		shareLayout.setVisibility(View.GONE);
		// Captures the scroll view's content, not just its visible part, at screen width.
		Bitmap captureBitmap = MyApplication.captureViewBitmap(
				profileScroll.getChildAt(0), screenWidth);
		screenshotFile = MyApplication.saveBitmapToFile(captureBitmap);
		// The empty default is passed on unchanged when no case matches.
		String shareTargetPackage = "";
		String shareSubject = getString(R.string.app_name);
		String shareMessage = "";
		switch (selectedShareTarget) {
			case SHARE_FACEBOOK:
				shareTargetPackage = "facebook.katana";
				break;
			case SHARE_MAIL:
				shareTargetPackage = "mail";
				break;
			case SHARE_TWITTER:
				shareTargetPackage = "twitter";
				break;
		}
		shareIntent = MyApplication.createShareIntent(this, shareTargetPackage, shareSubject, shareMessage, screenshotFile);
		// A null intent means no matching app was found; the user sees the package fragment in the
		// message.
		if (shareIntent == null) {
			Toast.makeText(this, shareTargetPackage + " not installed!", Toast.LENGTH_LONG).show();
		} else {
			startActivity(shareIntent);
		}
		hideSharePopup();
	}


	/**
	 * Loads the user's photo from external storage and shows it as a circle; when no file exists
	 * the image view keeps its current picture.
	 */
	private class LoadProfilePhotoTask extends AsyncTask<String, Integer, RoundedBitmapDrawable> {

		@Override
		protected RoundedBitmapDrawable doInBackground(String... params) {
			// With no "user_id" preference the name becomes "user_.jpg".
			String photoFileName = "user_" + userPrefs.getString("user_id", "") + ".jpg";
			Bitmap bitmap;
			RoundedBitmapDrawable roundedBitmap;
			File photoFile = new File(Environment.getExternalStorageDirectory() + File.separator + photoFileName);
			if (photoFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
				// Scaling to 300x300 ignores the aspect ratio, so non-square photos are stretched.
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
				roundedBitmap = RoundedBitmapDrawableFactory.create(getResources(),
						newBitmap);
				// A radius of 150, half of the 300 side, turns the square into a circle.
				roundedBitmap.setCornerRadius(150f);
				roundedBitmap.setAntiAlias(true);
				return roundedBitmap;
			}
			return null;
		}

		@Override
		protected void onPostExecute(RoundedBitmapDrawable result) {
			if (result != null) {
				profilePicView.setImageDrawable(result);
			}
			super.onPostExecute(result);
		}

	}

}
