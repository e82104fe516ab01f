/*
 * Shows the live camera preview on a surface and passes each preview frame to the callback given
 * by ComicsCameraActivity. StartPreview drives the sequence: it releases any open camera, opens a
 * new one, sets sizes and JPEG format in InitCamera, then attaches the surface and frame callback
 * in AssignHandlers before starting. The chosen sizes go into static fields of
 * ComicsCameraActivity. The static isPreviewRunning flag tells StopPreview and InitCamera whether
 * a preview must be stopped or restarted.
 */
package selmeno.apps.comics;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class CamLayer
	extends SurfaceView 
	implements SurfaceHolder.Callback,android.hardware.Camera.PreviewCallback {
	
	  SurfaceHolder mHolder;
	    Camera mCamera;

	    /**
	     * Static, so it is shared by all CamLayer instances; StopPreview calls stopPreview only
	     * while it is true.
	     */
	    static public  boolean isPreviewRunning = false;
	    static public  boolean isRecording = false;
	    boolean settingsPlay = false;
	    Camera.PictureCallback mPictureJpg;
	    Camera.AutoFocusCallback mAutoFocus;
	    PreviewCallback callback;

	    
	int LastCamera = -1;


	CamLayer(ComicsCameraActivity context, PreviewCallback previewcallback)  {
		 
	      super(context);
	      callback = previewcallback;
              
	      // Install a SurfaceHolder.Callback so we get notified when the
	      // underlying surface is created and destroyed.
	      mHolder = getHolder();
	      // The holder reports surface creation and destruction to this object; the camera itself
	      // is opened later, in StartPreview.
	      mHolder.addCallback(this);
	      mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	  	      	 	  	     	  
	  }
	public void StartPreview()
	{
		myLog.w("Preview", "Start 1");

		// StopPreview leaves isPreviewRunning false, so InitCamera below neither stops nor
		// restarts the preview and never calls back into StartPreview.
		StopPreview();
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
		    mCamera.release();
			mCamera = null;
		}
		
 	    try
 	    {
 	        mCamera = Camera.open();
 	        InitCamera();
 	        AssignHandlers();
 	        
 	        // Set before startPreview so that a later InitCamera call sees a running preview and
 	        // restarts it after changing parameters.
 	        isPreviewRunning = true;
               myLog.w("Preview", "Start 1");


 	        mCamera.startPreview();
 	    }
 	    catch (Exception e)
 	    {
 	        // A failure in opening, configuring or starting is only logged and shown as a toast;
 	        // String.valueOf keeps a null message from reaching Log.e.
 	        Log.e("Camera", String.valueOf(e.getMessage()));
 	        Toast.makeText(ComicsCameraActivity.main, "Failed to connect to camera service!", Toast.LENGTH_LONG).show();
 	    }
 
	      
	}
	public void StopPreview() {

		if (mCamera != null & isPreviewRunning )
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		}
		isPreviewRunning = false;
		
	}
	        public void AssignHandlers()
	        {
 		    try {
				mCamera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
 				Log.e("Camera", "mCamera.setPreviewDisplay(holder);");
			}
 		    mCamera.setPreviewCallback(this);

                mAutoFocus = new Camera.AutoFocusCallback()
                {
					@Override
					public void onAutoFocus(boolean arg0, Camera arg1) 
					{
						 
					}
                };
	        	
	        }
	  public void surfaceCreated(SurfaceHolder holder) {
		  synchronized (this) {
		  }
	  }
	    /**
	     * Stops the preview and releases the camera.
	     */
	  public void surfaceDestroyed(SurfaceHolder holder) {
	        // Surface will be destroyed when we return, so stop the preview.
		  synchronized (this) {
		  try{
	        if (mCamera != null) {
	        	 
		    // Stops the preview first so the frame callback is cleared before the camera is
		    // released.
		    StopPreview();
	        mCamera.release();

	        mCamera = null;
	        isPreviewRunning = false;
	        }
		  }
		  catch(Exception e)
		  {
		    Log.e("Camera", e.getMessage());

		  }
		  }

	    }
	  
	  public void InitCamera()
	  {
		  boolean wasPreview = isPreviewRunning;
		  if (isPreviewRunning) StopPreview(); 
		  if (mCamera==null)
		  {mCamera = Camera.open();}
		  
		  Camera.Parameters mPar = mCamera.getParameters();
		  
		  List<Camera.Size> mList;
		  if (!ComicsCameraActivity.useMax)
		  { mList = mPar.getSupportedPreviewSizes();}
		  else {mList = mPar.getSupportedPictureSizes();}
		  
		  for (int i =0;  i < mList.size(); i++)
		  myLog.w("Size","Width: "+ Integer.toString(mList.get(i).width) + ", Height: " + Integer.toString(mList.get(i).height));
		  
		  // The first size in the list is taken as the maximum and is also used as the picture
		  // size when the camera takes pictures of that size.
		  ComicsCameraActivity.MaxWidth = mList.get(0).width;
		  ComicsCameraActivity.MaxHeight = mList.get(0).height;
		  // The first size becomes the picture size only when the camera lists it among its
		  // picture sizes, which always holds when useMax chose that list.
		  if (mPar.getSupportedPictureSizes().contains(mList.get(0)))
		  mPar.setPictureSize(mList.get(0).width, mList.get(0).height);
		  
		  mList = mPar.getSupportedPreviewSizes();
		  // Keeps the last listed preview size whose width and height both exceed 256; with
		  // 1280x720, 640x480, 320x240, 176x144 it ends on 320x240. If none qualify, the earlier
		  // CameraWidth and CameraHeight stay.
		  for (int i =0;  i < mList.size(); i++)
		  {
			  boolean bWide = (mList.get(i).width > 256);
			  boolean bHigh = (mList.get(i).height > 256);
			  if (bWide & bHigh)
			  {
				  ComicsCameraActivity.CameraWidth =  mList.get(i).width;
				  ComicsCameraActivity.CameraHeight =  mList.get(i).height;
			  }
		  }
		  mPar.setPreviewSize(ComicsCameraActivity.CameraWidth,ComicsCameraActivity.CameraHeight);
		  mPar.setPictureFormat(PixelFormat.JPEG);
		  mPar.setJpegThumbnailQuality(80);
		  
			  mCamera.setParameters(mPar);
			  
			  // Restores the preview only if one was running on entry.
			  if (wasPreview) StartPreview();
		     
	  }

	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	    {
 	    	
	    }
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames are dropped while the activity is closing or when no callback was given.
			if (callback!=null & !ComicsCameraActivity.isClosing) {callback.onPreviewFrame(data, camera);}

		}
	

}
