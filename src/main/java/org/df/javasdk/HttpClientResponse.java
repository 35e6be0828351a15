/*
 * Holds the result of one Networking request: the connection, the body bytes, any caught error and
 * whether the status was 200. toString prints the URL, the flag, the response code and the error
 * on separate lines.
 */
package org.df.javasdk;

import java.net.HttpURLConnection;

public class HttpClientResponse 
{
	public HttpURLConnection connection;
	public byte[] bytes;
	public Throwable error;
	public boolean isSuccess;
	@Override
	public String toString() {
		StringBuilder build=new StringBuilder();
		build.append("url:"+this.connection.getURL().toString());
		build.append("\n");
		build.append("success:"+this.isSuccess);
		build.append("\n");
		try {
			build.append("responseCode:"+this.connection.getResponseCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		build.append("\n");
		build.append("error:"+this.error);
		build.append("\n");
		return build.toString();
	}
	
	
}
