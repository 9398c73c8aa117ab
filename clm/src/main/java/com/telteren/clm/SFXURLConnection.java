/*
 * Sends one HTTPS GET request over a raw SSL socket and returns the response body as text. The
 * static factory must be set through setDefaultSSLSocketFactory before openConnection.
 * openConnection builds an instance holding the target address and an unconnected socket with host
 * checking and a read timeout. Callers then call connect and transmit. transmit writes the
 * request, skips the headers and collects the body.
 */
package com.telteren.clm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SFXURLConnection {

	private static SSLSocketFactory defaultSSLSocketFactory = null;

	private URL url;

	private SSLSocketFactory sslSocketFactory;

	private SSLSocket sslSocket;

	private InetSocketAddress socketAddress;

	public void setUrl( URL url ) {
		this.url = url;
		// URL.getPort() returns -1 when the URL names no port; the scheme's default port is used then.
		this.setSocketAddress( new InetSocketAddress( url
				.getHost(), ( url.getPort() == -1 ) ? url.getDefaultPort() : url.getPort() ) );
	}

	private void setSocketAddress( InetSocketAddress socketAddr ) {
		this.socketAddress = socketAddr;
	}

	public void setSSLSocket( SSLSocket sslSocket ) {
		this.sslSocket = sslSocket;
	}

	public static SFXURLConnection openConnection( URL url, int timeout ) throws Exception {
		SFXURLConnection conn = null;
		try {
			conn = new SFXURLConnection();
			conn.setUrl( url );
			SSLSocket sslSocket = ( SSLSocket ) defaultSSLSocketFactory.createSocket();
			SSLParameters sslParams = sslSocket.getSSLParameters();
			// Makes the handshake check that the server certificate matches the host, as HTTPS
			// clients do.
			sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
			sslSocket.setSSLParameters( sslParams );
			sslSocket.setSoTimeout( timeout );
			conn.setSSLSocket( sslSocket );
			return conn;
		}
		catch ( Exception e ) {
			try {
				conn.disconnect();
			}
			catch ( Exception e2 ) {
			}
			throw e;
		}
	}

	public void connect() throws IOException, SocketTimeoutException {
		// Reuses the read timeout set in openConnection as the connect timeout.
		this.connect( sslSocket.getSoTimeout() );
	}

	public void connect( int timeout ) throws IOException, SocketTimeoutException {
		sslSocket.connect( this.socketAddress, timeout );
	}

	public String transmit( String params ) throws IOException {
		PrintWriter out = null;
		BufferedReader in = null;
		String line;
		StringBuffer response = new StringBuffer();
		try {
			out = new PrintWriter( sslSocket.getOutputStream() );
			String output = url.getFile();
			output = output + "?" + params;
			// For a URL with path /api and params a=1 this sends GET /api?a=1 HTTP/1.0 followed by
			// an empty line. Under HTTP/1.0 the server closes the stream after replying, which
			// ends the read loop below.
			output = "GET " + output + " HTTP/1.0" + "\r\n\r\n";
			out.print( output );
			out.flush();
			in = new BufferedReader( new InputStreamReader( sslSocket.getInputStream() ) );
			// skip the response headers up to the blank line
			while ( ( line = in.readLine() ) != null && line.length() != 0 )
				response = new StringBuffer();

			// readLine drops line endings, so body lines are joined with no separator.
			while ( ( line = in.readLine() ) != null ) {
				response.append( line );
			}
		}
		finally {
			// Closing a socket stream also closes the socket, so each instance carries one
			// request.
			try {
				out.close();
			}
			catch ( Exception e ) {
			}
			try {
				in.close();
			}
			catch ( Exception e ) {
			}
		}
		return response.toString();
	}

	public void disconnect() throws IOException {
		this.sslSocket.close();
	}

	public static void setDefaultSSLSocketFactory( SSLSocketFactory socketFactory ) {
		defaultSSLSocketFactory = socketFactory;
	}
}
