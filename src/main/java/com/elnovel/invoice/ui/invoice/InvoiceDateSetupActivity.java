/*
 * Lets the user edit an invoice's number, invoice date, due date and payment terms in days,
 * starting from the values passed in the "data" bundle. When the save item is chosen, it returns
 * the edited values under the same keys with RESULT_OK. The inputs stay linked through shared
 * fields. Picking either date recomputes termDays from the day difference, while typing terms
 * moves the due date to the invoice date plus that many days. The dueDateEdited flag keeps the two
 * paths from feeding into each other, since a picker writes the terms text and that write must not
 * recompute the due date.
 */
package com.elnovel.invoice.ui.invoice;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.invoice.InvoiceDao;

import base.BaseActivity;
import com.elnovel.invoicepro.a.R;
import app.invoice.draw.CommonUtils;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvoiceDateSetupActivity extends BaseActivity {

	public RelativeLayout invoiceDateLayout, dueDateLayout;
	public EditText invoiceNumEdit, termsEdit;
	public TextView invoiceDateText, dueDateText;
	
	/**
	 * termDays is the whole number of days from invoiceDate to dueDate; the pickers clamp it at
	 * zero, and typed terms cannot be negative because the pattern below matches no minus sign.
	 */
	public int invoiceNum, termDays;
	/**
	 * Both hold epoch milliseconds and are kept at local midnight after onCreate, so their
	 * difference is a whole number of days.
	 */
	public long invoiceDate = 0, dueDate = 0;
	/**
	 * Set by each date picker just before it rewrites termsEdit, and cleared by the watcher on the
	 * change that write causes.
	 */
	public boolean dueDateEdited = false;
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_invoice_date);
		
		InvoiceDao database = new InvoiceDao(InvoiceDateSetupActivity.this);
        
        getSupportActionBar().setTitle(R.string.invoice_detail);
        
        invoiceNumEdit = (EditText) findViewById(R.id.num_et);
        invoiceDateText = (TextView) findViewById(R.id.invoice_date_tv);
        termsEdit = (EditText) findViewById(R.id.terms_et);
        dueDateText = (TextView) findViewById(R.id.due_date_tv);
        invoiceDateLayout = (RelativeLayout) findViewById(R.id.invoice_date_rl);
        dueDateLayout = (RelativeLayout) findViewById(R.id.due_date_rl);
        
        
        termDays = 0;
        
		Intent intent = getIntent();
		if (intent != null) {
			Bundle argument = intent.getBundleExtra("data");
			invoiceNum = argument.getInt("invoice_num", 0);
			invoiceDate = argument.getLong("invoice_date");
			dueDate = argument.getLong("due_date");
			
			invoiceNumEdit.setText("" + invoiceNum);
			
			// Both dates are normalized to the start of their day
			Calendar c = Calendar.getInstance();
	        c.setTimeInMillis(invoiceDate);
	        c.set(Calendar.HOUR_OF_DAY, 0);
	        c.set(Calendar.MINUTE, 0);
	        invoiceDate = CommonUtils.setCalendarTime(c, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
	        
	        
	        c = Calendar.getInstance();
	        c.setTimeInMillis(dueDate);
	        c.set(Calendar.HOUR_OF_DAY, 0);
	        c.set(Calendar.MINUTE, 0);
	        dueDate = CommonUtils.setCalendarTime(c, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);

			
			// A zero timestamp counts as unset, and its text view is left empty.
			if (invoiceDate > 0) {
				invoiceDateText.setText(AppUtils.formatMediumDateAlt(invoiceDate));
			}
			if (dueDate > 0) {
				dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
			}
			
			// This is the number of days between the two midnights, rounded to the nearest day.
			// For example, 2,592,000,000 ms / 1000 / 3600 / 24 gives 30.
			termDays = (int) Math.round((dueDate - invoiceDate)/1000.0/3600/24);
			
			// This write happens before the watcher is attached below, so it does not move the due
			// date.
			termsEdit.setText(termDays+" "+getResources().getString(R.string.days));
			termsEdit.setSelectAllOnFocus(true);
		}
		
		
		
		
		
		invoiceDateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Calendar calendar = Calendar.getInstance();
				// The picker starts on the current invoice date; only year, month and day are
				// replaced, so the midnight time of day carried in calendar is kept and the day
				// difference stays whole.
				calendar.setTimeInMillis(invoiceDate);
				DatePickerDialog dialog = new DatePickerDialog(InvoiceDateSetupActivity.this, new DatePickerDialog.OnDateSetListener() {

	                @Override
	                public void onDateSet(DatePicker view, int year, int monthOfYear,
	                                      int dayOfMonth) {
	                	calendar.set(Calendar.YEAR, year);
		                calendar.set(Calendar.MONTH, monthOfYear);
		                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		                
		                invoiceDate = calendar.getTimeInMillis();
		                // Rounding absorbs a daylight-saving shift: a 30-day span that crosses a
		                // 23-hour day is about 29.96 days and still gives 30.
		                termDays = (int) Math.round((dueDate - invoiceDate)/1000.0/3600/24);
		                dueDateEdited = true;
		                
		                // A due date that would fall before the new invoice date is moved to match
		                // it, giving zero terms; otherwise dueDate stays and only the terms
		                // change, e.g. invoice moved from the 1st to the 10th with the due date on
		                // the 31st gives 21 days.
		                if (termDays <= 0) {
		                	termDays = 0;
		                	dueDate = invoiceDate;
		                	dueDateText.setText(AppUtils.formatMediumDateAlt(invoiceDate));
		                }
		                
		                
		                // This write fires the watcher, which sees dueDateEdited set and only
		                // clears it, so the due date chosen above is not overwritten.
		                termsEdit.setText(termDays+" "+getResources().getString(R.string.days));
		                
		                invoiceDateText.setText(AppUtils.formatMediumDateAlt(invoiceDate));
	                }
	            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		
		dueDateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(dueDate);
				DatePickerDialog dialog = new DatePickerDialog(InvoiceDateSetupActivity.this, new DatePickerDialog.OnDateSetListener() {

	                @Override
	                public void onDateSet(DatePicker view, int year, int monthOfYear,
	                                      int dayOfMonth) {
	                	
	                	calendar.set(Calendar.YEAR, year);
		                calendar.set(Calendar.MONTH, monthOfYear);
		                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		                
		                dueDate = calendar.getTimeInMillis();
		                
		                termDays = (int) Math.round((dueDate - invoiceDate)/1000.0/3600/24);
		                dueDateEdited = true;
		                
		                // A due date picked before the invoice date snaps back to the invoice date
		                // with zero terms, and the text below shows that adjusted date.
		                if (termDays <= 0) {
		                	termDays = 0;
		                	dueDate = invoiceDate;
		                	
		                }
		                
		                termsEdit.setText(termDays+" "+getResources().getString(R.string.days));
		                dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));

	                }
	            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
	                    calendar.get(Calendar.DAY_OF_MONTH));
				dialog.show();
			}
		});
		
		
		
		
		termsEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	// A change caused by one of the date pickers only clears the flag
            	if (dueDateEdited == false) {
	            	String number = "0";
		            // Takes the first number in the text, so "30 days" yields "30"; empty or
		            // digit-free text keeps "0", which makes the due date equal the invoice date.
		            if(s != null && app.outline.TextAndExportUtils.trimmedLength(s) > 0){
		                Pattern p = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
		                Matcher m = p.matcher(s.toString());
		                if(m.find()){
		                	number = m.group();
		                }
		            }
			
					if (TextUtils.isEmpty(number)  ||  number.trim().length() <= 0) {
						number = "0";
					}
					
					// A match with a decimal point such as "2.5" makes Integer.parseInt throw;
					// termDays then keeps its previous value and the due date is recomputed from
					// that.
					try {
						termDays = Integer.parseInt(number);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					// Without an invoice date there is no base, so the due date is left alone;
					// Calendar.add counts calendar days, so 30 days from 1 January lands on 31
					// January at the same local time.
					if (invoiceDate > 0) {
				
				        Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(invoiceDate);
						calendar.add(Calendar.DAY_OF_MONTH, termDays);
						dueDate = calendar.getTimeInMillis();
					
			            dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
					}
            	}
            	else {
            		dueDateEdited = false;
            	}
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {


            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }
        });
		
        
        
        
        
	}
	
	
	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        	getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Every menu item, the home button included, closes the screen; only save sets a result, so
	 * any other item returns to the caller with RESULT_CANCELED.
	 */
	@Override
    public final boolean onOptionsItemSelected(MenuItem item) {
            
            
            int itemId = item.getItemId();
            
            if (itemId == R.id.save) {
            	if (invoiceNumEdit.getText() != null ) {
                	String invoiceNumText = app.invoice.AppUtils.getTrimmedText(invoiceNumEdit);
                	invoiceNumText = invoiceNumText.replace(getResources().getString(R.string.days), "");
                	
                	try {
                		// If the text is not an integer, the exception is swallowed and invoiceNum
                		// keeps the value received in onCreate.
                		invoiceNum = Integer.parseInt(invoiceNumText);
                	}
                	catch (NumberFormatException e) {
                		e.printStackTrace();
                	}
                }
            	
            	// The keys match the ones read in onCreate, so the caller reads the result the
            	// same way it wrote the request.
            	Bundle argument = new Bundle();
            	argument.putLong("invoice_date", invoiceDate);
            	argument.putLong("due_date", dueDate);
                argument.putInt("invoice_num", invoiceNum);
                Intent intent = new Intent();
                intent.putExtra("data", argument);
                setResult(RESULT_OK, intent);
            }
            finish();
            
            return super.onOptionsItemSelected(item);
    }
	
}
