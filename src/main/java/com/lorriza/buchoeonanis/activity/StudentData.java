/*
 * Mutable record of one student's identity, division, attendance times and content or feedback
 * counters, copyable through clone.
 */
package com.lorriza.buchoeonanis.activity;

public class StudentData implements Cloneable
{
	public int studentID;
	public String studentName;
	public String studentYear;
	
	public String accessKey;
	
	public int divisionID;
	public String divisionName;
	
	public String in_time = "";
	public String out_time = "";
	
	public int tuition = 0;
	
	public boolean bSelected;
	
	public int day_diff = 0;
	public int feedback_day_diff = 0;
	
	public int saveCount = 0;

	public int contentsCount;
	public int bRead;
	public String LastDateTime;
	public String LastFeedbackDateTime;
	
	/**
	 * Object.clone copies every field shallowly; since all fields are primitives or immutable
	 * Strings, the copy is independent. Returns null if clone throws.
	 */
	public Object clone()
	{
		Object studentdata = null;

		try {
			studentdata = super.clone();
		} catch (Exception e) {
		}
		return studentdata;
	}

	/**
	 * The name starts as an empty string rather than null.
	 */
	public StudentData()
	{
		studentName = "";
	}
	
	public StudentData(String name)
	{
		studentName = name;
	}
}
