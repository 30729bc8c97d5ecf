/*
 * Edits an estimate's number and date and returns them to the caller. Starting values come from
 * the bundle under the launching Intent's "data" extra. The date picker rewrites estimateDate, and
 * the save item packs both fields into a new bundle with the same keys and returns it with
 * RESULT_OK.
 */
package com.elnovel.invoice.ui.estimate;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import base.BaseActivity;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;

import java.util.Calendar;

public class EstimateDateSetupActivity extends BaseActivity {
	
	public EditText numberView;
	public TextView dateView;
	
	public long estimateDate;
	/**
	 * Stays -1 only when no "data" bundle arrived; a bundle lacking "estimate_num" gives 0.
	 */
	public int estimateNum = -1;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_estimate_details);
		
		getSupportActionBar().setTitle(getResources().getString(R.string.estimate_detail));
		
		new InvoiceDao(this);
		
		numberView = findViewById(R.id.number_tv);
		dateView = findViewById(R.id.date_tv);
		Intent p = getIntent();
		if (p != null && p.hasExtra("data")) {
			Bundle b = p.getBundleExtra("data");
			estimateNum = b.getInt("estimate_num");
			estimateDate = b.getLong("estimate_date", 0);
			
			numberView.setText(estimateNum + "");
			// A date of 0 counts as unset, so the label keeps its layout text.
			if (estimateDate > 0) {
				dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
			}
		}
		
		dateView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The picker opens at this calendar's day, and the picked year, month and day are
				// written back into it with the time fields zeroed, so picking 5 March stores
				// 00:00:00.000 of that day.
				final Calendar calendar = CommonUtils.createCalendar(Calendar.HOUR_OF_DAY, 0, Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						estimateDate = calendar.getTimeInMillis();
						dateView.setText(AppUtils.formatMediumDateAlt(estimateDate));
					}
				};
				
				DatePickerDialog d = new DatePickerDialog(EstimateDateSetupActivity.this, dateListener, 
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
				d.show();
			}
		});
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save) {
			String numStr = numberView.getText().toString();
			try {
				// Empty or non-numeric text such as "12a" is logged and ignored, keeping the
				// earlier number.
				estimateNum = Integer.parseInt(numStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			Bundle b = new Bundle();
			b.putInt("estimate_num", estimateNum);
			b.putLong("estimate_date", estimateDate);
			
			Intent data = new Intent();
			data.putExtra("data", b);
			setResult(RESULT_OK, data);
		}
		
		// Any item closes the screen, but only save sets a result, so other items return the
		// default canceled result.
		finish();
		return super.onOptionsItemSelected(item);
	}
	
}
