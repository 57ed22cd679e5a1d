/*
 * Holds one survey's identifiers, title and date string in package-visible fields, set once by the
 * constructor.
 */
package com.lorriza.buchoeonanis.activity;

class SurveyData {

	int surveyID;
	int instituteID;
	String title;
	String surveyDate;
	
	public SurveyData(int surveyID, 
			int instituteID, 
			String title, 
			String surveyDate)
	{
		this.surveyID = surveyID;
		this.instituteID = instituteID;
		this.title = title;
		this.surveyDate = surveyDate;
	}
	
}
