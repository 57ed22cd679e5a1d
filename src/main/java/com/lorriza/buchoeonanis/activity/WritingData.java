/*
 * Carries one written-content record as public, mutable fields. These include sender, student and
 * division names, two feedback strings, a file name and a date-time string, filled once by the
 * constructor and readable or writable directly afterwards.
 */
package com.lorriza.buchoeonanis.activity;

class WritingData {
	
	public String title;
	public int contenttype;
	public int morepiccount;
	public String feedback;
	public String filename;
	public int bPar;
	public int studentID;
	public int cnt;
	public String datetime;
	public String sender;
	public int issent;
	public int contentID;
	public String feedback2;
	public String studentname;
	public String divisionname;
	public String atc;
	
	/**
	 * Copies each of the sixteen arguments into the field of the same name without checks, so
	 * nulls and any int values are kept as given. Many neighbouring parameters share a type, so
	 * swapped arguments would still compile.
	 */
	public WritingData(
	    		String title, 
	    		int contenttype, 
	    		int morepiccount, 
	    		String feedback, 
	    		String filename,
	    		int bPar,
	    		int studentID,
	    		int cnt,
	    		String datetime,
	    		String sender,
	    		int issent,
	    		int contentID,
	    		String feedback2,
	    		String studentname,
	    		String divisionname,
	    		String atc)
	{
		
		this.title = title;
		this.contenttype = contenttype;
    	this.morepiccount = morepiccount;
    	this.feedback = feedback;
    	this.filename = filename;
    	this.bPar = bPar;
    	this.studentID = studentID;
    	this.cnt = cnt;
    	this.datetime = datetime;
    	this.sender = sender;
    	this.issent = issent;
    	this.contentID = contentID;
    	this.feedback2 = feedback2;
    	this.studentname = studentname;
    	this.divisionname = divisionname;
    	this.atc = atc;
	}
	
}
