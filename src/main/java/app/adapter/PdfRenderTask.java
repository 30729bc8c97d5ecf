/*
 * Renders one PDF page off the main thread and shows it in a page view holder. doInBackground
 * opens the requested page on the owner's Pdfium core and scales the page size to fit inside the
 * owner's pageWidth and pageHeight while keeping the aspect ratio. It then draws the page into a
 * new ARGB bitmap. onPostExecute puts that bitmap into the holder's image view, or does nothing if
 * rendering failed.
 */
package app.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.model.RenderResult;

public final class PdfRenderTask extends AsyncTask
{
	public final PdfPageAdapter.PageViewHolder target;
	public final PdfPageAdapter owner;
	
	public PdfRenderTask(PdfPageAdapter _owner, PdfPageAdapter.PageViewHolder _target)
	{
		owner = _owner;
		target = _target;
	}
	
	@Override
	public final Object doInBackground(Object[] params) 
	{ 
		RenderResult result = null;
		try {			
			
            // The first execute argument must be an Integer page index.
            int pageNumber = (Integer) params[0];
            owner.pdfiumCore.openPage(owner.pdfDocument, pageNumber);

            int width = owner.pdfiumCore.getPageWidth(owner.pdfDocument, pageNumber);
            int height = owner.pdfiumCore.getPageHeight(owner.pdfDocument, pageNumber);
 
            // Evaluate the ratio between the two image sizes
            float ratioX = (float) owner.pageWidth / (float) width;
            float ratioY = (float) owner.pageHeight / (float) height;
            // Use the smallest value or the aspect ratio might break
            float ratio = Math.min(ratioX, ratioY); 
   
            // Multiply to our new width and height
            width  = (int)((float) width * ratio);
            height = (int)((float) height * ratio);            
         
            // For a 612x792 page in a 1080x1920 area the ratios are about 1.765 and 2.424, so
            // 1.765 is used and the bitmap is 1080x1397.
            Bitmap bmp = Bitmap.createBitmap(width, height,  Bitmap.Config.ARGB_8888);            
            
            owner.pdfiumCore.renderPageBitmap(owner.pdfDocument, bmp, pageNumber,  0, 0, width, height);
            
            result = new RenderResult();
            result.bitmap = bmp;            	            
            
		} catch(Exception ex) { ex.printStackTrace(); result = null; }
		
		return result; 
	}

	@Override
	public final void onPostExecute(Object result) {
		
		super.onPostExecute(result);
		
		// Null means an exception was caught in the background, so the holder keeps its current
		// image.
		if(result == null) {
			return;
		}
		
		try {
			RenderResult data = (RenderResult) result;		
			
			target.pageImage.setImageBitmap(data.bitmap);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
}
