package com.talrabex.insight.xmlgateway.servlet.support;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * <p>This is a help servlet to test the insight xml gateway.  It will submit an xml 
 * request to the insight xml gateway and use an xslt stylesheet
 * to transform the resulting xml page.</p>
 */
	
public class GatewayTester extends HttpServlet
{
 
	/**
	 * These fields are static, so all instances and requests share them. doPost replaces pw on
	 * each request and may replace xml and xsl, so requests are served one at a time.
	 */
	static public String xml = null;
	static public String xsl = null;
	static public String xmlfile = null;
	static public String xslfile = null;
	static public String XMLFILE = "xmlFile";
	static public String XSLFILE = "xslFile";
	static public String GWURL = "gatewayURL";
	static public String DBLEVEL = "debugLevel";
	static public String DOXSL = "performXSL";
	static public String url = null;
	static public PrintWriter pw = null;
	/**
	 * The shown code only ever changes this from 1 to 0.
	 */
	static public int PERFORMXSL = 1;  // possible values 1(default),0

	//  debug levels of output statements
	static public int INFO = 0;
	static public int NORMAL = 1;
	static public int ERROR = 2;
	static public int debug_level = NORMAL;	

	/**
	 * Writes out a string at NORMAL level, and prints the string to System.out 
	 * for command line running (-> this could be replaced with log4j, etc)
	 * @param str - string to output
	 */                                                   
	public void debugOut( String str ) {
		debugOut(str,NORMAL);
	}

	/**
	 * Writes out an exception at ERROR level, and prints it to System.err 
	 * for command line running (-> this could be replaced with log4j, etc)
	 * @param e - exception to output
	 */                                                   
	public void debugOut( Exception e ) {
		// If the message is null, it is written as the text "null".
		debugOut(e.toString(),ERROR);
		debugOut(e.getMessage(),ERROR);
	}

	/**
	 * Writes out a string, and prints the string to System.out 
	 * (System.err for errors) for command line running
	 * (-> this could be replaced with log4j, etc)
	 * @param str - string to output
	 * @param level of debugging
	 */                                                   
	public void debugOut( String str, int level) {

		// ERROR messages are always written, whatever debug_level is. Other levels are written
		// only when debug_level is at least the level. For example, debug_level 0 writes INFO and
		// ERROR but not NORMAL, and debug_level -1 writes only ERROR.
		if( debug_level >= level || level == ERROR) {

			if ( level == ERROR ) {
				System.err.println(str);
				if ( pw != null ) {
					pw.write("<font color=red><pre>"+str+"</pre></font>");
				}
			} else {
				System.out.println(str);
				if (pw != null ) {
					pw.write("<pre>"+str+"</pre>");
				}
			}

		}
	}

	String gw;
	String ipaddr;
	int port;
	Socket socket;

	/**
	 * Set up the default request and stylesheet and load up the init parameters
	 */
	public void init(ServletConfig config) throws ServletException {
		xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			  "<!DOCTYPE insightRequest SYSTEM \"http:"+
			  "//www.dtd-host.example/support/dtd/insightXMLGateway/v4.1/"+
			  "insightrequest.dtd\">" +
              "<insightRequest>" +
              "<collectionRequest>" +
              "<listCollections/>" +
              "</collectionRequest>" +
              "</insightRequest>";
		xsl = 	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<xsl:stylesheet version=\"1.0\" " +
				"   xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" " +
				"   xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">" +
				"<xsl:output method=\"html\" indent=\"yes\"/>" +
				"<xsl:template match=\"/\">" +
				"<table border=\"1\" cellpadding=\"5\">" +
				"<tr><td>" +
				"<xsl:text>" +
				"response status:" +
				"</xsl:text>" +
				"<xsl:value-of select=\"insightResponse/status\"/>" +
				"<xsl:text> </xsl:text>" +
				"<xsl:value-of select=\"insightResponse/status/@code\"/>" +
				"<br/>" +
				"<xsl:text>" +
				"request status:" +
				"</xsl:text>" +
				"<xsl:value-of select=\""+
				"insightResponse/collectionResponse/status\"/>" +
				"<xsl:text> </xsl:text>" +
				"<xsl:value-of select=\""+
				"insightResponse/collectionResponse/status/@code\"/>" +
				"<br/>" +
				"<xsl:apply-templates select=" +   
			         "\"insightResponse/collectionResponse/"+
			         "collectionInformation\"/>" +
				"</td></tr>" +
				"</table>" +
				"</xsl:template>" +
				"<xsl:template match=\"collectionInformation\">" +
				"<xsl:value-of select=\"collectionName\"/>" +
				"<xsl:text>" +
				" - status: " +
				"</xsl:text>" +
				"<xsl:value-of select=\"status\"/>" +
				"<xsl:value-of select=\"status/@code\"/>" +
				"<br/>" +
				"</xsl:template>" +
				"</xsl:stylesheet>";
		
		// After trimming, a value must have at least two characters. A one-character file name is
		// ignored and the built-in request is used.
		if (config.getInitParameter(XMLFILE)  != null &&
		    config.getInitParameter(XMLFILE).trim().length() > 1) {
			xmlfile = config.getInitParameter(XMLFILE);
		} 
		
		try {
			// If the value is not a number, the error is logged and debug_level stays NORMAL.
			// Before the first request pw is null, so messages from init go only to the console.
			if (config.getInitParameter(DBLEVEL)  != null &&
			    config.getInitParameter(DBLEVEL).trim().length() != 0) {
				debug_level = 
					Integer.parseInt(config.getInitParameter(DBLEVEL));
			} 
		} catch ( Exception e ) {
			System.err.println( e );
			debugOut( e );
		}


		if (config.getInitParameter(XSLFILE)  != null &&
		    config.getInitParameter(XSLFILE).trim().length() > 1) {
			xslfile = config.getInitParameter(XSLFILE);
		} 
		
		if (config.getInitParameter(GWURL)  != null &&
		    config.getInitParameter(GWURL).trim().length() > 1) {
			url = config.getInitParameter(GWURL);
			debugOut("XML Gateway URL: " + url,INFO);
		} 

		try {
			// Only the integer 0 turns the transform off. Any other number leaves it on, and a
			// non-numeric value is logged.
			if (config.getInitParameter(DOXSL)  != null &&
			    config.getInitParameter(DOXSL).trim().length() != 0) {
				
				if (Integer.parseInt(
					config.getInitParameter(DOXSL)) == 0 ) {
					PERFORMXSL = 0;
					debugOut("Perform XSL set to: "+PERFORMXSL,INFO);
				}
			} 
		} catch ( Exception e ) {
			System.err.println( e );
			debugOut( e );
		}

	}

	/**
	 * Handles GET requests the same way as POST requests
	 */
	public void doGet(HttpServletRequest request,
			    HttpServletResponse response)
		throws ServletException, IOException
	{
		doPost(request, response);
	}

    /**                                                                             
     * read all lines of a reader into a StringBuffer, and close the reader
     * @param  rd       Reader to read from
     * @return StringBuffer containing the read text
     */                                                                             
    public StringBuffer readString(Reader rd ) {
			// Each line is followed by "\n", so "a" and "b" on two lines become "a\nb\n". On an
			// IOException, whatever was read so far is returned. The result is never null.
			StringBuffer sb = new StringBuffer();
			try {                                                                   
				BufferedReader in = new BufferedReader(rd);                       
				String input = "";                                                  
				
				while( (input = in.readLine()) != null )                            
					sb.append(input).append('\n');
				in.close();
			} catch( IOException ioe ) {   
				System.err.println( ioe );
				debugOut( ioe );
			}                                                                       
			return sb;                                                              
    }

	/**
	 * Post the "test" xml to the insight XML Gateway and write the
	 * response, transformed by the xsl stylesheet or escaped, as html
     */
	public synchronized void doPost(HttpServletRequest request,
			        HttpServletResponse response)
		throws ServletException, IOException
	{
		// output is html
		response.setContentType("text/html; charset=UTF-8");
		pw = response.getWriter(); 

		StringBuffer buffer = null;

		// The file is read again on every request, so changes take effect without a restart. If
		// the read fails, the previous xml is kept (the default or the last file read).
		if (xmlfile != null) {
			try {
 				xml = readString( new FileReader( xmlfile ) ).toString();
			} catch ( IOException e ) {
				System.err.println( e );
				debugOut( e );
			}
		}

		debugOut("Connecting to gateway...",INFO);
        try 
		{ 
			HttpURLConnection urlConn;

			urlConn = (HttpURLConnection)(new URL(url)).openConnection();
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setRequestMethod("POST");
     
			// Send POST output
			OutputStream out = urlConn.getOutputStream();
			OutputStreamWriter wr = new OutputStreamWriter( out, "UTF-8" );
			debugOut("sending xml...",INFO);
			wr.write(xml);
			wr.flush();
			wr.close();

			// Get response data
			debugOut("waiting for response...",INFO);
			// buffer stays null unless a response was read. Any exception before the next line
			// leaves it null, and then neither the transform nor the escaped display runs.
			urlConn.getInputStream();
			buffer  = new StringBuffer();

			BufferedReader reader = 
				new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));

			String line;   

			while ((line = reader.readLine()) != null) {
					buffer.append(line);
			}                      
			reader.close();
        } catch ( MalformedURLException e ) {
            System.out.println( "url:" + url );
			debugOut( e );
		} catch ( Exception e ) {
			System.err.println( e );
			debugOut( e );
		}

		// The match ignores case. The raw body goes out first, and the transformed or escaped
		// result is still written after it.
		if ( buffer != null && buffer.toString().toLowerCase().indexOf("http status") != -1 ) {
			// http 404|500 errors
			pw.write(buffer.toString());	
		} 

		StringWriter result = new StringWriter();
		BufferedWriter resultwriter = new BufferedWriter(result);

		if( buffer != null && PERFORMXSL == 1 ) {

			if (xslfile != null) {
				try {
					// Like the request file, the stylesheet is read again on every request. If the
					// read fails, the previous xsl is kept.
					xsl = readString( new FileReader( xslfile ) ).toString();
				} catch ( IOException e ) {
					System.err.println( e );
					debugOut( e );
				}
			}

			// set up our transformers                                  
			debugOut("reading xslt...",INFO);                               

			try {
                TransformerFactory tFactory = TransformerFactory.newInstance();

				debugOut( "Transformer Factory is a :" +
                                                tFactory.getClass().getName(),INFO );

                Transformer tFormer =
                                tFactory.newTransformer(
                                                        new StreamSource(
                                                                new StringReader(
                                                                        xsl)));

				debugOut( "Transformer is a :" +
						tFormer.getClass().getName(),INFO );

				debugOut("beginging xslt transform...",INFO);                   
				tFormer.transform(
					new StreamSource( new StringReader( buffer.toString() ) ),
				   	new StreamResult( resultwriter ) );                       
				debugOut("completed xslt...",INFO);                   
				debugOut("status code 0 == available",INFO);                   
			} catch ( TransformerConfigurationException e ) {
				System.out.println( e );
				debugOut( e );
			} catch ( TransformerException e ) {
				System.out.println( e );
				debugOut( e );
			}                      

		} else if ( buffer != null ) {
			// display xml little to be done here
			String lt = "<";
			String gt = ">";
			// "&" is replaced first, then "<" before ">". The ">" replacement also adds a line break
			// after each tag, so "<a>x</a>" becomes "&lt;a&gt;\r\nx&lt;/a&gt;\r\n".
			String ltPat = Pattern.compile(lt).matcher(buffer.toString().replace("&", "&amp;")).
				replaceAll("&lt;");
			String gtPat = Pattern.compile(gt).matcher(ltPat).
				replaceAll("&gt;\r\n");
			result.write(gtPat);		
		}

		pw.write(result.toString());	
	}   

	/**
	 * Called when an error occurs and a friendly message should be sent to 
     * the user's browser.
	 *
	 * @param servletResponse HttpServletResponse by which a response will be
     * sent to the user's web browser.
	 *
	 * @param message String describing the error that was encountered.
	 *
	 * @throws IOException if an error occurs while communicating with the client
	 */
	private void reportProblem(HttpServletResponse servletResponse, String message) throws IOException
	{
		// Every reported problem is sent as 404, with the message wrapped in an H2 heading.
		servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "<H2>" + message + "</H2>");
	}

}
