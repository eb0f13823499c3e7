/*
 * Action handlers for the support page, shared through one lazily created instance. createLogFile
 * zips the logs under the server.dir system property into a LogsZip folder and stores the zip's
 * full path in the session attribute "logFileName". downloadLogsZipFile later reads that attribute
 * to stream the file, so createLogFile must run first in the same session. getFeedsData fetches a
 * forum topic list through getFeedsJSON and reshapes each topic into title, link, date and author
 * entries under "FEEDS".
 */
package com.calvodex.rmp.common;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportAction
{
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	public static SupportAction supportActionInstance = null;
	private static Logger logger = Logger.getLogger("ADSLogger");
	public static SupportAction getInstance() {
		if (supportActionInstance == null) {
			supportActionInstance = new SupportAction();
		}
		return supportActionInstance;
	}

	/**
	 * Loads the bundle for the request's locale into the session for the community UI, then
	 * returns the view name "support".
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
	    CommunityUtil.initCommunityResourceBundle(resourceBundle, request.getSession());
		return "support";
	}

	public String createLogFile(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		response.setContentType("application/json;charset=utf-8");
		
	    String homeDir = System.getProperty("server.dir");
	    String zipDir = homeDir + File.separator + "LogsZip";
	    // Returns only the zip's file name, or null on failure. The full path is joined with
	    // zipDir below.
	    String supportFile = CompressLogFiles.compress(homeDir, zipDir);
	    JSONObject responseJSON = new JSONObject();
		 
		RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
		if (supportFile != null) {

	      String zipFilePath = zipDir + File.separator + supportFile;
	      // This session attribute is the only link to downloadLogsZipFile, which streams whatever
	      // path is stored here.
	      request.getSession().setAttribute("logFileName", zipFilePath);
	      responseJSON.put("logFileName", zipFilePath);
	    }
	    else {
	      responseJSON.put("errorMsg", resBundle.getString("Unable to zip RMP's logs folder"));
	    }
	    response.getWriter().print(responseJSON.toString());

		// The JSON body has already been written, so null is returned instead of a view name.
		return null;
	}

	public String downloadLogsZipFile(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		BufferedInputStream inStream = null;
	    OutputStream outStream = null;
	    try {
	      HttpSession session = request.getSession();
	      RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
	      // With no zip created in this session, a file-not-found text is returned and no stream
	      // is opened.
	      if (session.getAttribute("logFileName") == null) {
	        CommonUtil.setResponseText(response, "ads.statuscode.displaytext.filenotfound");
	        return null;
	      }
	      String supportFile = (String)session.getAttribute("logFileName");

	      inStream = new BufferedInputStream(new FileInputStream(supportFile));
	      int length = 0;
	      byte[] buffer = new byte[4096];

	      response.setContentType("application/zip");
	      String headerKey = "Content-Disposition";
	      // Only the base name goes into Content-Disposition, so the client sees e.g. "logs.zip",
	      // not the server path.
	      String headerValue = "attachment; filename=\"" + new File(supportFile).getName() + "\"";
	      response.setHeader(headerKey, headerValue);
	      outStream = response.getOutputStream();

	      // Copies in 4096-byte chunks until read returns -1 at end of file.
	      while ((length = inStream.read(buffer)) > 0) {
	        outStream.write(buffer, 0, length);
	      }

	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.INFO, "Exception occurred while saving Log files locally.");
	        e.printStackTrace();
	        CommonUtil.setResponseText(response, "Problem while saving Log files locally");
	    }
	    finally
	    {
	    	// Only the file stream is closed here.
	    	if (inStream != null) {
	    		inStream.close();
	    	}
	    }
	    return null;
	}

	/**
	 * Reads the whole response body line by line and puts '\n' after each line. It returns null on
	 * any exception; the caller then fails to parse the null and ends in its own catch.
	 */
	private String getFeedsJSON(String urlString){
		HttpURLConnection con = null;
		int statusCode = 0;
	    try {
	    	URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/json");
			InputStream inputStream = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				response.append(line);
				response.append('\n');
			}
			statusCode = con.getResponseCode();
			
			return response.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally
		{
			con.disconnect();
		}
	}

	public void getFeedsData(HttpServletRequest request, HttpServletResponse response){
		JSONObject json = new JSONObject();
	    JSONArray feedsData = new JSONArray();
	    try{
			// The "req" parameter holds URL-encoded JSON with a "URL" key.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			String url = inputJSONObject.getString("URL");
			
			// Only the value "FORUM_POSTS_URL" selects the full topic list. Any other value
			// selects the announcement-filtered list.
			url = url.equals("FORUM_POSTS_URL") ? "https://discussions.example/api/json/gettopiclist?portalurl=vendorportal&forumurl=productforum" : "https://discussions.example/api/json/gettopiclist?portalurl=vendorportal&forumurl=productforum&topicfilter=announcement";
			
			String feedsJSON = getFeedsJSON(url);
		    JSONObject responseJSON = new JSONObject(feedsJSON);
		    JSONArray topics = responseJSON.getJSONArray("topiclist");
			for(int i=0; i < topics.length(); i++)
			{
				JSONObject feedInfo = new JSONObject();
				JSONObject topicInfo = topics.getJSONObject(i);
				// Links to the latest reply, e.g. permalink "abc" and recentresponseid 42 give
				// ".../topic/abc#42".
				String link = "https://community.example/portal/community/topic/" + topicInfo.getString("topicpermalink") +"#"+ topicInfo.getLong("recentresponseid");
				feedInfo.put("title", topicInfo.getString("topictitle"));
				feedInfo.put("link", link);
				// The created time is converted to UTC before it is formatted as a timestamp.
				feedInfo.put("publishedDate", DateUtil.getTimestampFromDate(DateUtil.convertToUTC(topicInfo.getLong("topiccreatedtime"))));
				feedInfo.put("author", topicInfo.getString("authorscreenname"));
				feedsData.put(feedInfo);
			}
			json.put("FEEDS", feedsData);
			response.getWriter().print(json);
		}catch(Exception e)
		{
			// On failure nothing is written to the response; the exception is only printed.
			e.printStackTrace();
		}	
	}
}
