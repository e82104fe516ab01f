/*
 * Renders the comic camera view on an OpenGL ES surface: the view is its own renderer and preview
 * callback, and hands per-frame drawing to the activity's mainRenderer. Preview frames arrive in
 * onPreviewFrame and pass through the activity's dofx into frameData3. bindCameraTexture uploads
 * that buffer to a 256 pixel texture under frameLock; when no preview runs, it uses a 512 pixel
 * still built by makeStill instead. Text textures (header, footer, six balloons, bang, label) are
 * drawn onto Android bitmaps and swapped into the shared texture list. Other threads request them
 * through static flags that onDrawFrame clears and acts on, because GL calls belong on the
 * renderer thread, while a background thread polls two further flags once a second.
 */
package selmeno.apps.comics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ViewRenderer extends GLSurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, GLSurfaceView.Renderer
{
	
	/**
	 * Side in pixels of the camera preview texture; the dofx output and both uploads in
	 * bindCameraTexture use it.
	 */
	public static final int npotSize = 256;
	/**
	 * Request flag polled once a second by secondCountDownRunner, which clears it and then saves
	 * the settings.
	 */
	public static boolean initDBSave = false;
	/**
	 * When set, makeStill processes in512 instead of upscaling the last camera frame.
	 */
	public static boolean fromFile = false;

	/**
	 * Rebuild requests consumed by onDrawFrame on the GL thread; each flag is cleared before its
	 * texture is rebuilt, so a request raised during the rebuild is served on the next frame.
	 */
	public static boolean initBalloons = false;
	/**
	 * Balloon number 1 to 6 to rebuild alone; any value of 0 or less means no request.
	 */
	public static int initBalloon = -1;
	public static boolean initHeader = false;
	public static boolean initFooter = false;
	public static boolean initBang = false;	
	/**
	 * A value of 1 or 2 asks the next bindCameraTexture call without a running preview to build a
	 * still through makeStill; 0 means no request.
	 */
	public static int initStill = 0;
	/**
	 * Set by the constructor so the first frame builds the label texture.
	 */
	public static boolean initOLabel = false;
	
	
    /**
     * Minimum milliseconds between shifts of the Chart list in onPreviewFrame.
     */
    public static int MOTION_TIME = 200;
    public static boolean initRes = false;    
    public static boolean initCheck = false;
    public static boolean initTrack = false;
        
	/**
	 * Minimum milliseconds between the starts of two frames, not frames per second: 22 caps
	 * drawing near 45 frames per second.
	 */
	public static int FRAME_RATE = 22;
	public static boolean initNoise = false;
	/**
	 * True while onPreviewFrame is handling a frame.
	 */
	public static boolean isScanning = false;
	public static boolean testBack = false;    
	/**
	 * endTime, startTime and dt pace onDrawFrame; startTime marks when the previous frame's
	 * drawing began.
	 */
	long endTime = 0;
	long startTime = 0;
	long dt = 0;
	
	long splashTime = 0;	
	
	/**
	 * False until onDrawFrame uploads all textures for the current GL context; onSurfaceCreated
	 * clears it so a new context gets them again.
	 */
	boolean isTexLoaded = false;
	
	String Item1 = "1";
	String Item2 = "2";
	String Item3 = "3";
	String Item4 = "4";
	String Item5 = "5";
	String Item6 = "6";
	
	boolean initMenu = false;
	boolean initChart = false;
	
	public static int TrackWidth = 400;
	
	public static int curBack = 1;	
	
	public boolean wasFull = false;
	
	boolean isFirst = true;
	boolean isConverting = false;
	
	int initItem = -1;

	boolean initFixed = true;
    boolean init512 = false;       
	  	
	public static final int Rows = 20;
	public static final int Columns = 20;
	
	long lastmotion = 0;
	
	DecimalFormat fmt = new DecimalFormat("#,##0;-#");
	
	public Bitmap ChartBitmap = null;
	public Bitmap AreaBitmap = null;
	public Bitmap tempAreaBitmap = null;
	
	public Thread myRefreshThread = null;	
	int onDrawFrameCounter = 1;

	@SuppressWarnings("unused")
	FloatBuffer texBuff;
	@SuppressWarnings("unused")
	FloatBuffer cubeBuff;
	
	Rect srcR = new Rect();
	Rect dstR = new Rect();
	
	int framecount = 0;
	
	Bitmap cameraBitmap;
	int[] cameraTexture;
	Bitmap maskBitmap;
	
	/**
	 * Null until the first preview frame is processed; once MakeYUVBitmap2 points it at
	 * frameData3, bindCameraTexture takes the camera path.
	 */
	public ByteBuffer outdata = null;
	/**
	 * Work buffers handed to dofx: frameData and frameData2 hold 256 by 256 pixels and frameData3
	 * 512 by 512, each sized at 4 bytes per pixel, though the copies here use 3.
	 */
	public ByteBuffer frameData = null;
	public ByteBuffer frameData2 = null;
	public ByteBuffer frameData3 = null;
	/**
	 * Texture for the 256 pixel camera frame, while texture512 holds the 512 pixel still; both are
	 * generated in onSurfaceCreated and belong to the current context.
	 */
	private int textureName;
    private int texture512;
    
	long lastBack = 0;
	
	int dotsize = 26;
    /**
     * Whether textureName and texture512 already have storage from glTexImage2D; later uploads use
     * glTexSubImage2D, which needs that storage.
     */
    private boolean isTextureInitialized = false;
    private boolean isImgInitialized = false;
    /**
     * Held by the camera callback while dofx fills frameData3 and by the GL thread while it
     * uploads outdata, so a texture never receives a half-written frame.
     */
    private ReentrantLock frameLock = new ReentrantLock();	
	    
    /**
     * Allocates the image buffers once and unpacks the mask images halfc.png, halfm.png and
     * halfy.png into packed RGB. It then configures the surface for 8-bit RGBA with no depth or
     * stencil buffer and registers this view as its own renderer.
     */
    public ViewRenderer(Context ctx)
    {
        super(ctx);
        isTexLoaded = false;

			//a separate cache of our global ffx overlay masks
	        halfc = ByteBuffer.allocate(256*256*4);
	        halfm = ByteBuffer.allocate(256*256*4);
	        halfy = ByteBuffer.allocate(256*256*4);
	        halfk = ByteBuffer.allocate(512*512*4);
	        out512 = ByteBuffer.allocate(512*512*4);
	        in512 = ByteBuffer.allocate(512*512*4);
	        frameData = ByteBuffer.allocate(256*256*4);
	    	frameData2 = ByteBuffer.allocate(256*256*4);
	    	frameData3 = ByteBuffer.allocate(512*512*4);
	    	Bitmap hc = Square.getBitmapFromAsset(ctx,"main/halfc.png");
	    	Bitmap hm = Square.getBitmapFromAsset(ctx,"main/halfm.png");
	    	Bitmap hy = Square.getBitmapFromAsset(ctx,"main/halfy.png");
	        // The loops cover only hc's size, so hm and hy must be at least as large. offset is
	        // (height*y + x)*3, the packed RGB index of a square mask pixel: x=2, y=1 in a 256
	        // pixel mask gives (256+2)*3 = 774.
	        for (int x=0; x < hc.getWidth(); x++)
	        	for (int y=0; y < hc.getHeight(); y++)
	        	{
	    	        int offset = (hc.getHeight()*y + x);
	    	        offset = offset*3;
					int pix = hc.getPixel(x,y); 
					// Alpha is dropped; only red, green and blue are stored.
					byte pr = (byte)((pix >> 16) & 0xff);  
					byte pg = (byte)((pix >> 8) & 0xff);  
					byte pb = (byte) (pix & 0xff);
					halfc.array()[offset] = pr;
					halfc.array()[offset+1] = pg;
					halfc.array()[offset+2] = pb;
					
			        pix = hm.getPixel(x,y); 
			        pr = (byte)((pix >> 16) & 0xff);  
			        pg = (byte)((pix >> 8) & 0xff);  
			        pb = (byte) (pix & 0xff);
			        halfm.array()[offset] = pr;
			        halfm.array()[offset+1] = pg;
			        halfm.array()[offset+2] = pb;
			        
			        pix = hy.getPixel(x,y); 
			        pr = (byte)((pix >> 16) & 0xff);  
			        pg = (byte)((pix >> 8) & 0xff);  
			        pb = (byte) (pix & 0xff);					
			        halfy.array()[offset] = pr;
			        halfy.array()[offset+1] = pg;
			        halfy.array()[offset+2] = pb;					
					
	        	}	            	        
        
        // setFormat and setEGLConfigChooser must precede setRenderer, which GLSurfaceView accepts
        // only once and which starts the render thread that calls onSurfaceCreated,
        // onSurfaceChanged and onDrawFrame.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        requestFocus();
        setFocusableInTouchMode(true);
        isScanning = false;
        // Queues the label texture for the first onDrawFrame.
        initOLabel = true;
        
    }    
            
    /**
     * Runs on the GL thread each time a new context is created; textures from an earlier context
     * are gone, so the texture lists and init state are reset here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        gl.glClearColor(0, 0, 0, 0);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_BLEND); 
        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        // Two names: the first for the camera frame, the second for the 512 pixel still.
        int[] textureNames = new int[2];
        gl.glGenTextures(2, textureNames, 0);
        textureName = textureNames[0];
        texture512 = textureNames[1];

        // The bitmap name and bitmap lists are rebuilt so onDrawFrame can load them into the new
        // context; GetTexIndex later finds textures by these names.
        ComicsCameraActivity.main.GameBitmapNames.clear();
        ComicsCameraActivity.main.GameBitmaps.clear();
        ComicsCameraActivity.main.mainRenderer.LoadBitmaps(ComicsCameraActivity.main);

        // Clearing these makes the next onDrawFrame reload every texture and makes
        // bindCameraTexture allocate storage again with glTexImage2D.
        isTexLoaded = false;
        isTextureInitialized = false;
        isImgInitialized = false;
        
        // Raised again in onSurfaceChanged, which GLSurfaceView calls after creation, and served
        // in onDrawFrame once the textures are loaded.
        initBalloons = false;
        initBalloon = -1;
        initHeader = false;
        initFooter = false;
        initBang = false;
  	        
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {        
        // Keeps the stored Height at least 1.
        if (height == 0)  height = 1;     
        
        // The projection uses a fixed 1280 by 720 aspect ratio while the viewport covers the whole
        // surface, so on screens of another shape the scene is stretched to fit.
        float gameWidth = 1280;
        float gameHeight = 720;
        
        
        ComicsCameraActivity.Width = width;
        ComicsCameraActivity.Height = height;        
                
        // Non-power-of-two support is switched on in Square only when the extension string names
        // it; nothing here switches it off.
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        if (extensions.contains("GL_OES_texture_npot")) // found "GL_OES_texture_npot" string
        {
        	Square.useNPOT = true;	//we can use non-power of 2 dimensionality
        }
                        
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        GLU.gluPerspective(gl, 45.0f, gameWidth / gameHeight, 0.1f, 500.0f);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // The background thread is started once per view, though this method runs again on every
        // resize or new surface.
        if (myRefreshThread == null) {
            myRefreshThread = new Thread(new secondCountDownRunner());
            myRefreshThread.start();
        }
                
        // Asks the next frame to build the text textures for this surface.
        initBalloons = true;
        initHeader = true;
        initFooter = true;
        initBang = true;
        
    }    
    
    /**
     * Builds the label texture. The blank256 art is copied and a fixed word is drawn twice: a
     * faint white copy, then a darker copy 10 pixels left and up. Centering assumes a width of 256
     * pixels.
     */
    public void makeOLabel(GL10 gl)
    {
    	Bitmap mBitmap = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/blank256.png");        
        // A Canvas needs a mutable bitmap, so the asset is drawn onto a new one and then recycled.
        Bitmap mBitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap2);	
        Rect src = new Rect();
		src.left = 0;
		src.top = 0;		
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();			
    	canvas.drawBitmap(mBitmap,src,src,null);
    	mBitmap.recycle();		
    	String mt = "PIXELCO";
        if (mt.length() >= 2)
        {
                Paint myText = new Paint();
                myText.setTypeface(ComicsCameraActivity.main.tf2);
                myText.setTextSize(72);
                myText.setFakeBoldText(true);
                myText.setAntiAlias(true);
            	float me = myText.measureText(mt);            
                myText.setARGB(70, 255, 255, 255); 
        		canvas.drawText(mt,(256-me)/2,160,myText);	

                myText.setARGB(120, 0, 0, 0); 
        		canvas.drawText(mt,(256-me)/2 - 10,150,myText);	
        }                
					    	 						   
		// Swaps the new bitmap in for the texture named main/olabel, which needs the textures
		// loaded by onDrawFrame first.
		Square.replaceSquareTexture(gl, mBitmap2, Square.GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, "main/olabel"), ComicsCameraActivity.main.textures , ComicsCameraActivity.main.GameBitmaps);
    }
        
    
    /**
     * Builds the header texture from texts[0]: the first character large and red over a black
     * shadow 4 pixels right, then the rest in small black type just right of it. Text shorter than
     * 2 characters leaves only the toplabel art.
     */
    public void makeHeader(GL10 gl)
    {
    	Bitmap mBitmap = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/toplabel.png");        
        Bitmap mBitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap2);	
        Rect src = new Rect();
		src.left = 0;
		src.top = 0;		
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();			
    	canvas.drawBitmap(mBitmap,src,src,null);
    	mBitmap.recycle();
    	
    	
    	String mt = ComicsCameraActivity.main.texts[0];
        if (mt.length() >= 2)
        {
                Paint myText = new Paint();
                myText.setTypeface(ComicsCameraActivity.main.tf);
                myText.setTextSize(96);
                myText.setTextSkewX(-0.25f);
                myText.setFakeBoldText(true);
                myText.setAntiAlias(true);
                String fl = mt.substring(0, 1);
         	    myText.setARGB(255,0,0,0);
        		canvas.drawText(fl,0+4,80,myText);	    		 		 		    		
         	    myText.setARGB(255,255,0,0);
        		canvas.drawText(fl,0,80,myText);	    		 		 		    		
        		// Measured while the size is still 96, so me is the width of the large first
        		// letter and the rest starts 6 pixels past it.
        		float me = myText.measureText(fl);            
                String ma = mt.substring(1);
                myText.setTextSize(28);
         	    myText.setARGB(255,0,0,0);
        		canvas.drawText(ma,me+6,58,myText);	    		 		 		    		

        }                
    	
					    	 						   
		Square.replaceSquareTexture(gl, mBitmap2, Square.GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, "main/toplabel"), ComicsCameraActivity.main.textures , ComicsCameraActivity.main.GameBitmaps);
    }

    /**
     * Packs the first four bytes big-endian into an int: {0xFF, 0x12, 0x34, 0x56} gives
     * 0xFF123456. Masking with 0xFF keeps a negative byte from adding sign bits.
     */
    public int byteArrayToInt(byte[] b) 
    {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Turns bSize packed RGB triplets into opaque ARGB ints, so barr needs at least 3*bSize bytes;
     * bytes 6 to 8 become result[2] as 0xFF, then red, green and blue.
     */
    public int[] toIntArray(byte[] barr, int bSize) 
    {
        int[] result = new int[bSize];
        byte[] mBytes = new byte[4];
        for (int i = 0; i < bSize; i++)
        {
            mBytes[0] = (byte) 0xFF;
            mBytes[1] = barr[i*3];
            mBytes[2] = barr[i*3+1];
            mBytes[3] = barr[i*3+2];
            result[i] = byteArrayToInt(mBytes);
        }
        return result;
    }    
    
	/**
	 * Mask and scratch buffers passed to dofx: halfc, halfm and halfy hold the mask images from
	 * the constructor, while halfk, out512 and in512 are 512 by 512 at 4 bytes per pixel.
	 */
	public ByteBuffer halfc;
	public ByteBuffer halfm;
	public ByteBuffer halfy;
	public ByteBuffer halfk;
	public ByteBuffer out512;
	public ByteBuffer in512;
	  
    /**
     * Builds the 512 pixel still: it picks a source, runs dofx at size 512, copies frameData3 into
     * out512 and uploads that into texture512. It runs inside bindCameraTexture after texture512
     * has storage, because glTexSubImage2D only replaces existing storage.
     */
    public void makeStill(GL10 gl, int stType)
    {
		byte[] inData = frameData.array();
		byte[] outData = out512.array();
		
		// upscale the last 256x256 camera frame to 512x512, unless a loaded image is used
		if (!fromFile)
		{		        
	        // Nearest neighbour doubling: each source pixel fills a 2 by 2 block, so output (5, 7)
	        // reads source (2, 3) at index 2*256+3.
	        for (int i = 0; i < 512; i++)
	        	for (int j = 0; j < 512; j++)
	        	{
	     	        int ipos = (i*512+j);
	    	        int ipos2 = (i/2*256+j/2);
	     	        outData[ipos*3] = inData[ipos2*3];
	    	        outData[ipos*3+1] = inData[ipos2*3+1];
	    	        outData[ipos*3+2] = inData[ipos2*3+2];	    	        
	        	}
		}
		else
		{
			// A file still is processed from in512, and the camera frame is not read.
			outData = in512.array();
		}
		
		// The source buffer goes in as both the first and the fifth argument; frameData3 is read
		// back below as the result, as MakeYUVBitmap2 also does.
		ComicsCameraActivity.main.dofx(outData,ComicsCameraActivity.CameraWidth,ComicsCameraActivity.CameraHeight,512,outData, frameData2.array(), frameData3.array(), halfc.array(), halfm.array(),halfy.array(),halfk.array(),16, ComicsCameraActivity.useEdge, ComicsCameraActivity.usePoster, ComicsCameraActivity.useHalf);
		
		// copy the processed frame into the 512 texture buffer
		inData = frameData3.array();
		outData = out512.array();
        for (int i = 0; i < 512; i++)
        	for (int j = 0; j < 512; j++)
        	{
     	        int ipos = (i*512+j);     	        
     	        outData[ipos*3] = inData[ipos*3];
    	        outData[ipos*3+1] = inData[ipos*3+1];
    	        outData[ipos*3+2] = inData[ipos*3+2];	    	        
        	}
        

    	
		// Uploads 512*512*3 bytes of RGB from out512.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture512);		
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, 512, 512, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, out512);	

    }        
    
    /**
     * Builds the footer texture from texts[1] in size 26 skewed black type, wrapping onto two
     * lines when wider than the bitmap less 20 pixels. An empty text leaves the footer texture
     * untouched, because the upload sits inside the length check.
     */
    public void makeFooter(GL10 gl)
    {
    	Bitmap mBitmap = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/footer.png");        
        Bitmap mBitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap2);	
        Rect src = new Rect();
		src.left = 0;
		src.top = 0;		
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();			
    	canvas.drawBitmap(mBitmap,src,src,null);
    	mBitmap.recycle();	
    	
    	
        String itemText = ComicsCameraActivity.main.texts[1];
        String sText = ComicsCameraActivity.main.texts[1];
        String sText2 = "";
        
        boolean isFound;
        if(sText.length() >= 1)
        {
                Paint myText = new Paint();
                myText.setTypeface(ComicsCameraActivity.main.tf);
                myText.setTextSize(26);
                myText.setTextSkewX(-0.25f);
                myText.setFakeBoldText(true);
                myText.setAntiAlias(true);
         	    myText.setARGB(255,0,0,0);
        		
        		int xmax = mBitmap2.getWidth()-20;
        		
        		// shorten the first line until it fits and breaks at a space
        		if (myText.measureText(sText) <= xmax) isFound = true; else isFound = false;
        		// Each pass tests the prefix left by the previous pass and trims one more
        		// character, with sText2 always holding the rest of itemText. If "HELLO WORLD" is
        		// too wide, trimming stops at "HELLO " when that fits, leaving "WORLD" for a
        		// second line that is not measured.
        		while(isFound == false)
        		{        			
        			if (myText.measureText(sText) <= xmax) isFound = true; else isFound = false;
        			if (!sText.endsWith(" ")) isFound = false;        			
        			// When no prefix ending in a space fits, the whole text stays on one line.
        			if (sText.length() <= 1)
        			{
        				sText = itemText;
        				sText2 = "";
        				isFound = true;
        			}
        			else        				
        			{
        				sText = sText.substring(0, sText.length()-1);
        				sText2 = itemText.substring(sText.length(),itemText.length());
        			}
        		}
        		
         	    // Two lines sit at 32 and 64; a single line is placed lower, at 48.
         	    if (sText2 != "")
         	    {
            		canvas.drawText(sText,10,32,myText);	    		 		 		    		
            		canvas.drawText(sText2,10,64,myText);	    		 		 		    		
         	    }
         	    else
         	    {
            		canvas.drawText(sText,10,48,myText);	    		 		 		    		
         	    }
         	 						   
    		Square.replaceSquareTexture(gl, mBitmap2, Square.GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, "main/footer"), ComicsCameraActivity.main.textures , ComicsCameraActivity.main.GameBitmaps);
        }    	
    }    
    
    /**
     * Builds the bang texture: texts[8] (or N/A when empty) at size 100, centred over a star whose
     * size grows with the text width. itemsize[6] above 150 picks star2 and a blue gradient,
     * otherwise star1 and a yellow to red gradient.
     */
    public void makeBang(GL10 gl)
    {
        int its = ComicsCameraActivity.main.itemsize[6];

    	Bitmap mBitmap = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/blank512.png");        
        Bitmap mBitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap mBitmap3;
        if (its <= 150)
        {
            mBitmap3 = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/star1.png");
        }
        else
        {
            mBitmap3 = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/star2.png");        	
        }
        
        Canvas canvas = new Canvas(mBitmap2);	
        Rect src = new Rect();
		src.left = 0;
		src.top = 0;		
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();			
		Rect dst = new Rect();
    	canvas.drawBitmap(mBitmap,src,src,null);
    	mBitmap.recycle();	
        String itemText = ComicsCameraActivity.main.texts[8];
        if ("".equals(itemText)) itemText = "N/A";
        int ts = 100;
        
        
        Paint myText = new Paint();
        myText.setTypeface(ComicsCameraActivity.main.tf2);
        myText.setTextSize(ts);
        myText.setFakeBoldText(true);
        myText.setAntiAlias(true);
        
            
        myText.setARGB(255,0,0,0);
    	float x = (mBitmap2.getWidth() - myText.measureText(itemText)) / 2.0f;
    	// Integer division happens before the float conversion, putting the baseline 25 pixels
    	// below the middle: a 512 pixel height gives 281.
    	float y = (mBitmap2.getHeight()+50) / 2;        	
    	
    	// The star inset is the text margin divided by 1.5, clamped at 0. In a 512 pixel bitmap
    	// with 212 pixel text, the margin is 150 and the inset 100, so the star fills 100 to 412
    	// on both axes.
    	float fm = ((mBitmap2.getWidth() - myText.measureText(itemText))/2.0f)/1.5f;
    	if (fm < 0) fm = 0;
    	int fi = (int)fm;
    	
    	dst.left = fi;
    	dst.top = fi;
    	dst.right = mBitmap2.getWidth()-fi;
    	dst.bottom = mBitmap2.getHeight()-fi;
    	if (ComicsCameraActivity.main.showStar) canvas.drawBitmap(mBitmap3,src,dst,null);
    	mBitmap3.recycle();			    		 
    	        	
    	        
    	
    	// Solid black copy 10 pixels right and down, drawn first as a drop shadow.
    	canvas.drawText(itemText,10+x,10+y,myText);	    		 		 		    		
        
        if (its > 150)
        {
                myText.setARGB(255,255,255,255);
         	    // The gradient spans y 0 to 100 in canvas coordinates and mirrors beyond that,
         	    // reversing every 100 pixels down the bitmap.
         	    myText.setShader(new LinearGradient(0, 0, 0, ts, Color.rgb(0, 100, 255), Color.rgb(0, 0, 255), Shader.TileMode.MIRROR));
         	    canvas.drawText(itemText,x,y,myText);	    		 		 		    		
        }
        else
        {
                myText.setARGB(255,255,0,0);
                myText.setShader(new LinearGradient(0, 0, 0, ts, Color.rgb(255, 255, 0), Color.rgb(255, 0, 0), Shader.TileMode.MIRROR));
         	    canvas.drawText(itemText,x,y,myText);	    		 		 		    		
        }
	    // The shader is removed so the 3 pixel outline, drawn last, is plain black on top of the
	    // fill.
	    myText.setShader(null);
	    myText.setStrokeWidth(3);
	    myText.setStyle(Paint.Style.STROKE);
        myText.setARGB(255,0,0,0);
        canvas.drawText(itemText,x,y,myText);	    		 		 		    		
      
        
       	Square.replaceSquareTexture(gl, mBitmap2, Square.GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, "main/bang"), ComicsCameraActivity.main.textures , ComicsCameraActivity.main.GameBitmaps);
    }        
    
    /**
     * Splits itemText into a first line that fits xmax and ends with a space (kept), plus the
     * rest. It returns {itemText, ""} when the whole text fits or no such prefix exists. That
     * literal "" is what the == "" checks in makeBalloon match, and a non-empty rest never
     * matches.
     */
    public String[] GetLine(String itemText, Paint myText, int xmax)
    {
        boolean isFound;
        String sText = itemText;
        String sText2 = "";
		if (myText.measureText(sText) <= xmax) isFound = true; else isFound = false;
		while(isFound == false)
		{
			if (myText.measureText(sText) <= xmax) isFound = true; else isFound = false;
			if (!sText.endsWith(" ")) isFound = false;
			
			if (sText.length() <= 1)
			{
				sText = itemText;
				sText2 = "";
				isFound = true;
			}
			else        				
			{
				sText = sText.substring(0, sText.length()-1);
				sText2 = itemText.substring(sText.length(),itemText.length());
			}
		}
		String[] res = {sText,sText2};
		return res;
    }    
    
    /**
     * Builds balloon bid (1 to 6) from texts[bid+1], with balloons 4 to 6 reusing the art of 1 to
     * 3 mirrored. An itemsize above 150 picks the art numbered 3 higher and folds ts to 300 minus
     * itemsize. Example: bid 5 with itemsize[4] = 200 gives d 2, ts 100, di 3, g_balloon5.png
     * mirrored, text size 83 and its 145.
     */
    public void makeBalloon(GL10 gl, int bid)
    {
    	int d = bid;
    	if (d >= 4) d -= 3;
        int ts = ComicsCameraActivity.main.itemsize[bid-1];
        int di = 0;
        if (ts > 150)
        {
        	ts = 300 - ts;
        	di = 3;
        }
		Bitmap srcbm = Square.getBitmapFromAsset(ComicsCameraActivity.main,"main/g_balloon" + Integer.toString(d+di) + ".png");        
		Matrix m = new Matrix();
		if (bid >= 4)
		{
			m.preScale(-1, 1);				
		}
		else
		{
			m.preScale(1, 1);							
		}

        Bitmap mBitmap = Bitmap.createBitmap(srcbm, 0, 0, srcbm.getWidth(), srcbm.getHeight(), m, false);        
        Bitmap mBitmap2 = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap2);	
        Rect src = new Rect();
		src.left = 0;
		src.top = 0;		
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();			
    	canvas.drawBitmap(mBitmap,src,src,null);    	    	
    	mBitmap.recycle();	
    	srcbm.recycle();
    	        	
        Paint myText = new Paint();
        
        myText.setTypeface(ComicsCameraActivity.main.tf);
        
        myLog.w("Balloon", "Making: " + Integer.toString(bid) + " > " + Integer.toString(ts));
        
        // its is the baseline offset of the text block: shape 2 uses a quarter of ts plus 20 (plus
        // 100 more for the folded art), the others an eighth, or 180 minus it for the folded art.
        int its;        
        if (d == 2)
        {
            its = ts/4;
            if (di==3) its += 100;        	
            its += 20;
        }
        else
        {
            its = ts/8;
            if (di==3) its = 180 - its;
        }

        // Smaller ts gives smaller text and allows more lines.
        myText.setTextSize(ts/3+50);
        myText.setAntiAlias(true);        
        myText.setARGB(255,0,0,0);
        
        String mt = ComicsCameraActivity.main.texts[bid+1];        
        
        // Lines wrap at 400 pixels, and ts above 125 allows one line, above 100 two, above 50
        // three, else four. Text past the allowed lines is not drawn. Baselines are its+180 for
        // one line, +140/+220 for two, +120/+190/+260 for three and +100 to +280 for four.
        String[] sText = GetLine(mt,myText,400);
        
        if ((sText[1] == "") || (ts > 125))
        {
        	canvas.drawText(sText[0],(mBitmap2.getWidth()-myText.measureText(sText[0]))/2.0f,its+180,myText);	    		 		 		    		
        }
        else
        {        	
        	 String mText = sText[0];
        	 sText = GetLine(sText[1],myText,400);
             if ((sText[1] == "") || (ts > 100))
             {
             	canvas.drawText(mText,(mBitmap2.getWidth()-myText.measureText(mText))/2.0f,its+140,myText);	    		 		 		    		
            	canvas.drawText(sText[0],(mBitmap2.getWidth()-myText.measureText(sText[0]))/2.0f,its+220,myText);	    		 		 		    		
             }
             else
             {
           	 String mText2 = sText[0];
           	 sText = GetLine(sText[1],myText,400);          	 
            	 if ((sText[1] == "") || (ts > 50))
            	 {
                    	canvas.drawText(mText,(mBitmap2.getWidth()-myText.measureText(mText))/2.0f,its+120,myText);	    		 		 		    		
                    	canvas.drawText(mText2,(mBitmap2.getWidth()-myText.measureText(mText2))/2.0f,its+190,myText);	    		 		 		    		
                		canvas.drawText(sText[0],(mBitmap2.getWidth()-myText.measureText(sText[0]))/2.0f,its+260,myText);	    		 		 		    		
            	 }
            	 else
            	 {
                    	String mText3 = sText[0];
                    	// The fourth line takes only the first piece of what remains.
                    	sText = GetLine(sText[1],myText,400);           	 
                    	
                    	canvas.drawText(mText,(mBitmap2.getWidth()-myText.measureText(mText))/2.0f,its+100,myText);	    		 		 		    		
                    	canvas.drawText(mText2,(mBitmap2.getWidth()-myText.measureText(mText2))/2.0f,its+160,myText);	    		 		 		    		
                		canvas.drawText(mText3,(mBitmap2.getWidth()-myText.measureText(mText3))/2.0f,its+220,myText);	    		 		 		    		
                       	canvas.drawText(sText[0],(mBitmap2.getWidth()-myText.measureText(sText[0]))/2.0f,its+280,myText);	    		 		 		    		
            	 }             	 
             }
        }

		// Writes to main/g_balloon plus bid, so each of the six balloons keeps its own texture
		// even when two share art.
		Square.replaceSquareTexture(gl, mBitmap2, Square.GetTexIndex(ComicsCameraActivity.main.GameBitmapNames, "main/g_balloon" + Integer.toString(bid)), ComicsCameraActivity.main.textures , ComicsCameraActivity.main.GameBitmaps);
    }

    
    /**
     * Rebuilds all six balloon textures, 1 to 6 in order.
     */
    public void makeBalloons(GL10 gl)
    {
    	for (int i=0; i < 6; i++)
    	{
    		makeBalloon(gl,i+1);
    	}    	
    }
    
    /**
     * Runs each frame on the GL thread: it loads textures once per context, serves pending rebuild
     * requests, paces the frame, then hands drawing to mainRenderer on the main layout. While the
     * activity is closing it does nothing.
     */
    @Override
    public void onDrawFrame(GL10 gl) 
    {
    	if (!ComicsCameraActivity.isClosing)
    	{
	    	if (!ComicsCameraActivity.isRendered)
	    	{
	    		ComicsCameraActivity.isRendered = true;	
	    	}
	    	
	    	// Must come before any make method, since those replace entries of the textures array
	    	// that they look up by name.
	    	if (!isTexLoaded)
	    	{
	    		isTexLoaded = true;
	    		ComicsCameraActivity.main.textures = Square.loadSquareTextures(gl,ComicsCameraActivity.main.GameBitmapNames,ComicsCameraActivity.main.GameBitmaps);  	    				    	    	
	    	}
	    	
	    	// The number is copied and the flag reset before the build, so a request made
	    	// meanwhile is not lost.
	    	if (initBalloon > 0)
	    	{	 
	    		int ib = initBalloon;
	    		initBalloon = -1; 
	    		makeBalloon(gl,ib);	
	    	}
	    	
	    	if (initBalloons)
	    	{	
	    		initBalloons = false;
	    		makeBalloons(gl);	
	    	}
	    	if (initHeader)
	    	{	
	    		initHeader = false;
	    		makeHeader(gl);	
	    	}	    		        
	    	if (initFooter)
	    	{	
	    		initFooter = false;
	    		makeFooter(gl);	
	    	}	    		        
	    	if (initBang)
	    	{	
	    		initBang = false;
	    		makeBang(gl);	
	    	}	   	    	
	    	if (initOLabel)
	    	{	
	    		initOLabel = false;
	    		makeOLabel(gl);	
	    	}
	    	
	    	// dt is the time since the previous frame began drawing; when it is under FRAME_RATE
	    	// the thread sleeps the rest, so a frame 10 ms after the last sleeps 12 ms.
	    	endTime = System.currentTimeMillis();
	        dt = endTime - startTime;
	        if( dt < FRAME_RATE)
	        {
	            try 
	            {
	                Thread.sleep(FRAME_RATE - dt);
	            } 
	            catch (InterruptedException e) 
	            {
	                e.printStackTrace();
	            }
	        }
	        startTime = System.currentTimeMillis();
	        // Checked again because closing may have begun during the sleep.
	        if (!ComicsCameraActivity.isClosing)
	        {
		    	if (ComicsCameraActivity.CurrentLayout == ComicsCameraActivity.LAYOUT_MAIN)
		    	{
		    		ComicsCameraActivity.main.mainRenderer.onDrawFrame(gl);
		    	}
	        }  	
    	}
    }

    /**
     * Forwards touches to mainRenderer only on the main layout, yet returns true in every case, so
     * this view consumes all touch events.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) 
    {
    	if (ComicsCameraActivity.CurrentLayout == ComicsCameraActivity.LAYOUT_MAIN)
    	{
    		ComicsCameraActivity.main.mainRenderer.onTouchEvent(event);
    	}
    	return true;        
   }        		

    
    /**
     * Binds the texture to draw and reports whether one was bound. Without a running preview it
     * binds texture512, allocates its storage once per context from out512 and builds a requested
     * still. With a preview it binds textureName and uploads the latest processed frame, but
     * returns false with nothing bound until a first frame exists.
     */
    @SuppressWarnings("static-access")
	public boolean bindCameraTexture(GL10 gl)
    {
    	boolean res = false;
    	
    	if (!CamLayer.isPreviewRunning)
    	{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture512);

	    	// glTexImage2D allocates the storage once; makeStill and later calls only replace the
	    	// contents.
	    	if (!isImgInitialized)
	    	{	    			        		
	    		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, 512, 512, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, out512);
	    		isImgInitialized = true;
	    	}	    	
	    	
	    	// initStill is reset before makeStill runs, so each request builds the still once.
	    	if (initStill == 1)
	    	{
	    		initStill = 0;	    		
	    		makeStill(gl,1);	    		
	    	}	    	
	    	if (initStill == 2)
	    	{
	    		initStill = 0;    		    		
	    		makeStill(gl,2);	    		
	    	}	    	
      	        
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); 	    	
			res = true;    		
    	}
    	else if (outdata!=null)
    	{
			res = true;    		

			// Holding frameLock keeps onPreviewFrame from rewriting frameData3 while the upload
			// reads it.
			frameLock.lock();
			
	    	if (!isTextureInitialized) 
	    	{
	    		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);    		
	    		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, npotSize, npotSize, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, outdata);
	    		isTextureInitialized = true;
	    	}
	      	        
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
    		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, npotSize, npotSize, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, outdata);

    		frameLock.unlock();
    		
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);    		
    	}
    	
    	// Cleared on every call, whichever branch ran.
    	isConverting = false;
    	return res;
    }
    
    /**
     * Runs for each camera preview frame. At most once per MOTION_TIME it shifts the Chart list
     * one place toward the start, and while the preview is running it processes the frame under
     * frameLock.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)     
    {        	    	
    	isScanning = true;

        boolean isNeeded;

        if ((ComicsCameraActivity.getTime()-lastmotion) > MOTION_TIME)
        {
   		    lastmotion = ComicsCameraActivity.getTime();
            isNeeded = true;
        }
        else
        {
            isNeeded = false;    		
        }            
    	if (isNeeded)
    	{
            ComicsCameraActivity.main.Chart.set(0, null);            	        
    	    // Slots 1 to 499 move down to 0 to 498 and slot 499 is emptied, so Chart must hold at
    	    // least 500 entries.
    	    for (int i=0; i < 499; i++)
    	    {
    	        ComicsCameraActivity.main.Chart.set(i, ComicsCameraActivity.main.Chart.get(i+1));            	    
    	    }
            ComicsCameraActivity.main.Chart.set(499, null);            	            	 	    	        	
    	}
    	
    	if (CamLayer.isPreviewRunning)
    	{
			// The lock is released only after MakeYUVBitmap2 returns, so bindCameraTexture sees
			// whole frames.
			frameLock.lock();

			MakeYUVBitmap2(data,camera,isNeeded);    		

			frameLock.unlock();    		
    	}
    	
    	isScanning = false;
    }

/**
 * Runs dofx on the raw preview bytes at the camera size with a 256 pixel output and publishes
 * frameData3 through outdata, which turns on the camera path of bindCameraTexture. Its caller in
 * onPreviewFrame holds frameLock.
 */
public void MakeYUVBitmap2(final byte[] data, Camera camera, boolean WantAnalyze)
{
	ComicsCameraActivity.main.dofx(data,ComicsCameraActivity.CameraWidth,ComicsCameraActivity.CameraHeight,npotSize,frameData.array(), frameData2.array(), frameData3.array(), halfc.array(), halfm.array(),halfy.array(),halfk.array(),16, ComicsCameraActivity.useEdge, ComicsCameraActivity.usePoster, ComicsCameraActivity.useHalf);
    outdata = frameData3;
}
	      	

    
    /**
     * Background loop started from onSurfaceChanged; about once a second it checks initDBSave and
     * ComicsCameraActivity.initAd, clearing each before saving settings or calling makeAd, which
     * keeps that work off the GL and camera threads.
     */
    class secondCountDownRunner implements Runnable 
    {

        public void run() 
        {
            while (!Thread.currentThread().isInterrupted()) 
            {        
            	if (initDBSave)
            	{
            		initDBSave = false;
            		ComicsCameraActivity.main.SaveDBSettings();    	
            		myLog.w("Save", "update DB");
            	}
            	if (ComicsCameraActivity.initAd)
            	{
            		ComicsCameraActivity.initAd = false;
         		   ComicsCameraActivity.main.makeAd();
            	}            	            	
            	
                try 
                {
                    Thread.sleep(1000);
                } 
                catch (InterruptedException e) 
                {
                    // Restoring the interrupt status ends the while loop, so interrupting the
                    // thread stops it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
 
	/**
	 * Must be called from the activity lifecycle; GLSurfaceView pauses its render thread and may
	 * release the GL context, in which case onSurfaceCreated rebuilds the textures.
	 */
	@Override
	public void onPause() 
	{		
		super.onPause();
	}
 
	/**
	 * Restarts the render thread; after a lost context the renderer callbacks run again from
	 * onSurfaceCreated.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
	}    
	
}
