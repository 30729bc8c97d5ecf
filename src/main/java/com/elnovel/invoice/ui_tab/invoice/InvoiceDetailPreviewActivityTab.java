/*
 * Shows the PDF whose path comes in the "pdfPath" extra in a PDFView with vertical swipe, double
 * tap, antialiasing and spacing of 24 between pages. An empty or missing path closes the screen at
 * once, and a path to a file that does not exist leaves the view empty. Any menu item closes the
 * screen.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.list.PasswordLockActivity;

import com.elnovel.invoicepro.a.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class InvoiceDetailPreviewActivityTab extends PasswordLockActivity {

    public PDFView pdfView;


    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pdf_preview);
        setDialogSize();
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent=getIntent();
        pdfView=(PDFView)findViewById(R.id.pdfView);
        String pdfPath=intent.getStringExtra("pdfPath");
        if(TextUtils.isEmpty(pdfPath)){
            finish();
            return;
        }
        File pdfFile=new File(pdfPath);
        if(pdfFile.exists()){
            // Clears anything the view has already rendered before a new document is configured
            // and loaded.
            pdfView.recycle();
            PDFView.Configurator configurator= pdfView.fromFile(pdfFile);
            configurator.enableSwipe(true);
            configurator.swipeHorizontal(false);
            configurator.enableAntialiasing(true);
            configurator.enableDoubletap(true);
            configurator.spacing(24);
            configurator.load();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
