/*
 * Uploads files as multipart/form-data over HTTP or HTTPS and opens download connections,
 * following at most three redirects that stay on the same host and use https. post and recover
 * both go through uploadFile. uploadFile wraps the file bytes in a boundary-framed body, streams
 * it, checks the response status and returns the server-side address taken from the "URI-Name"
 * response header. Every connection passes through setupConnection, which turns off automatic
 * redirects and caching and, for HTTPS, installs one SSL socket factory that is created on first
 * use and then kept; that factory decides server trust with SKSJX509TrustManager. The constructor
 * sets the JVM-wide https.protocols property to TLSv1.2.
 */
package cft.isd.sksj.xml.signature;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileManagerClient {
	
	private static final Logger logger = LoggerFactory.getLogger(FileManagerClient.class);
	
	/**
	 * TLS version used for the https.protocols system property set in the constructor and for the
	 * SSLContext in getSSLSocketFactory.
	 */
	private static final String protocol = "TLSv1.2";
	/**
	 * Response header whose value uploadFile returns as the address of the uploaded file; if a
	 * response lacks it, the upload ends in an IOException.
	 */
	private static final String TARGET = "URI-Name";

	private KeyStore trustStore;
	private KeyStore keyStore;
	/**
	 * Starts empty; getKeyManagers calls toCharArray on it, so setting it to null makes that
	 * method throw NullPointerException.
	 */
	private String keyPassword = "";
	/**
	 * Built by initializeSSL on the first HTTPS connection and reused by every later HTTPS
	 * connection of this client.
	 */
	private SSLSocketFactory sslSocketFactory;
	
   
	public KeyStore getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	} 

	/**
	 * Replaces the trust store with a new in-memory one holding the single certificate read from
	 * certfile, stored under alias or under a default alias when alias is null; on any failure it
	 * logs the error and leaves trustStore null instead of throwing.
	 */
	public void setTrustStore(String certfile, String alias){
		try {
			alias = alias == null ? "JDCEClientTrustStore" : alias;
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) initialises an empty keystore; setCertificateEntry throws
			// KeyStoreException on a keystore that was never loaded.
			trustStore.load(null);
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certfile));
			trustStore.setCertificateEntry(alias, certificate);
			logger.trace("load cert DN=[{}] in trust store [{}]", ((X509Certificate)certificate).getSubjectDN(), alias);
		} catch (Throwable ex) {
			logger.error("Failed to load cert in trust store [{}]", ex.getMessage());
			trustStore = null;
		}

	}


	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	protected KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {
		logger.debug("init key manager with algorithm "+KeyManagerFactory.getDefaultAlgorithm());
		// The logged default algorithm may differ from SunX509, which is the one actually used
		// here with keyStore and keyPassword.
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance("SunX509");
		kmFact.init(keyStore, keyPassword.toCharArray());

		return kmFact.getKeyManagers();
	}

	protected TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {

		logger.debug("init trust manager with algorithm "+TrustManagerFactory.getDefaultAlgorithm());
		TrustManagerFactory tmFact = TrustManagerFactory.getInstance("SunX509");
		tmFact.init(trustStore);

		return tmFact.getTrustManagers();
	}

	/**
	 * Reads the whole file into memory and returns it as a byte stream; the buffer is sized by
	 * available() before readFully fills it.
	 */
	private static InputStream fullStream (String fname) throws IOException {
		FileInputStream fis = new FileInputStream(fname);
		DataInputStream dis = new DataInputStream(fis);
		byte[] bytes = new byte[dis.available()];
		dis.readFully(bytes);
		return new ByteArrayInputStream(bytes);
	}


	public FileManagerClient(){
		// https.protocols is a JVM-wide system property, so it applies beyond this instance.
		System.setProperty("https.protocols", protocol);
	}


	/**
	 * Each pass of the loop rebuilds and resends the whole request, because a redirected POST has
	 * to be sent again to the new location. checkResponseError runs before checkRedirect, so 500,
	 * 413 and 406 get their specific causes before checkRedirect turns any other non-200 code into
	 * a generic IOException. After three followed redirects, a fourth raises "Too many http
	 * redirects".
	 */
	private String uploadFile(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {
		
		String serverUrl = null;
		String operation = "uploadFile";
		
		// Null arguments are reported as an IOException naming the missing parameter, before any
		// connection is opened.
		if (fileToSend == null) {
			throw new IOException("FileManagerClient." + operation +  " - не указан параметр fileToSend");
		}
		if (uploadToUrl == null) {
			throw new IOException("FileManagerClient." + operation +  " - не указан параметр uploadToUrl");
		}
		if (originalFileName == null) {
			throw new IOException("FileManagerClient." + operation +  " - не указан параметр originalFileName");
		}

		URL uploadUrl = new URL(uploadToUrl);
		URLConnection con;
		final String delimiter = "--";
		final String crlf = "\r\n";
		
		int redirectCount = 0;
		while (true) { // follow redirects
			
			if(logger.isDebugEnabled()){
				long fileSize = fileToSend.length();
				long fileSizeMb = fileSize/(1024*1024);
				logger.debug(operation + ": " + uploadUrl.toString() + ", " + fileSize + "(" + fileSizeMb + "Mb)");
			}

			con = uploadUrl.openConnection();
			setupConnection(con, true);
			
			// Each attempt gets a new boundary derived from the current time in hexadecimal.
			String boundary = "----=FileManagerClient." + Long.toHexString(System.currentTimeMillis());
			// The part headers name the JVM file.encoding (windows-1251 if that property is
			// unset), but the header bytes are always encoded as windows-1251, so a non-ASCII
			// filename goes out in that charset.
			String encoding = System.getProperty("file.encoding", "windows-1251");
			byte[] pref = (
					delimiter + boundary + crlf +
					"Content-Disposition: form-data; name=\"attached-file\"; filename=\"" + originalFileName + "\"" + crlf +
					"Content-Encoding:" + encoding + crlf +
					"Content-Type: application/octet-stream; charset=" + encoding + crlf + 
					crlf
					).getBytes("windows-1251");
			
			// Closing delimiter: CRLF, "--", boundary, "--", CRLF, which ends the single part.
			byte [] suf = (crlf + delimiter + boundary + delimiter + crlf).getBytes();
			
			// Declared length is header bytes plus file size plus trailer bytes; for example 200 +
			// 1000 + 40 gives 1240, cast to int.
			int contentLength = (int) (pref.length + fileToSend.length() + suf.length);
			con.setRequestProperty("Content-Length", "" + contentLength);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			try( OutputStream os = con.getOutputStream() ) {
				try( InputStream is = new FileInputStream(fileToSend) ) {
					// The body is written in the same order its length was counted: pref, then the
					// file in 4096-byte chunks, then suf.
					os.write(pref);
					
			        int read;
			        byte[] bytes = new byte[4096];
			        
			        while ((read = is.read(bytes)) != -1) 
			        	os.write(bytes, 0, read);
					os.write(suf);
				}			
			}
			
			// Reading the response code here completes the request before its status is examined.
			checkResponseError(con);
			URL redirectUrl = checkRedirect(con);
			if (redirectUrl == null) break;
			if (redirectCount >= 3) throw new IOException("Too many http redirects");
			uploadUrl = redirectUrl;
			redirectCount++;
		}
		// After the loop, con is the last connection that was not redirected, which checkRedirect
		// only lets through on HTTP 200.
		serverUrl = con.getHeaderField(TARGET);
		logger.debug("post -> file=[{}], TRNMOD=[{}]", fileToSend.getName(), uploadToUrl);
		logger.debug("post -> URL=[{}]", serverUrl);
		if (serverUrl == null) {
			throw new IOException("FileManagerClient." + operation +  " " + fileToSend.getName() + " to " + uploadToUrl + " failed: No " + TARGET + " header in response");
		}
		return serverUrl;
	}

	/**
	 * Загрузка файла
	 * @param fileToSend
	 * @param uploadToUrl
	 */
	public void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException {
		// Same upload with isRecover=true added as a query parameter; the returned URI-Name value
		// is discarded.
		uploadFile(fileToSend, uploadToUrl+"?isRecover=true", originalUri);
	}

	/**
	 * Загрузка файла
	 * @param fileToSend
	 * @param uploadToUrl
	 */
	public String post(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {
		// Returns the URI-Name header value from the final response.
		return uploadFile(fileToSend, uploadToUrl, originalFileName);
	}
	


	/**
	 * Creates the socket factory only when none is cached, so every HTTPS connection of this
	 * client shares one SSLContext.
	 */
	public void initializeSSL(HttpsURLConnection con) throws Exception {
		if(sslSocketFactory==null){
			sslSocketFactory = getSSLSocketFactory();
		}
		con.setSSLSocketFactory(sslSocketFactory);
	}

	/**
	 * 
	 * @return SSLSSFactory
	 * @throws Exception
	 */
	protected SSLSocketFactory getSSLSocketFactory() throws Exception {
		// Server trust is decided by a new SKSJX509TrustManager; with kms null no client
		// certificate is offered, and the null SecureRandom leaves the provider default in place.
		TrustManager[] tms = new TrustManager[]{ new SKSJX509TrustManager() };
		logger.debug("getSSLSocketFactory TrustManager="+Arrays.asList(tms));

		KeyManager[] kms = null;

		SSLContext context = SSLContext.getInstance(protocol);
		context.init(kms, tms, null);

		return context.getSocketFactory();
	}

	/**
	 * Открыть соединение для скачивания сообщений
	 * @param url адрес
	 */
	public URLConnection openDownloadConnection(URL url) throws IOException {

		// Sets up the connection without output, connects and returns it once the response is 200,
		// ready for the caller to read. Redirects are validated and followed as in uploadFile, at
		// most three times; any other status makes checkRedirect throw.
		int redirectCount = 0;
		while (true) { // follow redirects
			
			logger.debug("+ openDownloadConnection [{}]", url.toString());

			URLConnection con = url.openConnection();

			setupConnection(con, false);
			con.connect();

			URL redirectUrl = checkRedirect(con);
			if (redirectUrl == null) {
				return con;
			} else {
				if (redirectCount >= 3) {
					throw new IOException("Too many http redirects");
				} else {
					// try to follow redirect
					url = redirectUrl;
					redirectCount++;
				}
			}
		}
	}
	
	
	/**
	 * Automatic redirects are turned off so that checkRedirect can validate every Location itself;
	 * doOutput is true only for uploads. SSL setup errors are rethrown as IOException, keeping
	 * only their message.
	 */
	private void setupConnection(URLConnection con, boolean isDoOutput) throws IOException {
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			http.setAllowUserInteraction(false);
			http.setDoOutput(isDoOutput);
			http.setUseCaches(false);
			http.setInstanceFollowRedirects(false);

			if (http instanceof HttpsURLConnection) { // SSL-connection
				try {
					initializeSSL((HttpsURLConnection)http);
				} catch (Exception e) {
					throw new IOException("Error open SSL-connection: "+e.getMessage());
				}
			}
		}
		logger.debug("open SSL-connection");
	}
	
	/**
	 * Returns the Location URL for 301 or 302, returns null for 200 and throws for any other
	 * status. A redirect is accepted only if it keeps the same host (compared case-insensitively)
	 * and uses https; for example, a move from host A to host B throws "Wrong redirect".
	 */
	private URL checkRedirect(URLConnection con) throws IOException {
		URL redirectUrl = null;

		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;

			int rc = http.getResponseCode();
			if (rc == HttpURLConnection.HTTP_MOVED_PERM || rc == HttpURLConnection.HTTP_MOVED_TEMP) { // handle redirect or cancel it
				// A 301 or 302 without a Location header makes new URL(null) throw
				// MalformedURLException, which is an IOException.
				redirectUrl = new URL(http.getHeaderField("Location"));
				URL connUrl = http.getURL();
				logger.trace("redirect from {} to {}", connUrl.toString(), redirectUrl.toString());

				if (!redirectUrl.getHost().equalsIgnoreCase(connUrl.getHost()) || !"https".equalsIgnoreCase(redirectUrl.getProtocol())) {
					throw new IOException("Wrong redirect from " + connUrl.toString()+ " to " + redirectUrl.toString());
				}

			} else if(rc != HttpURLConnection.HTTP_OK) {
				// Before throwing, the status, message and every response header are logged in one
				// error entry.
				StringBuilder responseDump = new StringBuilder();
				responseDump.append("Error open http connection to ").append(http.getURL().toString())
						.append(". Status: ").append(rc)
						.append(", message: ").append(http.getResponseMessage());
				for (String key : http.getHeaderFields().keySet()){
					responseDump.append('\n').append(key).append(": ").append(http.getHeaderField(key));
				}
				logger.error("response [{}]", responseDump.toString());

				throw new IOException("Error open http connection. response code: "+rc+", message: "+http.getResponseMessage());
			}
		}

		return redirectUrl;
	}

	/**
	 * Maps three statuses to an IOException with the message "TRNMOD" and a cause naming the case:
	 * 500 internal error, 413 entity too large, 406 not acceptable. Any other status passes
	 * through to checkRedirect.
	 */
	private void checkResponseError(URLConnection con) throws IOException{
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			int rc = http.getResponseCode();
			if(rc == HttpURLConnection.HTTP_INTERNAL_ERROR){
				throw new IOException("TRNMOD", new SKSJException.InternalTRNMODException());
			}else if(rc == HttpURLConnection.HTTP_ENTITY_TOO_LARGE){
				throw new IOException("TRNMOD", new SKSJException.RequestEntityTooLargeTRNMODException());
			}else if(rc == HttpURLConnection.HTTP_NOT_ACCEPTABLE){
				throw new IOException("TRNMOD", new SKSJException.NotAcceptedTRNMODException());
			}
		}
	}

}
