/*
 * A plain mutable record for one content item. The constructors copy their arguments into public
 * fields and fill every field they do not take with a fixed default; callers then read or
 * overwrite the fields directly. The eight constructors differ only in which of feedback2, bitmap,
 * bMore and isSent they accept. All of them set divisionID to -1, bPar and bUp to 0, and
 * divisionName, atc and sender to empty strings. No constructor checks or converts a value, so
 * nulls passed in are stored as given.
 */
package com.lorriza.buchoeonanis.activity;

import android.graphics.Bitmap;

public class ContentData
{
	public int	contentID;
	public int	divisionID;
	public int	isSent;
	public int	ContentType;
	public int	review;
	public int	morePicCount;
	public String	title;
	public String	datetime;
	public String	fileName;
	public String	feedback;
	public String feedback2;
	public String	atc;
	public boolean bMore;
	public int		bPar;
	public String	divisionName;
	/**
	 * No constructor assigns this, so every new instance starts with it false until a caller
	 * changes it.
	 */
	public boolean	bHidden = false;
	/**
	 * Only the two constructors that take a Bitmap parameter set this; the others leave it null.
	 */
	public Bitmap	bitmap;
	public String sender;
	public int		bUp;
	
	/**
	 * Defaults: feedback2 is empty, bMore is false, there is no bitmap, and isSent is 1.
	 */
	public ContentData(int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		// isSent defaults to 1 in every constructor except the two that take it as their last
		// parameter.
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		// Every constructor leaves -1 here, with an empty divisionName, until a caller assigns a
		// division.
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
	
	/**
	 * Same as the first constructor but stores the given bitmap; passing null yields the same
	 * state as the first.
	 */
	public ContentData(int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, Bitmap bitmap, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
	
	/**
	 * Takes isSent explicitly instead of defaulting it to 1. Its parameter list is the first
	 * constructor's plus one trailing int, so a nine-argument call ending in two ints picks this
	 * overload.
	 */
	public ContentData(int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, int morePicCount, int isSent)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * A leading String marks the overloads that also take feedback2; the rest of this list matches
	 * the Bitmap constructor.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, Bitmap bitmap, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = bitmap;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * Passing a boolean rather than a Bitmap or an int in the eighth position selects this
	 * overload and stores bMore.
	 */
	public ContentData(int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, boolean bMore, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = "";
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * Combines feedback2 with bMore; bitmap stays null.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, boolean bMore, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = bMore;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * The feedback2 variant of the first constructor.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, int morePicCount)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = 1;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}

	/**
	 * The feedback2 variant that also takes isSent.
	 */
	public ContentData(String feedback2, int contentID, String title, String datetime, String fileName, int review, int ContentType, String feedback, int morePicCount, int isSent)
	{
		this.contentID = contentID;
		this.title = title;
		this.datetime = datetime;
		this.fileName = fileName;
		this.review = review;
		this.ContentType = ContentType;
		this.feedback = feedback;
		this.feedback2 = feedback2;
		this.bMore = false;
		this.bitmap = null;
		this.morePicCount = morePicCount;
		this.isSent = isSent;
		this.bPar = 0;
		this.divisionName = "";
		this.divisionID = -1;
		this.atc = "";
		this.sender = "";
		this.bUp = 0;
	}
}
