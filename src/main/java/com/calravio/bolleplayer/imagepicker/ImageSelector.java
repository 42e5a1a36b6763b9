/*
 * Lets the user browse image albums (buckets), open one image in Preview, or pick up to ten images
 * and print them one after another through a Connection. BucketListLoader fills and prunes the
 * album list in the background, and BucketImageLoader loads the thumbnails of the album that is
 * open; progressVisibilityCount lets both share the title-bar spinner. A multi-print starts in
 * startMultiPrint, which allocates one reusable bitmap, renders the first image into conn.fileData
 * and opens the connection. Each later message 0 from the connection renders the next path in
 * SharedData.imagesToPrint, and message 2 frees the bitmap and closes the activity.
 */
package com.calravio.bolleplayer.imagepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calravio.bolleplayer.Connection;
import com.calravio.bolleplayer.Preview;
import com.calravio.bolleplayer.R;
import com.calravio.bolleplayer.SharedData;

import java.io.File;

public class ImageSelector extends Activity {
	BucketArrayAdapter bucketArrayAdapter;
	BucketImagesAdapter bucketImagesAdapter;
	ImageCollection imageCollection;

	/**
	 * Cap on selected images in multi-select mode; also the denominator of the "n/10" counter
	 * text.
	 */
	final int MAX_IMAGE_SELECTION_COUNT = 10;
	/**
	 * Number of loaders still running; the spinner is hidden only when this drops back to zero, so
	 * one finishing loader does not hide the spinner of another.
	 */
	int progressVisibilityCount = 0;
	/**
	 * 0 while the bucket list is shown, 1 while an album's image grid is shown; onBackPressed
	 * relies on it.
	 */
	private int currentMode = 0;
	public int currentBucket;
	/**
	 * 0 means a grid tap opens Preview; 1 means a grid tap toggles the image's selection.
	 */
	public int currentImageSelectionMode = 0;
	
	private View bucketImages;
	private ListView bucketList;
	private GridView imageGrid;
	
	private ImageButton imageSelectionModeButton;
	private Button imageSelectionOKButton;
	private TextView selectedCountTextView;
	private TextView bucketNameTextView;
	
	BucketListLoader bucketListLoader;
	BucketImageLoader bucketImageLoader;
	
	Connection conn;
	
	/**
	 * Render target reused for every image of a multi-print; created in startMultiPrint and
	 * recycled on message 2.
	 */
	Bitmap tempBitmap;
	/**
	 * Index into SharedData.imagesToPrint of the image whose JPEG is currently in conn.fileData.
	 */
	int tempCurrentPrintIndex = 0;
	int imageSelectedCount = 0;
	/**
	 * Set in onCreate from the display density; with density 2.0 gridCellWidth becomes 150 px for
	 * a 75 dp cell.
	 */
	static float scale;
	static int gridCellWidth;
	
	/**
	 * Print size in pixels; startMultiPrint halves both on OutOfMemoryError, and the halved size
	 * is kept for later runs in this activity.
	 */
	int printWidth = 1800;
	int printHeight = 1200;
	
	@Override 
	public void onBackPressed() {
		// From the image grid, Back returns to the bucket list instead of leaving the activity.
		if (currentMode == 0)
			super.onBackPressed();
		else {
			currentMode = 0;
			
			bucketImages.setVisibility(View.GONE);
			bucketList.setVisibility(View.VISIBLE);
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("bolle", "Received message in ImageSelector: " + msg.what);
			// Message 0 advances to the next image only while conn.alertActive. With three images,
			// index 0 is sent by startMultiPrint, then messages move to 1 and 2, and the next one
			// finds 3 not below 3 and calls finishedMultiplePrint. fileData is cleared first so a
			// failed JPEG encode leaves it null rather than holding the previous image.
			if (msg.what == 0 && conn != null) {
				if (conn.alertActive) {
					tempCurrentPrintIndex++;
					if (tempCurrentPrintIndex < SharedData.imagesToPrint.size()) {
						Log.d("bolle", "Printing: " + tempCurrentPrintIndex);
						
						conn.fileData = null;
						printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));
						conn.startServer();
					}
					else {
						conn.fileData = null;
						conn.finishedMultiplePrint();
					}
				}
			}
			else if (msg.what == 2) {
				// Message 2 ends the run: the connection is dropped, the large bitmap is released
				// and the activity closes.
				conn = null;
				
				if (tempBitmap != null) {
					tempBitmap.recycle();
					tempBitmap = null;
				}
				finish();
			}
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.image_selector);
        
    	scale = getBaseContext().getResources().getDisplayMetrics().density;
    	gridCellWidth = (int)(75f * scale);
        
        // Spinner is turned on before BucketListLoader starts and increments the counter.
        setProgressBarIndeterminateVisibility(true);
        bucketList = (ListView) findViewById(R.id.imageBucketList);
        imageGrid = (GridView) findViewById(R.id.gridview);
        bucketNameTextView = (TextView)findViewById(R.id.txtBucketName);
        imageSelectionModeButton = (ImageButton)findViewById(R.id.btnImageSelectionMode);
        imageSelectionOKButton = (Button)findViewById(R.id.btnImageSelectionOK);
        bucketImages = findViewById(R.id.bucketImages);
        selectedCountTextView = (TextView)findViewById(R.id.txtSelectedCount);
        
        imageSelectedCount = 0;
        
        bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        	{ 
        		showImageGrid(position);
        	}
        });
        
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
           public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
           {
            // position indexes the open album's image list, the same list the grid adapter
            // displays.
            Image img = imageCollection.buckets.get(currentBucket).images.get(position);

            // Deselecting is always allowed; selecting only while under the cap, so at 10/10 taps
            // on unselected images do nothing.
            if (currentImageSelectionMode == 1) {
            	if (img.isSelected) {
            		imageSelectedCount--;
            		img.isSelected = false;
            		bucketImagesAdapter.notifyDataSetChanged();
            		selectedCountTextView.setText(imageSelectedCount + "/" + MAX_IMAGE_SELECTION_COUNT);
            	}
            	else if (imageSelectedCount < MAX_IMAGE_SELECTION_COUNT) {
            		img.isSelected = true;
            		imageSelectedCount++;
            		bucketImagesAdapter.notifyDataSetChanged();
            		selectedCountTextView.setText(imageSelectedCount + "/" + MAX_IMAGE_SELECTION_COUNT);
            	}
            }
            else {
	            // Preview path: stop thumbnail loading and purge the collection before starting
	            // Preview with the file URI.
	            bucketImageLoader.cancel(true);
	
	            bucketImages.setVisibility(View.GONE);
	            
    			Uri uri = Uri.fromFile(new File(img.path));
    			imageCollection.purge();
    			
                Intent i = new Intent();
                i.setClass(getBaseContext(), Preview.class);
			    i.putExtra("URI", uri.toString());
			    startActivity(i);
            }
           }
        });
        
        imageSelectionModeButton.setOnClickListener(new View.OnClickListener() {       
            public void onClick(View v) {
            	// Entering multi-select clears the flag on every image in every album so
            	// imageSelectedCount starts at 0 and matches the flags; leaving only hides the
            	// controls.
            	if (currentImageSelectionMode == 0) {
            		// find all images in all buckets and mark isselected=false
            		for (int i = 0; i < imageCollection.buckets.size(); i++) {
            			ImageBucket bucket = imageCollection.buckets.get(i);
                		for (int j = 0; j < bucket.images.size(); j++) {
                			Image img = bucket.images.get(j);
                			img.isSelected = false;
                		}
            		}
            		imageSelectedCount = 0;
            		currentImageSelectionMode = 1;

            		imageSelectionOKButton.setVisibility(View.VISIBLE);
            		selectedCountTextView.setVisibility(View.VISIBLE);
            		selectedCountTextView.setText(imageSelectedCount + "/" + MAX_IMAGE_SELECTION_COUNT);
            		imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_active);
            	}
            	else {
            		currentImageSelectionMode = 0;

            		imageSelectionOKButton.setVisibility(View.GONE);
            		selectedCountTextView.setVisibility(View.GONE);
            		imageSelectionModeButton.setBackgroundResource(R.drawable.multi_selection_inactive);
            	}
            	// Redraws the grid so selection marks appear or disappear with the mode.
            	bucketImagesAdapter.notifyDataSetChanged();
            }
        });
        
        imageSelectionOKButton.setOnClickListener(new View.OnClickListener() {       
            public void onClick(View v) {
            	// Rebuilds the print list from the flags, in album order and then image order,
            	// across every album.
            	SharedData.imagesToPrint.clear();
            	
        		// find all images in all buckets whose isselected=true and add to imagesToPrint
        		for (int i = 0; i < imageCollection.buckets.size(); i++) {
        			ImageBucket bucket = imageCollection.buckets.get(i);
            		for (int j = 0; j < bucket.images.size(); j++) {
            			Image img = bucket.images.get(j);
            			if (img.isSelected) {
            				SharedData.imagesToPrint.add(img.path);
            			}
            		}
        		}
        		// Printing starts only when something is selected and checkDebuggingMode reports
        		// ADB enabled; otherwise that method shows its dialog and nothing is printed.
        		if (SharedData.imagesToPrint.size() > 0) {
        			if (checkDebuggingMode()) {
        				bucketImages.setVisibility(View.GONE);
        				imageCollection.purge();
        				
        				startMultiPrint();
        			}
        		}
            }
        });

        imageCollection = new ImageCollection(this);
        showBucketList();

        bucketListLoader = new BucketListLoader();
        bucketListLoader.execute();
    }

    public void showBucketList() {
        currentMode = 0;
        // show the array adapter for the data and populate the data
        bucketArrayAdapter = 
           new BucketArrayAdapter(this, R.layout.category_item, imageCollection.buckets);        
        bucketList.setAdapter(bucketArrayAdapter);
    }
    
    public void showImageGrid(int bucketPosition) {
    	currentBucket = bucketPosition;
    	bucketList.setVisibility(View.GONE);
    	bucketImages.setVisibility(View.VISIBLE);
    	    	
    	bucketNameTextView.setText(imageCollection.buckets.get(bucketPosition).name);
    	
        currentMode = 1;

       	// change adapter
        bucketImagesAdapter = 
           new BucketImagesAdapter(this, R.layout.category_item, imageCollection.buckets.get(bucketPosition).images);        
        imageGrid.setAdapter(bucketImagesAdapter);

        // reload async task for thumbnails of the new bucket
        bucketImageLoader = new BucketImageLoader(bucketPosition);
        bucketImageLoader.execute();
    }
    
    void startMultiPrint() {
		boolean done = false;
		// halve the print size until the bitmap fits in memory
    	while (!done) {
    		try {
    			tempBitmap = Bitmap.createBitmap(printWidth, printHeight, Bitmap.Config.ARGB_8888);
    			done = true;
    		}
    		catch (OutOfMemoryError ex) {
    			printWidth = printWidth / 2;
    			printHeight = printHeight / 2;
    		}
    		catch (Exception ex) {
    			finish();

    			return;
    		}
    	}

		tempCurrentPrintIndex = 0;

		// A fresh Connection per run carries the multi-print counters; the first image is rendered
		// before startConnection so its data is ready when the connection starts.
		conn = new Connection();
		conn.printComplete = false;
		conn.numCopies = 1;
		conn.multiplePrintMode = true;
		conn.multiplePrintTotalPrints = SharedData.imagesToPrint.size();
		conn.multiplePrintCompletedPrints = 0;
		
		printImage(SharedData.imagesToPrint.get(tempCurrentPrintIndex));

		conn.startConnection(this, handler);
    }
    
    /**
     * Needs tempBitmap and conn set. Draws the file at path into tempBitmap across printWidth x
     * printHeight, encodes it as JPEG into conn.fileData, and records the index as the count of
     * prints completed before this one; an encode failure is only logged.
     */
    void printImage(String path) {
		Bitmap bitmap = tempBitmap;
		
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Uri uri = Uri.fromFile(new File(path));
		SharedData.drawBitmapToCanvas(canvas, uri, 0, 0, printWidth, printHeight, paint, false);

		try {
			conn.fileData = SharedData.getJpegBytes(bitmap);
			conn.multiplePrintCompletedPrints = tempCurrentPrintIndex;
		} catch (Exception ex) {	
			ex.printStackTrace();
		}

	}
    
	/**
	 * Returns true only when the ADB_ENABLED setting is 1; a missing setting counts as 0. The
	 * dialog appears only for 0, so any other value returns false with no dialog.
	 */
	boolean checkDebuggingMode() {
		int checkDebugMode = 0;
    	try
    	{
    		checkDebugMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED);
    	}
    	catch (Settings.SettingNotFoundException ex) {
    		
    	}

    	if (checkDebugMode == 0) {
    		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        	alertDialog.setTitle(getString(R.string.usb_enable));
        	alertDialog.setMessage(getString(R.string.usb_on));

        	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			alertDialog.dismiss();
        			// Tries settings screens in turn, from developer options down to the general
        			// application settings; if every start fails the tap does nothing more.
        			try {
        				startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        			}
        			catch (Exception ex) {
        				try {
        					startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        				}
        				catch (Exception ex2) {
        					try {
        						startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        					}
        					catch (Exception ex3) {
        						try {
        							startActivity(new Intent("android.settings.APPLICATION_SETTINGS"));
        						}
        						catch (Exception ex4) {
        						}
        					}
        				}
        			}
        		} });

        	alertDialog.show();
    	}
    	
        return checkDebugMode == 1;
    }

    
    class BucketListLoader extends AsyncTask<Void, Integer, Void>{
    	final static int BUCKET_LIST_UPDATED = 0;

        @Override
        protected void onPreExecute() {
        	bucketList.setVisibility(View.GONE);

        	setProgressBarIndeterminateVisibility(true);
        	progressVisibilityCount++;
        }

        protected Void doInBackground(Void... empty) {
        	// load data for all buckets
        	imageCollection.loadData();

        	// load the thumb for each bucket
            for (int i = 0; i < imageCollection.buckets.size() && !isCancelled(); i++) {
            	ImageBucket bucket = imageCollection.buckets.get(i);
            	if (bucket.images.size() > 0) {
            		// load thumbnails
            		try {
            			// The album cover is the first image's thumbnail; a load failure leaves
            			// bucket.thumb null.
            			imageCollection.loadThumb(bucket.images.get(0));
            			bucket.thumb = bucket.images.get(0).thumb;
            		}
            		catch (Exception ex) {
            			
            		}
            	}
            	if (bucket.thumb == null) // an album whose thumbnail cannot load is not listed
            		imageCollection.buckets.remove(i--);
            }
            
            return null;
        }
        
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0]==BUCKET_LIST_UPDATED) {
            	bucketArrayAdapter.notifyDataSetChanged();
            }
        }

        protected void onPostExecute(Void result) {
        	// Hides the spinner only if no other loader is still counted, then shows the pruned
        	// bucket list.
        	progressVisibilityCount--;
        	
        	if (progressVisibilityCount == 0) {
        		setProgressBarIndeterminateVisibility(false);
        	}

        	// update the bucket list
        	bucketArrayAdapter.notifyDataSetChanged();
        	
        	bucketList.setVisibility(View.VISIBLE);
        }
    }
    
    class BucketImageLoader extends AsyncTask<Void, Integer, Void>{
    	final static int BUCKET_LIST_UPDATED = 0;

    	int bucketToLoad;
    	
    	public BucketImageLoader(int bucketPosition){
    		bucketToLoad = bucketPosition;
    	}
    	
    	@Override
        protected void onPreExecute() {
        	setProgressBarIndeterminateVisibility(true);
        	progressVisibilityCount++;
        }

        protected Void doInBackground(Void... empty) {
            ImageBucket bucket = imageCollection.buckets.get(bucketToLoad);
            // Loads each thumbnail of bucketToLoad in order until cancelled; a failed thumbnail is
            // skipped, and a refresh is published after every image so the grid fills in
            // progressively.
            for (int j = 0; j < bucket.images.size() && !isCancelled(); j++) {
            	Image image = bucket.images.get(j);
            	try { 
            		imageCollection.loadThumb(image); 
            	} catch (Exception ex) {
            		
            	}
            	
            	publishProgress(BUCKET_LIST_UPDATED);
            } 

        	// Final refresh after the loop, so the grid updates even for an empty album or a
        	// cancelled run.
        	publishProgress(BUCKET_LIST_UPDATED);

            return null;
        }
        
        protected void onProgressUpdate(Integer... progress) {
            if (progress[0]==BUCKET_LIST_UPDATED) {
            	bucketImagesAdapter.notifyDataSetChanged();
            }
        }

        protected void onPostExecute(Void result) {
        	// Same shared-counter rule as BucketListLoader: the spinner stays on while any other
        	// loader is running.
        	progressVisibilityCount--;
        	
        	if (progressVisibilityCount == 0) {
        		setProgressBarIndeterminateVisibility(false);
        	}
        }
    }

}
