/*
 * Answers the restore and download JSON requests through one shared instance. Each handler builds
 * a JSONObject from the request parameter "req", sets a JSON content type, hands the values to
 * SPRestoreServer or SPRestoreUtil and prints the resulting JSON to the response writer. The
 * handlers keep no state between calls. Each catches any Exception and only logs it, so a handler
 * that throws before printing writes no body. startRestore parses "req" as it arrives, while every
 * other handler URL-decodes it as UTF-8 first.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.explorer.FieldValuesHandler;
import com.calvodex.rmp.util.GeneralUtil;

import java.net.URLDecoder;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPRestoreClient
{
	/**
	 * Declared volatile so that, under double-checked locking, a thread that sees a non-null
	 * reference also sees the fully built instance.
	 */
	private static volatile SPRestoreClient instance = null ;

	private SPRestoreClient()
	{

	}

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static SPRestoreClient getInstance()
	{
		if( instance == null )
		{
			synchronized( SPRestoreClient.class )
			{
				if( instance == null )
				{
					instance = new SPRestoreClient() ;
				}
			}
		}

		return instance ;
	}

	public void getActiveRestoreCount( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// The second argument is true here and false in getRestoreOperations, and
			// SPRestoreServer decides what it changes.
			JSONObject activeRestore = SPRestoreServer.getRestoreOperationsCount( params , true );
			resp.getWriter( ).print( activeRestore.toString( ) ) ;

		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getActiveRestoreCount : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void getRestoreOperations( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject retVal = new JSONObject() ;
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			retVal.put( "RESTORE_OPERATIONS" , SPRestoreServer.getRestoreOperations( params ) ) ;

			// isCountNeeded is optional here. When it is absent or false, the response holds only
			// RESTORE_OPERATIONS.
			if( params.has("isCountNeeded") && params.getBoolean("isCountNeeded") )
			{
				retVal.put( "OPERATIONS_COUNT" , SPRestoreServer.getRestoreOperationsCount( params, false ) ) ;
			}
			resp.getWriter( ).print( retVal.toString( ) ) ;

		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getRestoreOperations : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void startRestore( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			// Unlike the other handlers, this one parses the parameter without URL decoding, and
			// it sets the content type only after parsing succeeds.
			JSONObject params = new JSONObject( request.getParameter( "req" ) ) ;
			resp.setContentType( "application/json;charset=utf-8" );
			HttpSession session = request.getSession();
			// getSession creates a session if none exists. If the session has no LOGIN_NAME,
			// toString throws, the exception is caught and logged, and
			// SPRestoreServer.startRestore is never called.
			String initiator = session.getAttribute( "LOGIN_NAME" ).toString();
			resp.getWriter( ).print( SPRestoreServer.startRestore( params, initiator ).toString( ) ) ;
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe( "Exception in SPRestoreClient.startRestore : " + LogWriter.getStackTrace( e ) ) ;
		}
	}

	public void startDownload( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ),"utf-8" ) ) ;
			resp.setContentType( "application/json;charset=utf-8" );
			HttpSession session = request.getSession();
			// Follows the same initiator rule as startRestore: a missing LOGIN_NAME stops the
			// download before SPRestoreServer is called.
			String initiator = session.getAttribute( "LOGIN_NAME" ).toString();
			resp.getWriter( ).print( SPRestoreServer.startDownload( params, initiator ).toString( ) ) ;
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe( "Exception in SPRestoreClient.startRestore : " + LogWriter.getStackTrace( e ) ) ;
		}
	}

	public void getRestoreStepsWithFilter( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// The listed keys are passed to GeneralUtil.decodeJsonValues before any of them is
			// read.
			GeneralUtil.decodeJsonValues( params , Arrays.asList( "pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing", "restoreId" ) ) ;
			// restoreId stays null when the request omits it, and that null is passed on to
			// formRestoreStepsWithFilter.
			Long restoreId = null;

			if( params.has( "restoreId" ) )
			{
				 restoreId = params.getLong( "restoreId" );
			}

			JSONObject restoreSteps = SPRestoreUtil.formRestoreStepsWithFilter( params, restoreId ) ;
			JSONObject response = new JSONObject();
			// Renames the keys of the util result, turning restoresteps into steps and count into
			// STEPS_COUNT. If either key is missing, a JSONException is thrown and nothing is
			// printed.
			response.put( "steps", restoreSteps.getJSONArray( "restoresteps" ) ) ;
			response.put( "STEPS_COUNT", restoreSteps.getInt( "count" ) ) ;
			resp.getWriter().print( response.toString() ) ;
		}
		catch(Exception e)
		{
			LogWriter.sharepoint.severe( "Exception in SPRestoreClient.getRestoreStepsWithFilter : "+ LogWriter.getStackTrace(e)) ;
		}
	}

	public void getRestoreSteps( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// restoreId and isRunning are both required, because getLong and getBoolean throw
			// JSONException when a key is absent.
			Long restoreId = params.getLong( "restoreId" );
			boolean isRunning = params.getBoolean( "isRunning" ) ;
			JSONObject restoreSummary = SPRestoreUtil.formRestoreStepsSummary( restoreId );
			JSONObject restoreSteps = SPRestoreUtil.formRestoreStepsData( restoreId, isRunning, null ) ;
			JSONObject retVal = new JSONObject();
			// The summary and the step data come from two separate SPRestoreUtil calls and are
			// combined here under the keys summary and steps.
			retVal.put( "summary", restoreSummary );
			retVal.put( "steps", restoreSteps );
			resp.getWriter( ).print( retVal.toString() );
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getRestoreSteps : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void getWarnings( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// STEP_ID is required and selects the step whose warnings are returned under the
			// Warnings key.
			Long stepId = params.getLong("STEP_ID") ;
			JSONObject retVal = new JSONObject().put( "Warnings" , SPRestoreUtil.getWarnings( stepId ) ) ;
			resp.getWriter( ).print( retVal.toString( ) ) ;
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getWarnings : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void getLists( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// RESTORE_IDENTIFIER and WEB_ID are both required numeric keys, and a missing one
			// throws before SPRestoreServer is called.
			Long restoreIdentifier = params.getLong("RESTORE_IDENTIFIER") ;
			Long webId = params.getLong("WEB_ID") ;
			JSONObject retVal = SPRestoreServer.getLists( restoreIdentifier, webId );
			resp.getWriter( ).print( retVal.toString( ) ) ;
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getLists : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void getListItemFieldsRH( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			// The numeric BaseType from the request is mapped to the enum with fromInt before the
			// base fields are looked up.
			JSONObject retVal = new JSONObject().put( "Fields" , FieldValuesHandler.getBaseFieldsForRH( SPConstants.BaseType.fromInt( params.getInt( "BaseType" ) ) ) ) ;
			resp.getWriter( ).print( retVal.toString( ) ) ;
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getListItemFieldsRH : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}

	public void getListItemRH( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject(  URLDecoder.decode( request.getParameter( "req" ) , "utf-8" ) ) ;
			JSONObject retVal = SPRestoreServer.getListItemRH( params ) ;

			// Here isCountNeeded is mandatory. getBoolean throws when it is absent, so the items
			// already fetched are never printed.
			if( params.getBoolean( "isCountNeeded" ) )
			{
				retVal.put( "count" , SPRestoreServer.getListItemsCount( params ) ) ;
			}

			resp.getWriter( ).print( retVal.toString( ) ) ;
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getListItemRH : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}


	public void getDownloadStatus( HttpServletRequest request , HttpServletResponse resp )
	{
		try
		{
			resp.setContentType( "application/json;charset=utf-8" );
			JSONObject params = new JSONObject( URLDecoder.decode( request.getParameter( "req" ),"utf-8" ) ) ;
			JSONArray downOptn = SPRestoreUtil.getDownloadStatus( params ) ;
			JSONObject retVal = new JSONObject() ;
			retVal.put( "DownloadOperations" , downOptn ) ;

			// As in getListItemRH, a missing isCountNeeded throws after the status list has been
			// built, and nothing is printed.
			if( params.getBoolean( "isCountNeeded" ) )
			{
				retVal.put( "count" , SPRestoreUtil.getDownloadSitesCount( params ) ) ;
			}
			resp.getWriter( ).print( retVal.toString( ) ) ;
		}
		catch( Exception ex )
		{
			LogWriter.sharepoint.severe(	"Exception in SPRestoreClient.getDownloadStatus : " + LogWriter.getStackTrace( ex ) ) ;
		}
	}
}
