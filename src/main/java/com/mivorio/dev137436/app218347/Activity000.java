/*
 * Shows a plain list of page titles and, on a tap, turns the tapped position into a class name and
 * opens it. Activities are started with an explicit intent, Market126434 is run through its
 * runIntent, and any other class does nothing.
 */
package com.mivorio.dev137436.app218347;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home list, activity_000: the app's pages by title; the one chosen is opened.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		// Titles come from R.array.activity_000_titles, and onItemClick indexes
		// R.array.activity_000_classes with the same position, so the two arrays must keep the
		// same length and order.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String className = getResources().getStringArray(R.array.activity_000_classes)[position];
		try {
			Class<?> entry = Class.forName(className);
			// isAssignableFrom also accepts subclasses of Activity, such as AppCompatActivity
			// pages.
			if (Activity.class.isAssignableFrom(entry))
				startActivity(new Intent(this, entry));
			else if (entry == Market126434.class)
				new Market126434().runIntent(this);
		} catch (ClassNotFoundException e) {
		}
	}
}
