package com.lorriza.buchoeonanis.activity;

/**
 * One attendance record of a student: its id, its date ("yyyy-MM-dd"), its type (0 departure, 1
 * arrival, 2 absent, …) and its memo.
 */
class AttendanceData {
	public int attendanceID;
	public String date;
	public int type;
	public String memo;

	/**
	 * Keeps each value as given; none is checked or converted here.
	 */
	public AttendanceData(int attendanceID, String date, int type, String memo) {
		this.attendanceID = attendanceID;
		this.date = date;
		this.type = type;
		this.memo = memo;
	}
}
