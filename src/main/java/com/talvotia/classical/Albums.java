package com.talvotia.classical;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the albums and opens Sounds on the tapped one. Album i reads its tracks
 * from raw/album{i}.xml and downloads them from the storage folder album{i}.
 */
public class Albums extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.albums)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		startActivity(new Intent(this, Sounds.class).putExtra("album", position)
				.putExtra("xml", "album" + position).putExtra("lastlink", "album" + position));
	}
}
