/*
 * A RecyclerView adapter that shows each page of a PDF file as a zoomable image, opened through
 * PdfiumCore. loadPage must run before rows are laid out: it sets the page size from the available
 * width, closes any earlier document, opens the new one and sets pageCount, which getItemCount
 * returns. Binding a row starts a PdfRenderTask for that position and stores it in the image
 * view's tag, and recycling the row cancels that task.
 */
package app.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovel.invoicepro.a.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import app.util.AppUtils;

import java.io.File;

public final class PdfPageAdapter extends RecyclerView.Adapter
{
	public PdfiumCore pdfiumCore;
	public Context context;

	
	public final class PageViewHolder extends RecyclerView.ViewHolder
	{	
		
		public ImageViewTouch pageImage;
		
		public PageViewHolder(View view) {
		
			super(view);
			
			pageImage = view.findViewById(R.id.iv);
		}
	}
	
	public int pageCount;
	public PdfDocument pdfDocument;
	
	public int pageWidth;
	public int pageHeight;

	public PdfPageAdapter(Context context) {
		this.context = context;
	}
	
	public void loadPage(int totalWidth, String filePath) {
		
		// Takes four sevenths of the width, using integer division first, then subtracts 48 dp in
		// pixels. Height is width × 1.42, truncated. For example, totalWidth 1400 gives 800; if 48
		// dp is 96 px, the width is 704 and the height is 999.
		int pdfWidth = totalWidth / 7 * 4;
		pdfWidth -= AppUtils.dpToPx(context, 12.0f * 4);
		int pdfHeight = (int)(pdfWidth * 1.42);
		
		pageWidth = pdfWidth;
		pageHeight = pdfHeight;
		
		// Closes an earlier document and resets the count before opening the new file, so loadPage
		// can be called again to show another file.
		if(pdfDocument != null) {
			pdfiumCore.closeDocument(pdfDocument);
			pdfDocument = null;
			pageCount = 0;
		}
		
		File file = new File(filePath);
		// When the file is missing, pageCount stays 0 and the list shows no rows.
		if(file.exists()) {
			ParcelFileDescriptor fileDescriptor = null;
			try {
				fileDescriptor = 
						ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				pdfiumCore = new PdfiumCore(context);
				pdfDocument = pdfiumCore.newDocument(fileDescriptor);
				
				pageCount = pdfiumCore.getPageCount(pdfDocument);
			} catch (Exception e) {
				e.printStackTrace();
				if(pdfDocument != null) {
					pdfiumCore.closeDocument(pdfDocument);
					pdfDocument = null;
					pageCount = 0;
				} else if(fileDescriptor != null) {
					try {
						fileDescriptor.close();
					} catch (Exception closeError) {
						closeError.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public final long getItemId(int position) {
		
		return position;
	}

	@Override
	public final PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.pdf_page_child, null);
		PageViewHolder pageViewHolder = new PageViewHolder(view);
		
		return pageViewHolder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		PageViewHolder pageHolder = (PageViewHolder) holder;
		// Every page view is sized to the page size computed in loadPage.
		ViewGroup.LayoutParams params = pageHolder.pageImage.getLayoutParams();
		params.width = pageWidth;
		params.height = pageHeight;
		pageHolder.pageImage.setLayoutParams(params);
		
		PdfRenderTask renderTask = new PdfRenderTask(this, pageHolder);
		// The position is passed in as the page to render.
		renderTask.execute(position);
		pageHolder.pageImage.setTag(renderTask);
	}
	
	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		
		PageViewHolder pageHolder = (PageViewHolder) holder;
		super.onViewRecycled(pageHolder);
		
		// Cancels the render task started for this holder's previous position before the holder is
		// reused.
		AsyncTask task = (AsyncTask)pageHolder.pageImage.getTag();
		if(task != null) {
			task.cancel(true);
		}
	}
	
	@Override
	public final int getItemCount() {
		return pageCount;
	}
}
