/*
 * Feeds an existing file at filePath to the Android print framework. onLayout reports a document
 * with the pageCount given by the caller, without reading the file. onWrite copies the file's
 * bytes unchanged into the destination and reports all pages as written. The requested page ranges
 * are not used: the whole file is always sent.
 */
package app.adapter;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InvoicePrintAdapter extends PrintDocumentAdapter {


	public String filePath;
	
	public int pageCount;
	
	public InvoicePrintAdapter(String filePath, int pageCount) {
		
		this.filePath = filePath;
		this.pageCount = pageCount;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
	{
		// A cancelled layout must be reported through onLayoutCancelled and must not go on to
		// finish.
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}
		
		PrintDocumentInfo di = new PrintDocumentInfo
			.Builder("Invoice print")
			.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
			.setPageCount(pageCount)
			.build();

		// The true flag tells the framework that the layout changed, so it asks for the content
		// again.
		callback.onLayoutFinished(di, true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
	{
		InputStream input = null;
        OutputStream output = null;

        try {

            File file = new File(filePath);

            input = new FileInputStream(file);
            output = new FileOutputStream(destination.getFileDescriptor());

            // Copies the file in 1024-byte chunks until read returns no more bytes.
            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }

            // ALL_PAGES matches the whole file having been copied.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException ee){
            ee.printStackTrace();
            callback.onWriteFailed(ee.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onWriteFailed(e.toString());
        } finally {
        	try {
				if(input != null)
					input.close();
				if(output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
}
