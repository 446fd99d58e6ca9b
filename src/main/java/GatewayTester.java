/*
 * Sends one fixed XML search request to a gateway servlet at a fixed local URL and copies the
 * reply into this servlet's response, line by line. doGet hands off to doPost, which opens an
 * HttpURLConnection, writes the request body, then streams each line of the reply to the response
 * writer. Any failure goes to reportProblem, which returns an error page. The request sent never
 * depends on what the incoming request contains.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet that posts a sample search request to the local InsightXMLGateway
 *  and copies the reply into the response. */
public class GatewayTester extends HttpServlet { 
  String gw;
  String ipaddr;
  int port;
  Socket socket;
  public void init() throws ServletException {
  }

  /** GET requests are handled the same way as POST requests. */
  
  public void doGet(HttpServletRequest request,
                      HttpServletResponse response) 
      throws ServletException, IOException {
          doPost(request, response);
    }

  public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
      throws ServletException, IOException {
    URL url = null;
    HttpURLConnection httpCon;
    try {
        url = new URL("http://localhost:8081/servlet/InsightXMLGateway");
        httpCon = (HttpURLConnection) url.openConnection();

        /*HttpURLConnection para POST*/
        httpCon.setDoOutput(true);
        httpCon.setDoInput(true);
        // setDoOutput must be on before getOutputStream is called, or the connection will not hand
        // out a stream for the body.
        httpCon.setRequestMethod("POST");
        
        OutputStream outputStream = httpCon.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter( outputStream );
        
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.write("<!DOCTYPE insightRequest SYSTEM \"http://www.vendor.example/support/dtd/insightXMLGateway/v4.1/insightrequest.dtd\">");
        writer.write("<insightRequest>");
        // Asks for ten records starting at the first, with no images and without full data
        // records, sorted by display date, matching criteria that begin with the given prefix in
        // the single collection id below.
        writer.write("<searchRequest maxImageSize=\"0\" recordCount=\"10\" firstRecordIndex=\"1\" includeFullDataRecord=\"false\" >");
        writer.write("<searchCollection cid=\"100::VRA::NA\"/>");
        writer.write("<sortField name=\"Display Date\"/>");
        writer.write("<returnResultIn mappingType=\"native\">");
        writer.write("</returnResultIn>");
        writer.write("<criteria condition=\"EQUALS\" booleanOperator=\"AND\">bach*</criteria>");
        writer.write("</searchRequest>");
        writer.write("</insightRequest>");
        // No newlines are written, so the document goes out as one line; closing the writer ends
        // the request body before the reply is read.
        writer.flush();
        writer.close();
         
        PrintWriter out = response.getWriter();
        httpCon.getInputStream();
        String line = null;
        // The reply is decoded as UTF-8, and println ends each copied line with the writer's own
        // line separator.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
        while (true) {
            line = reader.readLine();
            if (line == null) {
                // done reading stream
                break;
            }
            out.println(line);
        }
        reader.close();

    } catch (MalformedURLException ex) {
        // If the URL constructor itself throws, url has not been assigned yet and prints as null.
        System.out.println("url:"+url);
        ex.printStackTrace(System.out);
        reportProblem(response, ex.toString());
    } catch (Exception ex) {
        // Other failures take this path too, including a refused connection or an IOException from
        // getInputStream when the gateway answers with an error status.
        System.err.println(ex);
        ex.printStackTrace(System.out);
        reportProblem(response, ex.toString());
    }
  
  }
    
    private void reportProblem(HttpServletResponse response,
                            String message)
      throws IOException {
        // Every failure is reported as 404 whatever its cause, with the exception text wrapped in
        // an H2 heading as the message.
        response.sendError(HttpServletResponse.SC_NOT_FOUND, // 404
            "<H2>" + message + "</H2>");
        
    }
}
