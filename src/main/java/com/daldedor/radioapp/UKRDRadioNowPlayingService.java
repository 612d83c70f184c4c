package com.daldedor.radioapp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.daldedor.lib.Log;
import com.daldedor.lib.StackTraceLogger;
import com.daldedor.lib.XMLFunctions;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The Now Playing service sits in the background and updates the client with any change in
 * the currently playing track and artist information from the stream.  It listens for a socket
 * message or an XML file containing changed information and updates the client as necessary.
 */
public class UKRDRadioNowPlayingService extends Service {
	
	// Private static well-known strings for logging
	private final static String TAG_NAME = "NowPlayingService";
	
	// Client -> Service message identifiers
	public final static int MESSAGE_IN_REGISTER_CLIENT = 1001;
	public final static int MESSAGE_IN_UNREGISTER_CLIENT = 1002;
	public final static int MESSAGE_IN_NOW_PLAYING_OBJECT = 1003;
	public final static int MESSAGE_IN_EXIT = 1004;
	public final static int MESSAGE_IN_RESET = 1005;
	
	// Service -> Client message identifiers
	public final static int MESSAGE_OUT_TEST = 1100;
	public final static int MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT = 1101;
	public final static int MESSAGE_OUT_NOWPLAYING_CHANGED = 1102;
	
	// Error messages range: 1200-1299
	public final static int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS = 1200;
	public final static int MESSAGE_OUT_ERROR_SOCKET_IO_ERROR = 1201;
	public final static int MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT = 1202;
	public final static int MESSAGE_OUT_ERROR_RESPONSE_REQUIRED_PROPERTY_MISSING = 1203;
	public final static int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL = 1204;
	public final static int MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML = 1205;
	public final static int MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML = 1206;
	
	// Pause for this many milli-seconds if there's an XML load error
	public final static int SLEEP_AFTER_XML_ERROR = 10 * 1000;
	
	// A static reference to this service via this.getContext()
	private static UKRDRadioNowPlayingService objThis;
	public static UKRDRadioNowPlayingService getContext() {
		return (UKRDRadioNowPlayingService)objThis;
	}
	public UKRDRadioNowPlayingService() {
		// This will create the reference
		objThis = this;
	}
	
	/*
	 * The client this service is communicating with
	 */
	private volatile Messenger objClientMessenger;
	
	/*
	 * The messenger that receives messages from the client
	 */
	private Messenger objServiceMessenger = new Messenger(new IncomingHandler());
	
	/*
	 * The NowPlaying entity
	 */
	private NowPlaying objNowPlaying;
	
	/*
	 * The Socket object to make the IO socket connections
	 */
	private volatile Socket objSocket;
	
	/*
	 * This object is used for the processing thread. An XML thread that is no longer this one
	 * stops, so a new setup never leaves two of them polling.
	 */
	private volatile Thread objThread;
	
	/*
	 * Upon destruction of the service
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG_NAME,"onDestroy()");
		tidy();
	}
	
	/**
	 * Releases the client and closes any open socket
	 */
	private void tidy() {
		Log.d(TAG_NAME,"tidy()");
		// Clearing the client first makes every worker loop, which runs only while a client is
		// set, end on its next check. Closing the socket after that cannot set off another
		// reconnect attempt.
		objClientMessenger = null;
		if (objSocket != null && objSocket.isConnected()) {
			try {
				objSocket.close();
			} catch (Exception e) {
				Log.e(TAG_NAME,"Error closing socket");
				StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
			}
		}
	}
	
	/**
	 * Binds the service to the given intent
	 */
	@Override
	public IBinder onBind(Intent objIntent) {
		Log.d(TAG_NAME,"onBind()");
				
		return objServiceMessenger.getBinder();
	}
	
	/**
	 * Depending on the type of NowPlaying element set everything up to receive or fetch the
	 * data in the correct format.
	 */
	private void setup() {
		Log.d(TAG_NAME,"setup()");
		
		// The match ignores case, so "SocketServer" also selects the socket thread. An
		// unrecognised type starts no thread and sends nothing to the client.
		if (objNowPlaying.strType.equalsIgnoreCase("socketserver")) {
			this.setupSocketServer();
		} else if (objNowPlaying.strType.equalsIgnoreCase("unique")) {
			this.setupUnique();
		} else if (objNowPlaying.strType.equalsIgnoreCase("manx_xml")) {
			this.setupManx();
		}
	}
	
	/**
	 * Kicks off the processing thread to set up a socket connection to an external socket server
	 * and read any messages on the stream as JSON to update "Now Playing" information
	 */
	private void setupSocketServer() {
		objThread = new Thread(new SocketThread());
		objThread.start();
	}
	
	/**
	 * Set up a processing thread to regularly fetch & parse a file that contains "now playing"
	 * information in the manx_xml format
	 */
	private void setupManx() {
		objThread = new Thread(new ManxThread());
		objThread.start();
	}
	
	/**
	 * Set up a processing thread to regularly fetch & parse NowPlaying XML containing a single
	 * playout item
	 */
	private void setupUnique() {
		objThread = new Thread(new UniqueThread());
		objThread.start();
	}
	
	/**
	 * Send a message to the client with the integer id; e.g. an error code, or a request for more
	 * information
	 */
	private void sendMessageToClient(int intMessageID, String strMessage) {
		// With no registered client the message is dropped without any error. This also applies to
		// errors raised after unregistering.
		if (objClientMessenger != null) {
			try {
				objClientMessenger.send(Message.obtain(null,intMessageID,strMessage));
			} catch (RemoteException e) {
				Log.e(TAG_NAME,"Error: Unable to send message ["+intMessageID+" and string] to client");
				StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
			}
		}
	}
	
	private void sendMessageToClient(int intMessageID) {
		if (objClientMessenger != null) {
			try {
				objClientMessenger.send(Message.obtain(null,intMessageID));
			} catch (RemoteException e) {
				Log.e(TAG_NAME,"Error: Unable to send message ["+intMessageID+"] to client");
				StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
			}
		}
	}
	
	/**
	 * Send the "now playing" change information to the client with a message id that makes it
	 * apparent to the client that it can be displayed to the end user
	 * @param objNowPlayingItem
	 */
	private void sendMessageToClient(NowPlayingItem objNowPlayingItem) {
		// Only now playing items are forwarded to the client
		if (objNowPlayingItem.intType == NowPlayingItem.TYPE_NOW_PLAYING) {
			// Items of any other type are dropped here, so callers can pass every parsed item
			// without filtering.
			if (objClientMessenger != null) {
				try {
					objClientMessenger.send(Message.obtain(null,MESSAGE_OUT_NOWPLAYING_CHANGED,objNowPlayingItem));
				} catch (RemoteException e) {
					Log.e(TAG_NAME,"Error: Unable to send message containing NowPlayingItem to client");
					StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
				}
			}
		}
	}
	
	/**
	 * Incoming handler for messages from the client to us
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message objMessageIn) {
			switch (objMessageIn.what) {
			// The client is registering itself with us
			case MESSAGE_IN_REGISTER_CLIENT:
				// Registering again replaces the previous client. With NowPlaying already known,
				// each registration calls setup() and starts a fresh worker thread.
				objClientMessenger = objMessageIn.replyTo;
				// If we have no NowPlaying information, we request it from the client
				if (objNowPlaying == null) {
					sendMessageToClient(MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT);
				} else {
					// We have NowPlaying info, so we can set up the appropriate processing and
					// inform the client when the NowPlaying information changes
					setup();
				}
				break;
			// Special case for soft resetting the service
			case MESSAGE_IN_RESET:
				// The request must go out before the fall-through below clears the client, or it
				// would be dropped. Clearing the client stops the running worker loops, and the
				// client's reply then starts new ones through setup().
				sendMessageToClient(MESSAGE_OUT_REQUEST_NOWPLAYING_OBJECT);
				// The client is unregistering itself from the service
			case MESSAGE_IN_UNREGISTER_CLIENT:
				objClientMessenger = null;
				break;
			// The client is sending the NowPlaying object to us, normally in response
			// to a request from the service
			case MESSAGE_IN_NOW_PLAYING_OBJECT:
				objNowPlaying = (NowPlaying)objMessageIn.obj;
				// A live socket means the socket thread is running. Closing it breaks that
				// thread's read, and its outer loop reconnects using the port and feed name of the
				// object just stored. Otherwise no socket worker is running, so one is started.
				if (objSocket != null && objSocket.isConnected()) {
					try {
						objSocket.close();
					} catch (IOException e) {
						Log.e(TAG_NAME,"Error closing socket");
						StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
					}
				} else {
					setup();
				}
				break;
			case MESSAGE_IN_EXIT:
				tidy();
				stopSelf();
				break;
			default:
				super.handleMessage(objMessageIn);
			}
		}
	}
	
	/**
	 * Handles fetching content from an XML file with NowPlaying data in the manx_xml format,
	 * read from the <nowplaying> tag
	 */
	private class ManxThread implements Runnable {
		public void run() {
			URL objUrl = null;
			
			// The URL of the file to open
			try {
				// If the URL is malformed the thread reports it once and ends without polling.
				objUrl = new URL(objNowPlaying.strURL);
			} catch (MalformedURLException e) {
				Log.e(TAG_NAME,"Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
				sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
			}
			
			int intSleep;
			
			if (objUrl != null) {
				String strLastTrackSleptFor = "";
				
				// Loop so long as the client is registered/bound, and no newer thread has taken over
				while (objClientMessenger != null && objThread == Thread.currentThread()) {
					// Fetch the XML from the web
					intSleep = (objNowPlaying.intUpdate * 1000); // seconds -> milliseconds
					
					HttpURLConnection objHUC = null;
					try {
						objHUC = (HttpURLConnection)objUrl.openConnection();
						objHUC.setConnectTimeout(5 * 1000); // 5 seconds
						
						objHUC.connect();
						
						DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
						// Refuse external entities where the parser supports it
						try {
							objBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							objBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (ParserConfigurationException e) {}
						DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
						objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
						
						InputSource objInputSource = new InputSource(objHUC.getInputStream());
						Document objDocument = objBuilder.parse(objInputSource);
						NodeList arrNowPlayingNodes = objDocument.getElementsByTagName("nowplaying");
						
						if (arrNowPlayingNodes.getLength() == 1) {
							 NowPlayingItem objNowPlayingItem = new NowPlayingItem(arrNowPlayingNodes);
							 if (!objNowPlayingItem.objTrack.strTitle.equals("")) {
								 Log.d(TAG_NAME,"Retrieved ok, "+objNowPlayingItem.objTrack.strTitle+" - "+objNowPlayingItem.objTrack.objArtist.strName);
								 sendMessageToClient(objNowPlayingItem);
								 // A title that differs from a previous non-empty one means a new
								 // track has just started, so the thread waits 2 minutes before
								 // polling again. The first pass and repeated titles keep the
								 // configured interval.
								 if (!objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTrackSleptFor) && strLastTrackSleptFor != "") {
									 intSleep = (2 * 60 * 1000); // 2 minutes
									 Log.d(TAG_NAME,"Different track found from last time, sleeping for 2 minutes...");
								 } else {
									 Log.d(TAG_NAME,"Same track as last time (or first pass), sleeping for "+objNowPlaying.intUpdate+"s...");
								 }
								 // This title is remembered so the next pass can tell whether the
								 // track changed.
								 strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;
							 } else {
								 intSleep = SLEEP_AFTER_XML_ERROR;
								 Log.d(TAG_NAME,"No info in XML tags, sleeping for "+SLEEP_AFTER_XML_ERROR / 1000+"s...");
							 }
						} else {
							intSleep = SLEEP_AFTER_XML_ERROR;
							 Log.d(TAG_NAME,"<nowplaying> tag not found, sleeping for "+SLEEP_AFTER_XML_ERROR / 1000+"s...");
						}
					} catch (DOMException e) {
						intSleep = SLEEP_AFTER_XML_ERROR;
						Log.e(TAG_NAME,"DOM exception loading now playing XML: "+e.code);
						StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
						sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
					} catch (SAXParseException e) {
						intSleep = SLEEP_AFTER_XML_ERROR;
						Log.d(TAG_NAME,"Now playing XML file 404'd, sleeping for "+SLEEP_AFTER_XML_ERROR / 1000+"s...");
					} catch (Exception e) {
						intSleep = SLEEP_AFTER_XML_ERROR;
						Log.e(TAG_NAME,"Unknown exception loading now playing XML, sleeping for "+SLEEP_AFTER_XML_ERROR / 1000+"s...");
						StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
						sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
					} finally {
						if (objHUC != null) objHUC.disconnect();
					}
					
					// Sleep for the interval chosen above
					try {
						// An interrupt only shortens the wait. The client check comes after the
						// sleep, so unregistering can take up to one full interval (as long as 2
						// minutes) to stop the loop.
						Thread.sleep(intSleep);
					} catch (InterruptedException e) {}
				}
			}
		}
	}

	/**
	 * Handles fetching JSON-encoded content from a socket server
	 */
	private class SocketThread implements Runnable {
		public void run() {
			InetAddress objInetAddress = null;
			
			// If the host can't be resolved, report it and exit the thread
			try {
				// The host is resolved once per thread. If resolving fails, the client receives
				// the host name and the thread ends without stopping the service.
				objInetAddress = InetAddress.getByName(objNowPlaying.strHost);
			} catch (UnknownHostException e) {
				sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS,objNowPlaying.strHost);
				return;
			}
			
			// How many times since the last successful connection have we tried to setup the
			// connection?  Wait 500ms after the first attempt, 5s after the next ones and
			// 2 mins after the tenth before starting over
			int intConnectionAttempts = 0;
			
			// While the client is still registered
			while (objClientMessenger != null) {
				try {
					// Establish a connection, set it up, read from it
					objSocket = new Socket(objInetAddress,objNowPlaying.intPort);
					
					if (objSocket.isConnected()) {
						// A successful connection resets the back-off. The increment below then
						// makes it 1, so the reconnect after a dropped connection waits only 500
						// ms.
						intConnectionAttempts = 0;
						
						// Prod the socket with the feed name so it knows what we're after
						// otherwise it won't talk to us
						PrintWriter objWrite = new PrintWriter(objSocket.getOutputStream(),true);
						objWrite.println(objNowPlaying.strSocketServerFeedName);
	
						String strLine = "";
						// One reader for the connection, so lines that arrive together are all read
						BufferedReader objIn = new BufferedReader(new InputStreamReader(objSocket.getInputStream()));
						
						// Do so long as the socket is connected; it will close whenever it's
						// feeling badly about itself
						while (objSocket.isConnected() && !objSocket.isClosed() && strLine != null) {
							try {
								// Read from the data stream
								strLine = objIn.readLine();
								if (strLine != null) {
									try {
										// Parse the line into JSON
										JSONObject objJSON = new JSONObject(strLine);
										// Pass the message to the client for it to handle, i.e. for the
										// main activity to update the player
										NowPlayingItem objNowPlayingItem = new NowPlayingItem(objJSON);
										// Each line must be one complete JSON object. A line that
										// fails to parse is reported and skipped without dropping
										// the connection.
										sendMessageToClient(objNowPlayingItem);
									} catch (JSONException e) {
										Log.e(TAG_NAME,"Unable to convert response into JSON object");
										sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT);
									}
								}
							} catch (IOException e) {
								// There was actually an error reading from the socket, so
								// we have to go around again and attempt reconnection: the
								// socket is closed below
								Log.e(TAG_NAME,"Error reading from socket: "+e.toString());
								sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR,"Reading");
								strLine = null;
							}
						}
						
						// Ensure the socket closes neatly.
						if (objSocket.isConnected() && strLine == null) {
							objSocket.close();
						}
					} else {
						Toast.makeText(UKRDRadioNowPlayingService.getContext(),"Socket no longer connected.",Toast.LENGTH_SHORT).show();
					}
				} catch (IOException ie) {
					// There was actually an error connecting to the socket, so we have to go around
					// again and attempt reconnection
					Log.e(TAG_NAME,"Error connecting to socket");
					StackTraceLogger.logExceptionStackTrace(ie,TAG_NAME);
					sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR,"Connecting");
				} catch (Exception e) {
					Log.e(TAG_NAME,"Error performing socket operations");
					StackTraceLogger.logExceptionStackTrace(e,TAG_NAME);
					sendMessageToClient(MESSAGE_OUT_ERROR_SOCKET_IO_ERROR,"Connecting");
				}
				
				// Increment the connection attempts variable and sleep so long; it is reset
				// when a successful connection is established
				intConnectionAttempts++;
				
				try{
					if (intConnectionAttempts <= 1) {
						Thread.sleep(500); // Half a second
						continue;
					}else if (intConnectionAttempts < 10){
						Thread.sleep(5000); // 5 seconds
						continue;
					}else{
						Thread.sleep(120000); // 2 minutes
						intConnectionAttempts = 0;
					}
				}catch (InterruptedException e) {}
			}
			
			// Unlike the XML threads, the socket thread stops the whole service once the client is
			// gone.
			stopSelf();
		}
	}

	/**
	 * Handles fetching NowPlaying XML that contains a single <playoutItem> and sleeps until
	 * shortly before the end of a new track
	 */
	private class UniqueThread implements Runnable {
		public void run() {
			URL objUrl = null;
			
			// The URL of the file to open
			try {
				// If the URL is malformed the thread reports it once and ends without polling.
				objUrl = new URL(objNowPlaying.strURL);
			} catch (MalformedURLException e) {
				Log.e(TAG_NAME,"Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
				sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
			}
			
			int intSleep;
			
			if (objUrl != null) {
				String strLastTrackSleptFor = "";
				
				// Loop so long as the client is registered/bound, and no newer thread has taken over
				while (objClientMessenger != null && objThread == Thread.currentThread()) {
					// Fetch the XML from the web
					intSleep = (10 * 1000);  // seconds -> milliseconds
					
					HttpURLConnection objHUC = null;
					try {
						objHUC = (HttpURLConnection)objUrl.openConnection();
						objHUC.setConnectTimeout(5 * 1000); // 5 seconds
						
						objHUC.connect();
						
						DocumentBuilderFactory objBuilderFactory = DocumentBuilderFactory.newInstance();
						// Refuse external entities where the parser supports it
						try {
							objBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							objBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (ParserConfigurationException e) {}
						DocumentBuilder objBuilder = objBuilderFactory.newDocumentBuilder();
						objBuilder.setEntityResolver(XMLFunctions.NO_EXTERNAL_ENTITIES);
						
						InputSource objInputSource = new InputSource(objHUC.getInputStream());
						Document objDocument = objBuilder.parse(objInputSource);
						NodeList arrPlayoutItemNodes = objDocument.getElementsByTagName("playoutItem");
						
						NowPlayingItem objNowPlayingItem;
						if (arrPlayoutItemNodes.getLength() == 1) {
							 objNowPlayingItem = new NowPlayingItem(arrPlayoutItemNodes.item(0).getAttributes());
							 // When the title differs from a previous one, a new track has
							 // started. The thread sleeps until 30 s before it ends, taking
							 // intDuration in seconds: a 200 s track gives (200 - 30) * 1000 =
							 // 170000 ms. Tracks of 30 s or less keep the 10 s poll.
							 if (strLastTrackSleptFor != "" && !objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strLastTrackSleptFor)) {
								 // Sleep until 30 seconds before the end of the track
								 if (objNowPlayingItem.objTrack.intDuration > 30) {
									intSleep = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;
								 }
								 strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;
							 } else if (strLastTrackSleptFor == "") {
								 strLastTrackSleptFor = objNowPlayingItem.objTrack.strTitle;
							 }
						} else {
							// Without exactly one playoutItem an empty item is still sent. Whether
							// the client sees it depends on its type passing the check in
							// sendMessageToClient.
							objNowPlayingItem = new NowPlayingItem();
						}
						
						sendMessageToClient(objNowPlayingItem);
					} catch (DOMException e) {
						Log.e(TAG_NAME,"DOM exception loading advert XML: "+e.code);
						sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
					} catch (Exception e) {
						Log.e(TAG_NAME,"Unknown exception loading advert XML");
						sendMessageToClient(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
					} finally {
						if (objHUC != null) objHUC.disconnect();
					}
					
					// Sleep for the interval chosen above
					try {
						Thread.sleep(intSleep);
					} catch (InterruptedException e) {}
				}
			}
		}
	}
}
