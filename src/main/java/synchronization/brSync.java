/*
 * Moves locally stored records and binary files between the device's SQLite database and remote
 * services. Row uploads read up to 100 rows of a sync object's table, serialize each row as an XML
 * Upload document, send it through MobileSync, and then flag the row as uploaded or delete it.
 * Tracker messages go out as UDP datagrams, and each one needs a reply before its row is marked.
 * Binaries go either through MobileSync or through the S3 TransferUtility, chosen by
 * Registry.AWSRepository, and UploadListener records transfers that finish later;
 * BINARIES_PROCESSING counts down as files settle. Each database method opens its own
 * ConnectionManager and closes the cursor and connection in finally.
 */
package synchronization;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import binaries.beBinary;
import binaries.daBinaries;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;
import general.enumAWSRepositories;

import gps.LocationService;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

import tracking.solutions.framework.R;

import utilities.Utilities;

public class brSync {
	/**
	 * Static, so it is shared by every instance: SendTrackingByUDP sets it while it runs and does
	 * nothing if it is already true, so an overlapping call returns at once.
	 */
	public static boolean SOCKET_SENDING = false;
	/**
	 * Milliseconds passed to setSoTimeout before each receive; a reply that arrives later makes
	 * receive throw, and the row counts as a failed send.
	 */
	public static int SOCKET_TIMEOUT_RECEIVING = 6000;
	/**
	 * Milliseconds set on the UDP socket once, before the first datagram is sent.
	 */
	public static int SOCKET_TIMEOUT_SENDING = 6000;
	/**
	 * Size of the reply buffer; DatagramPacket drops any bytes of a longer reply beyond this
	 * length.
	 */
	public static int BUFFER_SIZE = 2048;
	/**
	 * Per-instance count of binaries in the current batch that are not yet settled. It is set to
	 * the cursor's row count, decremented by UploadBinary and UploadListener, and set back to 0
	 * when a batch stops early or fails.
	 */
	public int BINARIES_PROCESSING = 0;
	
	// ********************************************************************	
	public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception{
		// Each of these four getters creates a fresh daSync and returns its list as is.
		return new daSync().GetSyncObjectsUpload();
	}
	// ********************************************************************
	public ArrayList<beSyncObject> GetSyncObjects(String EntityName) throws Exception{
		return new daSync().GetSyncObjects(EntityName);
	}
	// ********************************************************************	
	public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception{
		return new daSync().GetSyncObjectsWithAfterDownload();
	}
	// ********************************************************************
	public ArrayList<beSyncObject> GetSyncObjectsDownload() throws Exception{
		return new daSync().GetSyncObjectsDownload();
	}
	// ********************************************************************
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public beSyncResult SendNewDataToServer( int phoneCompanyID, String deviceID, int userID, beSyncObject syncObject ) {
		ConnectionManager localDB = null;
		Cursor c = null;
		XmlSerializer serializer;
		StringWriter writer;
		beSyncResult serverResponse = new beSyncResult();
		String strSync;
		String sqlQuery = null;
		Hashtable< String , String > htColumns = null;
		Hashtable< String , String > htPK = null;
		String[] elements = null;
		String elementIdentifier = "";
		MobileSync mobileSync = null;
		int elementDataType;
    	SyncAgent wsSinc = null;
    	String sDate; // Control variable to avoid update rows downloaded after exec this routine
    	
		try {
			localDB = new ConnectionManager();
			localDB.GetConnection();
			
	    	// Taken before the SELECT. The UPDATE or DELETE after a successful send compares this
	    	// UTC string as text against UpdatedOn, so rows changed after this moment keep their
	    	// state and are sent again.
	    	sDate = DateTimeFunctions.GetUTCDateTimeAsString(); 
			
			String tableName = syncObject.TableName;
			// The rename is written into syncObject itself, so it stays in effect for later users
			// of the same object; the log line below still shows the name as passed in.
			if (tableName.equalsIgnoreCase( "Inspections_Units" ))
				syncObject.TableName = "InspectionsUnits";
			
	    	// An empty filter takes the first 100 rows of the table; any other filter is placed as
	    	// written after WHERE. The LIMIT caps one call at 100 requests.
	    	if( "".equals( syncObject.FilterToApply ) )
				sqlQuery = "SELECT * FROM " + syncObject.TableName +  " LIMIT 100;";
			else
				sqlQuery = "SELECT * FROM " + syncObject.TableName +  " WHERE "+ syncObject.FilterToApply +" LIMIT 100;";

			c = localDB.sqliteDBInstance.rawQuery( sqlQuery , null);
			
			Log.i( "SendNewDataToServer" , "-------------------------------------------------------------------" );
			Log.i( "SendNewDataToServer: " , tableName );
			Log.i( "SendNewDataToServer: " , sqlQuery );
			Log.i( "SendNewDataToServer" , "-------------------------------------------------------------------" );
			
			// A null or empty cursor skips all work, and the response keeps its initial values.
			if( c != null && c.getCount() > 0 ) {

				// MappedColumns is comma separated and each name is trimmed, so "ID, Name" gives
				// "ID" and "Name". A name is used only if the schema maps from ConnectionManager
				// list it and the cursor has that column.
				elements = syncObject.MappedColumns.split( "," );
				htColumns = localDB.GetFieldsSchema( syncObject.TableName );
				htPK = localDB.GetKeyFieldsSchema( syncObject.TableName );
				
				boolean withImages = false;
				mobileSync = new MobileSync();
				daSync dsync = new daSync();
				wsSinc = SyncAgent.GetInstance();
				
				while( c.moveToNext() ) {
					
					// Only a connection error stops the loop; other failures fall through to the
					// next row.
					if( serverResponse.Result == beSyncResult.enumSyncResult.CONNECTIONERROR )
						break;
							
					// A new serializer and writer are made for each row, so every request is a
					// standalone document.
					serializer = Xml.newSerializer();
					writer = new StringWriter();
					
					serverResponse.ServerMessage = "";
					serializer.setOutput( writer );
					serializer.startDocument( "UTF-8" , true );
					
					// The payload has the form <Upload><Table key="..."
					// ...><Column>value</Column>...</Table></Upload>.
					serializer.startTag( "" , "Upload" );
					serializer.startTag( "" , syncObject.TableName );
					
					/* Primary Key Section */
					strSync = "";
					withImages = false;
					// Key columns run first because XmlSerializer accepts attributes only right
					// after startTag and before any child element. Each key also extends strSync,
					// the condition that picks out this row later: keys ID=5 and Code=O'Neil give
					// ID='5' AND Code='O''Neil'.
					for (int i = 0 ; i < elements.length ; i++) {
						try {
							elementIdentifier = elements[ i ].trim();
							String keyType = htPK.get( elementIdentifier );
							if( keyType != null && !keyType.equals( "" ) ) {
								int nCol = c.getColumnIndex( elementIdentifier );
								if( nCol > -1 ) {
					    			String val = "null";
					    			elementDataType = c.getType( nCol );
					    			switch (elementDataType) {
									case Cursor.FIELD_TYPE_FLOAT:
					    				val = String.valueOf( c.getDouble( nCol ) );
					    				break;
									case Cursor.FIELD_TYPE_INTEGER:
					    				// getLong keeps all 64 bits of SQLite's INTEGER.
					    				val = String.valueOf( c.getLong( nCol ) );
					    				break;
					    			case Cursor.FIELD_TYPE_STRING: 
					    				val = c.getString( nCol );
					    				break;
					    			// A blob longer than one byte is sent as Base64 and switches
					    			// the row to the SOAP upload. A blob of zero or one byte
					    			// leaves val as the text "null", and that text is sent.
					    			case Cursor.FIELD_TYPE_BLOB:
					    				byte[] blob = c.getBlob( nCol );
					    				if(blob.length > 1)
					    				{
					    					withImages = true;
					    					val = Base64.encodeToString( blob, Base64.DEFAULT );
					    				}
					    				break;
					    			// A SQL NULL column reaches this branch; getString returns
					    			// null, so the key is left out of both the attributes and
					    			// strSync.
					    			default:
					    				val = c.getString( nCol );
									}
					    			if( val != null ) {
										serializer.attribute("", elementIdentifier, val);
										// Quotes are doubled so the value stays a single SQL literal
										if (strSync.equals("")){
											strSync = elementIdentifier + "='" +  val.replace( "'", "''" ) +  "'";
										}
										else {
											strSync = strSync + " AND " + elementIdentifier + "='" +  val.replace( "'", "''" ) +  "'";
										}
					    			}
								}
							}
						}
						catch(Exception ex) {
							// A failure on one key column is published and the loop goes on, so
							// the row may be sent and matched with a partial key.
							ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "SendNewDataToServer.KeyColumns" , false );
						}
					}
					
					/* Column Section */
					for( int i = 0 ; i < elements.length ; i++ ) {
						try {
							elementIdentifier = elements[ i ].trim();
							
							String columnType = htColumns.get( elementIdentifier );
							
							if( columnType != null && !columnType.equals( "" ) ) {					    
								int nCol = c.getColumnIndex( elementIdentifier );
								if( nCol > -1 ) {
									String strVal = "null";
									
									elementDataType = c.getType( nCol );
									
									switch( elementDataType ) {
										case Cursor.FIELD_TYPE_FLOAT:
											strVal = String.valueOf( c.getDouble( nCol ) );
											break;
										case Cursor.FIELD_TYPE_INTEGER:
											strVal = String.valueOf( c.getLong( nCol ) );
											break;
										case Cursor.FIELD_TYPE_STRING: 
											strVal = c.getString( nCol );
											break;
										case Cursor.FIELD_TYPE_BLOB:
											byte[] blob = c.getBlob( nCol );
						    				if( blob.length > 1 ) {
						    					withImages = true;
						    					strVal = Base64.encodeToString( blob, Base64.DEFAULT );
						    				}
						    				break;
										default:
											// A NULL column yields null here and produces no
											// element at all, whereas a short blob produces the
											// text "null".
											strVal = c.getString( nCol );
									}
									if( strVal != null ) {
										serializer.startTag( "" , elementIdentifier );
										serializer.text( strVal );					    		
										serializer.endTag( "" , elementIdentifier );
									}
								}
							}
						} catch(Exception ex) {
							ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "SendNewDataToServer.Elements" , false );
						}
					}
					
					serializer.endTag( "" , syncObject.TableName );
					serializer.endTag( "" , "Upload" );
					serializer.endDocument();
					
					String xmlDoc = writer.toString();
					// Cutting at the first '>' drops the <?xml ...?> declaration that
					// startDocument wrote, so only the <Upload> element is sent.
					String xmlData = xmlDoc.substring( xmlDoc.indexOf(">") + 1 , xmlDoc.length() );
					
					// The SOAP variant is used only when some column carried a blob longer than
					// one byte.
					if( withImages )
						serverResponse = mobileSync.UploadData_SOAP( phoneCompanyID, deviceID, userID, xmlData );
					else
						serverResponse = mobileSync.UploadData( phoneCompanyID, deviceID, userID, xmlData );
					
					// The counters live on the SyncAgent singleton. SyncFails counts consecutive
					// failures, so a success resets it to 0.
					if( serverResponse.Result == beSyncResult.enumSyncResult.OK ) {
						wsSinc.TotalMessagesSent++;
						wsSinc.SyncFails = 0;
						
						String strSQL = null;
						// Rows of ExceptionsLog and Tracker are deleted once sent; rows of other
						// tables stay and get Uploaded = 1.
						if( syncObject.TableName.equals( "ExceptionsLog" ) || syncObject.TableName.equals( "Tracker" ) )
							strSQL = "DELETE FROM " + syncObject.TableName;
						else
							strSQL = "UPDATE " + syncObject.TableName + " SET Uploaded = 1"; 
						
						// With key ID='5', filter Uploaded = 0 and date D, this builds "UPDATE T
						// SET Uploaded = 1 WHERE ID='5' AND Uploaded = 0 AND UpdatedOn <= 'D'".
						// With no key values, the statement covers every row that matches the
						// filter and date, not only the row just sent.
						if( !strSync.equals("") ) {
							strSQL += " WHERE " + strSync;
							if( !syncObject.FilterToApply.equals("") )
								strSQL += " AND " + syncObject.FilterToApply + " AND UpdatedOn <= '"+ sDate +"'";
							else
								strSQL += " AND UpdatedOn <= '"+ sDate +"'";
						}
						else
							if( !syncObject.FilterToApply.equals("") )
								strSQL += " WHERE " + syncObject.FilterToApply + " AND UpdatedOn <= '"+ sDate +"'";
							else
								strSQL += " WHERE UpdatedOn <= '"+ sDate +"'";
						 
						dsync.ExecuteQuery( strSQL );
					} else {
						// The row is left unflagged, so the filter can select it again on the next
						// call.
						wsSinc.TotalMessagesFailed++;
						wsSinc.SyncFails++;
					}
				}
			}
		} catch( Exception ex ) {
			// An error outside the per-column try blocks ends the batch; the response from the
			// last completed request is still returned.
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "SendNewDataToServer" , true );
		} finally {
			if( c != null )
				c.close();
			if( localDB != null )
				localDB.CloseConnection();
		}
		
		return serverResponse;
	} 
	// ********************************************************************	
	public void SendTrackingByUDP(String deviceID, int userID, beSyncObject syncObject){
		Cursor c = null;
		ConnectionManager localDB = null;
		try {
			// The flag is checked and then set, and it is cleared only after the cursor and
			// connection have been closed.
			if(! brSync.SOCKET_SENDING){
				brSync.SOCKET_SENDING = true;
				String sqlQuery = null;
				daSync dsync;
				SyncAgent wsSync;
				
				try {
					localDB = new ConnectionManager();
					localDB.GetConnection();
					if(syncObject != null && !"".equals( syncObject.FilterToApply ))
						sqlQuery = "SELECT ID, Message FROM Tracker WHERE "+ syncObject.FilterToApply +" LIMIT 100;";
					else
						sqlQuery = "SELECT ID, Message FROM Tracker WHERE Uploaded = 0 LIMIT 100;";
					c = localDB.sqliteDBInstance.rawQuery( sqlQuery , null);
					if( c != null && c.getCount() > 0 ) {
						dsync = new daSync();
						wsSync = SyncAgent.GetInstance();
						// The host is resolved and the socket opened only when rows exist; the
						// inner finally closes the socket.
						InetAddress IPAddress = InetAddress.getByName( LocationService.Settings.ServerIP );
						int port = LocationService.Settings.ServerPort;
						DatagramSocket clientSocket = new DatagramSocket();
						try {
							byte[] sendData;
							DatagramPacket sendPacket;
							// Counts consecutive failed sends. After 3 in a row, the rest of the
							// cursor is stepped through without sending; a success resets it. For
							// example, three timeouts in a row skip every remaining row until the
							// next call.
							int intentos = 0;
							
							clientSocket.setSoTimeout( SOCKET_TIMEOUT_SENDING );
							
							while( c.moveToNext() ) {
								if( intentos < 3 ){
									try{
										String id = c.getString( 0 );
										String str_message = c.getString( 1 );
										// Every "[MESSAGEID]" token in the stored message is
										// replaced with the row's ID before sending; getBytes then
										// uses the platform default charset.
										str_message = str_message.replace( "[MESSAGEID]" , id );
							  	    	sendData = str_message.getBytes();
							  	    	sendPacket = new DatagramPacket( sendData , sendData.length , IPAddress , port);
							  	    	clientSocket.send( sendPacket );
						
										byte[] dataReply = new byte[ BUFFER_SIZE ];
							            DatagramPacket schReply = new DatagramPacket( dataReply , dataReply.length );
							            // Establecemos el tiempo máximo de espera a recibir la respuesta
							            clientSocket.setSoTimeout( SOCKET_TIMEOUT_RECEIVING );
							            // Recibimos la respuesta
							            clientSocket.receive( schReply );
							            // Getting here means a datagram came back within the
							            // timeout, since a timeout throws into the catch below.
							            // The reply's content is not checked; any reply marks the
							            // row with this ID as uploaded.
							            dataReply = schReply.getData();
							            if(dataReply != null && dataReply.length > 0){
							            	dsync.ExecuteQuery( "UPDATE Tracker SET Uploaded = 1 WHERE ID = " + id );
						            		intentos = 0;
						            		wsSync.TotalUDPMessagesSent = wsSync.TotalUDPMessagesSent + 1;
						            		wsSync.SyncUDPFails = 0;						            	
							            }
							            else{
						            		wsSync.TotalUDPMessagesFailed = wsSync.TotalUDPMessagesFailed + 1;
						            		wsSync.SyncUDPFails++;
							            }
									}
									catch(Exception ex){
										// Send errors, receive errors and timeouts all land here
										// and count toward the three-failure stop.
										intentos++;
					            		ex.printStackTrace();
					            		wsSync.TotalUDPMessagesFailed = wsSync.TotalUDPMessagesFailed + 1;
					            		wsSync.SyncUDPFails++;
									}
								}
					        }
						}
						catch(Exception ex){
		                    ex.printStackTrace();
		                }
		                finally {
		                    if(! clientSocket.isClosed())
		                    	clientSocket.close();
		                }
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
					ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "SendTrackingByUDP" , false );
				}
				finally {
					if( c != null )
						c.close();
					if( localDB != null ) 
						localDB.CloseConnection();
				}
				// Cleared here, so the next call can send again.
				brSync.SOCKET_SENDING = false;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	// ********************************************************************
	public void RegisterToPushNotification(final String gcmToken){
		try{
			Thread registerThread = new Thread(new Runnable() {
				public void run() {
					try{
						MobileSync mbSync = new MobileSync();
						mbSync.RegisterToPushNotification(gcmToken);
					}
					catch(Exception ex){
						ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "RegisterToPushNotifications.Runnable" );
					}
				}
			});
			
			registerThread.start();
		}
		catch(Exception ex){
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "RegisterToPushNotification" , false );
		}
	}
// ********************************************************************
	public boolean Maintenance(){
		
		// Delegates to a new daSync and returns its result.
		return new daSync().Maintenance();
	}
	// ********************************************************************
	// ********************************************************************
	public boolean ExportBinariesToAWS(String deviceID, int driverID){
		
		Cursor c = null;
		ConnectionManager localDB = null;
		boolean bOK = true;
		String query = "";
		
		try {
			localDB = new ConnectionManager();
			localDB.GetConnection();

			// COALESCE turns a NULL LocalPath into '', so the extension code below never sees
			// null.
			query = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID FROM Binaries WHERE Exported = 0 LIMIT 100;";
			
			c = localDB.sqliteDBInstance.rawQuery( query, null);			
			
			if ( c != null)
			{
				if ( c.getCount() > 0 ) {
					
					this.BINARIES_PROCESSING = c.getCount();
					
					beBinary binary = null; 
					boolean uploaded = true;
					// The loop stops at the first false from UploadBinary, which happens only when
					// that method caught an exception.
					while( c.moveToNext() && uploaded  ) {
						
						binary = new beBinary();
						binary.GUID = c.getString( c.getColumnIndex("GUID"));
						binary.LocalPath = c.getString( c.getColumnIndex("LocalPath"));
						// Extract File Extenssion
						try{
							// The extension is the text after the last '.', so
							// "/data/a.b/photo.jpg" gives "jpg". A path without '.' makes
							// lastIndexOf return -1, and the whole path becomes the extension.
							binary.Extension = binary.LocalPath.substring( binary.LocalPath.lastIndexOf(".") + 1,binary.LocalPath.length());

						}catch(Exception ex){
							ex.printStackTrace();
						}
						binary.TypeID = beBinary.enumBinaryType.fromInteger( c.getInt( c.getColumnIndex("TypeID")));
						
						uploaded = UploadBinary(binary);
					}
					
					// An early stop zeroes the counter, because no listener will count down the
					// rows that were never reached.
					if(! uploaded )
						this.BINARIES_PROCESSING = 0;
				}
			}
		} catch( Exception ex ) {
			this.BINARIES_PROCESSING = 0;
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "UploadBinariesToS3" , false );
			bOK = false;
		}
		finally
		{
			if( c != null )
				c.close();
			if( localDB != null ) 
				localDB.CloseConnection();
		}
		
		return bOK;
	}
	
	/**
	 * Uploads one file to the bucket under remote folder + FileName + "." + Extension and blocks
	 * while it polls the transfer. Returns true on COMPLETED or on the all-bytes-sent timeout
	 * below. Returns false if the transfer leaves WAITING and IN_PROGRESS in any other state, such
	 * as FAILED, CANCELED or WAITING_FOR_NETWORK, or if an exception is caught.
	 */
	public boolean UploadFileToAWS(beBinary b){
		boolean result = false;
		try{
			String remoteFolder = b.TypeID.GetRemoteFolder();
			String resourceFile = b.FileName + "." + b.Extension;
			String key = remoteFolder + resourceFile;
			
			try{
				File file = new File( b.LocalPath );
				TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());
				

    			// The listener also updates the Binaries row and BINARIES_PROCESSING when the
    			// transfer reports its end state.
    			UploadListener updateTransferDB = new UploadListener( b, remoteFolder, resourceFile, b.Extension );
    			
				// Registers the network-loss handler for connectivity broadcasts before the upload
				// starts.
				Registry.GetInstance().registerReceiver( TransferNetworkLossHandler.getInstance(Registry.GetInstance().getApplicationContext()), 
							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) );
	            
    			TransferNetworkLossHandler.getInstance(Registry.GetInstance().getApplicationContext());
        		TransferObserver task = transferUtility.upload(Registry.AWSRepository.bucketName(), key, file);
        		task.setTransferListener( updateTransferDB );
        		
				// Counts the polls that happen after every byte of the file has been reported as
				// transferred. The loop has no pause, so after 0 to 50 such polls it breaks on the
				// 52nd one that sees all bytes sent.
				int maxIntentos = 0;
				boolean timeOutEx = false;
				
				while(task.getState().equals(TransferState.WAITING) || task.getState().equals(TransferState.IN_PROGRESS)){

					task.refresh();
					
					long bytes = task.getBytesTransferred();
					// Stop polling once all bytes were sent but the state did not change for a while
					if (file.length() <= bytes){
						if (maxIntentos > 50){
							timeOutEx = true;
							break;
						}
						maxIntentos++;
					}
					Log.d("AWS", "Transfering: " + bytes + ", fileName: " + key);
				}
				
				Log.d("AWS", "Exit Transfering");

	            // Sin exito
				if (!task.getState().equals(TransferState.COMPLETED) && !timeOutEx){
		            Log.d("AWS", "ERROR Transfering");
		            return false;
				}
	            Log.d("AWS", "COMPLETED Transfering");
				
				result = true;
				
			}catch(Exception ex_){
				Log.d("AWS", ex_.getMessage());
				ExceptionManager.Publish( ex_ , this.getClass().getSimpleName() , "UploadFileToAWS1" , true );
			}	
		}
		catch(Exception ex){
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "UploadFileToAWS" , true );
		}
		
		return result;
	}

	/**
	 * Starts or settles the export of one binary. It returns true once the file has been sent,
	 * handed to an S3 transfer, found missing, or matched to an earlier transfer. It returns false
	 * only if an exception was caught. For S3 uploads, true does not mean the upload finished;
	 * UploadListener records the outcome later.
	 */
	private boolean UploadBinary(beBinary b) {
		boolean result = false;
		long fileSize = 0;
		try{
			String remoteFolder = b.TypeID.GetRemoteFolder();
			// The remote name is built from the GUID, unlike UploadFileToAWS, which uses FileName.
			String resourceFile = b.GUID + "." + b.Extension;
			String key = remoteFolder + resourceFile;
			
			try{
				daSync dsync = new daSync();
				File file = new File( b.LocalPath );
				
				// A missing local file marks the row deleted and counts it as settled, with no
				// upload.
				if (file.exists()){
					
					// SERVER_1 sends the file synchronously through MobileSync. Success marks the
					// row exported with the file size; failure records "FAILED-" plus the server
					// message and increases Attempts. Either way the binary counts as settled.
					if (Registry.AWSRepository ==  enumAWSRepositories.SERVER_1){
						// No AWS Upload
						MobileSync mbSync = new MobileSync();
						beSyncResult wsResult = mbSync.uploadFile(remoteFolder, file.getPath(), file.getName());
						if (wsResult.Result == beSyncResult.enumSyncResult.OK){
							this.BINARIES_PROCESSING--;
							fileSize = file.length();
							new daBinaries().UpdateBinaryExported( b, remoteFolder, resourceFile, b.Extension, fileSize  );	
						}
						else{
							dsync.UpdateBinaryTransfer( b.GUID, 0, "FAILED-" + wsResult.ServerMessage , 0L , 0L );						
							b.Attempts++;
							dsync.UpdateBinaryAttempts( b );
							this.BINARIES_PROCESSING--;
						}
						
						// In lockstep mode UploadBinaries selects a single row, so the SyncAgent
						// binaries timer is started again after each synchronous result.
						if (Registry.AWSRepository.useLockStep())
							SyncAgent.GetInstance().StartTimer_SyncBinaries();
						
					}
					else{

						// AWS - Uploading

						TransferUtility transferUtility = Registry.getTransferUtility(Registry.GetInstance().getApplicationContext());
						
		    			UploadListener updateTransferDB = new UploadListener( b, remoteFolder, resourceFile, b.Extension );
		    			// Si ya existe un TransferID para el binario, entonces obtiene la transaccion AWS
						// y decide si tiene que volver a comenzar con la trx o continuar con la actual.
						int previousTransferID = b.TransferID;
						
		    			// TransferID comes from COALESCE(TransferID, 0), so a row that was never
		    			// transferred looks up ID 0.
		    			boolean start_new_transfer_trx = true;
		    			TransferObserver currentTask = transferUtility.getTransferById( b.TransferID );
		    			if (currentTask != null){
		    				
		    				TransferState previousState = currentTask.getState();
		    				// A previous transfer that failed or was canceled, with Attempts at 3
		    				// or more, is cancelled and replaced by a new upload. Below 3
		    				// attempts, no new transfer starts on this pass.
		    				if (b.Attempts >= 3 &&  (previousState == TransferState.FAILED || previousState == TransferState.CANCELED) ){
			    				transferUtility.cancel( b.TransferID );
			    				start_new_transfer_trx = true;
		    				}
		    				else{
			    				start_new_transfer_trx = false;
			    				// A transfer that already ended passes its final state straight to
			    				// the listener, so the row is updated without uploading again. For
			    				// example, COMPLETED marks it exported, and FAILED with Attempts 1
			    				// raises Attempts to 2.
			    				if (previousState == TransferState.COMPLETED || previousState == TransferState.FAILED || previousState == TransferState.CANCELED ){
			    					currentTask.setTransferListener( updateTransferDB );
			    					updateTransferDB.onStateChanged( currentTask.getId(), previousState);
			    				}
			    				else if (previousState == TransferState.WAITING_FOR_NETWORK){
			    					currentTask.setTransferListener( updateTransferDB );
			    					transferUtility.cancel( b.TransferID );
			    				}
		    				}
	    				
		    				
		    			}
		    			
		    			if (start_new_transfer_trx){
		    				
		    				Registry.GetInstance().registerReceiver( TransferNetworkLossHandler.getInstance(Registry.GetInstance().getApplicationContext()), 
			    							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    	        		TransferNetworkLossHandler.getInstance(Registry.GetInstance().getApplicationContext());
	    	        		
	    	        		
	    	        		TransferObserver task = transferUtility.upload(Registry.AWSRepository.bucketName(), key, file);
				            task.setTransferListener( updateTransferDB );
				            
	    	                // Stores the new transfer's ID, state and byte counts on the row, so a
	    	                // later pass can find it with getTransferById.
	    	                dsync.UpdateBinaryTransfer( b.GUID, task.getId(), task.getState().toString(), task.getBytesTransferred(), task.getBytesTotal() );
	    	                
		    			}
					}
				}
				else{
					dsync.UpdateBinaryDeleted( b );
					this.BINARIES_PROCESSING--;
					if (Registry.AWSRepository.useLockStep()){
						SyncAgent.GetInstance().StartTimer_SyncBinaries();
					}
				}
				
				result = true;
			} 
			catch(Exception ex_){
				ExceptionManager.Publish( ex_ , this.getClass().getSimpleName() , "UploadBinary1" , true );
				ex_.printStackTrace();
			}	
		}
		catch(Exception ex){
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "UploadBinary" , true );
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Binds one binary row and its remote name to S3 transfer callbacks. Only onStateChanged
	 * writes to the database. As a non-static inner class, it decrements BINARIES_PROCESSING of
	 * the brSync instance that created it.
	 */
	private class UploadListener implements TransferListener {
		private beBinary resource = null;
		private String remoteFolder;
		private String fileName;
		private String extension;

        public UploadListener( beBinary b, String remoteFolder, String fileName, String extension ) {
            this.resource = b;
            this.remoteFolder = remoteFolder;
            this.fileName = fileName;
            this.extension = extension;
        }

        @Override
        public void onError(int id, Exception e) {
            // Only logs the error; the row is updated when the transfer reaches FAILED or
            // CANCELED.
            Log.e("UploadListener", "Error during upload: " + id, e);
        }
		
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        /**
         * COMPLETED marks the row exported with the current file size, or 0 if the file no longer
         * exists. FAILED and CANCELED increase Attempts and store the new count. Other states
         * leave the row and the counter unchanged.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            try{
		        if (state == TransferState.COMPLETED){
		        	BINARIES_PROCESSING--;
		        	long fileSize = 0;
		        	File file = new File ( this.resource.LocalPath);
		        	if( file.exists())
		        		fileSize = file.length(); 
		        	new daBinaries().UpdateBinaryExported( this.resource, remoteFolder, fileName, extension , fileSize );	
		        	
		        }
				else if (state == TransferState.FAILED || state == TransferState.CANCELED ){
		        	BINARIES_PROCESSING--;
		        	this.resource.Attempts++;
		        	new daSync().UpdateBinaryAttempts( this.resource );
				}
				
            }catch(Exception ex){
    			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "UploadListener.onStateChanged" , false );
            }
        }
    }
	
	/**
	 * Hands rows that are neither exported nor deleted to UploadBinary, fewest Attempts first. It
	 * takes 100 rows per call, or 1 in lockstep mode. It returns false only when the query or
	 * cursor handling throws.
	 */
	public boolean UploadBinaries(String deviceID, int driverID){
		
		ConnectionManager localDB = null;
		Cursor c = null;
		boolean bOK = true;
		String query = "";
		
		try {
			localDB = new ConnectionManager();
			localDB.GetConnection();
					
			
			// COALESCE gives TransferID 0 to rows that never started a transfer, which
			// UploadBinary uses for its lookup.
			query = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 100;";
			
			// Para hacer lockstep se procesa de a una
			if( Registry.AWSRepository.useLockStep()){
				query = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, TypeID, Attempts, COALESCE(TransferID, 0) as TransferID FROM Binaries WHERE Exported = 0 AND IsDeleted = 0 ORDER BY Attempts LIMIT 1;";
			}
			
			c = localDB.sqliteDBInstance.rawQuery( query, null);			
			
			if ( c != null)
			{
				if ( c.getCount() > 0 ) {
					
					// Each settled binary decrements this counter, both here and in the listener
					// callbacks.
					this.BINARIES_PROCESSING = c.getCount();
					
					beBinary binary = null; 
					boolean uploaded = true;
					while( c.moveToNext() && uploaded  ) {
						
						binary = new beBinary();
						binary.GUID = c.getString( c.getColumnIndex("GUID"));
						binary.LocalPath = c.getString( c.getColumnIndex("LocalPath"));
						binary.TypeID = beBinary.enumBinaryType.fromInteger( c.getInt( c.getColumnIndex("TypeID")));
						binary.Attempts = c.getInt( c.getColumnIndex("Attempts"));
						binary.TransferID = c.getInt( c.getColumnIndex("TransferID"));
						// Extract File Extenssion
						try{
							binary.Extension = binary.LocalPath.substring( binary.LocalPath.lastIndexOf(".") + 1,binary.LocalPath.length());

						}catch(Exception ex){
							ex.printStackTrace();
						}

						uploaded = UploadBinary(binary);

					}

					// Rows after a failed UploadBinary are never started, so the counter is reset
					// here instead of being left above zero.
					if(! uploaded )
						this.BINARIES_PROCESSING = 0;
				}
			}
		} catch( Exception ex ) {
			bOK = false;
			this.BINARIES_PROCESSING = 0;
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "UploadBinaries" , true );
		}
		finally
		{
			if( c != null )
				c.close();
			if( localDB != null ) 
				localDB.CloseConnection();
		}
		return bOK;
	}
	
	/**
	 * Returns the number of binaries that are neither exported nor deleted. It returns -1 when the
	 * query yields no row or throws.
	 */
	public int BinariesPending(){
		int pending = -1;
		
		ConnectionManager localDB = null;
 
		try {
			localDB = new ConnectionManager();
			localDB.GetConnection();
					
			
			String query = "SELECT Count(1) Qtty FROM Binaries WHERE Exported = 0 AND IsDeleted = 0";
			
			Cursor c = null;
			c = localDB.sqliteDBInstance.rawQuery( query, null);
			
			if ( c != null && c.moveToNext() ){

				pending = c.getInt(c.getColumnIndex("Qtty"));
			}
			
			c.close();
			
		} catch( Exception ex ) {
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "BinariesPending" );
			ex.printStackTrace();
		}
		finally
		{
			localDB.CloseConnection();
		}
		return pending;
	}	
	
	public boolean DownloadBinaries(){
		
		Cursor c1 = null;
		ConnectionManager localDB = null;
		SQLiteDatabase sqliteDBInstance = null;
		
		boolean bOK = true;
		String query = "";
		
		try {
			boolean Run = true;
			
			localDB = new ConnectionManager();
			localDB.GetConnection();
			sqliteDBInstance = localDB.sqliteDBInstance;

			query = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, COALESCE(FileName, '') as FileName, TypeID, Attempts FROM Binaries WHERE ToDownload = 1 AND IsDeleted = 0 AND Attempts < 3 ORDER BY Attempts LIMIT 10;";			
			
			c1 = sqliteDBInstance.rawQuery( query, null);
			
        	while (c1 != null && c1.getCount() > 0 && Run){

				beBinary binary = null;
				while( c1.moveToNext() && Run ) {
				
					binary = new beBinary();
					binary.GUID = c1.getString( c1.getColumnIndex("GUID"));
					binary.LocalPath = c1.getString( c1.getColumnIndex("LocalPath"));
					binary.FileName = c1.getString( c1.getColumnIndex("FileName"));
					binary.TypeID = beBinary.enumBinaryType.fromInteger( c1.getInt( c1.getColumnIndex("TypeID")));
					binary.Attempts = c1.getInt( c1.getColumnIndex("Attempts"));
					
					// Run becomes false only when DownloadBinary caught an exception, which ends
					// both loops.
					Run = DownloadBinary(binary);
				}
				
                if(Run){
					query = "SELECT GUID, COALESCE(LocalPath,'') as LocalPath, COALESCE(FileName, '') as FileName, TypeID, Attempts FROM Binaries WHERE ToDownload = 1 AND IsDeleted = 0 AND Attempts < 3 ORDER BY Attempts LIMIT 10;";
					// The same query is run again, so rows that are still pending, including those
					// whose stored Attempts stayed below 3, are picked up in the next batch.
					c1 = sqliteDBInstance.rawQuery( query, null);
				}
				Registry.GetInstance().sendBroadcast(new Intent("tso.download.binaries"));
			}
			
		} catch( Exception ex ) {
			bOK = false;
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "DownloadBinaries" , true );
		}
		finally
		{
			if( c1 != null )
				c1.close();
			if( localDB != null ) 
				localDB.CloseConnection();
		}
		return bOK;
	}
		
	/**
	 * Builds the remote path from the resource_remote_path string by replacing "[ENTITY]" with
	 * "BINARY" and "[ENTITYID]" with the GUID, so "files/[ENTITY]/[ENTITYID]" becomes
	 * "files/BINARY/<GUID>". It returns true whether the download succeeded or only increased
	 * Attempts, and false only on an exception.
	 */
	private boolean DownloadBinary(beBinary b) {
		boolean result = false;
		try{
			String remotePath = Registry.GetInstance().getString( R.string.resource_remote_path);
			remotePath = remotePath.replace("[ENTITY]", "BINARY");
			remotePath = remotePath.replace("[ENTITYID]", b.GUID);
		
				try{
					daSync dsync = new daSync();
					MobileSync mbSync = new MobileSync();
					
					beSyncResult wsResult = mbSync.downloadFile( remotePath, b );

					if (wsResult.Result == beSyncResult.enumSyncResult.OK){
						                  		 
						// On success the row is updated through daSync and the result is logged to
						// SyncBinariesLog.
						dsync.UpdateBinaryDownloaded( b );
						Utilities.WriteLog( "DownloadBinary","Image - " + b.FileName +" - Downloaded", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog" );
					}
					else{
						// A failed download raises Attempts by one, so the row drops out of
						// DownloadBinaries' query once the stored count reaches 3.
						b.Attempts++;
						dsync.UpdateBinaryAttempts( b );
						Utilities.WriteLog( "DownloadBinary","Image - " + b.FileName +" - " + b.Attempts + " Attempts to downloaded", Utilities.enumLogType.CONNECTION_DATA, "SyncBinariesLog" );
					}
					result = true;
				} 
				catch(Exception ex_){
					ExceptionManager.Publish( ex_ , this.getClass().getSimpleName() , "DownloadBinary_1" , true );
				}		
		}
		catch(Exception ex){
			ExceptionManager.Publish( ex , this.getClass().getSimpleName() , "DownloadBinary" , true );
		}
		
		return result;
	}
}
