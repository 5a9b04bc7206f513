/*
 * Reads and formats session records (LoveBean) stored through LitePal. It counts records since the
 * start of the current week or month, lists the records inside a given month, and formats times
 * and durations as text. initData saves one sample record timed a second earlier.
 */
package com.dranoro.util;

import com.dranoro.bean.LoveBean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class LoveTimeUtil {

	/**
	 * Prints a month index computed as year*12 + month, with "20" put before the two-digit year,
	 * and floored at 24181.
	 */
	public static void main(String[] args) {

		SimpleDateFormat format = new SimpleDateFormat("yy-MM");
		String currentMonthString = "20" + format.format(new Date());
		String[] currentMonthString_ = currentMonthString.split("-");
		int monthValue = Integer.valueOf(currentMonthString_[0]) * 12
				+ Integer.valueOf(currentMonthString_[1]);
		int currentMonth = monthValue >= 24181 ? monthValue : 24181;
		System.out.println("currentMonth:" + currentMonth
				+ ",currentMonthString:" + currentMonthString);
	}

	public static int getMonthValue() {
		// The comparison is strict, so a record stamped exactly at the boundary is not counted.
		long monthStartTime = getMonthStartDay();
		List<LoveBean> monthLoves = DataSupport.where("time > ?",
				monthStartTime + "").find(LoveBean.class);
		return monthLoves.size();
	}

	public static int getWeekValue() {
		long weekStartTime = getWeekStartDay();
		List<LoveBean> weekLoves = DataSupport.where("time > ?",
				weekStartTime + "").find(LoveBean.class);
		return weekLoves.size();
	}

	/**
	 * 获取本周开始时间
	 */
	public static long getWeekStartDay() {
		Calendar calendar = Calendar.getInstance();
		// Milliseconds are not reset, so the boundary keeps the current millisecond. The week
		// starts on Monday, so a Sunday still belongs to the Monday before it.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime().getTime();
	}

	/**
	 * 获取月开始时间
	 */
	public static long getMonthStartDay() {
		Calendar calendar = Calendar.getInstance();
		// Day 1 at 00:00:00; milliseconds keep their current value, as in getWeekStartDay.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime().getTime();
	}

	public static String long2Str(long time) {
		// The pattern puts the year before 月 and the month before 日.
		SimpleDateFormat format = new SimpleDateFormat("yyyy月MM日");
		return format.format(new Date(time));
	}

	public static String long2Str_(long time) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd");
		return format.format(new Date(time));
	}

	/**
	 * yearMonth[1] is a month number from 1 to 12, and a leading zero is allowed. The range runs from
	 * the start of day 1 of that month to the start of day 1 of the next, both exclusive.
	 */
	public static List<LoveBean> getLimitDate(String[] yearMonth) {
		Calendar calendar = Calendar.getInstance();
		int month = 0;
		// A leading zero is handled by taking the last character: "07" gives 7, "10" gives 10.
		if (yearMonth[1].substring(0, 1).equals("0")) {
			month = Integer.valueOf(yearMonth[1].substring(yearMonth[1].length() - 1,
					yearMonth[1].length()));
		} else {
			month = Integer.valueOf(yearMonth[1]);
		}
		calendar.set(Calendar.YEAR, Integer.valueOf(yearMonth[0]));
		// Calendar months start at 0, so month - 1 is used here. In the second calendar, month 12
		// sets the value 12, which a lenient Calendar rolls over to January of the next year.
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		long beginLong = calendar.getTimeInMillis();
		Calendar calendar_ = Calendar.getInstance();
		calendar_.set(Calendar.YEAR, Integer.valueOf(yearMonth[0]));
		calendar_.set(Calendar.MONTH, month);
		calendar_.set(Calendar.DATE, 1);
		calendar_.set(Calendar.HOUR_OF_DAY, 0);
		calendar_.set(Calendar.MINUTE, 0);
		calendar_.set(Calendar.SECOND, 0);
		long endLong = calendar_.getTimeInMillis();
		return DataSupport.where("time > ? and time < ?", beginLong + "",
				endLong + "").find(LoveBean.class);
	}

	/**
	 * 爱爱时间时间格式
	 */
	public static String int2Str(int time) {
		// 125 gives "02:05". 3725 gives 62 minutes, so hour 1, minute 2 and second 3725-3600-120 =
		// 5, which is "01:02:05". Anything over 99 hours is capped at "99:59:59".
		if (time <= 0) {
			return "00:00";
		}
		String returnStr = "";
		int minute = time / 60;
		if (minute < 60) {
			int sec = time % 60;
			returnStr = unitFormat(minute) + ":" + unitFormat(sec);
		} else {
			int hour = minute / 60;
			if (hour > 99) {
				return "99:59:59";
			}
			minute = minute % 60;
			int second = time - hour * 3600 - minute * 60;
			returnStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
					+ unitFormat(second);
		}
		return returnStr;
	}

	/**
	 * Pads 0 to 9 to two digits; negative values and values of 10 or more are returned unchanged.
	 */
	public static String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}

	public static void initData() {
		LoveBean loveBean = new LoveBean();
		loveBean.setTime(System.currentTimeMillis() - 1000);
		loveBean.setLoveDuration(100);
		loveBean.setCalories(12);
		loveBean.setZvalue(300);
		loveBean.setUseDuration(200);
		loveBean.setUserId(1);
		loveBean.setDeviceAddress("test");
		loveBean.setDeviceName("test");
		loveBean.save();
	}

}
