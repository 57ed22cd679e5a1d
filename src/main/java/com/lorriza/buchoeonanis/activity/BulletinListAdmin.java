package com.lorriza.buchoeonanis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorriza.buchoeonanis.DBHandler;
import com.lorriza.buchoeonanis.R;

/**
 * A bulletin board as the staff keep it: the institute's (BulletinListType 2, tab 2 of MainTab),
 * its menu board (20) or one class's (1, with DivisionID). Posts come 15 a page, kept (unsent)
 * ones marked; a full page ends in a "more" row that loads the next when it comes into view.
 * The write button opens Writing and a post opens Contents, both for this board; the menu board
 * is the institute's folder with bMenu. Whatever they return, the list is loaded anew.
 * The list is BulletinList's, in MainList's layouts; a9 of a row is isSent, and no push reloads it.
 */
public class BulletinListAdmin extends BulletinList {
	/**
	 * Must differ from BulletinList's CONTENT (2).
	 */
	private static final int WRITING = 0;

	public int listType = 2;
	int myManagerID = -1;

	public BulletinListAdmin() {
		super(R.layout.mainlist, R.layout.mainlist_item, R.id.name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.btnWriting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BulletinListAdmin.this, Writing.class);
				i.putExtra("InstituteID", myInstituteID);
				// The menu board writes into the institute's folder (type 2), marked by bMenu.
				i.putExtra("BulletinListType", bMenu ? 2 : listType);
				i.putExtra("DivisionID", divisionID);
				i.putExtra("bMenu", bMenu);
				i.putExtra("ManagerID", myManagerID);
				startActivityForResult(i, WRITING);
			}
		});
	}

	// studentID stays -1: Contents opens a staff's post for no child.
	@Override
	void readExtras(Intent intent) {
		myInstituteID = intent.getIntExtra("InstituteID", -1);
		listType = intent.getIntExtra("BulletinListType", 2);
		divisionID = intent.getIntExtra("DivisionID", -1);
		divisionName = intent.getStringExtra("DivisionName");
		myManagerID = intent.getIntExtra("ManagerID", -1);
		// 20 is the menu board type. It is also sent to the server as is in selectPage.
		bMenu = listType == 20;
		// The institute's folder serves its board and its menu board.
		bToAll = listType != 1;
	}

	@Override
	void putFlagExtra(Intent intent, ContentData dt) {
		intent.putExtra("IsSent", dt.isSent);
	}

	@Override
	boolean takePush() {
		// Staff boards never reload on a push and leave both flags for the parents' boards.
		return false;
	}

	@Override
	String selectPage(boolean bFirst, int lastID) {
		// No studentID is sent, so the list is not narrowed to one child.
		return DBHandler.SelectBulletinContentsWithSave("http://api.example", 16, listType,
				listType == 1 ? divisionID : myInstituteID, bFirst, lastID);
	}

	@Override
	void readFlag(ContentData dt, int flag) {
		dt.isSent = flag;
	}

	@Override
	void onResultOK(int requestCode, Intent data) {
		// Any OK result, from Writing or Contents, reloads the whole list.
		reload();
	}

	@Override
	void bindRow(View v, ContentData dt) {
		// Only isSent 1 hides the indicator; any other value shows it.
		v.findViewById(R.id.save_indicator).setVisibility(dt.isSent == 1 ? View.GONE : View.VISIBLE);
	}
}
