/*
 * Shows a photo on screen as one, four or ten tiles and lets the user pick each tile's image, the
 * tile layout and a copy count, then save, share or print the result. onCreate takes a source URI
 * and a mode from the intent and puts that URI in all ten tile slots; a later window focus runs
 * initialize, sizes the preview from the screen and builds the tile grid. In modes 0 and 2,
 * prepareImageToPrint draws the same layout at print size into the shared original bitmap. Save
 * and share write that bitmap as a JPEG in app files, and print turns it into bytes on a worker
 * thread. In mode 1 the composed template file is used instead, tapping a template layer starts
 * picking and cropping an image for it, and print bytes reach a Connection through a Handler
 * message on the main thread.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.bolleplayer.TemplateSet.Template;
import com.calravio.bolleplayer.TemplateSet.Template.Layer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Preview extends Activity  implements OnClickListener, OnTouchListener{
	/**
	 * Request codes that tell onActivityResult whether the picked image goes into a preview tile
	 * or on to CropPhoto for a template layer.
	 */
	private static final int REQ_IMAGE_SELECT = 101;
	private static final int REQ_CROP_IMAGE_SELECT = 102;
   	static final int settingPanelSize = 144;
	static final int topMargin = 48;
	/**
	 * Subtracted from the screen width when the landscape preview width is computed.
	 */
	static final int borderPixels = 2;
   	/**
   	 * Preview area size in pixels, shared by all instances; onWindowFocusChanged replaces these
   	 * defaults before the grid is built, and onTouch scales template layers by them.
   	 */
   	static int displayWidth=256;
	static int displayHeight=192;
	/**
	 * Milliseconds a popup stays open without being touched.
	 */
	public static final long AUTO_CLOSE_TIME=3000;


	/**
	 * Latest created instance; the print handler passes it to Connection.startConnection.
	 */
	static public Preview preview;
	AlertDialog alertDialog;
	private Bitmap original;	//Full sized image which has been rotated and scaled appropriately for printing
	Uri originalUri; //Original URI not scaled appropriately
	/**
	 * Tile buttons by tile index, matching bitmapUri; onClick finds which tile was tapped by
	 * comparing the view against these entries.
	 */
	private View [] buttons= new View[10];
	/**
	 * Copy count from 1 to 10, set by the copies popup and copied into the Connection when
	 * printing.
	 */
	int selectedNumCopies=1;
	/**
	 * Tile tapped last, kept with its index so onActivityResult knows which button and slot the
	 * picked image belongs to.
	 */
	View selectedButton;
	int selectedButtonIndex;
	/**
	 * Tile layout: 0 is one tile, 1 is a 2x2 grid, 2 is the ten-tile layout; both the preview grid
	 * and the print canvas follow it.
	 */
	int selectedPartition=0;
	/**
	 * Created on each print; null before the first print and after onStop, which the handler
	 * checks before connecting.
	 */
	Connection conn=null;
	/**
	 * Image per tile; ten slots cover the largest layout, and every slot starts as the source
	 * image.
	 */
	Uri [] bitmapUri = new Uri[10];
	private int mode; //0: photo selection, 1: simple composition, 2: external app
	/**
	 * Keeps initialize to a single run per instance, although focus changes call it repeatedly.
	 */
	boolean initializationComplete=false;
	/**
	 * Set in initialize from the source image; it swaps the print canvas to 1200x1800 and sizes
	 * the preview from the panel height.
	 */
	boolean portraitMode=false;
	/**
	 * Non-null only while print data is being prepared; while set, focus changes do not rebuild
	 * the grid.
	 */
	private ProgressDialog pd=null;
	/**
	 * Screen size read in onCreate; popups are made this wide.
	 */
	int lcd_width;
	int lcd_height;
	/**
	 * Popup currently shown, dismissed by its close button, an outside touch or the close timer.
	 */
	private PopupWindow pw;
	HorizontalScrollView hscrollview;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
      // The default display size is read once here for popup widths; the preview size is computed
      // later from display metrics.
      WindowManager w = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE));
 		Display d = w.getDefaultDisplay();
 		lcd_width=d.getWidth();
 		lcd_height=d.getHeight();
 				
 		preview = this;
 		originalUri=null;
 		boolean allOK=false;
 		// Intent sources are tried in order and the first match wins: a stream extra or a data URI
 		// from another app (mode 2), a URI string from the app's own photo selection (mode 0), or
 		// the CreatePhoto flag (mode 1). With none of them the activity finishes without a layout.
 		if (getIntent()!=null){
	 		final Intent intent=getIntent();
	 		if (intent.getExtras()!=null && intent.getExtras().containsKey(Intent.EXTRA_STREAM)){
	 			originalUri=(Uri)intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
	 			mode=2; //External app
	 			allOK=true;
	 		}
	 		else if (intent.getData()!=null){
	 			originalUri=intent.getData();
	 			mode=2; //External app
	 			allOK=true;
	 		}
	 		else if (intent.getStringExtra("URI")!=null){
	 			originalUri=Uri.parse(intent.getStringExtra("URI"));
	 			mode=0;
	 			allOK=true;
	 		}
	 		else if (intent.getBooleanExtra("CreatePhoto", false)){
   			// Mode 1 reads the composed image from the app's files directory under
   			// defaultTemplateName, the same file that writeTemplateImage, recreateCreatePhotoImage
   			// and save use.
   			String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultTemplateName;
  			originalUri=Uri.fromFile(new File(tempCoverFilename));
	 			mode=1;
	 			allOK=true;
	 		}
 		}
 		if (allOK){
 			// Every slot starts with the source image, so the 4-up and 10-up layouts repeat it
 			// until tiles are replaced.
 			for (int i=0;  i<10 ; i++)
 				bitmapUri[i]=originalUri;
 			
	      // Views are not measured yet here, so the tile grid is built later in
	      // onWindowFocusChanged.
	      setContentView(R.layout.preview);
 		}
 		else finish();
	}


	/**
	 * Mode 0 goes back to Main through an intent with CLEAR_TOP and SINGLE_TOP plus extras asking
	 * it to skip the splash and reopen photo selection, without calling super; mode 1 frees the
	 * shared composition bitmap before leaving.
	 */
	@Override
	public void onBackPressed(){
		//For photo selection, return to Main activity, so the selections can be saved properly before termination
		if (mode==0){
  			final Intent i= new Intent();
  			i.setClass(getBaseContext(),Main.class);
  			i.putExtra("SkipSplash", true);
  			i.putExtra("StartPhotoSelection", true);
   			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
   			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	
   			startActivity(i);
   		}
		//For create photo, go back to Photo Create activity
		else if (mode==1){
	  		if (SharedData.tempBitmapForSimpleComposition!=null){
	   			SharedData.tempBitmapForSimpleComposition.recycle();
	   			SharedData.tempBitmapForSimpleComposition=null;
	  		}			
			super.onBackPressed();
		}
		//Just terminate for 3rd party activity
		else if (mode==2)
			super.onBackPressed();
	}
	/**
	 * Toolbar buttons are matched by id; any other clicked view is treated as a preview tile.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.button_copies){
			showPopup(0);
		}
		else if (v.getId()==R.id.button_partition){
			showPopup(1);
		}
		else if (v.getId()==R.id.button_share){
			// In mode 1 share runs the save button's handler first, which copies the already
			// composed file; otherwise the current layout is written to app files before Share
			// starts.
			if (mode==1)
				((AlphaImageButton) findViewById(R.id.button_save)).performClick();
			else
				writeTemplateImage();
	    startActivity(new Intent(getBaseContext(), Share.class));
	  }
		else if (v.getId()==R.id.button_save){
		  if (mode!=1) //the photo as laid out; Create Photo has already composed it
		  	writeTemplateImage();
		  // Saved copies go to a BollePhoto folder on external storage; mkdirs does nothing when
		  // it already exists.
		  String imageDirectoryString = Environment.getExternalStorageDirectory() + "/BollePhoto/";
		  File imageDirectory = new File(imageDirectoryString);
		  imageDirectory.mkdirs();
		
		  // The file name comes from the current day, abbreviated month, year and 12-hour clock
		  // time down to the second, with a .jpg suffix.
		  String  filename = android.text.format.DateFormat.format("ddMMMyyyy_hhmmss", new Date()).toString();
		  filename=imageDirectoryString+filename+".jpg";
		  File file = new File(filename);
			// The copy source is the composed JPEG in app files, not the tile bitmaps; in modes 0
			// and 2 writeTemplateImage has just tried to rewrite it.
			String tempCoverFilename = getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultTemplateName;
			File original = new File(tempCoverFilename);  
	
      try {
          // After a successful copy the button shows the saved icon and loses its listener until
          // onActivityResult swaps a tile image and restores it; the scanner broadcast lets the
          // gallery list the new file.
          SharedData.copyFile(original, file);
          ((AlphaImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.icon_saved);
          ((TextView)findViewById(R.id.label_save)).setText(getString(R.string.saved));
          ((AlphaImageButton) findViewById(R.id.button_save)).setOnClickListener(null);
          //To make the gallery scan and notice that there is a new image in that folder so that it appears in the gallery
	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+filename )));        
      } catch (Exception ex) {
      	// On failure the button keeps its listener, so the user can tap save again.
      	ex.printStackTrace();
      	Toast.makeText(getBaseContext(), "Exception: "+ex.toString(), Toast.LENGTH_SHORT).show();
      }
    }
	else if (v.getId()==R.id.button_print){
			// Taps are ignored while a connection alert is up. The button stays disabled until the
			// handler's -1 message, or is enabled again at once when USB debugging is off and
			// checkDebuggingMode has shown its dialog instead.
			if (conn==null || conn.alertActive==false){
				v.setEnabled(false);
				if (checkDebuggingMode())
					startConnection(false);
				else
					v.setEnabled(true);
			}
		}
	  else if (v.getId()==R.id.button_home){
  			// Home returns to the existing Main activity via CLEAR_TOP and SINGLE_TOP and frees
  			// any composition bitmap left by Create Photo.
  			final Intent i= new Intent();
  			i.setClass(getBaseContext(),Main.class);
  			i.putExtra("SkipSplash", true);
  			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
   			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		
   			startActivity(i);

   			//Free card creation tempBitmap memory, which might have been created.
   			if (SharedData.tempBitmapForSimpleComposition!=null){
	   			SharedData.tempBitmapForSimpleComposition.recycle();
	   			SharedData.tempBitmapForSimpleComposition=null;
   			}
	  }
	  else {
				// The index is found by identity in buttons; a view not there leaves -1 and
				// nothing happens. Both fields are kept for onActivityResult, which stores the
				// image picked under REQ_IMAGE_SELECT into that slot.
				selectedButton=v;
				selectedButtonIndex=-1;
				for (int i=0;i<buttons.length; i++)
					if (selectedButton==buttons[i]){
						selectedButtonIndex=i;
						break;
					}
				
				if (selectedButtonIndex!=-1){
	  			try{ 		        
					Intent intent = new Intent();
				  	intent.setAction(Intent.ACTION_GET_CONTENT); 
					intent.setType("image/*");
					startActivityForResult(intent, REQ_IMAGE_SELECT); 
				}catch (Exception ex){ex.getStackTrace();}
		  }
	  }
	}
	//Writes the photo as laid out into the app's files, for Share and Save
	void writeTemplateImage(){
		// Renders the current layout at print size into original, then overwrites the
		// defaultTemplateName JPEG with it at SharedData.compressionRatio quality.
		try{
			prepareImageToPrint();
			FileOutputStream fos=openFileOutput(SharedData.defaultTemplateName,MODE_PRIVATE);
			original.compress(Bitmap.CompressFormat.JPEG, SharedData.compressionRatio, fos);
			fos.close();
		}catch (Exception e){
			e.printStackTrace();
			deleteFile(SharedData.defaultTemplateName); //Share and Save then share or save no older photo
		}
	}
	private void setupCopyButtons(final View layout){
		// One listener serves all ten copy buttons; it redraws them so only the tapped one looks
		// pressed and sets selectedNumCopies from its id.
		View.OnClickListener copyListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				int gId = v.getId();
				switch (gId) {
				case R.id.copies_1:
				case R.id.copies_2:
				case R.id.copies_3:
				case R.id.copies_4:
				case R.id.copies_5:
				case R.id.copies_6:
				case R.id.copies_7:
				case R.id.copies_8:
				case R.id.copies_9:
				case R.id.copies_10:

					// Every button is reset to its released image first, so the single push image
					// set next is the only pressed one.
					layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.print_copies_1_pull); 
					layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.print_copies_2_pull); 
					layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.print_copies_3_pull); 
					layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.print_copies_4_pull); 
					layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.print_copies_5_pull); 
					layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.print_copies_6_pull); 
					layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.print_copies_7_pull); 
					layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.print_copies_8_pull); 
					layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.print_copies_9_pull); 
					layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.print_copies_10_pull); 
					if (gId==R.id.copies_1)
						((Button)v).setBackgroundResource(R.drawable.print_copies_1_push); 
					else if (gId==R.id.copies_2)
						((Button)v).setBackgroundResource(R.drawable.print_copies_2_push); 
					else if (gId==R.id.copies_3)
						((Button)v).setBackgroundResource(R.drawable.print_copies_3_push); 
					else if (gId==R.id.copies_4)
						((Button)v).setBackgroundResource(R.drawable.print_copies_4_push); 
					else if (gId==R.id.copies_5)
						((Button)v).setBackgroundResource(R.drawable.print_copies_5_push); 
					else if (gId==R.id.copies_6)
						((Button)v).setBackgroundResource(R.drawable.print_copies_6_push); 
					else if (gId==R.id.copies_7)
						((Button)v).setBackgroundResource(R.drawable.print_copies_7_push); 
					else if (gId==R.id.copies_8)
						((Button)v).setBackgroundResource(R.drawable.print_copies_8_push); 
					else if (gId==R.id.copies_9)
						((Button)v).setBackgroundResource(R.drawable.print_copies_9_push); 
					else if (gId==R.id.copies_10)
						((Button)v).setBackgroundResource(R.drawable.print_copies_10_push); 
					v.invalidate();
					
					// Only the stored count matters later; it is read when printing starts, not
					// when the popup closes.
					if (gId==R.id.copies_1)
						selectedNumCopies=1;
					else if (gId==R.id.copies_2)
						selectedNumCopies=2;
					else if (gId==R.id.copies_3)
						selectedNumCopies=3;
					else if (gId==R.id.copies_4)
						selectedNumCopies=4;
					else if (gId==R.id.copies_5)
						selectedNumCopies=5;
					else if (gId==R.id.copies_6)
						selectedNumCopies=6;
					else if (gId==R.id.copies_7)
						selectedNumCopies=7;
					else if (gId==R.id.copies_8)
						selectedNumCopies=8;
					else if (gId==R.id.copies_9)
						selectedNumCopies=9;
					else if (gId==R.id.copies_10)
						selectedNumCopies=10;
					break;
				}
			}
		};
		
		// The popup layout is inflated anew on each showPopup, so these listeners are attached to
		// fresh buttons every time.
		Button b1,b2,b3,b4,b5,b6,b7,b8,b9,b10;
		b1 = (Button) layout.findViewById(R.id.copies_1);
		b2 = (Button) layout.findViewById(R.id.copies_2);
		b3 = (Button) layout.findViewById(R.id.copies_3);
		b4 = (Button) layout.findViewById(R.id.copies_4);
		b5 = (Button) layout.findViewById(R.id.copies_5);
		b6 = (Button) layout.findViewById(R.id.copies_6);
		b7 = (Button) layout.findViewById(R.id.copies_7);
		b8 = (Button) layout.findViewById(R.id.copies_8);
		b9 = (Button) layout.findViewById(R.id.copies_9);
		b10 = (Button) layout.findViewById(R.id.copies_10);
		b1.setOnClickListener(copyListener);
		b2.setOnClickListener(copyListener);
		b3.setOnClickListener(copyListener);
		b4.setOnClickListener(copyListener);
		b5.setOnClickListener(copyListener);
		b6.setOnClickListener(copyListener);
		b7.setOnClickListener(copyListener);
		b8.setOnClickListener(copyListener);
		b9.setOnClickListener(copyListener);
		b10.setOnClickListener(copyListener);
				
	}
	/**
	 * Each partition choice updates the pressed images, stores selectedPartition and rebuilds the
	 * preview grid at once; bitmapUri is left as is, so switching back shows the earlier picks
	 * again.
	 */
	private void setupPartitionButtons(final View layout){
		View.OnClickListener partitionListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				if (v.getId()==R.id.partition_1up){
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.print_partition_1_push); 
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.print_partition_4_pull); 
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.print_partition_10_pull); 
					selectedPartition=0;
					prepareImageButtons(0);
				}
				else if (v.getId()==R.id.partition_4up){
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.print_partition_1_pull); 
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.print_partition_4_push); 
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.print_partition_10_pull); 
					selectedPartition=1;
					prepareImageButtons(1);
				}
				else if (v.getId()==R.id.partition_10up){
					layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.print_partition_1_pull); 
					layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.print_partition_4_pull); 
					layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.print_partition_10_push); 
					selectedPartition=2;
					prepareImageButtons(2);
				}
			}
		};
		
		Button b1,b2,b3;
		b1 = (Button) layout.findViewById(R.id.partition_1up);
		b2 = (Button) layout.findViewById(R.id.partition_4up);
		b3 = (Button) layout.findViewById(R.id.partition_10up);
		b1.setOnClickListener(partitionListener);
		b2.setOnClickListener(partitionListener);
		b3.setOnClickListener(partitionListener);				
	}
	/**
	 * Option 0 shows the copies row and option 1 the partition buttons inside the same inflated
	 * popup layout; the current choice is marked pressed because each layout starts fresh.
	 */
	private void showPopup(int option){

    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
   View layout = inflater.inflate(R.layout.popup_layout, (ViewGroup)findViewById(R.id.popup_menu_root));
   layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
   // Popup and copies scroller span the full screen width read in onCreate.
   final ViewGroup.LayoutParams lp=new LinearLayout.LayoutParams(lcd_width,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	layout.setLayoutParams(lp);
   //Measuring dimension
   int height=120;
   int width=lcd_width;
   
   // Converts 120 dp to pixels with rounding, e.g. density 2.0 gives 240.5, cast to 240.
   height=(int)(height*getResources().getDisplayMetrics().density+0.5);

	
   // Focusable, so the popup takes key and touch input while shown.
   pw= new PopupWindow(layout,width,height,true);


   Button closeButton = (Button)layout.findViewById(R.id.close_button);
   closeButton.setOnClickListener(new OnClickListener(){
       public void onClick(View vv) {
    	   pw.dismiss();
       }
   });
   
   if (option==0){
	   ((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.copies));
	   hscrollview=(HorizontalScrollView)layout.findViewById(R.id.scrollview_copies_buttons);
		hscrollview.setLayoutParams(lp);
	   hscrollview.setVisibility(View.VISIBLE);
	   setupCopyButtons(layout);
		// Only the button matching the stored count gets its pressed image; the others keep the
		// layout's default.
		if (selectedNumCopies==1)
			layout.findViewById(R.id.copies_1).setBackgroundResource(R.drawable.print_copies_1_push);
		if (selectedNumCopies==2)
			layout.findViewById(R.id.copies_2).setBackgroundResource(R.drawable.print_copies_2_push);
		if (selectedNumCopies==3)
			layout.findViewById(R.id.copies_3).setBackgroundResource(R.drawable.print_copies_3_push);
		if (selectedNumCopies==4)
			layout.findViewById(R.id.copies_4).setBackgroundResource(R.drawable.print_copies_4_push);
		if (selectedNumCopies==5)
			layout.findViewById(R.id.copies_5).setBackgroundResource(R.drawable.print_copies_5_push);
		if (selectedNumCopies==6)
			layout.findViewById(R.id.copies_6).setBackgroundResource(R.drawable.print_copies_6_push);
		if (selectedNumCopies==7)
			layout.findViewById(R.id.copies_7).setBackgroundResource(R.drawable.print_copies_7_push);
		if (selectedNumCopies==8)
			layout.findViewById(R.id.copies_8).setBackgroundResource(R.drawable.print_copies_8_push);
		if (selectedNumCopies==9)
			layout.findViewById(R.id.copies_9).setBackgroundResource(R.drawable.print_copies_9_push);
		if (selectedNumCopies==10)
			layout.findViewById(R.id.copies_10).setBackgroundResource(R.drawable.print_copies_10_push);
  }
   else if (option==1){
	 ((TextView)layout.findViewById(R.id.popup_text)).setText(getString(R.string.partition));
	 layout.findViewById(R.id.partition_buttons).setVisibility(View.VISIBLE);
		setupPartitionButtons(layout); 
		if (selectedPartition==0)
			layout.findViewById(R.id.partition_1up).setBackgroundResource(R.drawable.print_partition_1_push);
		else if (selectedPartition==1)
			layout.findViewById(R.id.partition_4up).setBackgroundResource(R.drawable.print_partition_4_push);
		else if (selectedPartition==2)
			layout.findViewById(R.id.partition_10up).setBackgroundResource(R.drawable.print_partition_10_push);
   }
   
   
   
   // Clear Popup Window
   pw.setAnimationStyle(android.R.style.Animation_InputMethod);
   // A background drawable is set together with outside-touchable so touches outside the window
   // are reported to the interceptor below.
   pw.setBackgroundDrawable(new BitmapDrawable());
   pw.setOutsideTouchable(true);
   // An outside touch dismisses at once; any other touch restarts the close timer and returns
   // false so the popup's buttons still receive it.
   pw.setTouchInterceptor(new OnTouchListener() {
	   public boolean onTouch(View v, MotionEvent event) {
		   if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			   pw.dismiss();
			   return true; 
		   }
		   setPopCloseTimer(pw, AUTO_CLOSE_TIME);
		   return false;
	   }
   });     
   // Start up
   pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
   // Without any touch the popup closes AUTO_CLOSE_TIME after showing.
   setPopCloseTimer(pw, AUTO_CLOSE_TIME);
};
	/**
	 * Wraps a preview bitmap in a tile button and registers it at index in buttons, replacing the
	 * previous grid's entry; modes 0 and 2 react to clicks by picking an image, mode 1 to touches
	 * on template layers.
	 */
	private View getButton(Bitmap bmp, LinearLayout.LayoutParams lp,int index){
		AlphaImageButton b;
		b=new AlphaImageButton(this);
		b.setImageBitmap(bmp);
   		b.setLayoutParams(lp);
   		if (mode==0 || mode==2) // mode==2 added for external app
   			b.setOnClickListener(this);
   		else // simple composition: touches select a template layer
   			b.setOnTouchListener(this);
   		buttons[index]=b;
   		return b;		
	}
	/**
	 * Clears the table and rebuilds it for the given layout, decoding a preview bitmap for each
	 * visible slot through getScaledAndRotatedBitmapForPreview. Slot indices follow the same
	 * positions as prepareImageToPrint, so a picked tile prints where it was shown.
	 */
	private void prepareImageButtons(int layout){
		final TableLayout table = (TableLayout)findViewById(R.id.mainlayout);
		table.setPadding(0, 0, 0, 0);
		table.removeAllViews();
		Bitmap bmp;
		try {
			int width=displayWidth;
			int height=displayHeight;
			LinearLayout.LayoutParams lp;
      
			if (layout==0){ //1up
				TableRow tr = new TableRow(this);
	   			lp=new LinearLayout.LayoutParams(width,height);
	   			bmp=getScaledAndRotatedBitmapForPreview(bitmapUri[0],width,height);
	   			tr.addView(getButton(bmp,lp,0), width,height);
	   			table.addView(tr);
			}
			else if (layout==1){ //2x2
				// Four half-size tiles in two rows: slots 0 and 1 on top, 2 and 3 below.
				width=displayWidth/2;
				height=displayHeight/2;
	   			lp=new LinearLayout.LayoutParams(width,height);
				TableRow tr = new TableRow(this);
				tr.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[0],width,height),lp,0), width,height);
				tr.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[1],width,height),lp,1), width,height);
				table.addView(tr);

				TableRow tr1 = new TableRow(this);
				tr1.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[2],width,height),lp,2), width,height);
				tr1.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[3],width,height),lp,3), width,height);
				table.addView(tr1);
			}
			
			else if (layout==2){ //Layout 2
				// Three columns built from quarter-size units: slots 0 to 3 stacked on the left, 4
				// and 5 at double size in the middle, 6 to 9 on the right. With displayWidth 718
				// the unit is 179 wide and the columns are 179, 358 and 179, 716 in all, as
				// integer division drops the remainder.
				width=displayWidth/4;
				height=displayHeight/4;
	   			lp=new LinearLayout.LayoutParams(width,height);
				TableRow tr = new TableRow(this);
				
				TableLayout colTable=new TableLayout(getBaseContext());
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[0],width,height),lp,0), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[1],width,height),lp,1), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[2],width,height),lp,2), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[3],width,height),lp,3), width,height);
				tr.addView(colTable,width,height*4);
				
				colTable=new TableLayout(getBaseContext());
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[4],width*2,height*2),lp,4), width*2,height*2);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[5],width*2,height*2),lp,5), width*2,height*2);
				tr.addView(colTable,width*2,height*4);

				colTable=new TableLayout(getBaseContext());
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[6],width,height),lp,6), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[7],width,height),lp,7), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[8],width,height),lp,8), width,height);
				colTable.addView(getButton(getScaledAndRotatedBitmapForPreview(bitmapUri[9],width,height),lp,9), width,height);
				tr.addView(colTable,width,height*4);
				
				table.addView(tr);

			}
 		}
		catch (Exception ex){ ex.printStackTrace(); Toast.makeText(getBaseContext(), "::"+ex, Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Runs on every focus gain and loss. While a print connection shows its alert the shared frame
	 * animations are restarted; otherwise, when no print data is being prepared, it initializes
	 * once and rebuilds the grid at the current size.
	 */
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		MGUtil.debug("Focus!!!! onWindowFocusChanged~~");
		if (conn!=null && conn.alertActive==true){
			MGUtil.debug("Focus!!!! Animation~~~~~~~~~~~~");
			for (int i=0;i<Connection.frameAnimations.length; i++)
				Connection.frameAnimations[i].start();
		}
		if (pd==null && (conn==null || conn.alertActive==false)){
			initialize();
			final View mainLayout=findViewById(R.id.mainlayout_panel);			
	    	// Landscape preview: screen width minus the border, height two thirds of it. A
	    	// 720-pixel screen gives 718 and 1436/3 = 478.
	    	displayWidth=getBaseContext().getResources().getDisplayMetrics().widthPixels-borderPixels;
	    	displayHeight=(int)( displayWidth*2/3+0.5);
	    	final int finalHeight=mainLayout.getHeight();
	    	// Portrait preview takes the panel's height and two thirds of it as width, e.g. a
	    	// height of 900 gives 600.
	    	if (portraitMode){
	    		displayHeight=finalHeight;
	    		displayWidth= (int)(((float)(displayHeight*2)/3.0f)+0.5);
	    	}

			prepareImageButtons(selectedPartition);			

			
			// The panel height is only final after measuring, so the first pre-draw checks it
			// again and rebuilds the grid if a portrait preview was sized from a stale height; the
			// listener removes itself, so the check runs once per registration, and returning true
			// lets the frame draw.
			ViewTreeObserver vto = findViewById(R.id.mainlayout_panel).getViewTreeObserver(); 
			vto.addOnPreDrawListener(new OnPreDrawListener() {
				public boolean onPreDraw() {
					final int finalHeight=mainLayout.getMeasuredHeight();
					if (portraitMode && finalHeight!=displayHeight){
						//Display values are valid only after first pre-draw
						displayHeight=finalHeight;
						displayWidth= (int)(((float)(displayHeight*2)/3.0f)+0.5);
						prepareImageButtons(selectedPartition);						
					}
					mainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}
	}
	/**
	 * Stores layout, copy count and all ten slot URIs as strings; onRestoreInstanceState parses
	 * them back under the same keys.
	 */
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt("selectedpartition", selectedPartition);
		outState.putInt("selectedcopies", selectedNumCopies);
		for (int i=0;i<10; i++)
			outState.putString("bitmap"+i, bitmapUri[i].toString());
	}
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedPartition=savedInstanceState.getInt("selectedpartition");
		selectedNumCopies=savedInstanceState.getInt("selectedcopies");
		for (int i=0;i<10; i++)
			bitmapUri[i]=Uri.parse(savedInstanceState.getString("bitmap"+i));
    }	
	
	protected void onResume(){
		super.onResume();
		//A crop has changed a layer: compose the template again
		if (mode==1 && SharedData.recreateImages)
			recreateCreatePhotoImage();
	}
	/**
	 * A connection whose alert is showing is destroyed when the screen goes to the background.
	 */
	protected void onPause(){
		Log.v("bolle","Preview: onPause");
		if (conn!=null && conn.alertActive==true)
			conn.destroy();
		super.onPause();
	}
	protected void onStop(){
		if (original!=null && pd==null) //a print being prepared still draws on it
			original.recycle();
		original=null;
		conn=null;
		System.gc();
		super.onStop();
	}
	/**
	 * Results come from the image pickers started in onClick and onTouch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQ_IMAGE_SELECT:			 
				// A cancelled pick returns no data and changes nothing.
				if (data!=null){
						try{
							Uri uri = Uri.parse(data.getData().toString());
								// The pick is also stored in the settings preferences under bitmap
								// plus the slot index, and the tile is redrawn at the tapped
								// button's current size. The save button gets its icon and
								// listener back, since the layout now differs from any earlier
								// save.
								SharedPreferences prefs= getSharedPreferences("settings", MODE_PRIVATE);
								SharedPreferences.Editor editor=prefs.edit();
								editor.putString("bitmap"+selectedButtonIndex,uri.toString());
								editor.commit();
								bitmapUri[selectedButtonIndex]=uri;
								Bitmap b=getScaledAndRotatedBitmapForPreview(uri,selectedButton.getWidth(),selectedButton.getHeight());
								((AlphaImageButton)selectedButton).setImageBitmap(b);						
		            
		            ((AlphaImageButton) findViewById(R.id.button_save)).setImageResource(R.drawable.icon_save);
		            ((AlphaImageButton) findViewById(R.id.button_save)).setOnClickListener(this);
						}
						catch (Exception e){Toast.makeText(getBaseContext(), "::"+e, Toast.LENGTH_LONG).show();}
				}							 
				break;

		// The picked image goes to CropPhoto; the target layer was recorded in SharedData by
		// onTouch. After a cancelled pick data is null, the call throws and nothing starts.
		// NO_HISTORY keeps CropPhoto out of the back stack once it is left.
		case REQ_CROP_IMAGE_SELECT:			 
			try{
				String curImgURI = data.getData().toString();
					final Intent i= new Intent();
					i.setClass(getBaseContext(),CropPhoto.class);
					i.putExtra("URI", curImgURI);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(i);
			}
			catch (Exception e){}
			break;

		}
	}
	/**
	 * Decodes an image roughly no larger than size: a bounds-only pass reads the dimensions, the
	 * stream is reopened because that pass consumed it, and a second pass decodes with a
	 * power-of-two sample size. Returns null when the dimensions cannot be read.
	 */
	Bitmap getPreview(Uri uri, int size) {
		InputStream in = null;
		try {
			 in = getApplicationContext().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
		
		}
	
	    BitmapFactory.Options originalSize = new BitmapFactory.Options();
	    originalSize.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(in, new Rect(), originalSize);
	
	    Bitmap bitmap = null;
	    if (originalSize.outWidth != -1 && originalSize.outHeight != -1) {
	    
	        try {
	            in.close();
	            in = getApplicationContext().getContentResolver().openInputStream(uri);
	        } catch (Exception e) {
	    		}
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        
	        //If the image is larger than the designated "size", then sample it
	        int scale=1;
	        if (originalSize.outHeight > size || originalSize.outWidth > size){
	        	// The sample size is 2 raised to the rounded log2 of the largest side over size.
	        	// For a 3264-pixel side and size 718 the ratio is about 4.55, log2 about 2.19,
	        	// rounded to 2, so the image decodes at a quarter, 816 pixels. Rounding up can
	        	// also give a result smaller than size.
	        	scale=(int) Math.pow(2, (int) Math.round(Math.log(size / (double) Math.max(originalSize.outHeight, originalSize.outWidth)) / Math.log(0.5)));
	        }
	        options.inSampleSize = scale;
	        // Keeps the decoded pixels free of density scaling.
	        options.inScaled=false;
	        bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
	    }
	    try {
	        in.close();
	    } catch (Exception e) {
	    }
	    return bitmap;
		}
	/**
	 * Looks up the file path of a media-store URI through its DATA column. Callers catch any
	 * exception from a URI the query cannot answer and fall back to uri.getPath().
	 */
	public String getRealPathFromURI(Uri contentUri) {
	  String[] proj = { MediaStore.Images.Media.DATA };
	  Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	  int column_index = cursor
	      .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	  cursor.moveToFirst();
	  return cursor.getString(column_index);
	}	

	/**
	 * Runs once per instance: reads whether the source image is portrait, wires the toolbar
	 * buttons to onClick and sets visibility; mode 1 hides the partition controls and shows save.
	 * A failure while reading the orientation leaves landscape mode.
	 */
	public void initialize(){
		if (initializationComplete==false){
	    	portraitMode=false;
			if (originalUri!=null){
				try{
					String filename;
					try{
						filename = getRealPathFromURI(originalUri);
					}catch (Exception e){
						filename = originalUri.getPath();		
					}
					portraitMode=SharedData.isPortraitImage(filename);
				}catch (Exception e){
					e.printStackTrace();

				}
			}
			try{
		   		selectedNumCopies=1;
		      ((AlphaImageButton) findViewById(R.id.button_home)).setOnClickListener(this);
		      ((AlphaImageButton) findViewById(R.id.button_copies)).setOnClickListener(this);
		      ((AlphaImageButton) findViewById(R.id.button_partition)).setOnClickListener(this);
		      ((AlphaImageButton) findViewById(R.id.button_share)).setOnClickListener(this);
		      ((AlphaImageButton) findViewById(R.id.button_save)).setOnClickListener(this);
		      ((AlphaImageButton) findViewById(R.id.button_print)).setOnClickListener(this);
		      findViewById(R.id.button_share).setVisibility(View.VISIBLE);
		      findViewById(R.id.label_share).setVisibility(View.VISIBLE);

		      //If coming from Simple photo composition, hide the partition option
		   		if (mode==1){ // Simple composition
		   				((AlphaImageButton)findViewById(R.id.button_partition)).setVisibility(View.GONE);
		   				((TextView)findViewById(R.id.label_partition)).setVisibility(View.GONE);

		   				//For simple composition, enable the "Save" button
		   	      findViewById(R.id.button_save).setVisibility(View.VISIBLE);
		   	      findViewById(R.id.label_save).setVisibility(View.VISIBLE);
		   		}
			}	   		
			catch (Exception e){
				e.printStackTrace();
				Toast.makeText(getBaseContext(), "::"+e, Toast.LENGTH_SHORT).show();
			} 
			initializationComplete=true;
		}	
	}
	/**
	 * Returns true only when the ADB_ENABLED setting reads 1; a missing setting counts as off.
	 * When off it shows a dialog whose OK button tries developer-settings intent actions in turn,
	 * then the application settings screen, and ignores the failure if none opens.
	 */
	boolean checkDebuggingMode(){
		//Is debugging mode enabled?		
		int checkDebugMode=0;
		try {
			checkDebugMode= Settings.Secure.getInt(getContentResolver(),
	        		Settings.Secure.ADB_ENABLED);
		} catch (SettingNotFoundException e1) {
		}
		if (checkDebugMode==0){
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle(getString(R.string.usb_enable));
      alertDialog.setMessage(getString(R.string.usb_on));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok) , new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
			   alertDialog.dismiss();
			   try{			   
				   startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
			   }catch (Exception e){
				 	try{
						startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
				 	}catch (Exception e1){
				   		try{
							startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
				   		}catch (Exception e2){
				   			try{
									startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
				   			}catch (Exception e3){
				   				//If everything fails just move on
				   			}
				   		}
				 	}
			   }
        }});
		    alertDialog.show();		
		}
		return (checkDebugMode==1);
	}
		
	/**
	 * Created on the main thread with the activity, so its message is handled there; message -1
	 * marks the end of print preparation, dismisses the progress dialog, connects when data exists
	 * and re-enables print.
	 */
	private Handler handler = new Handler() {
		@Override public void handleMessage(Message m) {
			if (m.what==-1){
				if (pd!=null){
					pd.dismiss();
					pd=null;
				}
				if (conn!=null && conn.fileData!=null) //no conn once the screen is left while the print is prepared, no data when it could not be prepared
					conn.startConnection(Preview.preview,handler);
				((AlphaImageButton)findViewById(R.id.button_print)).setEnabled(true);
			}
		}
	};
	/**
	 * Shows a non-cancelable progress dialog, creates a new Connection and prepares the print
	 * bytes on a worker thread. Modes 0 and 2 render the layout and take its JPEG bytes; mode 1
	 * reads the composed defaultTemplateName file. The -1 message is sent even after an exception
	 * caught there, so the dialog closes and the button comes back.
	 */
	private void startConnection(final boolean updateFirmware){
		//Show ProgressDialog
		pd=ProgressDialog.show(Preview.this, "", "", true, false);
		conn=new Connection();
		new Thread(new Runnable(){
			public void run() {
				try { //onStop may have let go of conn and the image
					conn.printComplete=false;
					conn.numCopies=selectedNumCopies;
					if (mode==0 || mode==2){ //mode==2 is for external app
						prepareImageToPrint();
						conn.fileData=SharedData.getJpegBytes(original);
					}
	      			else{ //Coming from "Create Photo"
	      				// When recreateImages is set, the shared composition bitmap, if present,
	      				// is saved as a JPEG at quality 80 under defaultPrintName before the
	      				// template file is read.
	      				if (SharedData.recreateImages){
		      				try{
		      					if (SharedData.tempBitmapForSimpleComposition!=null){
		      						String saveFileName=getApplicationContext().getFilesDir().getAbsolutePath()+"/"+SharedData.defaultPrintName;
		      						SharedData.saveBitmapAsJpeg(SharedData.tempBitmapForSimpleComposition,saveFileName,80);
		      					}
		      				}catch (Exception ex){ex.printStackTrace();}
	      				}
	      				InputStream is = openFileInput(SharedData.defaultTemplateName);
	        		// For a local file, available() gives the remaining length, used both to size
	        		// the array and as the count for a single read.
	        		conn.fileData = new byte [is.available()];
      			  is.read(conn.fileData,0,is.available());
      			  is.close();
	      	  }	        					
				} catch (Exception e) {
					e.printStackTrace();
				}
        
				handler.sendEmptyMessage(-1);
			}
		}).start();		
	}
	/**
	 * Builds a preview tile of exactly width by height in RGB_565: the image is decoded sampled to
	 * about width, turned by an angle, scaled to cover the tile and centred, with the overflow cut
	 * off. The decoded source is recycled and only the tile bitmap is returned.
	 */
	Bitmap getScaledAndRotatedBitmapForPreview(Uri uri, int width, int height){
		String filename;
		try{
			filename=getRealPathFromURI(uri);
		}
		catch (Exception e){	
			filename=uri.getPath();
		}
		// The EXIF orientation stays 0 when the path cannot be read or has no tag.
		int orientation=0;
		try{
			ExifInterface exif = new ExifInterface(filename);
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}catch (Exception ex) {ex.printStackTrace();}

		//Need to recreate bitmap!
		Bitmap bmp=getPreview(uri,width);
		
		Bitmap scaledAndRotated = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(scaledAndRotated);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.reset();
		int angle = 0;
		// A quarter turn is chosen when the image's shape differs from the preview's; then
		// landscape previews use 180 for ROTATE_180 or FLIP_VERTICAL, and portrait previews -90
		// for TRANSVERSE or ROTATE_270, overriding it.
		if ((bmp.getWidth()<bmp.getHeight() && portraitMode==false) || (portraitMode==true && bmp.getWidth()>bmp.getHeight()))
			angle = 90;
	    if (portraitMode==false){
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
		        angle = 180;
	    }
	    else{
	    	if (orientation==ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270)
	    		angle=-90;
	    }
		// Per-axis scales are swapped for a quarter turn. Example: an 816x612 image into 718x478
		// unrotated gives sx 0.880 and sy 0.781; 0.880 is kept, the height becomes 538, and dh 60
		// shifts it up 30 so the middle shows.
		float sx = width / (float) bmp.getWidth(); 
		float sy = height / (float) bmp.getHeight(); 
		float sw = (float)bmp.getWidth();
		float sh = (float)bmp.getHeight();
		if (angle==90 || angle==-90){
			sx = width / (float) bmp.getHeight();
			sy = height / (float) bmp.getWidth();
		}
		if (!(sx>sy))  //Use the larger scale so the frame is filled; the overflow is cropped
			sx=sy;
			
		int dw= ((int)(sw*sx-width)); //Pixels out of frame to crop on left and right
		int dh= ((int)(sh*sx-height));
		// Rotation is about the bitmap centre; scale and translate are applied after it, so the
		// offsets are in tile pixels.
		m.setRotate(angle, bmp.getWidth() / 2, bmp.getHeight() / 2);
		m.postScale(sx, sx);
		m.postTranslate(-dw/2, -dh/2);
		c.drawBitmap(bmp, m, paint);
		bmp.recycle();
		return scaledAndRotated;
	}

	/**
	 * Same cover-and-crop rendering as the preview method, except the angle comes from the EXIF
	 * orientation, with the shape comparison used only when the tag is undefined.
	 */
	Bitmap getScaledAndRotatedBitmap(Uri uri, int width, int height){
		String filename;
		try{
			filename=getRealPathFromURI(uri);
		}
		catch (Exception e){	
			filename=uri.getPath();
		}
		int orientation=0;
		try{
			ExifInterface exif = new ExifInterface(filename);
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		}catch (Exception ex) {ex.printStackTrace();}

		//Need to recreate bitmap!
		Bitmap bmp=getPreview(uri,width);
		
		Bitmap scaledAndRotated = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(scaledAndRotated);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		m.reset();
		int angle = 0;
		if (orientation==ExifInterface.ORIENTATION_UNDEFINED){ //Sometimes orientation is undefined when it really is wrong
			if ((bmp.getWidth()<bmp.getHeight() && portraitMode==false) || (portraitMode==true && bmp.getWidth()>bmp.getHeight()))
				angle = 90;
		}
	    else if (portraitMode==false){
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL)
		        angle = 180;
		    if (orientation==ExifInterface.ORIENTATION_ROTATE_90 || orientation==ExifInterface.ORIENTATION_TRANSPOSE)
		    	
		        angle = 90;
		    if (orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation==ExifInterface.ORIENTATION_ROTATE_270)
		    	angle=-90;
	    }
	    else{
		    // Portrait mode: normal, mirrored, 180 and 90-degree orientations all give 90;
		    // TRANSVERSE and ROTATE_270 give -90.
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL)
		        angle = 90;
		    if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL)
		        angle = 90;
		    if (orientation==ExifInterface.ORIENTATION_ROTATE_90 || orientation==ExifInterface.ORIENTATION_TRANSPOSE)
		    	
		        angle = 90;
		    if (orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation==ExifInterface.ORIENTATION_ROTATE_270)
		    	angle=-90;
	    }
		float sx = width / (float) bmp.getWidth(); 
		float sy = height / (float) bmp.getHeight(); 
		float sw = (float)bmp.getWidth();
		float sh = (float)bmp.getHeight();
		if (angle==90 || angle==-90){
			sx = width / (float) bmp.getHeight();
			sy = height / (float) bmp.getWidth();
		}
		if (!(sx>sy))  //Use the larger scale so the frame is filled; the overflow is cropped
			sx=sy;
			
		int dw= ((int)(sw*sx-width)); //Pixels out of frame to crop on left and right
		int dh= ((int)(sh*sx-height));
		m.setRotate(angle, bmp.getWidth() / 2, bmp.getHeight() / 2);
		m.postScale(sx, sx);
		m.postTranslate(-dw/2, -dh/2);
		c.drawBitmap(bmp, m, paint);
		bmp.recycle();
		return scaledAndRotated;
	}
	/**
	 * Rebuilds the Create Photo image: the cover comes from a raw resource named coverName or, if
	 * none exists, from the defaultTemplateName file, and is copied to a mutable RGB_565 bitmap.
	 * Each layer's image file from SharedData.layerUri is drawn stretched into that layer's
	 * rectangle, the result overwrites defaultTemplateName and recreateImages is cleared. An
	 * IOException leaves the flag set.
	 */
	void recreateCreatePhotoImage(){
	    try{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled=false;
		    // getIdentifier returns 0 when there is no such raw resource, which selects the file
		    // instead.
		    int resID = getResources().getIdentifier(SharedData.selectedTemplate.coverName, "raw", getPackageName());
	    	Bitmap template=(resID==0 ? BitmapFactory.decodeFile(getFilesDir()+"/"+SharedData.defaultTemplateName,opts) : BitmapFactory.decodeResource(getResources(), resID,opts)).copy(Bitmap.Config.RGB_565, true);
	    	Canvas c=new Canvas(template);

	    	for (int i=0; i<SharedData.selectedTemplate.layers.size(); i++){
					InputStream is = openFileInput(SharedData.layerUri[i]);
					Bitmap cropped=BitmapFactory.decodeStream(is,null,opts);
					Layer cl=SharedData.selectedTemplate.layers.get(i);
					Rect rect = new Rect(cl.topLeft.x,cl.topLeft.y,cl.topLeft.x+cl.width,cl.topLeft.y+cl.height);
			    c.drawBitmap(cropped, null, rect, null);
			    cropped.recycle();
			    is.close();
	    	}
				FileOutputStream fos=openFileOutput(SharedData.defaultTemplateName,MODE_PRIVATE);
       		template.compress(Bitmap.CompressFormat.JPEG, SharedData.compressionRatio, fos);
       		fos.close();
       		template.recycle();
       		SharedData.recreateImages=false;
	    }catch (IOException e){e.printStackTrace();}
	}
	/**
	 * Renders the current layout at print size into original, releasing the previous bitmap first.
	 * The canvas is 1800x1200, swapped for portrait. If an ARGB_8888 canvas (8,640,000 bytes)
	 * cannot be allocated, RGB_565 with dithering is tried, halving both sides after each failure:
	 * 900x600, then 450x300 and so on.
	 */
	void prepareImageToPrint(){
		if (original!=null){			
	   		original.recycle();
	   		original=null;
		}
	   	System.gc();
	    	
		int width=1800;
		int height=1200;
		if (portraitMode){
			width=1200;
			height=1800;
		}
		Paint paint=new Paint();
 		paint.setFilterBitmap(true);
 		boolean done=false;
		try{
			original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}catch (OutOfMemoryError e){
			while (done==false){
				try{
					original = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		    	paint.setDither(true);
					done=true;
				}catch (OutOfMemoryError e1){
					width/=2;height/=2;
				}				
			}
		}	    	
		Canvas c=new Canvas(original);    	
		if (selectedPartition==0) //1-up
			SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint, portraitMode);
		else if (selectedPartition==1){ //4-up
			// 4-up: quadrants of 900x600 at full size, slot 0 top left, 1 top right, 2 bottom
			// left, 3 bottom right.
			width/=2;height/=2;
			SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[1], width, 0, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[2], 0, height, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[3], width, height, width, height, paint, portraitMode);
		}
		else if (selectedPartition==2){ //10-up
			// 10-up uses units a quarter of each side, 450x300 at full size: slots 0 to 3 down the
			// left column, 4 and 5 as double units from x 450, and 6 to 9 down the right column at
			// x 1350.
			width/=4;height/=4;
			SharedData.drawBitmapToCanvas(c, bitmapUri[0], 0, 0, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[1], 0, height, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[2], 0, height*2, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[3], 0, height*3, width, height, paint, portraitMode);

			SharedData.drawBitmapToCanvas(c, bitmapUri[4], width, 0, width*2, height*2, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[5], width, height*2, width*2, height*2, paint, portraitMode);

			SharedData.drawBitmapToCanvas(c, bitmapUri[6], width*3, 0, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[7], width*3, height, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[8], width*3, height*2, width, height, paint, portraitMode);
			SharedData.drawBitmapToCanvas(c, bitmapUri[9], width*3, height*3, width, height, paint, portraitMode);
		}
	}
	/**
	 * Only tile buttons in mode 1 get this listener. Each template layer rectangle is scaled from
	 * template pixels to the preview size; a press inside one stores its index for the crop flow
	 * and opens the image picker. With a 1800-wide template and displayWidth 718 the factor is
	 * about 0.399, so a layer from x 900 to 1350 covers 359 to 538.
	 */
	public boolean onTouch(View v, MotionEvent event) {
	    int dw=displayWidth;
	    int dh=displayHeight;
	    Template t = SharedData.selectedTemplate;
	    float scaleX = (float)dw/t.width;
	    float scaleY = (float)dh/t.height;
	  	for (int i=0; i<SharedData.selectedTemplate.layers.size(); i++){
		    Layer l = SharedData.selectedTemplate.layers.get(i);
		    int left,right,top,bottom;
			   left=(int)(l.topLeft.x*scaleX);
			   right=(int)((l.topLeft.x+l.width)*scaleX);
			   top=(int)(l.topLeft.y*scaleY);
			   bottom=(int)((l.topLeft.y+l.height)*scaleY);
		    		    				
	    			int x=(int)event.getX(),y=(int)event.getY();
	    			if (event.getAction()==MotionEvent.ACTION_DOWN && x>=left && x<=right && y>=top && y<=bottom){
	    				SharedData.layerToApplyCroppedImage=i; //i is the index for layer to be modified
	    				Intent intent = new Intent();
	    				intent.setAction(Intent.ACTION_GET_CONTENT); 
	    				intent.setType("image/*");
	    				startActivityForResult(intent, REQ_CROP_IMAGE_SELECT); 
	    			}
	    			
	  	}
	    		
			// Returning false leaves the event to the button's own handling.
			return false;
	}

	/**
	 * Popup that the close timer will dismiss.
	 */
	PopupWindow pwin;
    
	/**
	 * Dismisses pwin when the delayed message arrives.
	 */
	Handler popHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(pwin!=null)
	    		pwin.dismiss();
	    }
	};
	    
	/**
	 * Any pending close message is removed first, so only the newest deadline can close the popup.
	 */
	void setPopCloseTimer(PopupWindow _pw, long _msec) {
	    pwin = _pw;
	    unsetPopCloseTimer();
	    popHandler.sendEmptyMessageDelayed(0, _msec);
	}
	void unsetPopCloseTimer() {
	    popHandler.removeMessages(0);
	}	
}
