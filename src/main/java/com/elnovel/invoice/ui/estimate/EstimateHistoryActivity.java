/*
 * Shows the estimate history as a list whose rows come from an EstimateHistoryAdapter built on
 * this activity.
 */
package com.elnovel.invoice.ui.estimate;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import app.adapter.EstimateHistoryAdapter;
import base.BaseActivity;

import com.elnovel.invoicepro.a.R;

public class EstimateHistoryActivity extends BaseActivity {
	
	public ListView listView;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		getSupportActionBar().setTitle(R.string.estimate_history);
		listView = findViewById(R.id.listView);
		
		EstimateHistoryAdapter adapter = new EstimateHistoryAdapter(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including the toolbar's up arrow, is handled as a back press.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
}
