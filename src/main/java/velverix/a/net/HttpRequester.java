package velverix.a.net;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.BufferOverflowException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

import common.log.AppLogger;
import velverix.context.utility.StreamUtils;

/**
 * Performs HTTP GET requests and file downloads.
 */

public class HttpRequester{
	private HttpPost post=null;
	private HttpGet get=null;
	/**
	 * Set only by streamRequest and getRequest. It stays 0 until a response arrives and otherwise
	 * keeps the last value across calls.
	 */
	private int statusCode=0;
	
	/**
	 * Both timeouts are in milliseconds: 60000 ms is 60 s.
	 */
	private int socketTimeout = 60000;
	
	private int connectTimeout = 60000;
	private static String TAG="HttpRequestHandler";

	private Context context=null;
	public static boolean debug=false;
	 public HttpRequester(Context context){
		this.context=context;	
	}
	 
	 /**
	  * Closes both streams after the copy, also when it fails; a failed open or write is thrown to
	  * the caller.
	  */
	 private void saveToFile(InputStream input, File file) throws IOException
	 {  
	     FileOutputStream  output = null;
	     try  
	     {   
	    	 output = new FileOutputStream(file);
	         StreamUtils.copyStream(input, output);
	     }
	     finally
	     {     
	         StreamUtils.closeQuietly(input);
	         StreamUtils.closeQuietly(output); 
	     }  
	 } 
	 
	 
	
	 /**
	  * With the host app's meta-data "com.velverix.analytics.server" set (for example
	  * http://127.0.0.1:8080), the request goes to that server in place of the scheme and host the
	  * URL names; without it the URL is kept as it is.
	  */
	 private String resolveUrl(String url) {
		 try {
			 String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					 PackageManager.GET_META_DATA).metaData.getString("com.velverix.analytics.server");
			 int hostStart = url.indexOf("://");
			 if (server != null && server.length() > 0 && hostStart > 0) {
				 int pathStart = url.indexOf('/', hostStart + 3);
				 String path = pathStart > 0 ? url.substring(pathStart) : "/";
				 return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + path;
			 }
		 } catch (Exception e) {
		 }
		 return url;
	 }

	 public static void setDebug(boolean debug){
			HttpRequester.debug=debug;
		}
		 
	 public int getStatusCode() {
			return statusCode;
		} 
	 
		 
		/**
		 * Returns the entity stream only for status 200, and null for any other status or on
		 * exception. The caller owns the returned stream and must close it.
		 */
		public InputStream streamRequest(String cmdUrl){
			cmdUrl = resolveUrl(cmdUrl);
			InputStream urlInputStream = null;
			try {
					HttpParams httpParams = new BasicHttpParams();
					httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
					HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
					HttpConnectionParams. setSoTimeout(httpParams, socketTimeout);
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
					 ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
					
					HttpClient httpclient = new DefaultHttpClient(manager,httpParams);
					
					HttpGet getmethod = new HttpGet(cmdUrl);					
					getmethod.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
					getmethod.getParams().setParameter("Accept", "*.*");
										
					HttpResponse response = httpclient.execute(getmethod);
					statusCode=response.getStatusLine().getStatusCode();
					
					if (statusCode == HttpStatus.SC_OK) {
						urlInputStream=response.getEntity().getContent();
					} else {
						manager.shutdown();
					}
					
				} 
			
			catch (Exception e) {
				// The stack trace is rendered to a string for the log. It stays null if that
				// rendering fails.
				String stacktrace = null;
				try {
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					stacktrace = writer.toString();
				} catch (Exception e2) {
				}
				 
				 AppLogger.log("Appice streamRequest exception : " + stacktrace);
			} 
			
			 AppLogger.log("Appice streamRequest : " + cmdUrl + " , StatusCode: " + statusCode);
	    	return urlInputStream;
		}
		
 
	    /**
	     * The URL is serverUrl and getData joined as is, so getData must be non-null and already
	     * encoded. The body is returned for any status code, with each line ending in the platform
	     * line separator, and "" is returned when the request fails.
	     */
	    public String getRequest(String serverUrl, String getData,boolean isFromC2D) {
			serverUrl = resolveUrl(serverUrl);

			String response = "";
			BufferedReader in = null;
			StringBuffer sb=new StringBuffer("");
			try {
				HttpParams httpParams = new BasicHttpParams();
				httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
				HttpConnectionParams. setSoTimeout(httpParams, socketTimeout);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// The https scheme is registered only for URLs starting with "https". Any other
				// scheme besides http fails in execute.
				if ( (serverUrl.startsWith("https"))) {
					schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
				}
				 ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
				if(getData.length()>0) {		
						
				}
				try {
					DefaultHttpClient httpclient = new DefaultHttpClient(manager,httpParams);
					
	 				get=new HttpGet(serverUrl+getData);										
					
					get.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
					HttpResponse httpResponse = httpclient.execute(get);
					
					statusCode=httpResponse.getStatusLine().getStatusCode();				
			            		 in = new BufferedReader(
										new InputStreamReader(httpResponse.getEntity().getContent()));
								
					    		 String line = "";
					    		 String NL = System.getProperty("line.separator");
								 while ((line = in.readLine()) != null) {
									 
									sb.append(line + NL);							
								}
								response = sb.toString();
								if(getData.length()>0) {
									
								}
								if(response.contains("\n")){
									response.replaceAll("\n", "");
								}
					
		        } catch (InternalError e) {
		        } catch (Exception e) {
		        } 
				
			} catch (InternalError e) {
				// Cleared so the log line below shows no query data after a failure.
				getData = "";
			} catch (Exception e) {
				getData = "";
			} 
	            finally {    
	                if ( in != null ) {  
	                   try { in.close(); }  catch ( IOException whatever ) {}  
	                }  
	            } 
	
			AppLogger.log("Appice getRequest : " + serverUrl + " , GetData : " + getData + " , StatusCode: " + statusCode + " , Res : " + response);
			return response;
		}

    /**
     * Returns true whenever execute completes, including non-200 responses where no file is
     * written. It returns false only on an exception, a failed write of the file included.
     */
    public boolean fileRequest(String cmdUrl, File localFile) {
    	cmdUrl = resolveUrl(cmdUrl);
    	boolean result = false;

		try {
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams. setSoTimeout(httpParams, socketTimeout);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
		 ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
		DefaultHttpClient httpclient = new DefaultHttpClient(manager,httpParams);
		HttpGet getmethod = new HttpGet(cmdUrl);
		getmethod.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpResponse response = httpclient.execute(getmethod);
		int responseCode=response.getStatusLine().getStatusCode();
		
		if (responseCode == HttpStatus.SC_OK) {
			saveToFile(response.getEntity().getContent(),localFile);
		}
		manager.shutdown();
		
		AppLogger.log("Appice fileRequest : " + cmdUrl + " , localFile : " + localFile.toString() + " , StatusCode: " + responseCode);

		
		result = true;
		} catch (Exception e) {
			 AppLogger.log("Appice fileRequest : " + cmdUrl + " , localFile : " + localFile.toString() + " , StatusCode: " + statusCode);
		}
		 return result;
	}


  /**
   * Uses a plain URLConnection instead of HttpClient. The body is always decoded as gzip, so a
   * response that is not gzip throws and the method returns false.
   */
  public boolean zipRequest(String location, File localFile) {
	location = resolveUrl(location);
	boolean res = false;
	InputStream is = null, in = null;
	OutputStream out = null;
	 try {
         URL url = new URL(location);
         URLConnection connection = url.openConnection();
         is = connection.getInputStream();
         String encoding = connection.getHeaderField("Content-Encoding");
         GZIPInputStream gin = new GZIPInputStream(is);
         InputSource insrc = new InputSource(gin);
         // InputSource only wraps the gzip stream, and getByteStream hands that same stream back.
         in = new BufferedInputStream(insrc.getByteStream());
         out = new FileOutputStream(localFile.getAbsoluteFile());
         // The copy buffer is 1024 * 1024 * 2 = 2,097,152 bytes (2 MiB).
         byte[] buffer = new byte[1024 * 1024 * 2];
         int len;
         long size=0;
         while((len = in.read(buffer)) != -1){
        	 size=size+len;
             out.write(buffer, 0, len);
         }
         out.flush();
         out.close();
         in.close();
         res = true;
     }catch (BufferOverflowException e) {
     }
	 catch (IOException e) {
     }
     catch (Exception e) {
     }
	 finally {
		 StreamUtils.closeQuietly(out);
		 StreamUtils.closeQuietly(in);
		 StreamUtils.closeQuietly(is);
	 }
	AppLogger.log("Appice zipRequest : " + location + " , localFile : " + localFile.toString() + " , StatusCode: " + statusCode);

     return res;
 }
}
