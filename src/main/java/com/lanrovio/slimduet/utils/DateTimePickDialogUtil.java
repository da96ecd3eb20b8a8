package com.lanrovio.slimduet.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time picker for the arrival time. Times are picked in the given time zone and written
 * as "yyyy-MM-dd HH:mm". A choice earlier than bufferHours from now, or more than maxDays after
 * that, is moved to the nearest allowed time.
 */
public class DateTimePickDialogUtil {
	private final Activity activity;
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	private final long earliest;
	private final long latest;
	private long initial;

	public DateTimePickDialogUtil(Activity activity, String initDateTime, String bufferHours, String maxDays,
			String timeZoneId) {
		this.activity = activity;
		if (timeZoneId != null && !timeZoneId.isEmpty())
			format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		long minute = 60 * 1000L;
		earliest = (System.currentTimeMillis() + number(bufferHours) * 60 * minute + minute - 1) / minute * minute;
		latest = number(maxDays) > 0 ? earliest + number(maxDays) * 24 * 60 * minute : Long.MAX_VALUE;
		initial = earliest;
		try {
			initial = clamp(format.parse(initDateTime).getTime());
		} catch (ParseException | RuntimeException e) {
			Utils.debugLog(activity, "no start time: " + initDateTime);
		}
	}

	private static long number(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private long clamp(long time) {
		return Math.max(earliest, Math.min(latest, time));
	}

	public AlertDialog dateTimePicKDialog(final EditText target) {
		Calendar c = Calendar.getInstance(format.getTimeZone());
		c.setTimeInMillis(initial);
		final DatePicker date = new DatePicker(activity);
		date.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker time = new TimePicker(activity);
		time.setIs24HourView(true);
		time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(c.get(Calendar.MINUTE));
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(date);
		layout.addView(time);
		return new AlertDialog.Builder(activity).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar chosen = Calendar.getInstance(format.getTimeZone());
						chosen.clear();
						chosen.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getCurrentHour(),
								time.getCurrentMinute());
						target.setText(format.format(clamp(chosen.getTimeInMillis())));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
