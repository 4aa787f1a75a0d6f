/*
 * Runs the app's main screen: it shows the user's name and round profile picture, swaps week,
 * month, year, detail and all-data fragments into one container, and keeps a header pinned while
 * the page scrolls. A pop-up month calendar lets the user pick a date, which replaces currentDate
 * and reloads the week view. Shared state (currentDate, the data range, the type index and unit
 * names) is handed out through getters, and the calendar getters return clones. onCreate must set
 * preferences and views before the first fragment is added. The sync receiver is registered in
 * onResume and removed in onPause, so it only fires while the screen is in front.
 */
package com.norteren.detectoiconnect;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.norteren.detectoiconnect.view.CalendarCellView;
import com.norteren.detectoiconnect.view.ObservableScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends ServiceBoundActivity implements ObservableScrollView.ScrollCallbacks, OnClickListener
{
	/**
	 * Set in onCreate; used only as the log tag in refreshCalendar.
	 */
	private String logTag;
	private View placeholder;
	private SharedPreferences preferences;
	private ObservableScrollView scrollView;
	private LinearLayout stickyHeader;
	private LinearLayout calendarGrid;
	private LinearLayout todayView;
	private RelativeLayout graphTab, detailTab, allDataTab;
	private TextView titleText;
	private TextView weekTab_Main, monthTab_Main, yearTab_Main;
	private TextView prevMonthText;
	private TextView currentMonthText;
	private TextView nextMonthText;
	private TextView dataFromText;
	private TextView dataToText;
	private ImageView profileImage;
	private View calendarContainer;
	private Button calendarButton;
	
	/**
	 * Holds the last enabled cell touched in the calendar, and selectedRow holds its week row. The
	 * tap handler reads both, so selectedRow starts at 0 until a cell is touched.
	 */
	private CalendarCellView selectedCell;
	private int selectedRow;

	
	private Calendar selectedDate;// 月曆上選取的日期
	private Calendar displayMonth;// 當月份的calendar，用來算出當月的資料
	
	private Calendar currentDate;// 當前的的日期

	private Calendar rangeStart, rangeEnd;// 目前資料的起始日及結束日
	private int typeIndex = 0;// 從首頁點選項目進入時的資料類別
	/**
	 * Holds color resource ids, not resolved color values, indexed by typeIndex in the same order
	 * as unitNames.
	 */
	private int[] typeColors;
	private String[] typeNames;
	private String[] unitNames;
	private int unitIndex;
	
	private FragmentManager fragmentManager;
	
	private GestureDetector gestureDetector;
	/**
	 * Non-null only while the all-data tab is shown; every other tab switch sets it back to null.
	 */
	private RefreshListener refreshListener  = null;
	 
	/**
	 * 監聽Service同步完成的broadcast
	 */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.norteren.detectoiconnect.ACTION_SYNC_COMPLETE".equals(action)) {
                Toast.makeText(MainActivity.this, "Scale has synced to device", Toast.LENGTH_SHORT).show();
                
                // Looks up whichever fragment currently fills the main container, whatever tab is
                // active.
                Fragment fragment = fragmentManager.findFragmentById(R.id.frameLayout_main_container);
                FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                // Detaching, then re-attaching in a second transaction, tears down and rebuilds
                // the current fragment's view (in one transaction the two cancel out). This lets
                // it show the data that was just synced.
                fragTransaction.detach(fragment);
                fragTransaction.commit();
                // Runs the detach at once, so it completes before the attach is queued; otherwise
                // both could be applied as one batch.
                fragmentManager.executePendingTransactions();
                fragTransaction = fragmentManager.beginTransaction();
                fragTransaction.attach(fragment);
                fragTransaction.commit();
            }

        }
    };

    /**
     * 1.取得目前時間並存為變數
     * 2.初始化FragManager
     * 3.塞入WeekFragment到frameLayout_main_container
     * 
     *  
     * @param savedInstanceState
     */
    private void addInitialFragment(Bundle savedInstanceState)
    {
    	// Set on every create, even when the early return below skips adding a fragment.
    	currentDate = Calendar.getInstance(Locale.US);
        fragmentManager = getFragmentManager();
        if (findViewById(R.id.frameLayout_main_container) != null)
        {
            // On re-creation the fragment manager restores the fragment that was in the container,
            // so adding another here would stack a second copy.
            if (savedInstanceState != null)
            {
                return;
            }
            WeekFragment firstFragment = new WeekFragment();
            fragmentManager.beginTransaction().add(R.id.frameLayout_main_container, firstFragment).commit();
        }
    }
 
    /**
     * 
     * 建立頁面上所有物件
     * 
     * 1. 姓名
     * 2. 頭像
     * 3. 標題列
     * 4. Tab
     * 5. 表格起訖日,scrollview,sticky,placeholder
     * 6. calendar
     */
    private void bindViews()
    {
        // Missing preference values become empty strings, so a user with no name saved shows a
        // single space.
        String name = preferences.getString("user_name_first", "") + " " + preferences.getString("user_name_last", "");
        ((TextView)findViewById(R.id.textView_main_name)).setText(name);
        profileImage = (ImageView)findViewById(R.id.imageView_main_pic);
        
        // 抬頭列及標題,包含設定按鈕
        titleText = (TextView)findViewById(R.id.textView_topbar_title);
        weekTab_Main = (TextView)findViewById(R.id.textView_main_week);
        monthTab_Main = (TextView)findViewById(R.id.textView_main_month);
        yearTab_Main = (TextView)findViewById(R.id.textView_main_year);
        graphTab = (RelativeLayout)findViewById(R.id.relativeLayout_main_graph);
        detailTab = (RelativeLayout)findViewById(R.id.relativeLayout_main_detail);
        allDataTab = (RelativeLayout)findViewById(R.id.relativeLayout_main_all_data);
        dataFromText = (TextView)findViewById(R.id.textView_main_data_from);
        dataToText = (TextView)findViewById(R.id.textView_main_data_to);
        weekTab_Main.setOnClickListener(this);
        monthTab_Main.setOnClickListener(this);
        yearTab_Main.setOnClickListener(this);
        graphTab.setOnClickListener(this);
        detailTab.setOnClickListener(this);
        allDataTab.setOnClickListener(this);
        findViewById(R.id.imageButton_topbar_setting).setOnClickListener(this);
        // Marks the week tab and the graph tab as selected, to match the WeekFragment added in
        // addInitialFragment.
        weekTab_Main.setSelected(true);
        graphTab.setSelected(true);
        
        // scrollView
        placeholder = findViewById(R.id.placeholder);
        stickyHeader = (LinearLayout)findViewById(R.id.sticky);
        scrollView = (ObservableScrollView)findViewById(R.id.observableScrollView_main);
        scrollView.setCallbacks(this);
        // Re-applies the header offset after every layout pass, so the header is placed correctly
        // even before the first scroll or when the placeholder moves.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrolled(scrollView.getScrollY());
            }
        });
        
        // calendar
        calendarContainer = findViewById(R.id.linearLayout_calendar_container);
        calendarGrid = (LinearLayout)findViewById(R.id.linearLayout_calendar_row);
        currentMonthText = (TextView)findViewById(R.id.textView_calendar_month);
        prevMonthText = (TextView)findViewById(R.id.textView_calendar_month_pre);
        nextMonthText = (TextView)findViewById(R.id.textView_calendar_month_after);
        todayView = (LinearLayout)findViewById(R.id.linearLayout_calendar_today);
        calendarButton = (Button)findViewById(R.id.button_calendar);
        todayView.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
    }

    @Override
	public void onScrolled(int scrollY)
	{
		// Pins the header at the placeholder's position until the scroll passes it, then moves it
		// with the scroll so it stays at the top of the view. With the placeholder top at 400:
		// scrollY 100 gives 400, and scrollY 650 gives 650.
		stickyHeader.setTranslationY(Math.max(placeholder.getTop(), scrollY));
	}
    
    @Override
	public void onTouchUp()
	{
	}
    
    @Override
	public void onTouchDown()
	{
	}
	
	/**
	 * Keeps clones, so later changes to the caller's calendars do not affect the stored range; the
	 * two text fields are formatted from the arguments.
	 */
	public void setDateRange(Calendar from, Calendar to)
	{
		rangeStart = (Calendar)from.clone();
		rangeEnd = (Calendar)to.clone();

		dataFromText.setText(MyApplication.dateFormatMonthDayYear.format(from.getTime()));
		dataToText.setText(MyApplication.dateFormatMonthDayYear.format(to.getTime()));
	}
	
	public void setTypeIndex(int newTypeIndex)
	{
		typeIndex = newTypeIndex;
	}
	
	/**
	 * getRangeEnd and getRangeStart return clones, so callers cannot change the activity's range.
	 * They need setDateRange to have run first, because the fields start as null.
	 */
	public Calendar getRangeEnd(){
		return (Calendar) rangeEnd.clone();
	}

	@Override
	public void onBottomReached()
	{
		if (refreshListener != null)
			refreshListener.refresh();
	}

	public Calendar getCurrentDate()
	{
		return (Calendar)currentDate.clone();
	}
	
	public Calendar getRangeStart()
	{
		return (Calendar)rangeStart.clone();
	}
	
	public int getTypeIndex()
	{
		return typeIndex;
	}
	
	/**
	 * typeIndex must stay within 0 to 5, the length of typeColors and unitNames. The value
	 * returned is a resource id that still needs resolving to a color.
	 */
	public int getTypeColor()
	{
		return typeColors[typeIndex];
	}
	
	public String getTypeName()
	{
		return typeNames[typeIndex];
	}
	
	public String getTypeUnit()
	{
		return unitNames[typeIndex];
	}
	
	public int getUnitIndex()
	{
		return unitIndex;
	}

	public void showCalendar()
	{
		// The outer overlay closes the calendar when tapped and empties every week row, so the
		// next refreshCalendar starts from empty rows.
		View optionLayout = findViewById(R.id.container_calendar);
		optionLayout.setVisibility(View.VISIBLE);
		optionLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setVisibility(View.GONE);
				for (int row = 0; row < calendarGrid.getChildCount(); row++)
					((LinearLayout)calendarGrid.getChildAt(row)).removeAllViews();
			}
		});

		// Consumes every touch inside the calendar panel, so taps there do not reach the overlay's
		// click listener and close it.
		calendarContainer.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		// 換月份動畫監聽
		gestureDetector = new GestureDetector(this,
		new SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A new transition is attached to every row before the cells are rebuilt, so the
				// new cells animate in.
				LayoutTransition layoutTransition = new LayoutTransition();
				for (int row = 0; row < calendarGrid.getChildCount(); row++)
					((LinearLayout)calendarGrid.getChildAt(row)).setLayoutTransition(layoutTransition);

				// An upward fling (negative velocity) moves to the next month, but it is refused
				// with a toast when the displayed month is already today's month, so months after
				// the current one cannot be shown. Any other fling, including zero velocity, goes
				// back one month.
				if (velocityY < 0)
				{
					Calendar today = Calendar.getInstance(Locale.US);
					if (today.get(Calendar.YEAR) == displayMonth.get(Calendar.YEAR)
					&& today.get(Calendar.MONTH) == displayMonth.get(Calendar.MONTH))
					{
						Toast.makeText(MainActivity.this, getString(R.string.main_date_waring), Toast.LENGTH_SHORT).show();
					}
					else
					{
						displayMonth.add(Calendar.MONTH, 1);

						ObjectAnimator appearingAnima = ObjectAnimator.ofFloat(this, "y", 180, 0);
						layoutTransition.setAnimator(LayoutTransition.APPEARING, appearingAnima);
						refreshCalendar();
					}
				}
				else // 上一個月
				{
					displayMonth.add(Calendar.MONTH, -1);

					ObjectAnimator appearingAnima = ObjectAnimator.ofFloat(this, "y", -180, 0);
					layoutTransition.setAnimator(LayoutTransition.APPEARING, appearingAnima);
					refreshCalendar();
				}

				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Clears the highlight from every row and cell, then marks the row and cell
				// recorded by the cell touch listener, and copies the cell's date into
				// selectedDate.
				for (int row = 0; row < calendarGrid.getChildCount(); row++)
				{
					((LinearLayout)calendarGrid.getChildAt(row)).setActivated(false);
					for (int col = 0; col < ((LinearLayout)calendarGrid.getChildAt(row)).getChildCount(); col++)
						((LinearLayout)calendarGrid.getChildAt(row)).getChildAt(col).setSelected(false);
				}

				// 讓選取的欄Activated為true，
				((LinearLayout)calendarGrid.getChildAt(selectedRow)).setActivated(true);
				if (selectedCell != null)
				{
					selectedCell.setSelected(true);
					selectedDate = selectedCell.getDate();
				}

				return super.onSingleTapUp(e);
			}
		});

		calendarGrid.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The grid returns true so it keeps getting the move and up events that the
				// detector needs to report a fling or a tap.
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// Opening the calendar always starts at currentDate, for both the highlighted day and the
		// month shown.
		selectedDate = (Calendar)currentDate.clone();
		displayMonth = (Calendar)currentDate.clone();
		refreshCalendar();
	}

	/**
	 * Rebuilds the grid as 42 cells, six Sunday-first rows of seven: disabled cells from the end
	 * of the previous month, enabled cells for each day of displayMonth, then disabled cells from
	 * the next month until 42 are placed. The grid layout therefore needs at least six row
	 * children.
	 */
	private void refreshCalendar()
	{
		Log.e(logTag, "start update");
		// 清除每一列的每一欄
		for (int row = 0; row < calendarGrid.getChildCount(); row++)
		{
			((LinearLayout)calendarGrid.getChildAt(row)).removeAllViews();
			((LinearLayout)calendarGrid.getChildAt(row)).setActivated(false);
		}

		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
		SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy MMM", Locale.US);

		currentMonthText.setText(monthFormat.format(displayMonth.getTime()));

		Calendar tempCal = (Calendar)displayMonth.clone();
		tempCal.add(Calendar.MONTH, -1);// 上個月
		prevMonthText.setText(yearMonthFormat.format(tempCal.getTime()));

		tempCal = (Calendar)displayMonth.clone();
		tempCal.add(Calendar.MONTH, 1);// 下個月
		nextMonthText.setText(yearMonthFormat.format(tempCal.getTime()));

		tempCal = (Calendar)displayMonth.clone();// 本月1號
		tempCal.set(Calendar.DATE, 1);
		// DAY_OF_WEEK is 1 for Sunday through 7 for Saturday whatever the first day of week is, so
		// subtracting 1 gives the number of leading cells. A month starting on Wednesday gives 4 -
		// 1 = 3.
		tempCal.setFirstDayOfWeek(Calendar.SUNDAY);

		int weekColumn = 0;
		int weekRow = 0;

		// 顯示前一個月份

		int deltaDay = 0;

		// calendar.get(Calendar.DAY_OF_WEEK)，算出星期天開始
		deltaDay = tempCal.get(Calendar.DAY_OF_WEEK) - 1;

		if (deltaDay > 0)// 做減法
		{
			Calendar previousMonth = (Calendar)tempCal.clone();
			previousMonth.add(Calendar.MONTH, -1);

			// 算出上個月按鈕的空格
			previousMonth.set(Calendar.DATE, previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - deltaDay + 1);

			for (int dayLoop = 0; dayLoop < deltaDay; dayLoop++)
			{
				CalendarCellView calendarCell = new CalendarCellView(MainActivity.this);
				calendarCell.setDate(previousMonth);
				calendarCell.setEnabled(false);
				((LinearLayout)calendarGrid.getChildAt(weekRow)).addView(calendarCell);
				weekColumn++;
				previousMonth.add(Calendar.DATE, 1);// 從上一個可以按的日期算起
			}
		}

		// 顯示本月日期
		// 當月結束日 ，但是為了讓下面的演算法正確計算當月最後一個日期到底是在星期幾，
		// 所以要多加一天到下個月
		deltaDay = tempCal.get(Calendar.DATE);
		// endDay is one past the last day, so the loop below includes the last day. For a 31-day
		// month, endDay is 32 and the loop runs from 1 to 31.
		tempCal.set(Calendar.DATE, tempCal.getActualMaximum(Calendar.DAY_OF_MONTH));
		int endDay = tempCal.get(Calendar.DATE) + 1;
		// Resets tempCal to the 1st, because the loop advances it one day per cell.
		tempCal.set(Calendar.DATE, 1);
		for (int dayOfMonth = deltaDay; dayOfMonth < endDay; dayOfMonth++)
		{
			Calendar date = (Calendar)tempCal.clone();

			// set date
			CalendarCellView calendarCell = new CalendarCellView(MainActivity.this);
			calendarCell.setDate(date);
			calendarCell.setEnabled(true);

			// Moves to the next row once the current one holds seven cells. The leading cells need
			// no such check, because there are at most six of them.
			if (((LinearLayout)calendarGrid.getChildAt(weekRow)).getChildCount() == 7)
				weekRow++;

			final int row = weekRow;

			// 給日期欄位監聽器
			calendarCell.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Only enabled current-month cells get this listener, so touching a leading or
					// trailing cell leaves the previous selection in place. Returning false leaves
					// the touch free to reach the grid's gesture detector.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						if (v instanceof CalendarCellView)
						{
							selectedCell = (CalendarCellView)v;
							selectedRow = row;
						}

					return false;
				}
			});
			(	(LinearLayout)calendarGrid.getChildAt(weekRow)).addView(calendarCell);
			tempCal.add(Calendar.DATE, 1);
			weekColumn++;
		}

		// Fills the remaining cells from the next month, starting on its 1st. For a
		// Wednesday-start 31-day month, 3 + 31 = 34 cells are placed, so 8 more complete the 42.
		if(weekColumn < 42)
		{
			while(weekColumn < 42)
			{
				// set date
				CalendarCellView calendarCell = new CalendarCellView(MainActivity.this);
				calendarCell.setDate(tempCal);
				calendarCell.setEnabled(false);
				
				if (((LinearLayout)calendarGrid.getChildAt(weekRow)).getChildCount() == 7)
					weekRow++;

				(	(LinearLayout)calendarGrid.getChildAt(weekRow)).addView(calendarCell);
				tempCal.add(Calendar.DATE, 1);
				weekColumn++;
			}
		}
		
		Handler handler = new Handler();
		// After 700 ms, highlights the cell whose day equals selectedDate, and its row. Comparing
		// yyyyMMdd strings ignores the time of day, so a selectedDate taken from now still matches
		// a cell's date.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				SimpleDateFormat toScreenFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
				for (int row = 0; row < calendarGrid.getChildCount(); row++)
					for (int col = 0; col < ((LinearLayout)calendarGrid.getChildAt(row)).getChildCount(); col++)
					{
						CalendarCellView cell = (CalendarCellView)((LinearLayout)calendarGrid.getChildAt(row)).getChildAt(col);
						if (toScreenFormat.format(cell.getDate().getTime()).equals(toScreenFormat.format(selectedDate.getTime())))
						{
							((LinearLayout)calendarGrid.getChildAt(row)).setActivated(true);
							cell.setSelected(true);
						}
					}
			}
		}, 700);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		FragmentTransaction fragTransaction;
		Fragment fragment;

		switch (v.getId())
		{
		// The profile picture opens the account screen and the gear button opens settings. Neither
		// changes the tabs or the fragment.
		case R.id.imageView_main_pic:
			intent = new Intent(MainActivity.this, AccountActivity.class);
			startActivity(intent);

			break;
			
		case R.id.imageButton_topbar_setting:
			intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(intent);
			
			break;
			
		case R.id.relativeLayout_main_graph:
			// Each tab acts only when it is not already selected, so tapping the active tab does
			// not recreate its fragment.
			if (!graphTab.isSelected())
			{
				titleText.setText(getString(R.string.main_track));
				
				graphTab.setSelected(true);
				detailTab.setSelected(false);
				allDataTab.setSelected(false);
				allDataTab.setVisibility(View.GONE);

				// The graph tab always returns to the week period, because it loads a
				// WeekFragment.
				weekTab_Main.setSelected(true);
				monthTab_Main.setSelected(false);
				yearTab_Main.setSelected(false);

				refreshListener = null;
				fragTransaction = fragmentManager.beginTransaction();
				fragment = new WeekFragment();
				fragTransaction.replace(R.id.frameLayout_main_container, fragment).commit();
			}
			break;
		case R.id.relativeLayout_main_detail:
			if (!detailTab.isSelected())
			{
				titleText.setText(getString(R.string.main_detail));
				
				detailTab.setSelected(true);
				graphTab.setSelected(false);
				allDataTab.setSelected(false);
				// The all-data tab is shown only while the detail section is active; the graph tab
				// hides it again.
				allDataTab.setVisibility(View.VISIBLE);

				refreshListener = null;
				fragTransaction = fragmentManager.beginTransaction();
				fragment = new DetailFragment();
				fragTransaction.replace(R.id.frameLayout_main_container, fragment).commit();
			}
			break;
		case R.id.relativeLayout_main_all_data:
			if (!allDataTab.isSelected())
			{
				titleText.setText(getString(R.string.main_all_data));
				
				detailTab.setSelected(false);
				graphTab.setSelected(false);
				allDataTab.setSelected(true);

				fragTransaction = fragmentManager.beginTransaction();
				AllDataFragment allDataFragment = new AllDataFragment();
				// Keeps the all-data fragment as the refresh listener, so onBottomReached can ask
				// it to load more when the scroll hits the bottom.
				refreshListener = allDataFragment;
				fragTransaction.replace(R.id.frameLayout_main_container, allDataFragment).commit();
			}
			break;
		case R.id.textView_main_week:
			if (!weekTab_Main.isSelected())
			{
				weekTab_Main.setSelected(true);
				monthTab_Main.setSelected(false);
				yearTab_Main.setSelected(false);

				refreshListener = null;
				fragTransaction = fragmentManager.beginTransaction();
				fragment = new WeekFragment();
				fragTransaction.replace(R.id.frameLayout_main_container, fragment).commit();
			}
			break;
		case R.id.textView_main_month:
			if (!monthTab_Main.isSelected())
			{
				weekTab_Main.setSelected(false);
				monthTab_Main.setSelected(true);
				yearTab_Main.setSelected(false);

				refreshListener = null;
				fragTransaction = fragmentManager.beginTransaction();
				fragment = new MonthFragment();
				fragTransaction.replace(R.id.frameLayout_main_container, fragment).commit();
			}
			break;
		case R.id.textView_main_year:
			if (!yearTab_Main.isSelected())
			{
				weekTab_Main.setSelected(false);
				monthTab_Main.setSelected(false);
				yearTab_Main.setSelected(true);

				refreshListener = null;
				fragTransaction = fragmentManager.beginTransaction();
				fragment = new YearFragment();
				fragTransaction.replace(R.id.frameLayout_main_container, fragment).commit();
			}
			break;
		case R.id.button_calendar: // 套用選取的日期於顯示的日期
			// Applies the date picked in the calendar as the current date, closes the calendar and
			// reloads the week view from it. The tab selection states are left as they were.
			currentDate = (Calendar)selectedDate.clone();

			findViewById(R.id.container_calendar).setVisibility(View.GONE);

			fragTransaction = fragmentManager.beginTransaction();
			WeekFragment weekFragment = new WeekFragment();
			fragTransaction.replace(R.id.frameLayout_main_container, weekFragment).commit();
			break;

		case R.id.linearLayout_calendar_today:
			// Resets the current, selected and displayed dates to now and redraws the grid; the
			// calendar stays open.
			currentDate = Calendar.getInstance(Locale.US);
			selectedDate = (Calendar)currentDate.clone();
			displayMonth = (Calendar)currentDate.clone();
			refreshCalendar();
			break;
		}
	}

	public interface RefreshListener
	{
		public void refresh();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		logTag = MainActivity.class.getSimpleName();
        // 存放sharedpreference
        preferences = getSharedPreferences("preference_user", MODE_PRIVATE);
        
        // 設定圖表上所有的類別名稱，並且指定相對應的顏色
        typeNames = getResources().getStringArray(R.array.type_name);
        typeColors = new int[]{R.color.basic,R.color.body_fat,R.color.body_water,R.color.bone_mass,R.color.muscle_mass,R.color.calories};
        
        // 取出sharedpreference中保存的體重單位永久設定
        unitIndex = preferences.getInt("unit_weight", 1);
        // 體重單位從unit_weight.xml中取出，其他單位固定
        unitNames = new String[]{getResources().getStringArray(R.array.unit_weight)[unitIndex],"%","%","%","%",getString(R.string.profile_recommended_calories_unit)};
        
        // 設定姓名及畫面上的監聽
        // 監聽(Listener),master tab(week,month,year),Track,Detail,All data,起訖日期,ObservableScrollView,calendar row
        bindViews();
        
        // 第一次进入程式时的项目
        typeIndex = getIntent().getIntExtra("intent_type", 0);
        
        // 載入week的fragment
        addInitialFragment(savedInstanceState);
	}

    @Override
    protected void onPause()
    {
        // Paired with the registration in onResume, so the receiver is removed each time the
        // screen leaves the front.
        unregisterReceiver(syncReceiver);
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	// Re-reads the weight unit on each resume, so a unit saved while this screen was not in
    	// front is shown when it returns.
    	unitIndex = preferences.getInt("unit_weight", 1);
        unitNames = new String[]{getResources().getStringArray(R.array.unit_weight)[unitIndex],"%","%","%","%",getString(R.string.profile_recommended_calories_unit)};
        
        // Reloads the picture off the main thread each time the screen resumes.
        new LoadProfileImageTask().execute();
    	
    	registerReceiver(syncReceiver, ConnectService.syncCompleteFilter());
    	super.onResume();
    }
    
    private class LoadProfileImageTask extends AsyncTask<String, Integer, RoundedBitmapDrawable>
    {
        @Override
		protected RoundedBitmapDrawable doInBackground(String... params)
        {
            // 在背景中處理圖片大小,再載入大頭貼
        	
        	File pictureFile = new File(Environment.getExternalStorageDirectory() + File.separator + "user_" + preferences.getString("user_id", "") + ".jpg");
        	if (pictureFile.exists())
        	{
        	    BitmapFactory.Options options = new BitmapFactory.Options();
        	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        	    Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
                // The bitmap is scaled to 300 by 300, and a corner radius of 150, half that size,
                // turns it into a circle.
                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(bitmap, 300, 300, false));
                roundedDrawable.setCornerRadius(150);
                roundedDrawable.setAntiAlias(true);
                return roundedDrawable;
        	}
        	else
        		return null;
        }
        
        @Override
        protected void onPostExecute(RoundedBitmapDrawable result)
        {
        	// Runs on the main thread, so setting the image here is allowed; a null result leaves
        	// the view unchanged.
        	if (result != null)
        		profileImage.setImageDrawable(result);
        	super.onPostExecute(result);
        }

    }
}
