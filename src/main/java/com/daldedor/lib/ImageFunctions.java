/*
 * Shows a remote image in an ImageView, optionally resized and cached in app-private storage. The
 * shorter setter overloads pass -1 for any size or fallback resource they lack. The full version
 * first looks for a cache file named by a SHA-512 of URL and size. On a miss it starts an
 * AsyncTask that calls downloadImage off the UI thread, then on the UI thread sets the bitmap and
 * writes it to the cache as PNG, or shows the fallback resource. getResizeScale turns bounds from
 * a first decode pass into a BitmapFactory sample size, for both remote images and
 * fetchResizedBitmapFromResources.
 */
package com.daldedor.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageFunctions {
	
	private static final String TAG_NAME = "ImageFunctions";
	
	public static void setViewImageBitmapForRemoteImage (Context objContext, ImageView objImageView, String strImageURL, boolean blnCache) {
		// Width and height of -1 mean no resizing, and a resource of -1 means the view is left
		// unchanged if the download fails.
		setViewImageBitmapForRemoteImage(objContext, objImageView, strImageURL, blnCache, -1, -1, -1);
	}
	
	public static void setViewImageBitmapForRemoteImage (Context objContext, ImageView objImageView, String strImageURL, boolean blnCache, int intDefaultResourceIfOnlineImageNotRetrieved) {
		setViewImageBitmapForRemoteImage(objContext, objImageView, strImageURL, blnCache, -1, -1, intDefaultResourceIfOnlineImageNotRetrieved);
	}
	
	public static void setViewImageBitmapForRemoteImage (Context objContext, ImageView objImageView, String strImageURL, boolean blnCache, int intMaximumWidth, int intMaximumHeight) {
		setViewImageBitmapForRemoteImage(objContext, objImageView, strImageURL, blnCache, intMaximumWidth, intMaximumHeight, -1);
	}
	
	/**
	 * Sets the image bitmap of an ImageView from a remote image URL, optionally caching it
	 */
	public static void setViewImageBitmapForRemoteImage (Context objContext, ImageView objImageView, String strImageURL, boolean blnCache, int intMaximumWidth, int intMaximumHeight, int intDefaultResourceIfOnlineImageNotRetrieved) {
		
		// Stays empty when caching is off; the task reads it only when blnCache is set.
		String strCachedImageFilename = "";
		
		if (blnCache) {
			// Attempt to use cached version of image if it exists (each size is cached on its own):
			strCachedImageFilename = StringFunctions.SHA512(strImageURL + " " + intMaximumWidth + "x" + intMaximumHeight);
			
			// The cache lives in the app's internal files directory, the same place openFileOutput
			// writes to in onPostExecute, so an image saved there is found here on the next call.
			File objDir = objContext.getFilesDir();
			File objCacheFile = new File(objDir, strCachedImageFilename);
			if (objCacheFile.exists()) {
				// File already exists in cache:
				objImageView.setImageBitmap(BitmapFactory.decodeFile(objCacheFile.getAbsolutePath()));
				// A cache hit returns before any background work, so no download starts and the
				// fallback resource is never used.
				return;
			}
		}
		
		// The task takes no parameters, so this local class gets its inputs through public fields
		// filled in before execute(). doInBackground runs off the UI thread and onPostExecute on
		// it, and objDownloadedImage carries the result between them.
		class downloadRemoteImage extends AsyncTask<Void, Void, Void> {
			public ImageView objImageView;
			public Context objContext;
			public String strImageURL;
			public boolean blnCache;
			public int intDefaultResourceIfOnlineImageNotRetrieved;
			public String strCachedImageFilename;
			public int intMaximumWidth;
			public int intMaximumHeight;
			
			protected Bitmap objDownloadedImage;
			
			protected Void doInBackground(Void...unused) {
				Log.d(TAG_NAME, "downloadRemoteImage: " + strImageURL);
				try {
					// Passes false for exact resizing, so images outside the resizing server are
					// sampled down by powers of two before their final scaling.
					objDownloadedImage = downloadImage(strImageURL, intMaximumWidth, intMaximumHeight, false);
				} catch (Exception e) {
					// Any exception leaves objDownloadedImage null, which sends onPostExecute to
					// the fallback branch.
					Log.w(TAG_NAME, "downloadRemoteImage: FAILED");
				}
				return null;
			}

			protected void onPostExecute(Void unused) {
				// Set the download image, if present:
				if (objDownloadedImage != null) {
					// Image downloaded in the background thread:
					objImageView.setImageBitmap(objDownloadedImage);
					
					if (blnCache) {
						// Cache file for future use:
						try {
							// The name is the digest computed before the task started, so it
							// matches the key looked up at the top of the method.
							FileOutputStream objOut = objContext.openFileOutput(strCachedImageFilename, Context.MODE_PRIVATE);

							try {
								// Compress to PNG (lossless, so the quality argument is ignored):
								objDownloadedImage.compress(Bitmap.CompressFormat.PNG, 0, objOut);

								// Flush the OutputStream:
								objOut.flush();
							} finally {
								// Closing in finally releases the file even when compress or flush
								// throws; the outer catch then logs the failure.
								objOut.close();
							}
						} catch (Exception e) {
							Log.e(TAG_NAME, "Error opening cache file for output: " + e.toString());
						}
					}   
				} else if (intDefaultResourceIfOnlineImageNotRetrieved > 0) {
					// No image downloaded in the background thread, so replace it with the local image resource:
					objImageView.setImageResource(intDefaultResourceIfOnlineImageNotRetrieved);
				}
			}
		}
		
		downloadRemoteImage objDownloadRemoteImage = new downloadRemoteImage();
		objDownloadRemoteImage.objContext = objContext;
		objDownloadRemoteImage.objImageView = objImageView;
		objDownloadRemoteImage.strImageURL = strImageURL;
		objDownloadRemoteImage.blnCache = blnCache;
		objDownloadRemoteImage.strCachedImageFilename = strCachedImageFilename;
		objDownloadRemoteImage.intMaximumWidth = intMaximumWidth;
		objDownloadRemoteImage.intMaximumHeight = intMaximumHeight;
		objDownloadRemoteImage.intDefaultResourceIfOnlineImageNotRetrieved = intDefaultResourceIfOnlineImageNotRetrieved;
		
		// Returns at once. Until onPostExecute runs, the view keeps whatever it showed before.
		objDownloadRemoteImage.execute();
	}
	
	/**
	 * Downloads the provided image URL and returns a 
	 * Bitmap object
	 */
	public static Bitmap downloadImage(String strImageURL) {
		// Set to null if opening or decoding throws; the exception is only logged, so callers must
		// check for null.
		Bitmap objDownloadedImage;
		
		URL objImageURL;
		
		try {
			objImageURL = new URL(strImageURL);
			InputStream objIn = objImageURL.openStream();
			try {
				objDownloadedImage = BitmapFactory.decodeStream(objIn);
			} finally {
				objIn.close();
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Error decoding image file: " + e.toString());
			objDownloadedImage = null;
		}
		
		return objDownloadedImage;
	}
	
	/**
	 * Returns null if anything throws. When both limits are positive, the result is stretched to
	 * exactly intMaximumWidth by intMaximumHeight, whatever the image's aspect ratio.
	 */
	public static Bitmap downloadImage(String strImageURL, int intMaximumWidth, int intMaximumHeight, boolean blnExactResizeRequired) {
		URL objImageURL;
		Bitmap objDownloadedImage = null;
		
		try {
			
			Bitmap objBitmapInitial;
			// URLs under this prefix ask the server for the size directly, so they skip the
			// two-pass sampling used for other hosts.
			if (strImageURL.startsWith("http://cml.sad.daldedor.com/image/")) {
				// Append the requested size to the URL, so that the server resizes the image:
				if (intMaximumWidth > 0 && intMaximumHeight > 0) {
					// Inserts "-WxH" before the last four characters of the URL, e.g. "a/b.jpg" at
					// 100 by 50 becomes "a/b-100x50.jpg".
					strImageURL = strImageURL.substring(0, strImageURL.length() - 4) + "-" + intMaximumWidth + "x" + intMaximumHeight + strImageURL.substring(strImageURL.length() - 4);
				}
				
				// Image is a remote CML image:
				objImageURL = new URL(strImageURL);
				
				Log.d(TAG_NAME, "Downloading CML image: " + objImageURL);
				InputStream objIn = objImageURL.openStream();
				try {
					objBitmapInitial = BitmapFactory.decodeStream(objIn);
				} finally {
					objIn.close();
				}
			} else {
				// Image is hosted remotely (externally to CML):
				objImageURL = new URL(strImageURL);
				
				BitmapFactory.Options objBitmapFactoryOptions = new BitmapFactory.Options();
				// This first pass only fills outWidth and outHeight and allocates no pixels. The
				// URL is then opened again for the real decode, so the image is fetched twice.
				objBitmapFactoryOptions.inJustDecodeBounds = true;
				InputStream objIn = objImageURL.openStream();
				try {
					BitmapFactory.decodeStream(objIn, null, objBitmapFactoryOptions);
				} finally {
					objIn.close();
				}

				// 1 keeps full resolution and is used when no size limit is given.
				int intSampleSize = 1;
				if (intMaximumWidth > 0 && intMaximumHeight > 0) {
					intSampleSize = getResizeScale(objBitmapFactoryOptions, intMaximumWidth, intMaximumHeight, blnExactResizeRequired);
				}

				// A fresh Options object keeps inJustDecodeBounds from the first pass from
				// applying to the real decode.
				objBitmapFactoryOptions = new BitmapFactory.Options();
				objBitmapFactoryOptions.inSampleSize = intSampleSize;
				
				Log.d(TAG_NAME, "Downloading image: " + objImageURL);
				objIn = objImageURL.openStream();
				try {
					objBitmapInitial = BitmapFactory.decodeStream(objIn, null, objBitmapFactoryOptions);
				} finally {
					objIn.close();
				}
			}
			
			if (intMaximumWidth > 0 && intMaximumHeight > 0) {
				// The third argument turns off filtering.
				objDownloadedImage = Bitmap.createScaledBitmap(objBitmapInitial, intMaximumWidth, intMaximumHeight, false);
			} else {
				// No size requested: keep the image as downloaded
				objDownloadedImage = objBitmapInitial;
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Error decoding image file: " + e.toString());
		}
		
		return objDownloadedImage;
	}
	
	/**
	 * In non-exact mode it keeps doubling while one more halving would still leave width or height
	 * at or above its limit. For 4000x3000 with 500x500 it goes 1, 2, 4, 8, and stops at 8 because
	 * 4000/8/2=250 and 3000/8/2=187 are below 500; this decodes to 500x375. In exact mode, when
	 * either side exceeds its limit, it rounds the shorter side's ratio to its limit, e.g.
	 * round(3000/500)=6.
	 */
	private static int getResizeScale (BitmapFactory.Options objBitmapFactoryOptions, int intMaximumWidth, int intMaximumHeight, boolean blnExactResizeRequired) {
		final int intHeight = objBitmapFactoryOptions.outHeight;
		final int intWidth = objBitmapFactoryOptions.outWidth;
		int intSampleSize = 1;
		
		if (!blnExactResizeRequired) {
			while ((intWidth / intSampleSize) / 2 >= intMaximumWidth || (intHeight / intSampleSize) / 2 >= intMaximumHeight) {
				intSampleSize *= 2;
			}
		} else {
			if (intHeight > intMaximumHeight || intWidth > intMaximumWidth) {
				// Scale based on image orientation:
				if (intWidth > intHeight) {
					intSampleSize = Math.round((float)intHeight / (float)intMaximumHeight);
				} else {
					intSampleSize = Math.round((float)intWidth / (float)intMaximumWidth);
				}
			}
		}
		
		return intSampleSize;
	}
	
	/**
	 * Uses the same bounds-then-decode pattern as remote images but does no final scaling, so the
	 * bitmap shrinks only as far as the sample size allows.
	 */
	public static Bitmap fetchResizedBitmapFromResources(Resources objResources, int intResourceID, int intMaximumWidth, int intMaximumHeight, boolean blnExactResizeRequired) {
		BitmapFactory.Options objBitmapFactoryOptions = new BitmapFactory.Options();
		objBitmapFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(objResources, intResourceID, objBitmapFactoryOptions);
		
		final int intSampleSize = getResizeScale (objBitmapFactoryOptions, intMaximumWidth, intMaximumHeight, blnExactResizeRequired);
		
		BitmapFactory.Options objNewBitmapFactoryOptions = new BitmapFactory.Options();
		objNewBitmapFactoryOptions.inSampleSize = intSampleSize;
		
		return BitmapFactory.decodeResource(objResources, intResourceID, objNewBitmapFactoryOptions);
	}
}
