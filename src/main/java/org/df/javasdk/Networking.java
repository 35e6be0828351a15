/*
 * Static HTTP helper built on HttpURLConnection. Every connect overload ends in the five-argument
 * connect. That method puts the parameters into a POST body or the query string, opens the
 * connection through getConnection and adds the caller's headers. It then hands the connection to
 * handleConnectionResult, which reads the status and body into an HttpClientResponse. The callback
 * overloads pass the connection and bytes to success or failure and return whatever that callback
 * returns; all calls block the calling thread while the response is read.
 */
package org.df.javasdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import java.util.Map;

public class Networking
{
    /**
     * Called only when the status is 200; its return value becomes the result of connect.
     */
    public interface SuccessCallback
    {
    	public Object success(HttpURLConnection connection,byte[] data);
    }
     
    /**
     * Called for a non-200 status or a caught error; data is null unless an error body was read.
     */
    public interface FailureCallback
    {
    	public Object failure(HttpURLConnection connection,byte[] data);
    }
    /**
     * Milliseconds, used by getConnection for both the connect and the read timeout.
     */
    public static final int timeout=10000;
    /**
     * Initial buffer capacity when the response has no positive Content-Length; the buffer still
     * grows as bytes arrive.
     */
    public static final int bufferSize=1024;
    public static Object connect(String method,String urlStirng,SuccessCallback success,FailureCallback failure)
    {
    	return connect(method,urlStirng,success,failure,null);
    }
    public static Object connect(String method,String urlStirng,SuccessCallback success,FailureCallback failure,Map<String, String> params)
    {
    	return connect(method,urlStirng,success,failure,params,null);
    }
    /**
     * The callback overloads default errorData to false, so failure gets no error body, while the
     * overloads that return a response default it to true.
     */
    public static Object connect(String method,String urlStirng,SuccessCallback success,FailureCallback failure,Map<String, String> params,Map<String, String> headers)
    {
    	return connect(method,urlStirng,success,failure,params,headers,false);
    }
    public static Object connect(String method,String urlStirng,SuccessCallback success,FailureCallback failure,Map<String, String> params,Map<String, String> headers,boolean errorData)
	{
		 HttpClientResponse response=connect(method,urlStirng,params,headers,errorData);
		// Returns null when the callback matching the outcome is null.
		if (response.isSuccess) {
			if (success!=null) {
				return success.success(response.connection, response.bytes);
			}
		}else {
			if (failure!=null) {
				return  failure.failure(response.connection, response.bytes);
			}
		}
		
		return null;
	}
    
    public static HttpClientResponse connect(String method,String urlStirng)
    {
    	return connect(method,urlStirng,null);
    }
    public static HttpClientResponse connect(String method,String urlStirng,Map<String, String> params)
    {
    	return connect(method,urlStirng,params,null);
    }
    public static HttpClientResponse connect(String method,String urlStirng,Map<String, String> params,Map<String, String> headers)
    {
    	return connect(method,urlStirng,params,headers,true);
    }

	public static HttpClientResponse connect(String method,String urlStirng,Map<String, String> params,Map<String, String> headers,boolean errorData)
	{
		// Only POST with a non-null map sends a body; other methods put the parameters into the
		// URL, and POST with a null map sends neither.
		boolean dopost=method.equalsIgnoreCase("POST") && (params!=null);
		OutputStream outputStream=null;
		HttpClientResponse response=null;
		String paramsString=getParamsString(params);
		
		if (!dopost && paramsString!=null) {
			if (urlStirng.indexOf("?")!=-1) {
				if (urlStirng.endsWith("&")) {
					urlStirng=urlStirng+paramsString;
				}else {
					urlStirng= urlStirng+"&"+paramsString;
				}
			}else {
				urlStirng=urlStirng+"?"+paramsString;
			}
		}
		// Null when the URL is malformed or the connection could not be set up.
		HttpURLConnection connection=(HttpURLConnection)getConnection(urlStirng);
		if (connection!=null) {
			try {
				connection.setRequestMethod(method.toUpperCase());
				// Set before the caller's headers, so a "User-Agent" entry in headers replaces it.
				connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				if (headers!=null) {
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				// Output has to be enabled before connect; a POST with an empty map still enables
				// it but writes no body, because paramsString is then null.
				if (dopost) {
					connection.setUseCaches(false);
					connection.setDoOutput(true);
				}
				connection.connect();
				if (dopost) {
					if (paramsString!=null) {
						outputStream=connection.getOutputStream();
						// getBytes uses the platform charset, which does not change the result
						// here because encode leaves only ASCII characters.
						outputStream.write(paramsString.getBytes());
						outputStream.flush();
						
					}
				}
				// Reading the status inside handleConnectionResult completes the request and reads
				// the reply.
				response=handleConnectionResult(connection,errorData);
				
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure in setup, connect or the body write yields an unsuccessful response
				// that keeps the connection and the error.
				response=new HttpClientResponse();
				response.connection=connection;
				response.isSuccess=false;
				response.error=e;
			}finally {
				if (outputStream!=null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			
		}else {
			// No connection could be made for the URL: a failed response without one.
			response=new HttpClientResponse();
		}
		// Never null: both failure branches build a response object.
		return response;
	}
	
	/**
	 * Returns null for a null or empty map. Entries are joined with "&" in map iteration order,
	 * keys and values URL-encoded as UTF-8 form data, so {q="a b&c"} gives "q=a+b%26c". A blank
	 * key writes the value alone, so {a=1, ""=x} gives "a=1&x". A null value appends "null".
	 */
	public static String getParamsString(Map<String, String> params)
	{
		if (params==null || params.size()==0) {
			return null;
		}
		StringBuilder paramsStringBuilder = new StringBuilder();
		int i = 0;
		for (Map.Entry<String, String> property : params.entrySet()) {
			String theKey=property.getKey();
			if (i != 0) {
				paramsStringBuilder.append("&");
			}
			// an empty key appends the value alone
			if(theKey.trim().length() == 0 || theKey.trim().isEmpty()){
			}else{
				paramsStringBuilder.append(encode(property.getKey())).append("=");
			}
			paramsStringBuilder.append(encode(String.valueOf(property.getValue())));
			i++;
		}
		return paramsStringBuilder.toString();
	}

	private static String encode(String s)
	{
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// every Java platform has UTF-8
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Returns null on any error; connect treats that as a failed request.
	 */
	public static URLConnection getConnection(String urlStirng)
	{
		URLConnection connection=null;
		try {
			URL url=new  URL(urlStirng);
			connection=url.openConnection();
			// For https, a fresh TLS context supplies the socket factory.
			if (url.getProtocol().equals("https")) {
				HttpsURLConnection httpsurLConnection=(HttpsURLConnection) connection;
				 SSLContext sc = SSLContext.getInstance("TLS");
		            // default trust managers verify the server certificate
		            sc.init(null, null, null);
		    SSLSocketFactory factory = sc.getSocketFactory();
		    httpsurLConnection.setSSLSocketFactory(factory);
			}
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		} catch (Throwable e) {
			e.printStackTrace();
			connection=null;
		}
		return connection;
	}
	/**
	 * Only status 200 counts as success, so other 2xx codes such as 204 go down the failure
	 * branch.
	 */
	private static HttpClientResponse handleConnectionResult(HttpURLConnection connection,boolean errorData)
	{
		HttpClientResponse response= new HttpClientResponse();
		response.connection=connection;
		InputStream inputStream=null;
		ByteArrayOutputStream outputStream=null;
		try {
			if (connection.getResponseCode()==200) {
				response.isSuccess=true;
				if (connection.getInputStream()!=null) 
				{
					inputStream=connection.getInputStream();
					// getContentLength is -1 when the length is unknown; it only sizes the buffer.
					int size=connection.getContentLength();
					if (size<=0) {
						size=bufferSize;
					}
				    outputStream=new ByteArrayOutputStream(size);
					// Reads one byte at a time until the end of the stream.
					for (int val=0; (val=inputStream.read())!=-1;) 
					{
						outputStream.write(val);
					}
					response.bytes=outputStream.toByteArray();
				}
		
			}else {
				response.isSuccess=false;
				// With errorData false the error body is left unread and bytes stays null.
				if (errorData) {
					if (connection.getErrorStream()!=null) 
					{
						inputStream=connection.getErrorStream();
						int size=connection.getContentLength();
						if (size<=0) {
							size=bufferSize;
						}
					    outputStream=new ByteArrayOutputStream(size);
						for (int val=0; (val=inputStream.read())!=-1;) 
						{
							outputStream.write(val);
						}
						response.bytes=outputStream.toByteArray();
					}
				}
			
			}
		} catch (Throwable e) {
			// Any exception marks the response as failed; bytes is assigned only after a complete
			// read, so a read that fails leaves it null.
			response.isSuccess=false;
			response.error=e;
		}finally {
			IOUtils.close(inputStream);
			IOUtils.close(outputStream);
		}
		return response;
	}  
}
