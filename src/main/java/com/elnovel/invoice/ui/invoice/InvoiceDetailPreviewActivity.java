/*
 * Displays the PDF file whose path arrives in the "pdfPath" extra, scrolled vertically with
 * antialiasing, double-tap zoom and 24 units between pages. An empty path closes the screen at
 * once. A path to a missing file leaves the screen open with an empty viewer.
 */
package com.elnovel.invoice.ui.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import base.BaseActivity;
import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class InvoiceDetailPreviewActivity extends BaseActivity {
	
	public PDFView pdfView;

	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pdf_preview);
		getSupportActionBar().setTitle(R.string.preview);
        
        Intent intent = getIntent();
        
        pdfView = (PDFView) findViewById(R.id.pdfView);

		String pdfFilePath = intent.getStringExtra("pdfPath");
		
		if (TextUtils.isEmpty(pdfFilePath)) {
			finish();
		}
		else {
			File pdfFile = new File(pdfFilePath);
			if (pdfFile.exists()) {
				// The viewer is cleared before a new document is configured and loaded on it.
				pdfView.recycle();
				
				PDFView.Configurator pdfconfig = pdfView.fromFile(pdfFile);
				pdfconfig.enableSwipe(true);
				pdfconfig.swipeHorizontal(false);
				pdfconfig.enableAntialiasing(true);
				pdfconfig.enableDoubletap(true);
				pdfconfig.spacing(24);
				pdfconfig.load();
			}
		}
        
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
   
        // Any menu item, typically the home button, just closes the preview.
        finish();
        
        return super.onOptionsItemSelected(item);
	}
}
