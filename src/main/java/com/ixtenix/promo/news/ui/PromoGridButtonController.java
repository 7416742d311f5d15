/*
 * Shows a promo button image in a grid slot and forwards clicks, based on the button handler that
 * the news interaction recommends for the current news context. update() is the entry point: it
 * asks for the recommended handler, decodes that handler's image bytes and passes the result to
 * show(). show() sizes the image view from the placeholder once layout is known. The handler and
 * image from the last update are kept so that repeated calls do nothing while neither changes.
 * clicked() and the interaction callbacks act on that stored handler.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;

public class PromoGridButtonController {

	protected final String TAG = getClass().getSimpleName();
	
	private Context context;
	private ImageView gridImageView;
	private ImageView gridImageViewPlaceholder;

	private ManualNewsButtonHandler currentButtonHandler;
	private ManualNewsInteraction newsInteraction;
	/**
	 * Compared by reference, not by content, so equal bytes in a new array still count as a new
	 * image.
	 */
	private byte[] currentButtonImage;
	private Bitmap gridBitmap;
	/**
	 * Fallback shown when a handler has no image data or its data fails to decode.
	 */
	private Bitmap defaultBitmap;
	
	public PromoGridButtonController(Context context, ImageView gridImageView, ImageView gridImageViewPlaceholder, ManualNewsInteraction newsInteraction) {
		
		this.context = context;
		this.gridImageView = gridImageView;
		this.gridImageViewPlaceholder = gridImageViewPlaceholder;
		this.newsInteraction = newsInteraction;
		// With inScaled off, the bitmap keeps the resource's pixel size instead of being scaled to
		// the screen density.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false; 
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_grid_button, opt); 
		
	}
	
	public boolean isShown() {
		// False when no image view was given, as well as when the view or an ancestor is not
		// visible.
		return gridImageView != null && gridImageView.isShown();
	}
	
	public void clear() {

		Logger.verbose(TAG, "clear");
		
		if (gridImageView != null) {
			
			gridImageView.setVisibility(View.GONE);
			gridImageView.setImageBitmap(null);
			
		}
		// Resetting these makes the next non-null handler from update() count as new, so its image
		// is decoded and shown again.
		gridBitmap = null;
		currentButtonImage = null;
		currentButtonHandler = null;
		
	}
	
	/**
	 * The bitmap must be non-null, because its size is logged before the null check on the view.
	 */
	protected void show(Bitmap bitmap) {
		Logger.debug(TAG, "width: " + bitmap.getWidth() + " --- height: " + bitmap.getHeight());	
		
		if (gridImageView != null) {
			gridImageView.setImageBitmap(bitmap);
			gridImageView.setVisibility(View.VISIBLE);
			if(gridImageViewPlaceholder != null) {
				ViewTreeObserver vto = gridImageViewPlaceholder.getViewTreeObserver(); 
				// The placeholder's size is only known after layout, so the grid image is resized
				// from a global layout callback rather than here.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				    @Override 
				    public void onGlobalLayout() { 
				        // keep listening until the placeholder has a real size
				        if (gridImageViewPlaceholder.getWidth() > 0 && gridImageViewPlaceholder.getHeight() > 0) {
				        	// The listener stays registered while either side is zero, and until
				        	// then each pass still sets a zero-sized layout.
				        	gridImageViewPlaceholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);	
				        }
				        // The resource string must parse as a float, or this throws
				        // NumberFormatException. Example: a 200x100 placeholder with scale 0.8
				        // gives 160x80, and the int cast truncates fractions.
				        Float scale = Float.parseFloat(context.getString(R.string.promoNewsImageResize));
				        int width  = (int) (gridImageViewPlaceholder.getWidth() * scale);
				        int height = (int) (gridImageViewPlaceholder.getHeight() * scale);				        
				        // RelativeLayout params with CENTER_IN_PARENT assume the grid image view
				        // sits directly in a RelativeLayout.
				        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				        gridImageView.setLayoutParams(params);
				    } 
				}); 
			}
			
		}
		
	}
	
	public void update() {
			
		if (newsInteraction == null) {
			return;
		}
		
		NewsContext newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();
				
		ManualNewsButtonHandler newHandler;
		if (newsContext == null) {
			
			newHandler = null;
			
		} else {
			
			newHandler = newsInteraction.getRecommendedUpcomingButtonHandler(newsContext);
			
		}
		// Handlers are compared by identity, so an unchanged recommendation returns here without
		// touching the view.
		if (newHandler == currentButtonHandler) {
			return;
		}
		currentButtonHandler = newHandler;
		
		Logger.verbose(TAG, "New button handler");
		
		if (currentButtonHandler == null) {
			
			// With no context or no recommended handler, the button is hidden and all stored state
			// is reset.
			clear();
			return;
			
		}
		
		Logger.verbose(TAG, "New non-null button handler");
		
		byte[] newImageData = currentButtonHandler.getButtonImageData();
		// A different handler that returns the same byte array keeps the current image and does
		// not report buttonShown again.
		if (newImageData != null && newImageData == currentButtonImage) {
			
			return; //same image data as previous button handler
			
		}
		
		Logger.verbose(TAG, "New button image data");
		
		currentButtonImage = newImageData;
		
		// Null data is not treated as a match at the earlier check, so each new handler without
		// data shows the default bitmap.
		if (currentButtonImage == null) {
			
			Logger.verbose(TAG, "Bitmap error, setting default bitmap");
			show(defaultBitmap);
			
		} else {
			
			Logger.verbose(TAG, "Setting bitmap");
			gridBitmap = UnscaledBitmapLoader.decodeByteArray(currentButtonImage);            
			
			if (gridBitmap == null) {
				
				// The failure is reported before the fallback is shown, and buttonShown is only
				// called after a successful decode.
				newsInteraction.buttonTextureLoadFailed(newsContext, currentButtonHandler);
				show(defaultBitmap);
							
			} else {
				
				show(gridBitmap);
				newsInteraction.buttonShown(currentButtonHandler);
				
			}
			
		}
		
	}

	/**
	 * Does nothing until update() has stored a non-null handler.
	 */
	public void clicked() {
		
		if (newsInteraction == null) {
			return;
		}
		
		if (currentButtonHandler == null) {
			return;
		}
		
		newsInteraction.buttonClicked(currentButtonHandler);
		
	}
	
}
