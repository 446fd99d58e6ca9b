/*
 * Sets up and runs an XML request gateway servlet. init reads the servlet parameters and checks
 * them, logs in to the user server to collect the collections the configured user may search, and
 * fills a static pool of request handlers. Each GET or POST goes through processRequest, which
 * reads the whole body, borrows a handler from the pool, and either runs the request or, if any
 * check in init failed, answers with the collected error messages. Handlers are shared through the
 * static requestHandlers list, which init creates, so init must run before any request is served.
 */
package com.talrabex.insight.xmlgateway.servlet;

import com.talrabex.insight.client.security.DefaultCallbackHandler;
import com.talrabex.insight.client.security.InsightUserManager;
import com.talrabex.insight.core.license.InsightLicenseManager;
import com.talrabex.insight.core.util.CoreConstants;
import com.talrabex.insight.core.util.CoreUtilities;
import com.talrabex.insight.core.util.CryptoHelper;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUser;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.InsightVersion;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.insight.server.security.InsightSecuritySettings;
import com.talrabex.insight.server.xml.InsightRequestHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InsightXMLGateway extends HttpServlet implements CoreConstants{

    /** The name of this servlet. */
    public static final String SERVLET_NAME = "InsightXMLGateway";

	/**
	 * Names of the servlet init parameters read in init; most are required, but the debug level,
	 * license path, standards cache, replacement text, proxy count and compatibility mode fall
	 * back to defaults when absent.
	 */
	public static final String INIT_PARAM_DEBUG_LEVEL = "DebugLevel";
    public static final String INIT_PARAM_USER_SERVER_ADDRESS = "UserServerAddress";
    public static final String INIT_PARAM_USERNAME = "username";
    public static final String INIT_PARAM_PASSWORD = "password";
    public static final String INIT_PARAM_NUM_REQUEST_HANDLERS = "RequestHandlerPoolSize";
    public static final String INIT_PARAM_PARSER_CLASS_NAME = "ParserClassName";
    public static final String INIT_PARAM_RESPONSE_SYSTEM_ID = "ResponseSystemID";
	public static final String INIT_PARAM_INVALID_XML_REPLACEMENT = "InvalidXMLReplacement";
	public static final String INIT_PARAM_MAX_CLIENT_PROXIES = "MaxClientProxies";
	public static final String INIT_PARAM_LICENSE_FILE_PATH = "LicenseFilePath";
	public static final String INIT_PARAM_STANDARDS_CACHE = "StandardsCache";
	public static final String INIT_PARAM_WIRELESS_COMPAT_MODE = "WirelessCompatibilityMode";

	public static final String DEFAULT_LICENSE_FILE_PATH = "../License-Files";
	/**
	 * The only two accepted StandardsCache values; with servlet-init, field standards are loaded
	 * once at the end of a successful init, while collection-lazy gets no extra step there.
	 */
	public static final String STANDARDS_CACHE_SERVLET_INIT_OPTION = "servlet-init";
	public static final String STANDARDS_CACHE_COLLECTION_LAZY_OPTION = "collection-lazy";

	/** Output debugging information. */
	public static void debugOut(String msg)
	{
		// Messages without an explicit level are logged at level 2.
		debugOut(msg, 2);
	}

	/** Output debugging information. */
	public static void debugOut(String msg, int debugLevel)
	{
		Debug.debugOut(SERVLET_NAME + ": " + msg, debugLevel);
	}

	/** Retrieve an InsightRequestHandler object from the pool.  If a handler is not immediately
	 * available then wait for one.
	 */
	protected static synchronized InsightRequestHandler getRequestHandler()
	{
		InsightRequestHandler handler = null;
		debugOut("Waiting for available request handler.", 3);

		// spin until we have a request handler available
		while (requestHandlers.size() == 0) {
			// The method holds the class lock while it polls every 10 ms, so other borrowers queue
			// on that lock; returns still get through because releaseRequestHandler does not take
			// it and the list itself is synchronized. An interrupt is swallowed and the wait goes
			// on.
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}

		// Make sure we get them in the proper order
		handler = (InsightRequestHandler) requestHandlers.remove(0);
		// The number logged is how many handlers are out, not a handler id: with a pool of 4 and 3
		// left after the removal it prints 1.
		debugOut("requestHandler " + (requestHandlerPoolSize - requestHandlers.size()) + " assigned to request.");
		return handler;
	}

	/** Return an InsightRequestHandler object to the pool that was being used. */
	protected static void releaseRequestHandler(InsightRequestHandler handler)
	{
		if (handler != null) {
			// Returned handlers go to the end of the list while borrowers take from the front, so
			// handlers are reused in turn; a null is ignored.
			requestHandlers.add(handler);
		}
	}

    /**
     * Set in init from RequestHandlerPoolSize and at least 1 afterwards; static, like the list, so
     * shared by every instance of this servlet.
     */
    protected static int requestHandlerPoolSize = 0;
    /**
     * Null until init builds it, so getRequestHandler needs init to have run first.
     */
    protected static List requestHandlers = null;

	private String userServerAddress = null;
    private String username = null;
    /**
     * Holds the configured text until init replaces it with the decrypted value.
     */
    private String password = null;
    /**
     * Zero means not given; only a positive value is passed on to the handler class.
     */
    private int maxClientProxies = 0;
    private String parserClassName = null;
    private String responseSystemID = null;
    private String invalidXMLReplacement = null;
	private String standardsCache = null;
	private String wirelessCompatMode = null;


    /**
     * Needed only during init, to test the user server and read its security settings; its
     * connection is closed before init ends.
     */
    private InsightUserClient userClient = null;

    /**
     * Cleared by any failed check in init; while false, processRequest answers every request with
     * the messages in errorList instead of running it.
     */
    private boolean goodConfig = true;
    private List errorList = new ArrayList();

	public static final Set STANDARDS_CACHE_OPTIONS = new HashSet();

	static {
		STANDARDS_CACHE_OPTIONS.add(STANDARDS_CACHE_SERVLET_INIT_OPTION);
		STANDARDS_CACHE_OPTIONS.add(STANDARDS_CACHE_COLLECTION_LAZY_OPTION);
	}

	/**
	 * Result of the license check in init; false also clears goodConfig.
	 */
	public boolean LICENSED_XML_GATEWAY = false;
	public String licenseFilePath = null;

	/** Perform any initialization required by the servlet. */
	public void init(ServletConfig config)
		throws ServletException
	{
		// Passing the config to the base class first keeps getServletConfig and related calls
		// working for the servlet's lifetime.
		super.init(config);

		// for debugging we want to output some info
		displayBanner();

		// ensure that we have a minimum java version
		if( CoreUtilities.detectJavaVersion() < 140 )
		{
			// A failed check does not stop init; all later checks still run, so every problem is
			// gathered into errorList.
			errorList.add("Java Version must be 1.4.0 or greater.");
			goodConfig = false;
		}
        
        userServerAddress = config.getInitParameter(INIT_PARAM_USER_SERVER_ADDRESS);
        username = config.getInitParameter(INIT_PARAM_USERNAME);
        password = config.getInitParameter(INIT_PARAM_PASSWORD);
        parserClassName = config.getInitParameter(INIT_PARAM_PARSER_CLASS_NAME);
        responseSystemID = config.getInitParameter(INIT_PARAM_RESPONSE_SYSTEM_ID);
        invalidXMLReplacement = config.getInitParameter(INIT_PARAM_INVALID_XML_REPLACEMENT);
		licenseFilePath = config.getInitParameter(INIT_PARAM_LICENSE_FILE_PATH);
		standardsCache = config.getInitParameter(INIT_PARAM_STANDARDS_CACHE);
		wirelessCompatMode = config.getInitParameter(INIT_PARAM_WIRELESS_COMPAT_MODE);

        // set our debug level
        try {
            // Integer.parseInt also throws NumberFormatException for a null value, so a missing
            // parameter takes the same fallback as a non-numeric one.
            Debug.setDebugLevel(Integer.parseInt(config.getInitParameter(INIT_PARAM_DEBUG_LEVEL)));
        } catch(NumberFormatException e) {
            System.out.println("Missing or non-numeric parameter \"" + INIT_PARAM_DEBUG_LEVEL + "\".");
            System.out.println("Defaulting to debug level LOW");
            Debug.setDebugLevel(1);
        }

		// the package remover output streams are used unless wireless compatibility mode is "1"
		InsightSmartClient.setUsingPackageRemoverOutputStream(wirelessCompatMode == null||wirelessCompatMode.equals("")||
				!wirelessCompatMode.equals("1"));
		// Both clients get the same test: the package remover streams stay on for null, empty or
		// any other value, and only the exact string 1 turns them off.
		InsightUserClient.setUsingPackageRemoverOutputStream(wirelessCompatMode == null||wirelessCompatMode.equals("")||
				!wirelessCompatMode.equals("1"));

		if (licenseFilePath == null||licenseFilePath.equals(""))
		{
			licenseFilePath = DEFAULT_LICENSE_FILE_PATH;
			debugOut("License File Path: " + licenseFilePath);
		}
		else
		{
			debugOut("License File Path: " + licenseFilePath);
		}

		// A missing value quietly becomes servlet-init, while an unknown one marks the config bad:
		// lazy fails, collection-lazy passes.
		if (standardsCache == null||standardsCache.equals(""))
		{
			standardsCache = STANDARDS_CACHE_SERVLET_INIT_OPTION;
		}
		else
		{
			debugOut("StandardsCache value: " + standardsCache);
			if(!STANDARDS_CACHE_OPTIONS.contains(standardsCache))
			{
				goodConfig = false;
				errorList.add("Illegal standardsCache value: " + standardsCache);
			}
		}

		InsightLicenseManager lm = new InsightLicenseManager(licenseFilePath);
		// The license check runs even after earlier failures; without a license the servlet still
		// starts but serves only error replies.
		LICENSED_XML_GATEWAY = lm.checkXMLGatewayLicense();

		if (LICENSED_XML_GATEWAY == false)
		{
			goodConfig = false;
			errorList.add("No valid license found, please contact Acme Software for a new license key.");
		}

		debugOut("Initializing " + SERVLET_NAME + ".", 1);

        // set our request handler pool size
        try {
            // A missing value makes parseInt throw and is then treated as 0 by the check below.
            requestHandlerPoolSize = Integer.parseInt(config.getInitParameter(INIT_PARAM_NUM_REQUEST_HANDLERS));
            debugOut("requestHandlerPoolSize: " + requestHandlerPoolSize, 1);
        } catch(NumberFormatException e) {
            requestHandlerPoolSize = 0;
        }
        if (requestHandlerPoolSize < 1) {
            goodConfig = false;
            errorList.add("Missing, non-numeric or non-positive parameter \"" + INIT_PARAM_NUM_REQUEST_HANDLERS + "\".");
            // one handler still answers each request with the config errors
            requestHandlerPoolSize = 1;
        }

		// read the maximum number of client proxies, if given
		String maxClientProxiesStr = config.getInitParameter(INIT_PARAM_MAX_CLIENT_PROXIES);
		try
		{
			// Unlike the pool size, a missing or non-positive value is not an error here; only
			// text that fails to parse marks the config bad.
			if(  (maxClientProxiesStr != null)  &&  !( maxClientProxiesStr.equals("") )  )
			{
				maxClientProxies = Integer.parseInt(maxClientProxiesStr);
				if( maxClientProxies > 0 )
				{
					debugOut("maxClientProxies: " + maxClientProxies, 1);
				}
				else {
					debugOut("maxClientProxies too low.  Defaulting to InsightRequestHandler default value.", 1);
				}
			}
			else {
				debugOut("maxClientProxies not specified.  Defaulting to InsightRequestHandler default value.", 1);
			}
		}
		catch(NumberFormatException e)
		{
			goodConfig = false;
			errorList.add("maxClientProxies invalid");
		}


        // validate username
        if (username != null && !username.equals("")) {
            debugOut("username: " + username, 1);
        } else {
            goodConfig = false;
            errorList.add("Missing parameter \"" + INIT_PARAM_USERNAME + "\".");
        }
        // validate password
        if (password != null && !password.equals("")) {
            //do password decrypting
            CryptoHelper helper = new CryptoHelper();
            // From here on the field holds the decrypted value, which the login callback below
            // uses.
            password =  helper.decrypt(password);
        } else {
            goodConfig = false;
            errorList.add("Missing parameter \"" + INIT_PARAM_PASSWORD + "\".");
        }
        // validate parserClassName
        if (parserClassName != null && !parserClassName.equals("")) {
            debugOut("parserClassName: " + parserClassName, 1);
            // do a quick check to see if it's a valid class
            try {
                // The loaded Class is not kept; this only proves the name resolves, and each
                // handler is given the name itself.
                Class.forName(parserClassName);
            } catch (ClassNotFoundException e) {
                goodConfig = false;
                errorList.add("Failed to get Class object for parser named \"" + parserClassName + "\".");
            }
        } else {
            goodConfig = false;
            errorList.add("Missing parameter \"" + INIT_PARAM_PARSER_CLASS_NAME + "\".");
        }
        // test the user server
        if (userServerAddress != null && !userServerAddress.equals("")) {
            debugOut("userServerAddress: " + userServerAddress, 1);
            // check user server connection
            userClient = new InsightUserClient(userServerAddress);
            // A failed connection still leaves userClient set, so security settings are requested
            // from it below.
            if (!userClient.isConnectionGood()) {
                goodConfig = false;
                errorList.add("Failed connection to user manager at address \"" + userServerAddress + "\".");
            }
        } else {
            goodConfig = false;
            errorList.add("Missing parameter \"" + INIT_PARAM_USER_SERVER_ADDRESS + "\".");
        }
        // do some basic validation on the responseSystemID
        if (responseSystemID != null && !responseSystemID.equals("")) {
            debugOut("responseSystemID: " + responseSystemID, 1);
        } else {
            goodConfig = false;
            errorList.add("Missing parameter \"" + INIT_PARAM_RESPONSE_SYSTEM_ID + "\".");
        }
		
		//Get InsightSecuritySettings from UserClient
		InsightSecuritySettings securitySettings = userClient == null ? null : userClient.getInsightSecuritySettings();
		//setup InsightUserManager
		InsightUserManager.configure(userServerAddress, securitySettings);
		// configure runs before getInstance is used here, with null settings when no user server
		// address was given.
		InsightUserManager insightUserManager = InsightUserManager.getInstance();
		InsightUser user = null;

        // get the collections that user has access to
		List collections = new ArrayList();
        try
		{
			// One callback carrying the username and decrypted password serves both the collection
			// query and the user lookup.
			DefaultCallbackHandler callbackHandler = new DefaultCallbackHandler(username, password);
            List userManagerCollections = Collections.unmodifiableList(insightUserManager.getCollections(callbackHandler));

			user = InsightUserManager.getInstance().getInsightUser(callbackHandler);

			for(Iterator iter = userManagerCollections.iterator(); iter.hasNext();) {
				TrinityCollectionInfo curCol = (TrinityCollectionInfo)iter.next();

				// A collection is kept when it is not personal and is of user-server type but not
				// of the personal-collection server type; such a server instead adds the logged-in
				// user's personal collections, and any other entry is dropped.
				if( (!curCol.isPersonalCollection()) &&
					(curCol.isUserServerCollectionType() && (!curCol.isUserServerPersonalCollectionServerType()) )
				)
				{
					collections.add(curCol);
				}
				else if(    ( user != null )  &&
							( curCol.isUserServerPersonalCollectionServerType() )
				)
				{
					InsightSmartClient insightSmartClient  = new InsightSmartClient(curCol);
					List personalCollections  = null;
					try {
						// A server whose connections are not good adds nothing rather than failing
						// init; the finally block closes its connections even if the fetch throws.
						personalCollections = insightSmartClient.areConnectionsGood() ?
							insightSmartClient.getPersonalCollections(user) : null;
					} finally {
						insightSmartClient.closeConnections();
					}
					
					if(personalCollections != null && personalCollections.size() > 0)
					{
						for(int i=0; personalCollections != null && i < personalCollections.size(); i++) {
							
							collections.add( personalCollections.get(i));
						}
					}
				}
				
			}
        } catch (Exception e) {
            // A failure marks the config bad, but collections gathered before it stay in the list
            // handed to the handlers.
            goodConfig = false;
            errorList.add("Exception getting collection list from login manager.  message is:\n" + e.getMessage());
        }
        // Closed whether or not the listing succeeded.
        if (userClient != null)
            userClient.closeConnection();
        // An empty list marks the config bad even when no exception occurred.
        if (collections.size() == 0) {
        	debugOut("Error in config.\n", 1);
        	 goodConfig = false;
        	errorList.add("No collections available for user");
        }
        // do some debugging if something went wrong
        if (!goodConfig) {
            debugOut("Error in config.\n", 1);
            for (Iterator e = errorList.iterator(); e.hasNext(); ) {
                debugOut((String)e.next(), 1);
            }
        }
 
        // create the pool of request handlers
        requestHandlers = Collections.synchronizedList(new ArrayList(requestHandlerPoolSize));
        // The pool is built even with a bad config, so requests can still be answered with the
        // error list; every handler gets the same collection list and settings.
        for (int i=0; i < requestHandlerPoolSize; i++) {
            try {
                InsightRequestHandler handler = new InsightRequestHandler(collections, parserClassName, responseSystemID, username, userServerAddress);
                // Only a null value is skipped, so an empty replacement string is still passed on.
                if (invalidXMLReplacement != null)
                    handler.setInvalidXMLReplacement(invalidXMLReplacement);
				requestHandlers.add(handler);
            } catch (SAXException e) {
                debugOut("Exception creating request handlers: " + e, 1);
                // A parser failure while building any handler makes the whole servlet unavailable
                // instead of serving error replies.
                throw new UnavailableException("Exception creating request handlers");
            }
        }
        
		
		// set whatever maximum client proxies the user specified (assuming it's valid)
		if( maxClientProxies > 0 )
		{
			// A static setting on the handler class, so one call covers the whole pool.
			InsightRequestHandler.setMaxClientProxies(maxClientProxies);
		}

		if(goodConfig)
		{
			// Field standards load here only with a good config and the servlet-init option; one
			// borrowed handler does the work and is returned even if loading throws.
			if (standardsCache.equals(STANDARDS_CACHE_SERVLET_INIT_OPTION))
			{
				InsightRequestHandler deftHandler = getRequestHandler();
				try
				{
					deftHandler.initializeFieldStandards();
				}
				finally
				{
					releaseRequestHandler(deftHandler);
				}
			}
		}
	}

	/** Perform any cleanup required by the servlet. */
	public void destroy()
	{
		// nothing to do
	}

	/** Display the software banner, version, and other info. */
	protected void displayBanner()
	{
		// software and version
		Debug.debugOutAlways(SERVLET_NAME + " - Build of " + InsightVersion.releaseName());

		// format VM banner info
		String javaVMVersion;
		javaVMVersion  = System.getProperty("java.vm.name"   , "Unknown");
		javaVMVersion += " (v" + System.getProperty("java.vm.version", "?") + ")";

		// format OS banner info
		String osVersion;
		osVersion  = System.getProperty("os.name"   , "Unknown");
		// Builds text of the form Name (v1.0; arch), with Unknown or ? for any property the VM
		// does not report.
		osVersion += " (v" + System.getProperty("os.version", "?");
		osVersion += "; " + System.getProperty("os.arch"   , "Unknown");
		osVersion += ")";

		// display formatted info
		Debug.debugOutAlways(javaVMVersion);
		Debug.debugOutAlways(osVersion);
	}

	/** Reads the request body and hands it to a pooled request handler.  If the
	 *  configuration was bad, the collected configuration errors are reported
	 *  through the handler instead.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		InsightRequestHandler requestHandler = null;
		try {
            // The whole body is read before a handler is borrowed, so a slow client does not hold
            // one; each line gets a newline, so a last line without one gains one.
            BufferedReader br = req.getReader();
            StringBuffer buff = new StringBuffer();
            String line = null;
            while ( (line = br.readLine()) != null) {
                buff.append(line).append('\n');
            }
			requestHandler = getRequestHandler();
			// The same text goes to the handler twice, as a parse source and as a raw string.
			InputSource inputSource = new InputSource(new StringReader(buff.toString()));
			// The content type and charset are set before getWriter is called, which the writer
			// needs in order to encode as UTF-8.
			resp.setContentType("text/xml; charset=UTF-8");
            if (!goodConfig) {
				String fullMsg = "";
				for (Iterator iter=errorList.iterator(); iter.hasNext(); ) {
					String msg = (String)iter.next();
					if (msg != null && msg.trim().length() != 0) {
						// Blank messages are skipped and each kept one ends with a semicolon, so
						// errors A and B give A;B;.
						fullMsg += msg + ";";
					}
				}
                requestHandler.processErrorRequest(inputSource, buff.toString(), resp.getWriter(), fullMsg);
            } else {
    			requestHandler.processRequest(inputSource, buff.toString(), resp.getWriter());
            }
		} catch (Exception e) {
			debugOut("Exception in processRequest: " + e, 1);
            e.printStackTrace();
            // Any failure, including one from the handler, is logged and rethrown as
            // ServletException; the finally block still returns the handler.
            throw new ServletException(e);
   		} finally {
			// requestHandler is still null if reading the body failed, so then nothing is returned
			// to the pool.
			if (requestHandler != null)
				releaseRequestHandler(requestHandler);
		}
	}

	/** Called with a GET http request.  GET and POST are treated the same. */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	/** Called with a POST http request.  GET and POST are treated the same. */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	/**
	 * Get a short description of this servlet.
	 * @return a short descriptive string
	 */
	public String getServletInfo() {
	    return SERVLET_NAME;
	}

	/** This is just a quick test method to allow command line display of the
	 *  software version.
	 */
	public static void main(String[] args)
	{
		// display version information if the user asked for it
		if( (args.length >= 1) )
		{
			for( int i = 0; i < args.length; i++ )
			{
				// Only a -version argument, in any letter case, prints the build banner; other
				// arguments are ignored and the loop stops at the first match.
				if( args[i].equalsIgnoreCase("-version") )
				{
					Debug.debugOutAlways(SERVLET_NAME + " - Build of " + InsightVersion.releaseName());
					return;
				}
			}
		}
	}
}
