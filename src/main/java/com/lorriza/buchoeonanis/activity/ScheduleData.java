package com.lorriza.buchoeonanis.activity;

/**
 * One day of a class's schedule that holds a memo: the memo's id and its date ("yyyy-MM-dd").
 */
class ScheduleData {
	public int scheduleID;
	public String date;

	/**
	 * date has the same "yyyy-MM-dd" form as ScheduleAdapter.dayString.
	 */
	public ScheduleData(int scheduleID, String date) {
		this.scheduleID = scheduleID;
		this.date = date;
	}
}
