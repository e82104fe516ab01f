/*
 * Lets the user edit the nine caption texts held in ComicsCameraActivity.main.texts on a landscape
 * form and writes them back when leaving with the back key. onCreate fills each field from the
 * array. onKeyDown copies the fields back, saves them through SaveDBSettings and flags
 * ViewRenderer to rebuild its header, footer and bang. The default back handling then runs.
 */
package selmeno.apps.comics;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

public class LabelsActivity extends Activity 
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.labels);
        // Array slots map to fields by position: 0 header, 1 footer, 2 to 4 the left balloons, 5
        // to 7 the right balloons and 8 the big text; onKeyDown must keep the same order.
        EditText myedit = (EditText)findViewById(R.id.editLHeader);
        myedit.setText(ComicsCameraActivity.main.texts[0]);
        EditText myedit1 = (EditText)findViewById(R.id.editLFooter);
        myedit1.setText(ComicsCameraActivity.main.texts[1]);
        EditText myedit2 = (EditText)findViewById(R.id.editLBalloon1);
        myedit2.setText(ComicsCameraActivity.main.texts[2]);
        EditText myedit3 = (EditText)findViewById(R.id.editLBalloon2);
        myedit3.setText(ComicsCameraActivity.main.texts[3]);
        EditText myedit4 = (EditText)findViewById(R.id.editlBalloon3);
        myedit4.setText(ComicsCameraActivity.main.texts[4]);
        EditText myedit5 = (EditText)findViewById(R.id.editrBalloon1);
        myedit5.setText(ComicsCameraActivity.main.texts[5]);
        EditText myedit6 = (EditText)findViewById(R.id.editrBalloon2);
        myedit6.setText(ComicsCameraActivity.main.texts[6]);
        EditText myedit7 = (EditText)findViewById(R.id.editrBalloon3);
        myedit7.setText(ComicsCameraActivity.main.texts[7]);
        EditText myedit8 = (EditText)findViewById(R.id.editBig);
        myedit8.setText(ComicsCameraActivity.main.texts[8]);
     }
    
 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        	// Only the back key copies the fields back, so edits are not written to texts if the
        	// activity ends any other way.
        	if (keyCode == KeyEvent.KEYCODE_BACK) 
        	{
            EditText myedit = (EditText)findViewById(R.id.editLHeader);
        	ComicsCameraActivity.main.texts[0] = myedit.getText().toString();
        	EditText myedit1 = (EditText)findViewById(R.id.editLFooter);
        	ComicsCameraActivity.main.texts[1] = myedit1.getText().toString();
        	EditText myedit2 = (EditText)findViewById(R.id.editLBalloon1);
        	ComicsCameraActivity.main.texts[2] = myedit2.getText().toString();
        	EditText myedit3 = (EditText)findViewById(R.id.editLBalloon2);
        	ComicsCameraActivity.main.texts[3] = myedit3.getText().toString();
            EditText myedit4 = (EditText)findViewById(R.id.editlBalloon3);
            ComicsCameraActivity.main.texts[4] = myedit4.getText().toString();
            EditText myedit5 = (EditText)findViewById(R.id.editrBalloon1);
            ComicsCameraActivity.main.texts[5] = myedit5.getText().toString();
            EditText myedit6 = (EditText)findViewById(R.id.editrBalloon2);
            ComicsCameraActivity.main.texts[6] = myedit6.getText().toString();
            EditText myedit7 = (EditText)findViewById(R.id.editrBalloon3);
            ComicsCameraActivity.main.texts[7] = myedit7.getText().toString();
            EditText myedit8 = (EditText)findViewById(R.id.editBig);
            ComicsCameraActivity.main.texts[8] = myedit8.getText().toString(); 
             // Runs after all nine slots are updated so the stored settings contain the edited
             // texts.
             ComicsCameraActivity.main.SaveDBSettings();
 	     // Sets the flags so header, footer and bang are initialised again with the new texts.
 	     ViewRenderer.initHeader = true;
	     ViewRenderer.initFooter = true;
	     ViewRenderer.initBang = true;
            
        	}
    
                
            // Every key, back included after saving, goes on to the default handling, which for
            // back finishes the activity.
            return super.onKeyDown(keyCode, event);
    }
}
