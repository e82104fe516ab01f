/*
 * Runs the main screen of a comics camera app. The constructor lays out every on-screen element as
 * a Square in a 1280x720 space, and LoadBitmaps registers their textures. After that, init and
 * setBalloons copy the saved balloon state into those squares. Each frame, onDrawFrame picks a
 * texture, tint and visibility for every square from flags shared with ComicsCameraActivity,
 * CamLayer and ViewRenderer. onTouchEvent changes those flags, and balloon moves and resizes go
 * back into the activity's item arrays. A save request set by a touch is carried out on the next
 * frame by reading back the framebuffer in SavePixels.
 */
package selmeno.apps.comics;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class MainRenderer {
	//splash settings
	int SPLASH_TIME=200;
	int DELAY_TIME=5000;
	int TICK_TIME=250;

	/**
	 * startTime and splashTime hold getTime readings used only by the splash check at the end of
	 * onDrawFrame; splashTime stays 0 until the first frame with isStart set.
	 */
	long startTime=0;
	long dt=0;
	long splashTime=0;

	boolean isTest=false;
	/**
	 * Which of the three b_baloon menu buttons is checked (1..3), or -1 when none; it picks the
	 * balloon pair that m_l and m_r toggle.
	 */
	int bchecked=-1;
	/**
	 * Balloon being edited: 1..6 for g_balloon1..6, 7 for bang, -1 for none; index bselected-1 is
	 * used into itemx, itemy and itemsize.
	 */
	int bselected=-1;
	
	/**
	 * Square that follows the finger during a drag, or that the size slider rescales; set on
	 * ACTION_DOWN and cleared on ACTION_UP.
	 */
	Square BalloonSquare;
	/**
	 * The "hover" slider square while it is being dragged, otherwise null; a non-null value both
	 * tints the slider and makes ACTION_MOVE rescale BalloonSquare.
	 */
	Square TrackSquare;
	long delayTick=0;
	boolean isTick=false;
	boolean isDraw=false;
	int FINGER_RADIUS=10;
	/**
	 * True until SPLASH_TIME getTime units have passed since the first drawn frame.
	 */
	boolean isStart=true;
	
	
	boolean clearModel=false;
	float toZ=-100.0f;
	
    boolean isDelay=false;
	long delayStart=0;
    float lastX,lastY,lastLevel;
    float eyeX,eyeY,eyeZ;
    float upX,upY,upZ;
    
    
    boolean wasBalloon=false;
    /**
     * Set by the m_save button; the next onDrawFrame draws only picture layers and then calls
     * SavePixels, which resets it.
     */
    boolean initSave=false;

	/**
	 * desc of the square under the finger at ACTION_DOWN; emptied if the finger leaves that
	 * square, so a release elsewhere triggers no button.
	 */
	String DownSquare="";

	float angle=0.0f;
	
	Path path=new Path();

	/**
	 * Every EnablePoint call appends the current Path, so a stroke appears here once per point
	 * added to it.
	 */
	public ArrayList<Path> _graphics = new ArrayList<Path>();

	
	 public ArrayList<Square> Squares;
	 
	 /**
	  * Squares are created in the order they will be drawn, so later entries are painted over
	  * earlier ones; each desc is the key used later for lookup, texture and touch handling.
	  */
	 public MainRenderer(Context context){
		 Squares=new ArrayList<Square>();
		 // The full-screen camera layer comes first so every other element is drawn on top of it.
		 Square.AddSquare(context,Squares, 0,0,1280,720, "camera", 3, false,0); //camera background
		 
		 Square.AddSquare(context,Squares, 300,100,500,250, "g_balloon1", 1, false,0); //balloon1
		 Square.AddSquare(context,Squares, 300,250,500,400, "g_balloon2", 1, false,0); //balloon2
		 Square.AddSquare(context,Squares, 300,400,500,550, "g_balloon3", 1, false,0); //balloon3
		 Square.AddSquare(context,Squares, 600,100,800,250, "g_balloon4", 1, false,0); //balloon4
		 Square.AddSquare(context,Squares, 600,250,800,400, "g_balloon5", 1, false,0); //balloon5
		 Square.AddSquare(context,Squares, 600,400,800,550, "g_balloon6", 1, false,0); //balloon6
		 Square.AddSquare(context,Squares, 600,200,1000,600, "bang", 1, false,0); //bang
		 
		 // The size slider: "hover" is the knob that moves vertically along "track", and its
		 // shifty (0..300) encodes the selected balloon's size.
		 Square.AddSquare(context,Squares, 60,220,160,540, "track", 1, false,2); //size track
		 Square.AddSquare(context,Squares, 90,210,130,250, "hover", 0, false,2); //size slider
		 
		 Square.AddSquare(context,Squares, 50,580,160,680, "edge", 1, false,0); //use edge
		 Square.AddSquare(context,Squares, 160,580,270,680, "half", 1, false,0); //use half
		 Square.AddSquare(context,Squares, 270,580,380,680, "poster", 1, false,0); //use poster
		 Square.AddSquare(context,Squares, 380,580,490,680, "text", 1, false,0); //text
		 
		 Square.AddSquare(context,Squares, 500,580,1260,680, "footer", 0, false,0); //footer
		 
		 Square.AddSquare(context,Squares, 1100,35,1240,135, "b_baloon1", 1, false,0); //b balloon1
		 Square.AddSquare(context,Squares, 1100,135,1240,235, "b_baloon2", 1, false,0); //b balloon2
		 Square.AddSquare(context,Squares, 1100,235,1240,335, "b_baloon3", 1, false,0); //b balloon3
		 Square.AddSquare(context,Squares, 1100,335,1240,435, "b_bang", 1, false,0); //b bang
		 
		 //menu
		 Square.AddSquare(context,Squares, 960,460,1100,560, "m_l", 0, true,1); //m left
		 Square.AddSquare(context,Squares, 1100,460,1240,560, "m_r", 0, true,1); //m right
		 // Several menu squares share a rectangle (m_l with m_load, and m_r with m_play and
		 // m_star); the draw flags in onDrawFrame and the foutaction values set on touch decide
		 // which of them shows.
		 Square.AddSquare(context,Squares, 960,460,1100,560, "m_load", 0, true,1); //m load
		 Square.AddSquare(context,Squares, 820,460,960,560, "m_save", 0, true,1); //m save
		 Square.AddSquare(context,Squares, 1100,460,1240,560, "m_play", 0, true,1); //m play
		 Square.AddSquare(context,Squares, 1100,460,1240,560, "m_star", 0, true,1); //m star
		 
		 
		 Square.AddSquare(context,Squares, 70,155,140,210, "zoom", 0, false,2); //zoom
		 
		 Square.AddSquare(context,Squares, 40,4,520,150, "toplabel", 0, false,0); //toplabel
		 
		 Square.AddSquare(context,Squares, 0,0,1280,720, "cameraback", 0, false,0); //camera backdrop
		 
		 Square.AddSquare(context,Squares, 480,190,800,510, "olabel", 0, false,0); //overlay label
		 
	 }
	 /**
	  * Registers one texture per element under the "main" group; onDrawFrame later binds them as
	  * "main/<name>", so a square whose name is missing here has no texture of its own.
	  */
	 public void LoadBitmaps(Context context){
		 Square.AddBitmap(context,"main", "camera512.png");
		 Square.AddBitmap(context,"main", "toplabel.png");
		 Square.AddBitmap(context,"main", "edge.png");
		 Square.AddBitmap(context,"main", "poster.png");
		 Square.AddBitmap(context,"main", "text.png");
		 Square.AddBitmap(context,"main", "half.png");
		 Square.AddBitmap(context,"main", "hover.png");
		 Square.AddBitmap(context,"main", "track.png");
		 Square.AddBitmap(context,"main", "footer.png");
		 Square.AddBitmap(context,"main", "zoom.png");
		 Square.AddBitmap(context,"main", "b_baloon1.png");
		 Square.AddBitmap(context,"main", "b_baloon2.png");
		 Square.AddBitmap(context,"main", "b_baloon3.png");
		 Square.AddBitmap(context,"main", "b_bang.png");
		 Square.AddBitmap(context,"main", "m_l.png");
		 Square.AddBitmap(context,"main", "m_r.png");
		 Square.AddBitmap(context,"main", "m_ld.png");
		 Square.AddBitmap(context,"main", "m_rd.png");
		 Square.AddBitmap(context,"main", "m_play.png");
		 Square.AddBitmap(context,"main", "m_pause.png");
		 Square.AddBitmap(context,"main", "m_star.png");
		 Square.AddBitmap(context,"main", "m_stard.png");
		 Square.AddBitmap(context,"main", "m_save.png");
		 Square.AddBitmap(context,"main", "m_load.png");
		 // Each speech balloon and the bang get their own copy of the blank image under their own
		 // name, so each can hold a separately rendered picture.
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon1");
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon2");
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon3");
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon4");
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon5");
		 Square.AddBitmapWithName(context,"main", "blank512.png","g_balloon6");
		 Square.AddBitmapWithName(context,"main", "blank512.png","bang");
		 
		 Square.AddBitmapWithName(context,"main", "blank256.png","olabel");
	  }
	 /**
	  * Prepares the screen from the activity's saved state; it reads ComicsCameraActivity.main, so
	  * it must run after that is set up and after the constructor has built Squares.
	  */
	 public void init(){
		 Square.SetButton(Squares, "bplay",false,"menu",false);
		 Square.SetButton(Squares, "edge",false,"menu",false);
		 Square.SetButton(Squares, "half",false,"menu",false);
		 Square.SetButton(Squares, "poster",false,"menu",false);
		 Square.SetButton(Squares, "text",false,"menu",false);
		 Square.SetButton(Squares, "b_baloon1",false,"menu",false);
		 Square.SetButton(Squares, "b_baloon2",false,"menu",false);
		 Square.SetButton(Squares, "b_baloon3",false,"menu",false);
		 Square.SetButton(Squares, "b_bang",false,"menu",false);
		 
		 
		 Square.SetButton(Squares, "track",false,"menu",true);
		 
		 Square.SetButton(Squares, "m_l",false,"menu",false);
		 Square.SetButton(Squares, "m_r",false,"menu",false);
		 Square.SetButton(Squares, "m_play",false,"menu",false);
		 Square.SetButton(Squares, "m_save",false,"menu",false);
		 Square.SetButton(Squares, "m_load",false,"menu",false);
		 Square.SetButton(Squares, "m_star",false,"menu",false);
		 
		 
		 // Fills default captions only where the stored text is empty; index 8 is the bang
		 // caption.
		 if (ComicsCameraActivity.main.texts[0].equalsIgnoreCase("")) ComicsCameraActivity.main.texts[0]="Welcome";
		 if (ComicsCameraActivity.main.texts[1].equalsIgnoreCase("")) ComicsCameraActivity.main.texts[1]="Start camera with PLAY button. Use menu on right and bottom left buttons for action.";
		 if (ComicsCameraActivity.main.texts[8].equalsIgnoreCase("")) ComicsCameraActivity.main.texts[8]="BOOM!!!";
		 
		 for (int i = 0; i < Squares.size(); i++){
			 Square mySquare=Squares.get(i);
			 if (mySquare.desc.startsWith("g_balloon")){
				 int size=0;
				 // "g_balloon" is nine characters, so the character at index 9 is the balloon
				 // number; a number above 9 would not be read.
				 String numText=mySquare.desc.substring(9,10);	
				 int index = Integer.decode(numText); // [n] in g_balloon[n]
				 size=ComicsCameraActivity.main.itemsize[index-1];
				 // Stored size runs 0..300 and folds at 150, so scale = 200 - min(size, 300 -
				 // size); e.g. 100 gives 100, 250 gives 150, 150 gives the minimum of 50.
				 if (size>150) size=300-size;
				 mySquare.scale=200-size;
				 mySquare.InitSquare();
			 }
			 if (mySquare.desc.equalsIgnoreCase("bang")) {
				 
				 int size=0;
				 // The bang's size is kept in the seventh slot of itemsize, after the six
				 // balloons.
				 size=ComicsCameraActivity.main.itemsize[6];
				 if (size>150) size=300-size;
				 mySquare.scale=200-size;
				 mySquare.InitSquare();
			 }
		 }
		 
		 // Positions and visibility are applied last, after every balloon has its scale.
		 setBalloons();
		 DisableBar();
	 }
	 /**
	  * Pushes the shown/hidden state and saved positions of the six balloons and the bang into
	  * their squares; called again whenever those flags or the recording state change.
	  */
	 public void setBalloons(){
		 boolean vis=false;
		 for (int i=0;i<6;i++)
		 {
			 // A balloon counts as visible only if it is switched on and CamLayer is not
			 // recording.
			 vis=(ComicsCameraActivity.main.showBalloon[i])&(!CamLayer.isRecording);
			 Square.SetButton(Squares, "g_balloon"+Integer.toString(i+1),!vis,"menu",true);
			 Square mySquare=Square.getButtonByName(Squares, "g_balloon"+Integer.toString(i+1));
			 // itemx and itemy are offsets from each square's laid-out rectangle, applied through
			 // shiftx and shifty.
			 mySquare.shiftx=ComicsCameraActivity.main.itemx[i];
			 mySquare.shifty=ComicsCameraActivity.main.itemy[i];
		 }
		 
		 vis=(ComicsCameraActivity.main.showBalloon[6])&(!CamLayer.isRecording);
		 Square.SetButton(Squares, "bang",!vis,"menu",true);
		 Square mySquare=Square.getButtonByName(Squares, "bang");
		 mySquare.shiftx=ComicsCameraActivity.main.itemx[6];
		 mySquare.shifty=ComicsCameraActivity.main.itemy[6];
	 }
	 
    /**
     * Draws every square in list order with a fresh transform, then, if a save was requested,
     * captures the frame and finally advances the splash timer.
     */
    public void onDrawFrame(GL10 gl) {
    	Square mySquare;
    	
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);    	
    	// The clear colour is set after glClear, so it takes effect at the clear of the next
    	// frame.
    	if (isTest) gl.glClearColor(1.0f,1.0f,1.0f,1.0f);
    	else gl.glClearColor(0.0f,0.0f,0.0f,0.0f);
    	
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        //to reset
        gl.glLoadIdentity();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // All squares share one texture-coordinate buffer from the activity; each square supplies
        // only its own vertices.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ComicsCameraActivity.main.mTextureBuffer);
         
        boolean draw;
        for (int i = 0; i < Squares.size(); i++){
          	// The matrix is reset per square so one square's translation never carries over to the
          	// next; z comes from the activity.
          	gl.glLoadIdentity();
          	gl.glTranslatef(0, 0, ComicsCameraActivity.z);
          	mySquare=Squares.get(i);
          	Square.CheckColor(gl,mySquare,DownSquare);
          	draw=true;
          	// Every square starts opaque white; the branches below tint or hide it from the shared
          	// state.
          	gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
          	
          	// Zoom, track and knob are shown only while a balloon or the bang is selected.
          	if (mySquare.desc=="zoom"){ Square.AssignTex(gl,"main/zoom"); draw=bselected>=0;}
          	if (mySquare.desc=="footer"){ Square.AssignTex(gl,"main/footer");}
          	if (mySquare.desc=="bplay"){ Square.AssignTex(gl,"main/bplay");}
          	if (mySquare.desc=="cameraback"){ Square.AssignTex(gl,"main/camera512");}
          	if (mySquare.desc=="toplabel"){ Square.AssignTex(gl,"main/toplabel"); draw=ComicsCameraActivity.isok;}
          	
          	if (mySquare.desc=="edge"){ 
          		Square.AssignTex(gl,"main/edge");
          		// Half grey marks an effect that is switched off; the same convention is used for
          		// half and for text while the preview runs.
          		if (ComicsCameraActivity.useEdge==0)gl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
          	}
          	if (mySquare.desc=="poster"){ 
          		Square.AssignTex(gl,"main/poster");
          		// usePoster runs 0..7: 0 is off (grey), 1 is plain white, and 2..7 tint the button
          		// to show the colour mode.
          		if (ComicsCameraActivity.usePoster==0)gl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
          		if (ComicsCameraActivity.usePoster==1)gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
          		if (ComicsCameraActivity.usePoster==2)gl.glColor4f(1.0f, 0.5f, 0.5f, 1.0f);//R
        		if (ComicsCameraActivity.usePoster==3)gl.glColor4f(0.5f, 1.0f, 0.5f, 1.0f);//G
        		if (ComicsCameraActivity.usePoster==4)gl.glColor4f(0.5f, 0.5f, 1.0f, 1.0f);//B
        		if (ComicsCameraActivity.usePoster==5)gl.glColor4f(0.5f, 1.0f, 1.0f, 1.0f);//BG
        		if (ComicsCameraActivity.usePoster==6)gl.glColor4f(1.0f, 0.5f, 1.0f, 1.0f);//RB
        		if (ComicsCameraActivity.usePoster==7)gl.glColor4f(1.0f, 1.0f, 0.5f, 1.0f);//RG
        		
          	}
          	if (mySquare.desc=="half"){
          		Square.AssignTex(gl,"main/half");
          		if (ComicsCameraActivity.useHalf==0)gl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
          	}
          	
          	if (mySquare.desc=="olabel"){ 
          		Square.AssignTex(gl,"main/olabel");
          		
          		draw=!ComicsCameraActivity.isok;
          	}
          	
          	if (mySquare.desc=="text"){ 
          		Square.AssignTex(gl,"main/text");
          		if (CamLayer.isPreviewRunning)gl.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
          	}
          	
          	if (mySquare.desc=="b_baloon1") Square.AssignTex(gl,"main/b_baloon1");
          	if (mySquare.desc=="b_baloon2") Square.AssignTex(gl,"main/b_baloon2");
          	if (mySquare.desc=="b_baloon3") Square.AssignTex(gl,"main/b_baloon3");
          	if (mySquare.desc=="b_bang") Square.AssignTex(gl,"main/b_bang");
          	
          	if (mySquare.desc.startsWith("b_baloon")){
          		
	   		   	// "b_baloon" is eight characters, so index 8 holds the button number; the checked
	   		   	// button is tinted green.
	   		   	String numText=mySquare.desc.substring(8,9);		
	   		   	int index = Integer.decode(numText);
	   		   	if (index==bchecked) gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
	   		   	
	   		   	// The balloon picker buttons, like save, load and the m_l/m_r/m_star toggles, are
	   		   	// hidden while the live preview runs.
	   		   	draw=!CamLayer.isPreviewRunning;
          	}
          	if (mySquare.desc.startsWith("b_bang")){
          		if (ComicsCameraActivity.main.showBalloon[6]) gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
          		draw=!CamLayer.isPreviewRunning;
	   		}
          	
          	
          	if (mySquare.desc=="hover") {
          		Square.AssignTex(gl,"main/hover");
          		if (TrackSquare!=null) gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
          		draw=bselected>=0;
          		
          	}
          	if (mySquare.desc=="track") {
          		Square.AssignTex(gl,"main/track");
          		draw=bselected>=0;
          	}
          	
          	
          	if (mySquare.desc=="g_balloon1"){ 
          		Square.AssignTex(gl,"main/g_balloon1");
          		draw=ComicsCameraActivity.main.showBalloon[0];
          	}
          	if (mySquare.desc=="g_balloon2"){ 
          		Square.AssignTex(gl,"main/g_balloon2");
          		draw=ComicsCameraActivity.main.showBalloon[1];
          	}
          	if (mySquare.desc=="g_balloon3"){ 
          		Square.AssignTex(gl,"main/g_balloon3");
          		draw=ComicsCameraActivity.main.showBalloon[2];
          	}
          	if (mySquare.desc=="g_balloon4"){ 
          		Square.AssignTex(gl,"main/g_balloon4");
          		draw=ComicsCameraActivity.main.showBalloon[3];
          	}
          	if (mySquare.desc=="g_balloon5"){ 
          		Square.AssignTex(gl,"main/g_balloon5");
          		draw=ComicsCameraActivity.main.showBalloon[4];
          	}
          	if (mySquare.desc=="g_balloon6"){ 
          		Square.AssignTex(gl,"main/g_balloon6");
          		draw=ComicsCameraActivity.main.showBalloon[5];
          	}
          	// Balloons can be selected only on a still picture, so the green highlight for the
          	// selected one applies only when the preview is stopped.
          	boolean isBalloon=(mySquare.desc.startsWith("g_balloon"));
          	
          	if (!CamLayer.isPreviewRunning&isBalloon){		   	   	
	   		   	String numText=mySquare.desc.substring(9,10);		   		   	   		   
	   		   	int index = Integer.decode(numText);
	   		   	if (index==bselected) gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
          	}
          	
          	if (mySquare.desc=="bang"){
          		Square.AssignTex(gl,"main/bang");
          		if (bselected==7) gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
          		draw=ComicsCameraActivity.main.showBalloon[6];
        	}
          	
          	if (mySquare.desc=="m_l"){
          		// The first draw value only decides whether a texture is picked; it is then
          		// replaced by the preview check, so visibility depends only on the preview state.
          		draw=(bchecked==1)|(bchecked==2)|(bchecked==3);
          		if (draw){
          			if (ComicsCameraActivity.main.showBalloon[bchecked-1])
          				Square.AssignTex(gl,"main/m_l");
          			else 
          				Square.AssignTex(gl,"main/m_ld");
          		}
          		draw=!CamLayer.isPreviewRunning;		   	
          	}
          	
          	if (mySquare.desc=="m_play"){
          		if (CamLayer.isPreviewRunning){ 
          			Square.AssignTex(gl,"main/m_pause");
                }
          		else{ 
          			Square.AssignTex(gl,"main/m_play");
          		}
          	}
          	
          	if (mySquare.desc=="m_save"){
          		
          		Square.AssignTex(gl,"main/m_save");
          		draw=!CamLayer.isPreviewRunning;		   	
          		
          	}
          	if (mySquare.desc=="m_load"){
          		
          		Square.AssignTex(gl,"main/m_load");
          		draw=!CamLayer.isPreviewRunning;		   	
          		
          	}
          	
          	if (mySquare.desc=="m_r"){
          		draw=(bchecked==1)|(bchecked==2)|(bchecked==3);
          		if (draw){
          			// Picker button n pairs left balloon n with right balloon n+3; e.g. bchecked 2
          			// shows showBalloon[1] here via m_l and showBalloon[4] via m_r.
          			if (ComicsCameraActivity.main.showBalloon[bchecked+2])
          				Square.AssignTex(gl,"main/m_r");
          			else 
          				Square.AssignTex(gl,"main/m_rd");
          		}
          		draw=!CamLayer.isPreviewRunning;		   	
          	}
          	
          	if (mySquare.desc=="m_star"){
          		draw=true;
          		if (draw){
          			if (ComicsCameraActivity.main.showStar)
          				Square.AssignTex(gl,"main/m_star");
          			else 
          				Square.AssignTex(gl,"main/m_stard");
          		}
          		draw=!CamLayer.isPreviewRunning;		   	
          	}
          	
          	if(mySquare.desc=="camera"){ //we are using camera layer
          		// Uses the live camera texture when ViewRenderer can bind one, otherwise the
          		// static camera image.
          		if (!ComicsCameraActivity.main.viewRenderer.bindCameraTexture(gl))
          			Square.AssignTex(gl,"main/camera512");
          	}
          	              
          	// In test mode everything is hidden except squares whose desc starts with "test".
          	if (isTest){ draw=mySquare.desc.startsWith("test"); }
          	
          	
          	if (initSave){
          		//only the picture layers go into the saved image
          		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
          		boolean allowin=false;
          		// Only the picture layers may appear in a saved image: the balloons, the bang, the
          		// camera layers, the top label, the footer, and the overlay label when isok is
          		// false.
          		allowin=((mySquare.desc=="bang")||(mySquare.desc.startsWith("g_balloon"))||(mySquare.desc=="bang")||(mySquare.desc=="cameraback")||(mySquare.desc=="toplabel")||(mySquare.desc=="footer")||(mySquare.desc=="camera")||((mySquare.desc=="olabel")&!ComicsCameraActivity.isok));	
          		if (!allowin) draw=false;
          	}
          	
          	if (draw) mySquare.draw(gl);
        }
        
        // The read-back happens after every layer has been drawn, so the saved image matches the
        // finished frame.
        if (initSave) SavePixels(0, 0, ComicsCameraActivity.Width,ComicsCameraActivity.Height, gl);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Example: SPLASH_TIME is 200; if the first frame sets splashTime to 1000, a frame at 1150
        // keeps isStart (150 < 200) and one at 1210 clears it.
        boolean doreset=isStart;
        if ((splashTime==0)&doreset)  splashTime=ComicsCameraActivity.getTime();
        startTime=ComicsCameraActivity.getTime();
        doreset&=!(startTime-splashTime<SPLASH_TIME);
		if (isStart&doreset) isStart=false;
		  
    }
    
  	/**
  	 * Adds a touch point to the area-marking stroke, in a 320x240 space matching the area bitmaps;
  	 * tap starts a new stroke.
  	 */
  	public void EnablePoint(float x,float y, boolean tap, boolean init){
		//convert x/y to screen area
		float vx=(1280.0f*x/ComicsCameraActivity.Width)+10;
		float vy=(720.0f*y/ComicsCameraActivity.Height)-10;
		
		//convert screen area to 320*240
		x=(vx*320)/1280;
		y=(vy*240)/720;
		//clamp to 320*240
		if (x>=320) x=320;
		if (x<0) x=0;
		if (y>=240) y=240;
		if (y<0) y=0;

		if (tap) {
			// A new stroke discards the previous temporary drawing and starts from an empty bitmap
			// of the same size.
			ComicsCameraActivity.main.viewRenderer.tempAreaBitmap.recycle();
			ComicsCameraActivity.main.viewRenderer.tempAreaBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			
			
			path= new Path();
			path.moveTo(x, y);			
			path.lineTo(x, y);
			
		} else {			
			
			 path.lineTo(x, y);
		}
		// The Path is kept by reference, so later lineTo calls also extend the copies already in
		// the list.
		_graphics.add(path);
		
  	}
    
  	/**
  	 * Rebuilds AreaBitmap from the AreaList grid, painting each cell marked 1 as an opaque red
  	 * rectangle over a fresh transparent bitmap.
  	 */
  	public void LoadPoints(){
		ComicsCameraActivity.main.viewRenderer.AreaBitmap.recycle();
		ComicsCameraActivity.main.viewRenderer.AreaBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Bitmap myBitmap=ComicsCameraActivity.main.viewRenderer.AreaBitmap;
	    Canvas canvas = new Canvas(myBitmap);
	    Paint paint = new Paint();
        paint.setARGB(255, 255, 0, 0);
        Rect srcR = new Rect(); 
        // Cell size in pixels; with 20 columns on the 320-wide bitmap, cell 3 spans x 48..64, and
        // rounding keeps neighbouring cells touching.
        float fw=(float)myBitmap.getWidth()/ViewRenderer.Columns;
		float fh=(float)myBitmap.getHeight()/ViewRenderer.Rows;
		for (int y=0;y<ViewRenderer.Rows;y++)
		for (int x=0;x<ViewRenderer.Columns;x++)
		  if (ComicsCameraActivity.main.AreaList[(y*ViewRenderer.Columns)+x]==1){
			 srcR.left=Math.round(fw*x);
    		 srcR.top=Math.round(fh*y);
    		 srcR.right=Math.round(fw*(x+1));
    		 srcR.bottom=Math.round(fh*(y+1));
			 canvas.drawRect(srcR, paint);	 
		  }		
		
	}

	/**
	 * Marks in AreaList every grid cell that contains at least one pure red pixel of the temporary
	 * stroke bitmap.
	 */
	public void SavePoints(){
  		
		Bitmap myBitmap=ComicsCameraActivity.main.viewRenderer.tempAreaBitmap;
		
		for (int y=0;y<myBitmap.getHeight();y++)
		for (int x=0;x<myBitmap.getWidth();x++){
		  //convert to 20*20 grid cell
		  int fx=(int)(((float)ViewRenderer.Columns/myBitmap.getWidth())*x);
		  int fy=(int)(((float)ViewRenderer.Rows/myBitmap.getHeight())*y);
		  // Cells are only ever set to 1 here and never cleared, so marks from earlier strokes
		  // remain.
		  if (myBitmap.getPixel(x, y)==Color.RED)ComicsCameraActivity.main.AreaList[(fy*ViewRenderer.Columns)+fx]=1; //red is set
		}		
	}
 
    /**
     * Handles down, move and up on the main screen: down chooses what is being dragged, move
     * updates it live, and up stores the result and runs the button that was both pressed and
     * released.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	   
    	  float x = event.getX();
    	  float y = event.getY();
    	    
    	  if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		  // Each gesture starts with no drag target; those set below apply only to this
    		  // gesture.
    		  DownSquare=Square.getButton(Squares, x, y);
    		  lastX=x;lastY=y;
    		  wasBalloon=false;
    		  BalloonSquare=null;
    		  TrackSquare=null;
    		  
    		  boolean showPlay=false;
    		  boolean wasBalloon2=false;
    		  {
    			  //start moving balloons 
    			  wasBalloon2=(DownSquare.startsWith("g_balloon"));
    			  if (!CamLayer.isPreviewRunning&wasBalloon2){ 	
    				  BalloonSquare=Square.getButtonByName(Squares, DownSquare);
    				  // The grab offset is stored so the balloon keeps its place under the finger;
    				  // e.g. shiftx 40 touched at x=300 gives lastX 260, and moving to 350 gives
    				  // shiftx 90.
    				  lastX=x-BalloonSquare.shiftx;lastY=y-BalloonSquare.shifty;
    				  
    				  wasBalloon=true;    		   	
	    		   	  String numText=DownSquare.substring(9,10);		
	    		   	  int index = Integer.decode(numText);
	    		   	  bselected=index;
	    		   	  
	    		   	  TrackSquare=Square.getButtonByName(Squares, "hover");
					  // The knob is moved to the selected balloon's stored size, then TrackSquare
					  // is cleared so this drag moves the balloon instead of resizing it.
					  TrackSquare.shifty=ComicsCameraActivity.main.itemsize[bselected-1];
					  TrackSquare=null;
					  showPlay=true;
				  }
    		  }
    		  
    		  
    		 
    		  // The track reacts only when something is already selected.
    		  boolean wasTrack=(DownSquare.startsWith("track"))&(bselected>0);
    		  if (!CamLayer.isPreviewRunning&wasTrack){
    			  TrackSquare=Square.getButtonByName(Squares, "hover");
				  TrackSquare.shifty=ComicsCameraActivity.main.itemsize[bselected-1];
				  if (bselected<=6)
	    			  BalloonSquare=Square.getButtonByName(Squares, "g_balloon"+Integer.toString(bselected));	    		  
	    		  else
	    			  BalloonSquare=Square.getButtonByName(Squares, "bang");
				  // Only the vertical offset matters for the slider; wasBalloon stays false, so
				  // the balloon itself doesn't move during this drag.
				  lastY=y-TrackSquare.shifty;
    		  }
    		  
    		  boolean wasBang2=false;
    		  {
    			  //start moving bang 
    			  wasBang2=(DownSquare.startsWith("bang"));
    			  if (!CamLayer.isPreviewRunning&wasBang2){ 	
    				  BalloonSquare=Square.getButtonByName(Squares, DownSquare);
    				  lastX=x-BalloonSquare.shiftx;lastY=y-BalloonSquare.shifty;
    				  wasBalloon=true;
     		   	
	    		   	  // The bang uses slot 7, so its size and position live at index 6.
	    		   	  bselected=7;
	    		   	  
	    		   	  TrackSquare=Square.getButtonByName(Squares, "hover");
					  TrackSquare.shifty=ComicsCameraActivity.main.itemsize[bselected-1];
					  TrackSquare=null;
					  showPlay=true;
				  }
    		  }
    		  
    		  
    		  
    		  // Selecting a balloon or the bang gives the menu the same foutaction values
    		  // DisableBar uses when nothing is selected.
    		  if(showPlay){ 
    			 Square.getButtonByName(Squares, "m_l").foutaction=1;
    			 Square.getButtonByName(Squares, "m_r").foutaction=1;
    			 Square.getButtonByName(Squares, "m_star").foutaction=1;
    			 
    			 Square.getButtonByName(Squares, "m_play").foutaction=2;
    			 Square.getButtonByName(Squares, "m_save").foutaction=2;
    			 Square.getButtonByName(Squares, "m_load").foutaction=2;
    		  }    		  
    	  }
    	  
    	  if (event.getAction() == MotionEvent.ACTION_MOVE) {    		  
    		  
    		  // The shift is recomputed from the stored grab offset on every move, not by adding
    		  // deltas, so position errors don't build up.
    		  if (BalloonSquare!=null&wasBalloon){
    			  BalloonSquare.shiftx=(int)(x-lastX);
    			  BalloonSquare.shifty=(int)(y-lastY);
    		  }
    		  if (TrackSquare!=null){
    			  // Knob travel is clamped to 0..300 and folded like init; e.g. y-lastY=220 gives
    			  // size 80 and scale 120.
    			  TrackSquare.shifty=(int)(y-lastY);
    			  if (TrackSquare.shifty<0)TrackSquare.shifty=0;
    			  if (TrackSquare.shifty>300)TrackSquare.shifty=300;
    			  int size=TrackSquare.shifty;
    			  if (size>150) size=300-size;
    			  BalloonSquare.scale=200-size;
    		  }
    		  
    		  // Moving off the pressed square cancels it, so the release triggers no button.
    		  if (DownSquare!=""){
    			  String newsquare=Square.getButton(Squares, x, y);
    			  if (!DownSquare.equalsIgnoreCase(newsquare))DownSquare="";    	  	      	      		  
    		  }    		  
    		  // Any finger motion asks ViewRenderer to reinitialise its noise.
    		  ViewRenderer.initNoise=true;
    	  }	 

    	  if (event.getAction() == MotionEvent.ACTION_UP) {
    		  String UpSquare=Square.getButton(Squares, x, y);
    		  
    		  // The final position is written back to the item arrays and a database save is
    		  // requested.
    		  if (BalloonSquare!=null&wasBalloon){
    			  BalloonSquare.shiftx=(int)(x-lastX);
    			  BalloonSquare.shifty=(int)(y-lastY);
    			  ComicsCameraActivity.main.itemx[bselected-1]=BalloonSquare.shiftx;
    			  ComicsCameraActivity.main.itemy[bselected-1]=BalloonSquare.shifty;
    			  ViewRenderer.initDBSave=true;
    		  }
    		  
    		  // The slider's final shifty becomes the stored size; ViewRenderer is told to rebuild
    		  // either that balloon (1..6) or the bang.
    		  if (TrackSquare!=null){
	    			  ComicsCameraActivity.main.itemsize[bselected-1]=TrackSquare.shifty;
	    			  ViewRenderer.initDBSave=true;
	    			  if (bselected<=6)
	    				  ViewRenderer.initBalloon=bselected;
	    			  else
	    				  ViewRenderer.initBang=true;
	    			  
    		  }
    		  // The drag state is cleared on every release, so the next ACTION_DOWN starts fresh.
    		  wasBalloon=false;
    		  BalloonSquare=null;
    		  TrackSquare=null;
    		  // Button actions run only when the release lands on the square that was pressed and
    		  // was never left.
    		  if (UpSquare==DownSquare){
    			  
	    		  if (UpSquare=="m_play"){
	    			  ViewRenderer.fromFile=false;
	    			  // Starting the live preview drops any selection, updates the menu foutaction
	    			  // values and hides the balloons through setBalloons.
	    			  if (!CamLayer.isPreviewRunning){ 
	    				  ComicsCameraActivity.main.mPreview.StartPreview();
	    				  bchecked=-1;
	    	    		  bselected=-1;	    			    
			    		  Square.getButtonByName(Squares, "m_l").foutaction=1;
				    	  Square.getButtonByName(Squares, "m_r").foutaction=1;
				    	  Square.getButtonByName(Squares, "b_bang").foutaction=1;
				    	  Square.getButtonByName(Squares, "b_baloon1").foutaction=2;
				    	  Square.getButtonByName(Squares, "b_baloon2").foutaction=2;
				    	  Square.getButtonByName(Squares, "b_baloon3").foutaction=2;
				    	  Square.getButtonByName(Squares, "track").foutaction=2;
				    	  Square.getButtonByName(Squares, "m_play").foutaction=2;
				    	  Square.getButtonByName(Squares, "m_save").foutaction=1;
				    	  Square.getButtonByName(Squares, "m_load").foutaction=1;
				    	  setBalloons();
	    		  	  }
	    			  else{
	    				 // Stopping the preview also clears the selection; initStill=2 asks
	    				 // ViewRenderer to reprocess the still frame.
	    				 bchecked=-1;
		    	   		 bselected=-1;
		    	    	 
		    	   		 Square.getButtonByName(Squares, "b_baloon1").foutaction=2;
		    	   		 Square.getButtonByName(Squares, "b_baloon2").foutaction=2;
		    	   		 Square.getButtonByName(Squares, "b_baloon3").foutaction=2;
		    	   		 Square.getButtonByName(Squares, "b_bang").foutaction=2;
		    	   		 Square.getButtonByName(Squares, "m_save").foutaction=2;
		    	   		 Square.getButtonByName(Squares, "m_load").foutaction=2;
		    	   		 ComicsCameraActivity.main.mPreview.StopPreview();
		    	   		 setBalloons();
		    	   		 ViewRenderer.initStill=2;
	    				}
			    			
	    		  }
	    		  
	    		  if (UpSquare=="edge") { 
	    			  // Edge and half are 0/1 toggles; on a still picture the frame is reprocessed
	    			  // at once so the change shows.
	    			  if (ComicsCameraActivity.useEdge==1)ComicsCameraActivity.useEdge=0; else ComicsCameraActivity.useEdge=1;
	    			  if (!CamLayer.isPreviewRunning)ViewRenderer.initStill=2;
	    		  }
	    		  if (UpSquare=="poster") { 
	    			  // Poster mode cycles 0..7 and wraps back to 0.
	    			  ComicsCameraActivity.usePoster++;
	    			  if (ComicsCameraActivity.usePoster>7) ComicsCameraActivity.usePoster =0;
	    			  if (!CamLayer.isPreviewRunning)ViewRenderer.initStill=2;
	    		  }
	    		  if (UpSquare=="half") { 
	    			  if (ComicsCameraActivity.useHalf==1)ComicsCameraActivity.useHalf=0; else ComicsCameraActivity.useHalf=1;
	    			  if (!CamLayer.isPreviewRunning)ViewRenderer.initStill=2;
	    		  } 
	    		  // Caption editing is offered only on a still picture.
	    		  if ((UpSquare=="text")&!CamLayer.isPreviewRunning) { 
	    			  ComicsCameraActivity.main.LoadTexts();
			    	  ComicsCameraActivity.main.ShowTexts();
	    		  } 
	    		  
	    		  if (UpSquare.startsWith("b_baloon")){
	    			   	  
	    			   	  String numText=UpSquare.substring(8,9);		
	    			   	  int index = Integer.decode(numText);
	    			   	  // Tapping the checked picker button again unchecks it and clears the
	    			   	  // selection; tapping another one checks it.
	    			   	  if (bchecked>0&bchecked==index){	
	    			   		 bchecked=-1;
	    	    			 bselected=-1;
	    	    			 DisableBar();
	    	    		  }
	    			   	  else{
	    			   		bchecked=index;
	    			   		Square.getButtonByName(Squares, "m_l").foutaction=2;
	    			   		Square.getButtonByName(Squares, "m_r").foutaction=2;
	    			   		Square.getButtonByName(Squares, "m_play").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_save").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_load").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_star").foutaction=1;
	    			   	  }
	    			   	 
	    			   	 
	    			  }
	    			  
	    			  if (UpSquare.startsWith("b_bang")){
	    				   	  
	    			   	 bchecked=-1;
		    	    	 Square.getButtonByName(Squares, "m_l").foutaction=1;
		    			 Square.getButtonByName(Squares, "m_r").foutaction=1;
		    			 
		    	    	 // The bang toggle also selects the bang when it is turned on and drops
		    	    	 // the selection when it is turned off.
		    	    	 ComicsCameraActivity.main.showBalloon[6]=!ComicsCameraActivity.main.showBalloon[6];
		    	    	 if (ComicsCameraActivity.main.showBalloon[6]){
	    			   		bselected=7;
		    	    	 
	    		   	  		TrackSquare=Square.getButtonByName(Squares, "hover");
		    				TrackSquare.shifty=ComicsCameraActivity.main.itemsize[bselected-1];
		    				TrackSquare=null;
	    			   		Square.getButtonByName(Squares, "m_play").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_save").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_load").foutaction=1;
	    			   		Square.getButtonByName(Squares, "m_star").foutaction=2;
	    			   	  }
	    			   	  else{
	    			   		bselected=-1;
	    			   		Square.getButtonByName(Squares, "m_play").foutaction=2;
	    			   		Square.getButtonByName(Squares, "m_save").foutaction=2;
	    			   		Square.getButtonByName(Squares, "m_load").foutaction=2;
	    			   		Square.getButtonByName(Squares, "m_star").foutaction=1;
	    			   	  }
	    			   	  // Both branches change what is shown, so a save is requested and the
	    			   	  // squares are refreshed.
	    			   	  ViewRenderer.initDBSave=true;
	    			   	  setBalloons();
	    			  }
	    			  //m_star
	    			  if (UpSquare.equalsIgnoreCase("m_star")){
	    				  ComicsCameraActivity.main.showStar=!ComicsCameraActivity.main.showStar;
	    				  ViewRenderer.initBang=true;
	    			  }
	    			  
	    			  if (UpSquare.equalsIgnoreCase("m_l")){
	    				  // Toggles the left balloon of the checked pair; m_r below toggles
	    				  // balloon bchecked+3 through index bchecked+2.
	    				  ComicsCameraActivity.main.showBalloon[bchecked-1]=!ComicsCameraActivity.main.showBalloon[bchecked-1];
	    				  setBalloons();
	    			  }
	    			  if (UpSquare.equalsIgnoreCase("m_r")){
	    				  ComicsCameraActivity.main.showBalloon[bchecked+2]=!ComicsCameraActivity.main.showBalloon[bchecked+2];
	    				  setBalloons();
	    			  }
	    			  if (UpSquare.equalsIgnoreCase("m_load")){
	    				 ComicsCameraActivity.main.LoadGallery();
	    			  }
	    			  if (UpSquare.equalsIgnoreCase("m_save")){
	    				  // The capture can't run here because it needs the GL context, so it is
	    				  // left to the next onDrawFrame.
	    				  initSave=true;
	    			  }
	    			  
	    			  if (UpSquare=="quit") { ComicsCameraActivity.isClosing=true; ComicsCameraActivity.main.finish(); }
    			  
    		  }    	  	      	      		  
    		  // Clearing it at the end of every release means the next gesture must press a square
    		  // again.
    		  DownSquare="";
    	  }
    	  // Every event is reported as handled, whatever its action.
    	  return true;
    	  
   }
   
	/**
	 * Sets the menu foutaction values for the no-selection state; play, save and load change only
	 * when nothing is selected.
	 */
	public void DisableBar(){
		 Square.getButtonByName(Squares, "m_l").foutaction=1;
		 Square.getButtonByName(Squares, "m_r").foutaction=1;
		 Square.getButtonByName(Squares, "m_star").foutaction=1;
		 if (bselected<=0){
			 Square.getButtonByName(Squares, "m_play").foutaction=2;
			 Square.getButtonByName(Squares, "m_save").foutaction=2;
			 Square.getButtonByName(Squares, "m_load").foutaction=2;
		 }
	}
   
   public void onPictureTaken (byte[] data, Camera camera) {
		
   }
   
   
   /**
    * Reads the drawn frame back from OpenGL, converts it to a Bitmap, writes it as a JPEG under
    * external storage, registers it with MediaStore and starts a media scan. initSave is cleared
    * on success and on a failed write.
    */
   public void SavePixels(int x,int y, int w, int h, GL10 gl){
	   int[]  pixelsBuffer = new int[(y+h)*w];
	   int[]  pixelsBuffer2 = new int[w*h];
	   IntBuffer pixelBuf = IntBuffer.wrap(pixelsBuffer);
	   pixelBuf.position(0);	    
		    
	   // Rows are read from the bottom of the framebuffer, so reading y+h rows covers the
	   // requested area; the only caller passes y=0, giving w*h pixels.
	   gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuf);
	   
	   int pix1;			
       int pix2;			
       int pix3;			
       int pix4;
       int i=0;
       //swap red and blue, and flip rows vertically
       for (int j = 0; j < h; j++)
          for (i = 0; i < w; i++) {
          	pix1 = pixelsBuffer[(j*w) + i];
               
  			// GL_RGBA bytes read into ints put red and blue opposite to Bitmap's ARGB ints, so
  			// those two bytes are swapped; e.g. 0xFF3366CC becomes 0xFFCC6633.
  			pix2 = (pix1 >> 16) & 0xff;			
  			pix3 = (pix1<<16) & 0x00ff0000;	
  			pix4 = pix1 & 0xff00ff00;			
  			// OpenGL's first row is the bottom of the image, so row j goes to row h-j-1 of the
  			// Bitmap.
  			pixelsBuffer2[(h-j-1)*w + i] = pix4 | pix3 | pix2;
      }
	   

       
       	ComicsCameraActivity.main.saveBitmap=Bitmap.createBitmap(pixelsBuffer2, w, h, Bitmap.Config.ARGB_8888);
	   	Bitmap bitmap=ComicsCameraActivity.main.saveBitmap;
	   	
	   	
	    // Files are named by time down to milliseconds, e.g. 24_03_05-14_30_15_123.jpg, so saves a
	    // millisecond or more apart get different names.
	    SimpleDateFormat sdf = new SimpleDateFormat("yy_MM_dd-HH_mm_ss_SSS");
	    String strDirectory=Environment.getExternalStorageDirectory().getPath() + "/ComicsCamera";
	    File dir = new File(strDirectory);
		if (!dir.exists())
			dir.mkdirs();									
		String imgname=sdf.format(new Date());			
		
		File f = new File(dir, String.format("%s.jpg", imgname));
				
		FileOutputStream out = null;
		try 
		{
			out = new FileOutputStream(f);
			// JPEG at quality 90; the full-size Bitmap stays in the activity's saveBitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		 catch (Exception e) {
		    // A failed write returns before the MediaStore insert and the scan.
		    myLog.e("SAVE", "Unable to write the image to gallery");
		    // The picture was not written, so it is neither registered nor scanned.
		    initSave=false;
		    return;
		 }
		 finally 
		 {
			// The stream is flushed and closed on both paths, each in its own try, so a failed
			// flush still lets close run.
			if (out != null) {
				try 
				{
					out.flush();
				} catch (IOException e) {
						e.printStackTrace();
				}
				try 
				{
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}						
			}
		 }	    
		 
		 
		// Registers the file in MediaStore's external images table by title, MIME type and
		// absolute path so the gallery can list it.
		ContentValues values = new ContentValues(3);
	    values.put(MediaStore.Images.ImageColumns.TITLE, imgname);
	    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.ImageColumns.DATA, f.getAbsolutePath());
		
	    ComicsCameraActivity.main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
			
	    
	  	// The activity's scanner is pointed at the new file before startScan runs.
	  	ComicsCameraActivity.main.SCAN_PATH = strDirectory+"/"+String.format("%s.jpg", imgname);

	  	ComicsCameraActivity.main.startScan();     
		
		// Reset last, so the save runs once per request.
		initSave=false;
   }

}
