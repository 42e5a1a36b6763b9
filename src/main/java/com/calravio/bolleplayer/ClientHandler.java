/*
 * Runs one printer session over a TCP socket using framed commands: an 8-byte header (command
 * byte, three argument bytes, big-endian payload length) followed by the payload. run starts a
 * writer thread, then loops reading frames and answers through sendPPVPCommand, which hands one
 * frame at a time to the writer. The session moves from greeting and firmware check, through
 * announcing the data size and serving requested chunks, to print status and completion, updating
 * Connection's title and button text. When stopThread is set, the writer is joined, the socket
 * closed and connection.handler notified.
 */
package com.calravio.bolleplayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

class ClientHandler extends Thread {
	
    private Socket clientSocket = null; 
    Connection connection;   
    InputStream istream;
    OutputStream ostream;
	Thread outputThread;
	
	/**
	 * Command codes carried in byte 0 of a frame; they must be final with constant values to serve
	 * as case labels in the switch in run.
	 */
	final byte PPVP_CMD_ACK = 1;
	final byte PPVP_CMD_HELLO = 2;
	final byte PPVP_CMD_REQUEST_STATUS = 3;
	final byte PPVP_CMD_STATUS = 4;
	final byte PPVP_CMD_NEW_PRINT = 5;
	final byte PPVP_CMD_READY_TO_SEND = 7;
	final byte PPVP_CMD_REQUEST_PARTIAL_DATA = 8;
	final byte PPVP_CMD_SEND_PARTIAL_DATA = 9;
	final byte PPVP_CMD_CANCEL_PRINT = 0xA;
	final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE = 0x10;
	final byte PPVP_CMD_GET_FIRMWARE_CHUNK = 0x11;
	final byte PPVP_CMD_SEND_FIRMWARE_CHUNK = 0x12;
	final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS = 0x13;
	final byte PPVP_CMD_GET_LOGS = 0x20;
	final byte PPVP_CMD_SEND_LOGS = 0x21;
	final byte PPVP_CMD_RESET_PRINTER = 0x30;
	final byte PPVP_CMD_CHARGING_STATUS = 0x31;
	
	/**
	 * Handoff flag between the reader and the writer: true means ppvpData holds a frame not yet
	 * written. Being volatile, setting it after the array is filled makes the frame visible to the
	 * writer thread.
	 */
	volatile boolean ppvpCommandReady = false;
	/**
	 * Set by the reader, by the writer and by several status cases; both loops end once they see
	 * it.
	 */
	boolean stopThread = false;
	/**
	 * True only when the printer reported exactly version 1.0 and needs an update; it makes the
	 * writer end the session after the last firmware chunk.
	 */
	boolean isFirmware_1_0 = false;
	boolean isFirmware_1_0_finalChunk = false;
    byte[] ppvpData;
    /**
     * Recorded from the HELLO arguments only when an update is needed; otherwise it stays 1.0.
     */
    byte firmwareMajorVersion = 1;
    byte firmwareMinorVersion = 0;
 
    /**
     * Only stores the socket and owner; all I/O happens in run once the thread is started.
     */
    public ClientHandler (Socket socket, Connection connection) {
    	clientSocket = socket;
    	this.connection = connection;
    }

	// reads a big-endian 4-byte int starting at offset
    public static int toInt(byte[] b, int offset) 
    {
        // Example: bytes 00 00 01 02 give (1 << 8) + 2 = 258. Masking with 0xFF stops a negative
        // byte from sign-extending, though a top byte of 0x80 or more still yields a negative int.
        int sum = 0;
        for (int i = 0; i < 4; i++) 
        {
            int shift = (4 - 1 - i) * 8;
            sum += (b[i + offset] & 0x000000FF) << shift;
        }
        return sum;
    }
    
	void sendPPVPCommand(byte cmd, int arg0, int arg1, int arg2, int length, byte[] data)
	{
		// Each int keeps only its low 8 bits, so 0x25 stays 0x25 while 300 becomes 44.
		sendPPVPCommand(cmd, (byte)arg0, (byte)arg1, (byte)arg2, length, data);
	}
    
	void sendPPVPCommand(byte cmd, byte arg0, byte arg1, byte arg2, int length, byte[] data)
	{
		while(ppvpCommandReady);
		
		// Frame layout: 4 header bytes, 4 length bytes, then the payload, so a 4-byte payload
		// makes a 12-byte frame. A fresh array is safe because the spin above lasts until the
		// writer has finished with the previous one.
		ppvpData = new byte[8 + length];
		
		ppvpData[0] = cmd;
		ppvpData[1] = arg0;
		ppvpData[2] = arg1;
		ppvpData[3] = arg2;
		ppvpData[4] = (byte) (length >> 24);
		ppvpData[5] = (byte) (length >> 16);
		ppvpData[6] = (byte) (length >> 8);
		ppvpData[7] = (byte) length;
	
		// With null data the payload stays zero-filled; the shown callers pass length 0 with null.
		// Otherwise data needs at least length bytes.
		if(data != null) {
			for(int i = 0; i < length; i++)
				ppvpData[8 + i] = data[i];
		}
		
		ppvpCommandReady = true;
	}
	
    public void run() {
    	try {
        	// Linger 0 makes close abort the connection and drop unsent bytes, so at shutdown the
        	// writer is joined, and flushes, before the socket closes.
        	clientSocket.setSoLinger(true, 0);
        	clientSocket.setKeepAlive(false);
        	// Disables Nagle batching so short frames such as 8-byte replies leave at once.
        	clientSocket.setTcpNoDelay(true);
        	istream = clientSocket.getInputStream();
        	ostream = clientSocket.getOutputStream();
        	
            // sending data to client (writer)
        	final byte[] buf = new byte[8];
        	
        	// Writer loop polling every 1 ms. It writes a pending frame and then clears the flag,
        	// which releases the next sendPPVPCommand. After the final chunk of a 1.0 firmware it
        	// flushes, drops the firmware buffer, clears updateFirmware and stops both loops
        	// without waiting for a status reply.
        	outputThread = new Thread() {
                public void run() {
            		try {
                    	while(!stopThread) {

                    		if(ppvpCommandReady) {
                				ostream.write(ppvpData);
                				ppvpCommandReady = false;
                    		}
                    		
                    		if(isFirmware_1_0_finalChunk) {
                    			Connection.updateTitle(Connection.context.getString(R.string.updating_firmware), 
                    					Connection.context.getString(R.string.mgstr_disconnect_reconnect_Msg), Connection.ANIMATION_TRANSFERRING);
                    			ostream.flush();
                    			connection.firmwareData = null;
                				System.gc();
                				connection.updateFirmware = false;
                    			stopThread = true;
                    		}                		
                    		sleep(1);
                    	}
                		ostream.flush();
            		}
            		catch(Exception e) {
            			// the link is gone: no one waits on the flag, and the reader stops
            			ppvpCommandReady = false;
            			stopThread = true;
            		}
                }
            };  
            outputThread.start();            	
    	
        	socketLoop:
            while (!stopThread){        
                                
                // available() keeps the loop from blocking when nothing has arrived; once a frame
                // starts, the reads below block until all 8 header bytes and then the whole
                // payload are in, since read may return fewer bytes than asked.
                if (istream.available() > 0) {
                    int c = 0;                    
                    while (c < 8)
                       c += istream.read(buf, c, 8 - c);
                    
                    int length = toInt(buf, 4);
                    byte[] data = new byte[length];
                    // A zero length leaves data as an empty array and skips the payload read.
                    if(length > 0) {
	                    c = 0;   
	                    while (c < length) 
	                      c += istream.read(data, c, length - c);
                    }                    
                    
                    // something received from printer
                    if(connection.printComplete)
                    {
                    	// Any frame arriving after printComplete was set ends the session without
                    	// being dispatched; the labeled break leaves the while loop, not just the
                    	// switch.
                    	connection.isComplete = true;
                        break socketLoop;
                    }
                    
                    // buf[0] is the command and buf[1..3] its arguments; their meaning depends on
                    // the command.
                    switch(buf[0]) {
                    	case PPVP_CMD_ACK:
                    		// Only an ACK of NEW_PRINT gets a reply: READY_TO_SEND echoing the
                    		// third argument.
                    		if(buf[1] == PPVP_CMD_NEW_PRINT) {
	                    		Connection.checkConnected = true;
	                    		Connection.updateTitle(Connection.context.getString(R.string.printing), Connection.context.getString(R.string.do_not_touch_printing), Connection.ANIMATION_PRINTING);
                    			sendPPVPCommand(PPVP_CMD_READY_TO_SEND, buf[3], 0, 0, 0, null);
                    		}
                    	break;
                    	
                    	case PPVP_CMD_HELLO:
                    		// checkConnected is cleared here and set by later printer messages.
                    		// The timer fires once after 10 s and shows the reconnect message only
                    		// if nothing set it in between, then cancels itself.
                    		Connection.updateTitle(Connection.context.getString(R.string.waiting), "", Connection.ANIMATION_WAITING);
                    		Connection.checkConnected = false;
	                        connection.timerThread = new Thread() { 
	                            public void run() {
	                                Timer myTimer = new Timer();
	                                myTimer.schedule(new TimerTask(){
	                                    public void run(){
	                                    	if(!Connection.checkConnected) {
	                                    		Connection.checkConnected = true;
		            							Connection.updateTitle(Connection.context.getString(R.string.reConnect),
		            									Connection.context.getString(R.string.reConnectMsg), Connection.ANIMATION_CONNECTING);
	                                    	}
	                                    	myTimer.cancel();
	                                    }
	                                }, 10000);
	                            }
	                        };
	                        connection.timerThread.start();
	                        // buf[3] picks which pair of version constants applies. The printer is
	                        // older when its major is lower, or the majors match and its minor is
	                        // lower. Example: printer 1.3 against a required 1.5 has equal majors
	                        // and 3 < 5, so an update is prepared.
	                        if(buf[3] == 0) {
	                        	if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_TAK || (buf[1] == Connection.FIRMWARE_MAJOR_VERSION_TAK && buf[2] < Connection.FIRMWARE_MINOR_VERSION_TAK)) {
	                        		firmwareMajorVersion = buf[1];
	                        		firmwareMinorVersion = buf[2];
	                				connection.prepareUpdateFirmware(buf[3]);
	                				if(buf[1] == 1 && buf[2] == 0)
	                					isFirmware_1_0 = true;
	                			}
	                        }
	                        else if(buf[3] == 1) {
	                        	if(buf[1] < Connection.FIRMWARE_MAJOR_VERSION_CNXN || (buf[1] == Connection.FIRMWARE_MAJOR_VERSION_CNXN && buf[2] < Connection.FIRMWARE_MINOR_VERSION_CNXN)) {
	                        		firmwareMajorVersion = buf[1];
	                        		firmwareMinorVersion = buf[2];
	                				connection.prepareUpdateFirmware(buf[3]);
	                				if(buf[1] == 1 && buf[2] == 0)
	                					isFirmware_1_0 = true;  
	                			}
	                        }
                    		// The HELLO reply is sent whether or not an update was prepared.
                    		sendPPVPCommand(PPVP_CMD_HELLO, 1, 0x25, 0, 0, null);
                    	break;
                    	
                    	case PPVP_CMD_STATUS:
                    		// State 1: announce the size of whichever buffer is active, firmware
                    		// during an update or print data otherwise, as 4 big-endian payload
                    		// bytes. Example: 70000 bytes (0x11170) go as 00 01 11 70.
                    		if(buf[1] == 1) {
                          		byte[] tempData = connection.fileData;
                          		if(connection.updateFirmware) {
                          			Connection.checkConnected = true;
                          			tempData = connection.firmwareData;
                          		}
                          		byte[] dataLength = {(byte) (tempData.length >> 24), (byte) (tempData.length >> 16), 
                          				(byte) (tempData.length >> 8), (byte) (tempData.length)};
  
                          		if(!connection.updateFirmware)
                          			sendPPVPCommand(PPVP_CMD_NEW_PRINT, connection.numCopies, 0, 0, 4, dataLength);
                          		else
                          			sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE, 0, 0, 0, 4, dataLength);                          		
                        	}
                  		else if(buf[1] == 2) {
                  		}
                  		else if(buf [1] == 3) { 
                  			// State 3, printing. Single mode shows the printer's own counters from
                  			// buf[2]/buf[3]; multiple mode shows the app's count, so 1 completed
                  			// of 3 reads "2/3".
                  			connection.printStarted = true;
                    		Connection.checkConnected = true;
                  			if(!connection.multiplePrintMode) {
                      			Connection.updateButtonText(Connection.context.getString(R.string.done));
    	                  		Connection.updateTitle(Connection.context.getString(R.string.printing) + " " + buf[2] + "/" + buf[3], 
    	                  				Connection.context.getString(R.string.do_not_touch_printing), Connection.ANIMATION_PRINTING); 
                      		}
                      		else {
                      			Connection.updateButtonText(Connection.context.getString(R.string.cancel));
    	                  		Connection.updateTitle(Connection.context.getString(R.string.printing) + " " + (connection.multiplePrintCompletedPrints + 1) + "/" + connection.multiplePrintTotalPrints, 
    	                  				Connection.context.getString(R.string.do_not_touch_printing), Connection.ANIMATION_PRINTING); 
                      		}
	                  	}
                  		else if(buf[1] == 4) {
                  			if(buf[2] == 3 || buf[2] == 1) { // cartridge
	                      		Connection.checkConnected = true;
		                  		Connection.updateTitle(Connection.context.getString(R.string.replace_cartridge), Connection.context.getString(R.string.mgstr_Replace_Cartridge_Msg), Connection.ANIMATION_REPLACE);		                  		
                      		}
                  			else if(buf[2] == 4 || buf[2] == 27) { // paper jammed
	                      		Connection.checkConnected = true;
		                  		Connection.updateTitle(Connection.context.getString(R.string.paper_jammed), "", Connection.ANIMATION_WAITING);
                      		}
                  			else if(buf[2] == 20 || buf[2] == 22) { // insert cartridge
	                      		Connection.checkConnected = true;
		                  		Connection.updateTitle(Connection.context.getString(R.string.insert_cartridge), Connection.context.getString(R.string.mgstr_Insert_Cartridge_Msg), Connection.ANIMATION_REPLACE);		                  		
                      		}	
                  			else if(buf[2] == 28) {
	                      		Connection.checkConnected = true;
	                      		Connection.updateTitle("Error Loading Paper", "Please wait while the printer tries to fix the issue", Connection.ANIMATION_WAITING); 
	                      		Connection.failPaperLoadCount++;
	                      		if(Connection.failPaperLoadCount > 2) {
		                      		Connection.updateTitle(Connection.context.getString(R.string.replace_cartridge), Connection.context.getString(R.string.mgstr_Replace_Cartridge_Msg), Connection.ANIMATION_REPLACE);
	                      			connection.printComplete = true;
	                      			stopThread = true;
	                      			// This break leaves the switch only; the loop then ends on its
	                      			// next check of stopThread.
	                      			break;	                      			
	                      		}
                      		}
                  			else {
                      			Connection.checkConnected = true;
		                  		Connection.updateTitle(Connection.context.getString(R.string.restart_printer), "", Connection.ANIMATION_WAITING);
                  			}
                  		}      
                  		else if(buf[1] == 5) {
                      			Connection.checkConnected = true;
	                  		Connection.updateTitle(Connection.context.getString(R.string.restart_printer), "", Connection.ANIMATION_WAITING);
                  		}    
                  		else if(buf[1] == 6) {
                      		// State 6, done. The success title appears only in single mode, but
                      		// both modes mark the print complete and stop the loop.
                      		if(!connection.multiplePrintMode) {
		                  		Connection.updateTitle(Connection.context.getString(R.string.success), "", Connection.ANIMATION_SUCCESS);
                      		}
                      		connection.printComplete = true;
                      		Connection.checkConnected = true;
                      		stopThread = true;
                        	break;
                  		}
                  		else if(buf[1] == 7) {
                      			Connection.checkConnected = true;
	                  		Connection.updateTitle(Connection.context.getString(R.string.restart_printer), "", Connection.ANIMATION_WAITING);
                  		}
                  		else if(buf[1] == 8) {
                      		Connection.checkConnected = true;
	                  		Connection.updateTitle(Connection.context.getString(R.string.waiting), "", Connection.ANIMATION_WAITING);
                  		}
                  		else {
                  			Connection.checkConnected = true;
    	                  	Connection.updateTitle(Connection.context.getString(R.string.restart_printer), "", Connection.ANIMATION_WAITING);
                  		}
                    	break;
                  		
	                // Both requests use the same payload: a big-endian offset then a length, and
	                // the reply carries bytes [offset, offset + len) of the active buffer.
	                // Progress is offset * 100 / size, so offset 35000 of 70000 shows 50%.
	                case PPVP_CMD_GET_FIRMWARE_CHUNK:
                    case PPVP_CMD_REQUEST_PARTIAL_DATA:
                    	int offset = toInt(data, 0);
              			int len = toInt(data, 4);
              			byte[] d = new byte[len];
                      	byte[] tempData = connection.fileData;
                      	if(connection.updateFirmware) {
                      		Connection.checkConnected = true;
                      		tempData = connection.firmwareData;
                      	}
              			
              			for(int i = 0; i < len; i++)
              				d[i] = tempData[i + offset];
              			Connection.updateButtonText("");
              			byte cmd = PPVP_CMD_SEND_PARTIAL_DATA;
              			if(connection.updateFirmware) {
              				cmd = PPVP_CMD_SEND_FIRMWARE_CHUNK;
              				Connection.updateTitle(Connection.context.getString(R.string.transferring) + " (" + (offset * 100 / tempData.length) + "%)",
                      				Connection.context.getString(R.string.old_firmware_updating), Connection.ANIMATION_TRANSFERRING);
              			}
              			else {
              				Connection.updateTitle(Connection.context.getString(R.string.transferring) + " (" + (offset * 100 / tempData.length) + "%)", 
      	                  			Connection.context.getString(R.string.do_not_detach_device_transferring), Connection.ANIMATION_TRANSFERRING);
              			}
              			// The reply echoes the request's first two arguments and is
              			// SEND_FIRMWARE_CHUNK during an update, SEND_PARTIAL_DATA otherwise.
              			sendPPVPCommand(cmd, buf[1], buf[2], 0, len, d);
              			// A chunk reaching the end marks the last one: size 70000, offset 65536,
              			// len 4464 gives 70000 >= 70000.
              			if(connection.updateFirmware && isFirmware_1_0) {
              				if(offset + len >= tempData.length)
              					isFirmware_1_0_finalChunk = true;
              			}
                	break;

	                case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
	              		Connection.updateTitle(Connection.context.getString(R.string.updating_firmware),
	              				Connection.context.getString(R.string.do_not_turn_off_update_process), Connection.ANIMATION_TRANSFERRING);
	                	// Any update status first shows the updating title; only argument 1 turns
	                	// it into success, frees the firmware buffer and ends the session.
	                	if(buf[1] == 1) {
		              		Connection.updateTitle(Connection.context.getString(R.string.success),
		              				Connection.context.getString(R.string.waiting), Connection.ANIMATION_SUCCESS);
		                	connection.firmwareData = null;
                			System.gc();
	                		connection.updateFirmware = false;
	                		stopThread = true;
	                	}
	                break;
                	
                    default: 	break;
                }
                
            }

        	// A 1 ms pause between polls of available().
        	sleep(1);
            }
    		
    		// Shutdown order: stop the writer and wait for it to flush, close both streams and the
    		// socket, mark the client inactive, then send message 0 to connection.handler.
    		stopThread = true;
            outputThread.join();
            ostream.close();
            istream.close();
            
            clientSocket.close();
            connection.clientActive = false;
            connection.handler.sendEmptyMessage(0);
        }
        catch (Exception ex) {
        	// The failure path closes the socket and marks the client inactive but skips the join
        	// and the handler message; setting stopThread still ends the writer loop.
        	ex.printStackTrace();
        	stopThread = true;
        	try {
        		clientSocket.close();
        	} catch (Exception e) {}
            connection.clientActive = false;
        }
    }

}
