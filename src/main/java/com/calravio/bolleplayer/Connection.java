/*
 * Shows a connection dialog and runs the printer connection behind it. startConnection builds the
 * dialog and its six frame animations, takes a wake lock and calls startServer, whose background
 * thread binds a listening socket and hands each accepted socket to a ClientHandler. startClient
 * instead opens an outgoing socket to an address chosen from a Wi-Fi list. Any thread changes the
 * dialog only by setting the static alert fields through updateTitle, which posts the runnable
 * that copies them into the views. So startConnection must run before updateTitle can show
 * anything, and close or terminate ends the threads and sockets.
 */
package com.calravio.bolleplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Connection {
	public ServerSocket server=null;
	ClientHandler client=null;
	/**
	 * Set to true to stop the accept loop in startServer; it is also set when no port can be bound
	 * or an outgoing connection fails.
	 */
	public boolean isComplete=false;
	boolean printStarted=false;
	public boolean printComplete=false;
	public boolean clientActive=false;
	public boolean updateFirmware=false;
	public boolean alertActive=false;
	public boolean multiplePrintMode=false;
	public int multiplePrintTotalPrints=0;
	public int multiplePrintCompletedPrints=0;
	public byte[] firmwareData;

	/**
	 * Written by updateTitle and updateButtonText from any thread and read only inside the posted
	 * runnable, so a change shows on the next post.
	 */
	public static String alertTitle;
	public static String alertMessage;
	public static String alertButtonText;
	public static TextView alertTitleView;
	public static TextView alertMessageView;
	Dialog alertDialog;
	Thread serverThread;
	Thread timerThread;
	private PowerManager.WakeLock wl;
	Connection conn;
	/**
	 * startConnection replaces this with a Handler on the thread that calls it, so later posts run
	 * the runnable there.
	 */
	public static Handler refresh=new Handler();
	public static Runnable runnable;
	public static AnimationDrawable frameAnimation;
	public static AnimationDrawable frameAnimation2;
	public static Handler resultHandler;
	public static Context context;

	static int animation=0;

	/**
	 * These values index both frameAnimations and the imgConnection array, so their order must
	 * match that array.
	 */
	static final int ANIMATION_CONNECTING=0;
	static final int ANIMATION_PRINTING=1;
	static final int ANIMATION_REPLACE=2;
	static final int ANIMATION_SUCCESS=3;
	static final int ANIMATION_TRANSFERRING=4;
	static final int ANIMATION_WAITING=5;
	static final int ANIMATION_MAX=6;
	public static AnimationDrawable[] frameAnimations=new AnimationDrawable[ANIMATION_MAX];

	public static int failPaperLoadCount=0;

	static final int FIRMWARE_MAJOR_VERSION_TAK=1;
	static final int FIRMWARE_MINOR_VERSION_TAK=88;
	static final int FIRMWARE_MAJOR_VERSION_CNXN=2;
	static final int FIRMWARE_MINOR_VERSION_CNXN=96;

	public int numCopies;

	static boolean checkConnected=false;

	/**
	 * Only stores the text, which is shown the next time the runnable runs; an empty string hides
	 * the cancel button.
	 */
	public static void updateButtonText(String text)
	{
		alertButtonText=text;
	}

	/**
	 * Also resets the animation to connecting, and any exception from posting is logged rather
	 * than thrown.
	 */
	public static void updateTitle(String title,String message) {
		try {
			alertTitle=title;
			alertMessage=message;
			animation=ANIMATION_CONNECTING;
			refresh.post(runnable);
		} catch (Exception e) {
			Log.v("androidadbtest","Update title error: "+e.toString());
		}
	}

	/**
	 * The parameter hides the static field, so the field has to be set through the class name.
	 */
	public static void updateTitle(String title,String message,int animation) {
		try {
			alertTitle=title;
			alertMessage=message;
			Connection.animation=animation;
			refresh.post(runnable);
		} catch (Exception e) {
			Log.v("androidadbtest","Update title error: "+e.toString());
		}
	}

	WiFiHandler wifiHandler;
	public byte[] fileData;
	String[] printers;
	InetAddress printerAddress;
	public boolean dataReady=true;
	/**
	 * Port used only by startClient for the outgoing connection.
	 */
	int printerPort=631;
	boolean startedWifi=false;
	boolean tryingWifi=false;

	/**
	 * Builds the dialog, starts all six animations and installs the runnable and listeners before
	 * showing the dialog. It then resets failPaperLoadCount and binds the server last, so updates
	 * from the server side find the views ready.
	 */
	public void startConnection(Activity parent,Handler resultHandler) {
		conn=this;
		alertActive=true;
		context=parent.getBaseContext();
		Connection.resultHandler=resultHandler;

		alertButtonText=context.getString(R.string.cancel);
		alertDialog=new Dialog(parent,R.style.ConnectionTheme);
		alertDialog.setContentView(R.layout.connection);
		alertDialog.setTitle("Connection");
		alertDialog.setCancelable(true);

		final ListView printerList=(ListView)alertDialog.findViewById(R.id.wifi_listview);

		final ImageView imgConnect=(ImageView)alertDialog.findViewById(R.id.connection_connect_image);
		imgConnect.setBackgroundResource(R.drawable.connecting_anim);
		// getBackground returns the drawable set just above; the cast succeeds only if that
		// resource is a frame animation.
		frameAnimations[ANIMATION_CONNECTING]=(AnimationDrawable)imgConnect.getBackground();
		frameAnimations[ANIMATION_CONNECTING].start();

		final ImageView imgPrinting=(ImageView)alertDialog.findViewById(R.id.connection_printing_image);
		imgPrinting.setBackgroundResource(R.drawable.printing_anim);
		frameAnimations[ANIMATION_PRINTING]=(AnimationDrawable)imgPrinting.getBackground();
		frameAnimations[ANIMATION_PRINTING].start();

		final ImageView imgReplace=(ImageView)alertDialog.findViewById(R.id.connection_replace_image);
		imgReplace.setBackgroundResource(R.drawable.cartridge_change_anim);
		frameAnimations[ANIMATION_REPLACE]=(AnimationDrawable)imgReplace.getBackground();
		frameAnimations[ANIMATION_REPLACE].start();

		final ImageView imgSuccess=(ImageView)alertDialog.findViewById(R.id.connection_success_image);
		imgSuccess.setBackgroundResource(R.drawable.printing_success_anim);
		frameAnimations[ANIMATION_SUCCESS]=(AnimationDrawable)imgSuccess.getBackground();
		frameAnimations[ANIMATION_SUCCESS].start();

		final ImageView imgTrans=(ImageView)alertDialog.findViewById(R.id.connection_transferring_image);
		imgTrans.setBackgroundResource(R.drawable.transferring_anim);
		frameAnimations[ANIMATION_TRANSFERRING]=(AnimationDrawable)imgTrans.getBackground();
		frameAnimations[ANIMATION_TRANSFERRING].start();

		final ImageView imgWaiting=(ImageView)alertDialog.findViewById(R.id.connection_waiting_image);
		imgWaiting.setBackgroundResource(R.drawable.waiting_anim);
		frameAnimations[ANIMATION_WAITING]=(AnimationDrawable)imgWaiting.getBackground();
		frameAnimations[ANIMATION_WAITING].start();

		// Order matches the ANIMATION_ constants, so imgConnection[animation] is the image to
		// show.
		final ImageView[] imgConnection={imgConnect,imgPrinting,imgReplace,imgSuccess,imgTrans,imgWaiting};

		alertTitleView=(TextView)alertDialog.findViewById(R.id.connection_title);
		alertMessageView=(TextView)alertDialog.findViewById(R.id.connection_message);
		alertTitleView.setText(context.getString(R.string.connect_the_device));
		alertMessageView.setText(context.getString(R.string.connect_device_start_printing));
		final Button cancelButton=(Button)alertDialog.findViewById(R.id.connection_cancel_button);

		refresh=new Handler();
		runnable=new Runnable() {
			public void run() {
				alertTitleView.setText(alertTitle);
				alertMessageView.setText(alertMessage);

				// For example, updateButtonText("") followed by updateTitle hides the button until
				// some non-empty text is set.
				if (alertButtonText.contentEquals("")) {
					cancelButton.setVisibility(View.INVISIBLE);
				} else {
					cancelButton.setVisibility(View.VISIBLE);
					cancelButton.setText(alertButtonText);
				}
		    	// In Wi-Fi mode the printer list takes the place of the first two images, and the
		    	// names in printers are copied into a new array for the adapter.
		    	if (tryingWifi) {
		    		imgConnect.setVisibility(View.GONE);
		    		imgPrinting.setVisibility(View.GONE);
		    		printerList.setVisibility(View.VISIBLE);
					
					String[] temp=new String[printers.length];
					for (int i=0;i<temp.length;i++) {
						temp[i]=printers[i];
					}
				    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					        android.R.layout.simple_list_item_1, temp);
				    printerList.setAdapter(adapter);
				    printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> parent,View view,int position, long id)
				        {
				        	Log.v("bolle","Selected printer");
				        	try {
								// The list position indexes printerAddressList, so it must keep
								// the same order as printers; an exception here resets
								// startedWifi.
								printerAddress=wifiHandler.printerAddressList.get(position);
					        	startClient();
							} catch (Exception e) {
								startedWifi=false;
							}
				        	tryingWifi=false;
				        	// Clearing the text also sets the animation back to connecting, and
				        	// with tryingWifi false the next run takes the image branch.
				        	updateTitle("","");
				        }
				    });
		    	} else {
					// An out-of-range animation value leaves every view's visibility as it was.
					if ((animation>=0) && (animation<ANIMATION_MAX)) {
						for (int i=0;i<ANIMATION_MAX;i++){
							if (i==animation) {	
								imgConnection[i].setVisibility(View.VISIBLE);
							} else {
								imgConnection[i].setVisibility(View.GONE);		    			
							}
						}
						printerList.setVisibility(View.GONE);		
					}		    		
		    	}
			}
		};
		// Cancelling only clears alertActive; the dismissal that follows runs the dismiss
		// listener, which calls terminate.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener (){
			@Override
			public void onCancel(DialogInterface dialog) {
				alertActive=false;
			}
	    	
	    });
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener (){
			@Override
			public void onDismiss(DialogInterface dialog) {
				terminate();
			}
	    	
	    });
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In Wi-Fi mode the button returns to the connect prompt instead of closing the
				// dialog.
				if (tryingWifi) {
					tryingWifi=false;
					updateTitle(context.getString(R.string.connect_the_device),context.getString(R.string.connect_device_start_printing),ANIMATION_CONNECTING);
				} else {
					alertDialog.dismiss();
				}
			}
		});
	    
		// Keeps the screen fully on while the dialog is open. If this fails, wl stays null and
		// terminate's release throws inside its own catch.
		try {
		    PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"DoNotDimScreen");
		    wl.acquire();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		alertDialog.show();
		
		failPaperLoadCount=0;

	    startServer();
	}

    void destroy()
    {
    	alertDialog.dismiss();
    	terminate();
    }

    /**
     * Reports message 2, closes the connection and releases the wake lock. An exception skips the
     * remaining steps, but alertActive is always cleared.
     */
    void terminate()
    {
    	try {
			resultHandler.sendEmptyMessage(2);
	    	conn.close();
	    	wl.release();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	alertActive=false;
    }

    /**
     * Sets isComplete first so the accept loop exits within its one-second timeout and the join on
     * serverThread can return. It reports message 1 only when printStarted is set.
     */
    void close()
    {
    	try {
    		isComplete=true;
    		// These catches absorb the cases where the client or server thread is null or was
    		// never started.
    		try {
				client.stopThread=true;
				client.join();
				client=null;
			} catch (Exception ex) {
			}
			try {
	    		serverThread.join();
			} catch (Exception ex) {
			}
			if (server!=null) {
				server.close();
				
			}
			server=null;
			fileData=null;
	    	if (printStarted) {
	    		resultHandler.sendEmptyMessage(1);
	    	}
	    	serverThread=null;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    /**
     * A printerType of 0 loads one asset and any other value loads the other. Bytes are read as
     * sized by available() in a single read, and updateFirmware is set only if no IOException
     * occurs.
     */
    public void prepareUpdateFirmware(byte printerType)
    {
    	AssetManager assetManager=Main.main.getAssets();
		try {
			InputStream iis;
			if (printerType==0) {
				iis=assetManager.open("firmware_tak.png");
			} else {
				iis=assetManager.open("firmware_cnxn.png");
			}
    		int size=iis.available();
    		firmwareData=new byte[size];
    		iis.read(firmwareData);
    		iis.close();
    		updateFirmware=true;
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    public void finishedMultiplePrint()
    {
		updateTitle(context.getString(R.string.success),"",Connection.ANIMATION_SUCCESS);
		updateButtonText(context.getString(R.string.done));
    }

	/**
	 * Message 0 closes and reports 0 only when both multiplePrintMode and printComplete are set;
	 * any other message is ignored.
	 */
	public Handler handler=new Handler () {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==0) {
				if ((multiplePrintMode) && (printComplete)) {
					close();
					resultHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	public void startServer()
	{
		isComplete=false;
		printStarted=false;
		printComplete=false;
		
    	serverThread = new Thread () {
    		public void run() {
    			try {
            		// Bind attempts go 56065, 56165, and so on up to 56965, ten in all. After
            		// 56965 fails, the port becomes 57065, which passes the limit, so the error is
            		// shown and isComplete ends the thread.
            		int serverPort=56065;
            		boolean connected=false;
					isComplete=false;
					client=null;
					// try ports in steps of 100 until one can be bound
					while (!connected) {
						try {
							server=new ServerSocket(serverPort);
							// The one-second accept timeout lets the loop recheck isComplete and
							// printComplete about once a second.
							server.setSoTimeout(1000);
	            			connected=true;
						} catch (Exception ex) {
							Log.d("bolle","Socket bind error: "+serverPort+": "+ex.toString());
							serverPort+=100;
							if (serverPort>56965) {
								Connection.updateTitle(ex.toString(),"");
				    			isComplete=true;
				    			connected=true;
							}
						}
						Thread.sleep(1);
					}

				} catch (Exception ex) {
					Connection.updateTitle(ex.toString(),"");
	    			isComplete=true;
				}

				try {
            		// If binding failed, isComplete is already true and the loop never runs.
            		while ((!isComplete) && (!printComplete)) {
            			try {
							Socket sock=server.accept();
							// Only one client runs at a time: the old one is stopped and joined
							// before the new socket gets its handler.
							if (clientActive) {
								client.stopThread=true;
								client.join();
							}
            				client=new ClientHandler(sock,Connection.this);
            				client.start();
                			clientActive=true;
            			} catch (SocketTimeoutException e) {
            			}
    					Thread.sleep(1);
            		}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
    		}
    	};
    	serverThread.start();
	}
    
    /**
     * Opens the socket on the calling thread, which is the UI thread when called from the printer
     * list. A failure sets isComplete.
     */
    void startClient() {
    	try {
			isComplete=false;
			client=null;
			if ((!isComplete) && (!printComplete)) {
				Socket sock=new Socket(printerAddress,printerPort);
				client=new ClientHandler(sock,this);
				client.start();
    			clientActive=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isComplete=true;
		}
    }
}
