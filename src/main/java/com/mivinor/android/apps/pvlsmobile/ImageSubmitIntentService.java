/*
 * Uploads the photos attached to stored events, one image per request, starting from each event's
 * stored upload position. onHandleIntent checks connectivity unless the caller has already done
 * so, and reschedules itself through an alarm when offline. uploadImage reads events from
 * DataSQLiteHelper and walks each event's comma-separated image names from image_upload_status up
 * to image_count. It hashes each file with getMD5 and posts it as a multipart body. The first
 * image of an event (position 0) goes through a GET pre-check and the save endpoint, while later
 * images go to the add-images endpoint. Each success advances the stored position and deletes the
 * local file; at the end the alarm is rescheduled and a broadcast carries the outcome to
 * ImageSubmitReceiver.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageSubmitIntentService extends IntentService {
	
	public static final String REQUEST_STRING = "myRequest";
	
  /**
   * Extra key for the response string in the result broadcast; ImageSubmitReceiver reads it back
   * with the same constant.
   */
  public static final String RESPONSE_STRING = "myResponse";
  
   
  /**
   * Extra key for the human-readable outcome that ImageSubmitReceiver shows in a toast.
   */
  public static final String RESPONSE_MESSAGE = "myResponseMessage";
  
  public ImageSubmitIntentService() {
	    super("ImageSubmitIntentService");
	  }
  
 
  
  @Override
  protected void onHandleIntent(Intent intent) {
	
	  // A caller that has already confirmed connectivity sets this extra to skip both checks; it
	  // defaults to false, so both checks run.
	  Boolean internet_checked = intent.getBooleanExtra("internet_checked", false);
	  if (!internet_checked) { 
		  
		  GeneralFunctions gf = new GeneralFunctions(getApplicationContext());
		  if (!gf.isNetworkAvailable()) {
			  // With no network, nothing is uploaded; the same alarm that ends a normal run is set
			  // so the service tries again later.
			  GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 2);
	  	      return;
		  } else {
		  
			  Boolean rc = null;	
			  try {
				  // get() blocks until the AsyncTask's background check finishes, which is
				  // acceptable because onHandleIntent runs on the IntentService worker thread; an
				  // interrupted or failed task leaves rc null.
				  rc = new checkInternetConnected(getApplicationContext()).execute().get();
			  } catch (Exception e) {
				  GeneralFunctions.appendLog(getApplicationContext(), "Internet connection exception: " + e.getMessage());
			  }
	  		
			  // a failed check counts as not connected
			  if (rc == null || !rc) {
			  	 GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 2);
		  	     return;
	  	      }
		  }
	  	}
	  	
	    // The Boolean result is ignored; the outcome reaches the app through the stored upload
	    // status and the broadcast.
	    uploadImage();
  }

	  /**
	   * Returns false on its one return path; the real results are the per-event status writes,
	   * the deleted files and the broadcast sent before returning.
	   */
	  private Boolean uploadImage(){
	    String responseString = "";
	    String responseMessage = "";
	    DataSQLiteHelper db = new DataSQLiteHelper(getApplicationContext());
	    HttpClient httpClient = new DefaultHttpClient();
	    try {
	    	// Retries a failed request up to 3 times; false stops a request that was already fully
	    	// sent from being retried.
	    	DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, false);
		  	((AbstractHttpClient) httpClient).setHttpRequestRetryHandler(retryHandler);
		  	HttpParams httpParams = httpClient.getParams();	
		  	// Connect and socket-read timeouts are both 15000 ms for the multipart POSTs.
		  	HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		  	HttpConnectionParams.setSoTimeout(httpParams, 15000);
		  	String url = new String();
		  	String sUDID = "";		  	
		  	sUDID = GeneralFunctions.getId(getApplicationContext());
	    	ArrayList<HashMap<String, String>> data = db.getEventsToSubmit(2);
	    	Log.v("scount", String.valueOf(data.size()));
	    	
	    	// An explicit iterator lets dit.remove() drop each row once its images have been
	    	// handled; the list is local, so this only shortens this loop.
	    	for (Iterator<HashMap<String, String>> dit = data.iterator(); dit.hasNext();) {
	    		HashMap<String, String> row = dit.next();
	    		
	    	    Log.v("ok123", "image couint: " + row.get("image_count").toString());
	    	    Log.v("ok123", "image couint: " + row.get("image_upload_status").toString());
	    	    String currentEventID = row.get("id").toString();
				String in = row.get("image_upload_status").toString();
				// An empty status means nothing has been uploaded yet; mapping it to "0" keeps
				// parseInt from throwing. A non-numeric value would throw and end the whole run in
				// the outer catch.
				if (in.isEmpty()) { in = "0"; }
				int imageStat = Integer.parseInt(in);
				
				int imageCount = 0;
				
				// If image_count is not a number, imageCount stays 0 and the inner loop does not
				// run for this event.
				try {
					if (row.get("image_count").toString() != null) {
						imageCount = Integer.parseInt(row.get("image_count").toString()); 
					}
				} catch (NumberFormatException ex) {
								 
				}
				String cjobID = "";
				String cServerID = "";
				List<String> il;
				cjobID = row.get("jid").toString();
				cServerID = row.get("server_id").toString();
				// Image i of the event is the i-th comma-separated name. With "a.jpg,b.jpg,c.jpg",
				// status 1 and count 3, the loop handles b.jpg and then c.jpg.
				il = Arrays.asList(row.get("imgname").toString().split(","));
	    	    Log.v("ok123", "count" +  String.valueOf(il.size()));
	    	    // ilCount is the position reported to the database and used to choose the
	    	    // endpoint. It starts at the stored status and rises by one for each image that is
	    	    // handled.
	    	    int ilCount = imageStat;
	    	    for (int i = imageStat; i < imageCount; i++) {
	    			
	    			String sImgFileName = il.get(i);
	    			Log.v("ok123", sImgFileName);
	    			String sImgUID = row.get("imguid").toString(); //Shared imgage uid
	    			// The event time goes into a query string, so it is URL-encoded here with the
	    			// platform default charset.
	    			String sSDT = URLEncoder.encode(row.get("event_dt").toString());
	    			Log.v("ok123", "222");
	    			// utcDT is never assigned a value, so requests send "utc=" with nothing after
	    			// it.
	    			String utcDT = ""; 
	 
	    			Log.v("ok123", "333");
	    			
	    			
	    	    	Log.v("ok123", "912");
	    	    	
	    	    	// A name or image uid that is empty or "0" means the image is skipped without
	    	    	// a request; ilCount and the stored status are left unchanged.
	    	    	if (!sImgFileName.isEmpty() && !sImgUID.isEmpty() && (!sImgFileName.contentEquals("0") && (!sImgUID.contentEquals("0"))))  {
				    	    			
	    	    		
	    	    		// Images are expected in the pvlsdata folder on external storage.
	    	    		File imgFile = new  File(Environment.getExternalStorageDirectory().toString() + "/pvlsdata/" + sImgFileName);
	    	    		
	    	    		Boolean fileExists = imgFile.exists();

	    	    			if (fileExists) {
	    	    					    	    			
	    	    			} else {  //killed bad image entry if file doesn't exist
	    	    					    	    				    	    			
	    	    				// A missing file is marked as done so later runs do not retry it,
	    	    				// and ilCount is advanced to keep later positions aligned. For
	    	    				// example, with ilCount 2 the stored status becomes 3.
	    	    				db.setUploadStatus(ilCount + 1, "image", currentEventID); //skip item if file has been killed	    	    			
	    	    		        ilCount = ilCount + 1;
	    	    		        continue;
	    	    			    	    	        				
	    	    			}
	    	    			
							// getMD5 returns a hex digest or a string starting with "error: ". On
							// error, break abandons the rest of this event's images, but the loop
							// still moves on to the next event.
							String md5String = getMD5(imgFile);
							if (md5String.contains("error")) {
								Log.v("ok123", "hash error" + md5String);
								break;
							}
							Log.v("ok123", "hash: " + md5String);
							final long fileSize = imgFile.length();
						
							Log.v("ok123", "we are here: " + String.valueOf(ilCount));
							
							// Only the first image of an event is pre-checked. The GET adds grs=1,
							// server_id and loc; a reply of exactly "002" lets the upload go
							// ahead.
							if (ilCount == 0) {
								url = "https://upload.example:4443/ts/droid_backend_save_image.php";
							    String query = new StringBuilder().append("file_size=").append(fileSize).append("&")
							    .append("md5=").append(md5String).append("&").append("udid=").append(sUDID).append("&")
							    .append("imguid=").append(sImgUID).append("&").append("sdt=").append(sSDT).append("&")
							    .append("grs=").append("1").toString();
							    query = new StringBuilder().append(query).append("&server_id=").append(cServerID).append("&loc=").append(cjobID).toString();
							    URLConnection connection = new URL(url + "?" + query).openConnection();
							    // The same 15000 ms limits as the uploads, so a stalled server ends the run
							    connection.setConnectTimeout(15000);
							    connection.setReadTimeout(15000);
							    connection.setRequestProperty("Accept-Charset", "UTF-8");
							    InputStream uploadCheckResponse = connection.getInputStream();
	
							    // readLine strips line breaks, so a multi-line body is joined
							    // before the exact code comparison.
							    BufferedReader r = new BufferedReader(new InputStreamReader(uploadCheckResponse));
							    StringBuilder sUploadCheckResponse = new StringBuilder(); 
							    for (String line = r.readLine(); line != null; line = r.readLine()) {
							          sUploadCheckResponse.append(line); 
							    }
							    r.close();

							    Log.v("imagexy", query);
							    Log.v("imagexy-r", sUploadCheckResponse.toString());
							     
							    if (!sUploadCheckResponse.toString().contentEquals("002")) {
							    
							    	if (sUploadCheckResponse.toString().contentEquals("003")) {
							    		// On "003" the first image counts as done: status is set
							    		// to 1, the file is deleted and the event's other images
							    		// wait for a later run.
							    		db.setUploadStatus(1, "image", currentEventID);
	    	    		        		imgFile.delete();
							    		break;
							    	} else {
							    		// Any reply other than "002" or "003" resets the event to
							    		// position 0 and stops its images for this run.
							    		db.setUploadStatus(0, "image", currentEventID);
							    		break;
							    	}
							    }

							}
							Log.v("Round", "round");
							HttpPost request;
							// Images after the first are posted to the add-images endpoint with
							// job_id and filename. The first image is posted to the save endpoint
							// with grs=0.
							if (ilCount > 0) {
								Log.v("Round", "round 2");
								request = new HttpPost("https://upload.example:4443/ts/droid_backend_add_images.php" +
			    	    				"?file_size=" +
										String.valueOf(fileSize) + "&"+
										"md5=" +
			    	    				md5String + "&" +
			    	    				"udid=" + 
			    	    				sUDID + "&" +
			    	    				"imguid=" +
			    	    				sImgUID + "&" + 
			    	    				"sdt=" + 
			    	    				sSDT + "&" +
			    	    				"grs=" +
			    	    				"0" + "&" + 
			    	    				"utc=" +
			    	    				utcDT + "&" + 
			    	    				"job_id=" + cjobID + "&" +
			    	    				"filename=" + imgFile.getName());
								Log.v("Add photos upload", "1   " +
			    	    				"https://upload.example:4443/ts/droid_backend_add_images.php" +
			    	    				"?file_size=" +
										String.valueOf(fileSize) + "&"+
										"md5=" +
			    	    				md5String + "&" +
			    	    				"udid=" + 
			    	    				sUDID + "&" +
			    	    				"imguid=" +
			    	    				sImgUID + "&" + 
			    	    				"sdt=" + 
			    	    				sSDT + "&" +
			    	    				"grs=" +
			    	    				"0" + "&" + 
			    	    				"utc=" +
			    	    				utcDT + "&" + 
			    	    				"job_id=" + cjobID + "&" +
			    	    				"filename=" + imgFile.getName());
							} else {
								Log.v("Round", "round 1");
			    	    		request = new HttpPost("https://upload.example:4443/ts/droid_backend_save_image.php?file_size="
										+ fileSize + "&" + "md5=" + md5String + "&"
										+ "udid=" + sUDID + "&" + "imguid="
										+ sImgUID + "&" + "sdt=" + sSDT + "&"
										+ "grs=" + "0" + "&" + "utc=" + utcDT);
			    	    		Log.v("image", "https://upload.example:4443/ts/droid_backend_save_image.php?file_size=" +
			    	    		fileSize + "&" +
			    	    		"md5="+
			    	    		md5String + "&" +
			    	    		"imguid=" +
			    	    		sImgUID + "&" +
			    	    		"sdt="+
			    	    		sSDT + "&" +
			    	    		"grs=1");		    	    		
			    	    	}
	    	    	
								
	    	    			// The file is sent as image/jpeg in a single part named file_stuff.
	    	    			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);	    	    			
	    	    			
	    	    			FileBody picBody = new FileBody(imgFile, "image/jpeg");	    	    	
	    	    	    	
	    	    			entity.addPart("file_stuff", picBody);
	    	    	   	    	    		
	    	    			request.setEntity(entity);
	    	    		    	    		
	    	    			Log.v("image", "executebefore");
	    	    			HttpResponse response = httpClient.execute(request);
	    	    			Log.v("image", "executeafter");
	    	  	  		    			
	    	    			StatusLine statusLine = response.getStatusLine();
	    	    			int statusCode = statusLine.getStatusCode();
	    	    			Log.v("image::", "statscode:" + String.valueOf(statusCode));
	    	    			// A non-200 status closes the body and throws an IOException. The
	    	    			// outer catch then ends the whole run and records the reason phrase.
	    	    			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	    	    				ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	    				response.getEntity().writeTo(out);
	    	    				out.close();
	    	    				responseString = "";
	    	    				responseMessage = "";
	    	    				responseMessage = out.toString();
	    	    				Log.w("Image Submit Response:", responseMessage + " Length: " + String.valueOf(responseMessage.length()));
	    	    				// On "good", the stored position becomes ilCount + 1 and the local
	    	    				// copy is deleted. For example, at ilCount 0 the status becomes 1,
	    	    				// and the next image goes to the add-images endpoint.
	    	    				if (responseMessage.contentEquals("good")) { //change value: add 1 to imagestat 
	    	    				
	    	    					db.setUploadStatus(ilCount + 1, "image", currentEventID);
	    	    					imgFile.delete();
	    	    				} else {  //do error handler here
	    	    					// On "010" nothing is stored, but ilCount still advances, so
	    	    					// the loop moves on to the next image.
	    	    					if (responseMessage.contentEquals("010")) {
	    	    						
	    	    					} else {
	    	    						// For other replies, a later image stops the event and
	    	    						// leaves the stored position as it was; a first image
	    	    						// resets the status to 0 and then stops.
	    	    						if (ilCount != 0) {
	    	    							Log.v("ok123", "log here");
		    	    						break;
	    	    						} else {

	    	    							Log.v("ok123", "log here2");
		    	    						db.setUploadStatus(0, "image", currentEventID);
		    	    						break;
	    	    						}
	    	    					}
	    	    				}
	    	    				Log.v("ok123", "done X");
	    	    				ilCount = ilCount + 1;
	    	    				}
	    	    			else{
	    	    				//Closes the connection.
	    	    					Log.w("Image Service - HTTP1:", statusLine.getReasonPhrase());
	    	    					response.getEntity().getContent().close();
	    	    					throw new IOException(statusLine.getReasonPhrase() + "SC_NOT_OK");
	    	    			}
		        
	    	    	} //don't upload if there is no image
	    	    
	    		} //file upload for loop    	    	
		    	
	    	    // The row is removed whether its images finished or the loop broke early.
	    	    dit.remove();
		    	
	    	} //main for loop

	    	
	    	db.close();
	    	Log.v("x12345", "image alarm");
	    	
		} catch (IllegalStateException illegalStateException) {
	    	
	    	// Each catch puts the error text in responseMessage, which the finally block logs and
	    	// the broadcast then carries.
	    	responseMessage =  "FileUpload IllegalStateException: " + illegalStateException.getMessage();
	    	Log.e("FileUpload", "FileUpload IllegalStateException: " + illegalStateException.getMessage());
	    	
	    } catch (ClientProtocolException protocolException) {
	    	
	    	responseMessage =  "FileUpload ProtocolException " + protocolException.getMessage();
	    	Log.e("FileUpload", "FileUpload ProtocolException " + protocolException.getMessage());
	    	
	    } catch (IOException ioException) {
	    	
	    	responseMessage =  "FileUpload IOException: " + ioException.getMessage();
	    	Log.e("FileUpload", "FileUpload IOException: " + ioException.getMessage());
	    	
	    } catch (Exception exception) {
	    	
	    	responseMessage =  "FileUpload Exception: " + exception.getMessage();
	    	Log.e("FileUpload Exception: ", "FileUpload Exception: " + exception.getMessage());
	    	
	    } finally{
	    	db.close();
	    	// Shutting down the connection manager releases the connections held by this client.
	    	httpClient.getConnectionManager().shutdown();
	    	// After a normal run, responseMessage holds the last server reply, so that reply is
	    	// logged as well.
	    	if (!TextUtils.isEmpty(responseMessage)) {
	    		GeneralFunctions.appendLog(getApplicationContext(), responseMessage);
	    	}
	    }

	    db.close();
	    // Any run that reaches this point sets the next alarm, whether it succeeded or ended in a
	    // caught exception.
	    GeneralFunctions.scheduleAlarm(getApplicationContext(), 15, 2);

	    System.gc();
		// The action must equal ImageSubmitReceiver.PROCESS_RESPONSE for that receiver to match
		// this broadcast.
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ImageSubmitReceiver.PROCESS_RESPONSE);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(RESPONSE_STRING, responseString);
	    broadcastIntent.putExtra(RESPONSE_MESSAGE, responseMessage);
	    sendBroadcast(broadcastIntent);
	    
	    return false;
	  }
	  
	  /**
	   * Streams the file in 1024-byte chunks and returns 32 lowercase hex digits. Any exception is
	   * returned as "error: " plus its message instead of being thrown, which callers detect with
	   * a substring test.
	   */
	  public static String getMD5(File mfile) {
		  String md5String;
	      try {
		      MessageDigest md = MessageDigest.getInstance("MD5");
		      //calculating checksum
		      FileInputStream fis = new FileInputStream(mfile);
		      byte[] dataBytes = new byte[1024];
		      
		      int nread = 0;
		      try {
		        while ((nread = fis.read(dataBytes)) != -1) {
		          md.update(dataBytes, 0, nread);
		        }
		      } finally {
		        fis.close();
		      }
		      
		      byte[] mdbytes = md.digest();
		      //convert the byte to hex format
		      StringBuffer sb = new StringBuffer("");
		      for (int i = 0;i<mdbytes.length; i++) {
		    	  // Adding 0x100 and dropping the first character forces two digits per byte. For
		    	  // example, 0x0a becomes "10a" and then "0a", and -1 masks to 255, giving "1ff"
		    	  // and then "ff".
		    	  sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		      }
	      
			 md5String = sb.toString();
			 
	      } catch (Exception ex) {
	    	  md5String = "error: " + ex.getMessage();
	      }
	     return md5String;

	  }
}
