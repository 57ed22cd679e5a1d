package com.lorriza.buchoeonanis.activity;

// One message of a 1:1 thread: who wrote it (bToInstitute 1 = the parents, to the institute), the
// answer, and for a pay notice the amount, whether it is open to pay and the provider's link.
// The date-times are "yyyy-MM-dd HH:mm:ss".
public class QnaData {
	public int messageID;
	public String message;
	public int studentID;
	public String studentname;
	public int bToInstitute;
	/**
	 * Empty rather than null when a constructor leaves it unset.
	 */
	public String sendername = "";
	public String reply;
	public String messagedatetime;
	public String replydatetime;
	public int counts;
	public int tuition;
	public int bPay;
	/**
	 * No constructor sets it, so it stays empty until it is assigned.
	 */
	public String paylink = "";

	// A row of the staff home's Q&A list.
	public QnaData(int messageID, String message, int studentID, String studentname, int bToInstitute,
			String sendername, String reply, String messagedatetime, String replydatetime, int counts) {
		// The constructor called here takes messagedatetime fourth and studentname sixth, so the
		// arguments are swapped back into that order.
		this(messageID, message, studentID, messagedatetime, bToInstitute, studentname, reply, replydatetime, counts);
		this.sendername = sendername;
	}

	// A row written on this device, or the "more" placeholder.
	public QnaData(int messageID, String message, int studentID, String messagedatetime, int bToInstitute,
			String studentname, String reply, String replydatetime, int counts) {
		// tuition and bPay stay 0 unless the twelve-argument constructor sets them.
		this.messageID = messageID;
		this.message = message;
		this.studentID = studentID;
		this.messagedatetime = messagedatetime;
		this.bToInstitute = bToInstitute;
		this.studentname = studentname;
		this.reply = reply;
		this.replydatetime = replydatetime;
		this.counts = counts;
	}

	// A row of a student's thread.
	public QnaData(int messageID, String message, int studentID, String messagedatetime, int bToInstitute,
			String studentname, String reply, String replydatetime, int counts, int tuition, String sendername, int bPay) {
		this(messageID, message, studentID, messagedatetime, bToInstitute, studentname, reply, replydatetime, counts);
		this.tuition = tuition;
		this.sendername = sendername;
		this.bPay = bPay;
	}
}
