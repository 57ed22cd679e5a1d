package com.lorriza.buchoeonanis.activity;

/**
 * One row of the staff's feedback list: a parent's comment on a post, with the post's details. The
 * comment is the post's feedback; the staff's reply (feedback2) is not in the row, the mask only
 * tells whether there is one. ContentType arrives as text and is kept as the int Contents reads.
 */
public class FeedbackData {
	public String datetime;
	public int contentID;
	/**
	 * The constructor never sets feedback2, so it stays "" in every row built here.
	 */
	public String feedback = "";
	public String feedback2 = "";
	public int studentID;
	public int regID;
	public int iFeedbackMask;
	public String studentname;
	public String divisionname;
	public int contentsCount;
	public int favoriteCount;
	public String filename;
	public int contenttype;
	public String sender;
	public String atc;

	public FeedbackData(String datetime, int contentID, String comment, int studentID, int regID, int iFeedbackMask,
			String studentName, String divisionName, int contentsCount, int favoriteCount, String fileName,
			String contentType, String sender, String atc) {
		this.datetime = datetime;
		this.contentID = contentID;
		this.feedback = comment;
		this.studentID = studentID;
		this.regID = regID;
		this.iFeedbackMask = iFeedbackMask;
		this.studentname = studentName;
		this.divisionname = divisionName;
		this.contentsCount = contentsCount;
		this.favoriteCount = favoriteCount;
		this.filename = fileName;
		// ContentType must be digits, with surrounding spaces allowed: " 2 " gives 2. Anything
		// else throws NumberFormatException from the constructor.
		this.contenttype = Integer.parseInt(contentType.trim());
		this.sender = sender;
		this.atc = atc;
	}
}
