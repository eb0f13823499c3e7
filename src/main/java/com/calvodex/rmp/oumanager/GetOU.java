/*
 * Serves organizational-unit tree nodes as JSON arrays for a tree widget, where each node carries
 * text, id, state, li_attr and children. doGet reads a JSON "req" parameter, picks the login id
 * and auth object from the session according to the integration mode, and calls getOU. getOU loads
 * every RMPOUInfo row of the domain into one DataObject. It then builds the root node when the
 * guid is "-1"; otherwise it returns the children of the given guid. getOUChildren filters rows by
 * parent guid, deleted flag, system containers and delegation, and turns each row into a node
 * through getchildData. For backup settings calls, getchildData can recurse back into
 * getOUChildren, reusing the same DataObject.
 */
package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.ClientUtil;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;
import com.calvodex.rmp.util.Reflector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOU extends HttpServlet{

	

	/**
	 * GET and POST share this path. The req parameter must hold a JSON object with guid and
	 * domainId. retriveDeleted defaults to true, and the other two flags default to false. Any
	 * exception, including a missing req or guid, is logged and answered with status 500 and no
	 * body from this method.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try{
			resp.setContentType("application/json;charset=utf-8");
			JSONObject request = new JSONObject(req.getParameter("req"));
			HttpSession session = req.getSession();
			// The standalone session keys are read first. An ADMP or ADAP integration replaces
			// them with its own session attributes; otherwise the auth object stays null.
			Long sessionLoginId = (Long) session.getAttribute("LOGIN_ID");
			Object admpAuthObj = null;
			if(GeneralUtil.isRMPIntegratedToADMP()){
				sessionLoginId = (Long) session.getAttribute("SESSION_LOGIN_ID");
				admpAuthObj = session.getAttribute("ADMP_AUTH_OBJECT");
			}
			else if(GeneralUtil.isRMPIntegratedToADAP()){
				sessionLoginId = (Long) session.getAttribute("ADAP_SESSION_LOGIN_ID");
				admpAuthObj = session.getAttribute("ADAP_AUTH_OBJ");
			}
			String ouGuid =(String) request.get("guid");

			long domainId = request.getInt("domainId");
			//To get deleted objects also in the result set
			Boolean retriveDeleted = true;

			boolean isBackupSettingsCall = false;
			boolean isExcldSystmOu=false;
			if(request.has("retriveDeleted")){
				retriveDeleted = request.getBoolean("retriveDeleted");
			}
			if(request.has("isBackupSettingsCall")){
				isBackupSettingsCall = request.getBoolean("isBackupSettingsCall");
			}
			if(request.has("isExcldSystmOu")){
				isExcldSystmOu = request.getBoolean("isExcldSystmOu");
			}
			// When isInitial is present, no tree is returned. The body is {} once the domain's
			// initial OU sync status reports completed; otherwise nothing is written and the body
			// is empty.
			if(request.has("isInitial")){
				if(RMPCommonUtil.getCommonOperationsStatus(domainId, RMPCommonFlags.InitialOUSync.value)==RMPCommonFlags.OperationCompleted.value)
				{
					resp.getWriter().print("{}");
				}
			}else{
				JSONArray retval = getOU(ouGuid,domainId,retriveDeleted,isBackupSettingsCall,isExcldSystmOu,sessionLoginId,admpAuthObj);
				
				resp.getWriter().print(retval.toString());
			}

		}
		catch (Exception ex) 
		{
			Logger.getLogger("BackupSettings").log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);

	}

	/**
	 * Same as the full overload, with a null auth object.
	 */
	public static JSONArray getOU(String ouGuid,long domainId,Boolean retriveDeleted,boolean isBackupSettingsCall,boolean isExcldSystmOu,Long loginId){
		return getOU(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, isExcldSystmOu, loginId, null);
	}
	/**
	 * Returns a one-element array holding the domain root when ouGuid is "-1", otherwise the child
	 * nodes of ouGuid. If an exception occurs, it is logged and whatever retVal holds by then is
	 * returned, which is empty if the failure came before the root was added.
	 */
	public static JSONArray getOU(String ouGuid,long domainId,Boolean retriveDeleted,boolean isBackupSettingsCall,boolean isExcldSystmOu,Long loginId,Object admpAuthObj){

		JSONObject retval = new JSONObject();
		DataObject dataObject = null ;
		org.json.JSONArray retVal = new JSONArray();
		try{
			JSONObject root = new JSONObject();

			SelectQuery sel = new SelectQueryImpl(Table.getTable("RMPOUInfo"));

			sel.addSelectColumn(Column.getColumn("RMPOUInfo","*"));
			sel.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo","CANONICAL_NAME"), true));
			Criteria crit = new Criteria(Column.getColumn("RMPOUInfo","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			sel.setCriteria(crit);

			// Every OU row of the domain is loaded once. Later row lookups in getOUChildren and
			// isOpen filter this DataObject in memory instead of querying again.
			dataObject= CommonUtil.getPersistence().get(sel);	
			// The root row is the first row whose parent guid equals BackupUtil.emptyGuid. If no
			// row matches, next() throws, and the method ends in the catch with an empty array.
			Criteria rootCriteria = new Criteria(Column.getColumn("RMPOUInfo","PARENT_GUID"),BackupUtil.emptyGuid.toString(),QueryConstants.EQUAL);
			crit = crit.and(rootCriteria);
			if(!retriveDeleted){
				crit = crit.and(new Criteria(Column.getColumn("RMPOUInfo","IS_DELETED"),false,QueryConstants.EQUAL));
			}
			sel.setCriteria(crit);
			Iterator iter = dataObject.getRows("RMPOUInfo", crit);
			Row row = (Row) iter.next();
			String domainName=RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME");
			// Guid "-1" requests the root node. Its text is the HTML-escaped domain name and its
			// title is the raw name. The node starts opened, and its checked state mirrors
			// TO_BACKUP.
			if(ouGuid.compareTo("-1")==0)
			{
				String rootGuid = row.get("OBJECT_GUID").toString();

				String rootDN = row.get("DISTINGUISHED_NAME").toString();
				root.put("text",ClientUtil.htmlEscape(domainName));	
				JSONObject attr = new JSONObject();
				attr.put("title", domainName);
				attr.put("dn", rootDN);
				root.put("id", rootGuid);
				Integer type = Integer.parseInt(row.get("SELECTION_TYPE").toString());
				JSONObject stateObj = new JSONObject();
				stateObj.put("opened", true);
				Boolean toBackup = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
				if(!toBackup){
					stateObj.put("checked", false);
				}else{
					stateObj.put("checked", true);
				}
				attr.put("first_load", true);
				root.put("li_attr",attr);
				root.put("state", stateObj);

				retVal.put(root);
				ouGuid = rootGuid;

				// The root object is already in retVal, so the children attached here appear in
				// the returned array. Passing isrootOu as true makes the delegation limits apply
				// at this first level.
				root.put("children", getOUChildren(ouGuid,domainId,retriveDeleted,isBackupSettingsCall,dataObject,domainName,isExcldSystmOu,loginId,true,admpAuthObj));
				retval.put("d",root);

				return retVal;
			}else{
				// When a non-root node is expanded, system containers are not excluded. Delegation
				// criteria are also not added, because isrootOu is false.
				return getOUChildren(ouGuid,domainId,retriveDeleted,isBackupSettingsCall,dataObject,domainName,false,loginId,false,admpAuthObj);	

			}
		}
		catch (Exception e) {
			Logger.getLogger("BackupSettings").log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Same as the full overload, with a null auth object.
	 */
	public static JSONArray getOUChildren(String ouGuid,long domainId,Boolean retriveDeleted,boolean isBackupSettingsCall,DataObject dataObject,String domainName,boolean isExcldSystmOu,Long loginId,boolean isrootOu){
		return getOUChildren(ouGuid, domainId, retriveDeleted, isBackupSettingsCall, dataObject, domainName, isExcldSystmOu, loginId, isrootOu, null);
	}
	
	
	/**
	 * Builds the child node list of ouGuid. The list holds the direct children matching the
	 * criteria, then any delegated OUs whose parent is absent from the tree, which are listed
	 * under this node. Exceptions are only printed, and the nodes built so far are returned.
	 */
	public static JSONArray getOUChildren(String ouGuid,long domainId,Boolean retriveDeleted,boolean isBackupSettingsCall,DataObject dataObject,String domainName,boolean isExcldSystmOu,Long loginId,boolean isrootOu,Object admpAuthObj){
		JSONArray children = new JSONArray();
		ArrayList childWithoutParent=new ArrayList();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","*"));
			// This query runs against the database only when no DataObject is supplied. Otherwise
			// only its criteria are applied to the preloaded rows.
			query.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo","OBJECT_NAME"), true));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo","PARENT_GUID"),ouGuid,QueryConstants.EQUAL);
			
			if(!retriveDeleted){
				criteria =criteria.and(new Criteria(Column.getColumn("RMPOUInfo","IS_DELETED"),false,QueryConstants.EQUAL));
			}
			// Removes the System, DomainDnsZones and ForestDnsZones containers by object name.
			if(isExcldSystmOu){
				criteria =criteria.and(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_NAME"),"System",QueryConstants.NOT_EQUAL));
				criteria =criteria.and(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_NAME"),"DomainDnsZones",QueryConstants.NOT_EQUAL));
				criteria =criteria.and(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_NAME"),"ForestDnsZones",QueryConstants.NOT_EQUAL));			
			}		
			
			// For ADMP, the delegated OUs come through reflective calls. With OU-based delegation,
			// the map keys are the distinguished names of delegated OUs. At root level, rows are
			// limited to those DNs or to the guids returned by getChildrenFromParent.
			if(GeneralUtil.isRMPIntegratedToADMP()){
				ArrayList ouList = (ArrayList) Reflector.oUDelegationMethod.invoke(null,domainName,loginId );
				Boolean isOUBasedDelegation = Boolean.parseBoolean((String) Reflector.sysParamMethod.invoke(null, "OU_BASED_DELEGATION"));
		
		     if(isOUBasedDelegation){
		    	
		    	 HashMap ouAndExcludeMap=(HashMap)Reflector.excludeOuDelegationMethod.invoke(null,domainName,100020l,admpAuthObj);
		    	
		    	 if(ouAndExcludeMap.size()!=0 && isrootOu){
		    		
		    		 ArrayList ouListfromHashMap = new ArrayList(ouAndExcludeMap.keySet());
		    		 
		    	 OUManager ouManager= new OUManager();
		    	 ArrayList childOU=ouManager.getChildrenFromParent(domainId, ouAndExcludeMap);
		    	 Criteria ouCrit=new Criteria(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"),ouListfromHashMap.toArray(),QueryConstants.IN);
		    	 ouCrit=ouCrit.or(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_GUID"),childOU.toArray(),QueryConstants.IN));
		    	 criteria =criteria.and(ouCrit);
		    	 // A delegated OU is kept for separate listing when its parent is not the node
		    	 // being expanded, is not in childOU, and the OU is not the node itself. For
		    	 // example, while the root is expanded, OU=Sales,OU=Corp,DC=x whose parent Corp is
		    	 // not in childOU is added to childWithoutParent.
		    	 for(int i=0;i<ouListfromHashMap.size();i++){
		    		 String parentGUID=ouManager.getParentGUID(domainId, ouListfromHashMap.get(i).toString());
		    		 if(!parentGUID.equalsIgnoreCase(ouGuid)&&!childOU.contains(parentGUID)&&!ouGuid.equalsIgnoreCase(ouManager.getGUIDFromDN(domainId, ouListfromHashMap.get(i).toString()))){			    			 
		    			 childWithoutParent.add(ouListfromHashMap.get(i));
		    		 }  		
		    	 } 
		    	 }
		     }
		     else if(ouList.size()!=0  && isrootOu ){
		    	 // Without OU-based delegation, the plain delegated DN list is used in the same
		    	 // way, with the extra true argument passed to getChildrenFromParent.
		    	 OUManager ouManager= new OUManager();
		    	 ArrayList childOU=ouManager.getChildrenFromParent(domainId, ouList,true);
		    	 Criteria ouCrit=new Criteria(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"),ouList.toArray(),QueryConstants.IN);
		    	 ouCrit=ouCrit.or(new Criteria(Column.getColumn("RMPOUInfo","OBJECT_GUID"),childOU.toArray(),QueryConstants.IN));
		    	 criteria =criteria.and(ouCrit);
		    	 for(int i=0;i<ouList.size();i++){
		    		 String parentGUID=ouManager.getParentGUID(domainId, ouList.get(i).toString());
		    		 if(!parentGUID.equalsIgnoreCase(ouGuid)&&!childOU.contains(parentGUID)&&!ouGuid.equalsIgnoreCase(ouManager.getGUIDFromDN(domainId, ouList.get(i).toString()))){			    			 
		    			 childWithoutParent.add(ouList.get(i));
		    		 }  		
		    	 }    	 	    	 
		     }
			}
			else if(GeneralUtil.isRMPIntegratedToADAP()){
				// For ADAP, the delegation result is a JSON object keyed by domain name. Each
				// value is an array of objects that carry an ouguid.
				JSONObject ouLists = (JSONObject) Reflector.oUDelegationMethod.invoke(null,loginId,"ADAPTechOUBasedDelegation", "USER_ID" );
				String adapDelegatedDomain = null;
				String domainFlatName=RMPDomainHandler.getDomainFlatName(domainName);
				// Finds a key equal to the DNS or flat domain name, ignoring case. The exact-key
				// lookups below are tried first, and this match is only the fallback.
				for(Iterator itr = ouLists.keys(); itr.hasNext();){
					String domain = (String) itr.next();
					if(domain.equalsIgnoreCase(domainName)){
						adapDelegatedDomain = domain;
						break;
					}
				   if(domain.equalsIgnoreCase(domainFlatName)){
					   adapDelegatedDomain = domain;
						break;
				   }
				}
				ArrayList ouList= new ArrayList();
				if(!ouLists.isEmpty() && isrootOu){
					
					JSONArray ouGuids =null;
					if(ouLists.has(domainName)){
					  ouGuids=(JSONArray)ouLists.get(domainName);
					}
					else if(ouLists.has(domainFlatName)){
						 ouGuids=(JSONArray)ouLists.get(domainFlatName);
					}
					else if(adapDelegatedDomain!=null){
						ouGuids=(JSONArray)ouLists.get(adapDelegatedDomain);
					}
					 if(ouGuids != null){
					Iterator<Object> iterator = ouGuids.iterator();
					while(iterator.hasNext()){
						JSONObject jsonObject=(JSONObject)iterator.next();
						String ouguid=(String)jsonObject.get("ouguid");
						 // Braces are stripped and the guid is lowercased, so {AB-CD} becomes
						 // ab-cd before it is compared with OBJECT_GUID values.
						 ouguid = ouguid.replaceAll("}", "");
						 ouguid = ouguid.replaceAll("\\{", "");
						 ouguid = ouguid.toLowerCase();
						ouList.add(ouguid);
					}
					OUManager ouManager= new OUManager();
					// Rows are limited to the guids from getParentGuidFromChild. Delegated guids
					// are compared directly with ouGuid instead of through a DN lookup.
					ArrayList childOU=ouManager.getParentGuidFromChild(domainId, ouList);
					 Criteria ouCrit=new Criteria(Column.getColumn("RMPOUInfo","OBJECT_GUID"),childOU.toArray(),QueryConstants.IN);
					 criteria =criteria.and(ouCrit);
					 for(int i=0;i<ouList.size();i++){
			    		 String parentGUID=ouManager.getParentGuidFromChild(domainId, ouList.get(i).toString());
			    		 if(!parentGUID.equalsIgnoreCase(ouGuid)&&!childOU.contains(parentGUID)&&!ouGuid.equalsIgnoreCase((String) ouList.get(i))){			    			 
			    			 childWithoutParent.add(ouList.get(i));
			    		 }  		
			    	 }
					}
				}
			}
			
			Iterator iterator;
			if(dataObject == null){
				iterator = CommonUtil.getPersistence().get(query).getRows("RMPOUInfo",criteria);
			}
			else{
				iterator = dataObject.getRows("RMPOUInfo", criteria);
			}
			// Each getchildData call advances the shared iterator by exactly one row, so each
			// matching row yields one node.
			while(iterator.hasNext()){
				children.put(getchildData(iterator,isBackupSettingsCall,dataObject,domainId,retriveDeleted,loginId,domainName,admpAuthObj));
			}
			// delegated OUs whose parent is not part of the tree are listed directly
			if(!childWithoutParent.isEmpty()){
				SelectQueryImpl childQuery = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
				childQuery.addSelectColumn(Column.getColumn("RMPOUInfo","*"));
				childQuery.addSortColumn(new SortColumn(Column.getColumn("RMPOUInfo","OBJECT_NAME"), true));
				Criteria crit=null;
				// In ADAP mode, childWithoutParent holds guids; otherwise it holds DNs, so the IN
				// criterion uses the matching column.
				if(GeneralUtil.isRMPIntegratedToADAP()){
				  crit=new Criteria(Column.getColumn("RMPOUInfo","OBJECT_GUID"),childWithoutParent.toArray(),QueryConstants.IN);
				}
				else{
				  crit=new Criteria(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"),childWithoutParent.toArray(),QueryConstants.IN);
				}
				childQuery.setCriteria(crit);
				// This lookup always queries the database, even when a preloaded DataObject was
				// passed in.
				Iterator itr=CommonUtil.getPersistence().get(childQuery).getRows("RMPOUInfo");
				while(itr.hasNext()){
					children.put(getchildData(itr,isBackupSettingsCall,dataObject,domainId,retriveDeleted,loginId,domainName,admpAuthObj));
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return children;
	}
	/**
	 * Consumes exactly one row from the iterator and turns it into a closed node. If an exception
	 * occurs, it is printed and the partly filled node is returned.
	 */
	private static JSONObject getchildData(Iterator iterator,boolean isBackupSettingsCall,DataObject dataObject,Long domainId,boolean retriveDeleted,Long loginId,String domainName,Object admpAuthObj){
		JSONObject child  = new JSONObject();
		try{
			JSONObject attr = new JSONObject();
			Row row = (Row) iterator.next();
			String objectName = row.get("OBJECT_NAME").toString();
			child.put("text", ClientUtil.htmlEscape(objectName));
			attr.put("title", objectName);
			String childGuid = row.get("OBJECT_GUID").toString();
			child.put("id", childGuid);
			String canonicalName = row.get("DISTINGUISHED_NAME").toString();
			attr.put("dn", canonicalName);
			Integer type = Integer.parseInt(row.get("SELECTION_TYPE").toString());
			JSONObject stateObj = new JSONObject();
			stateObj.put("opened", false);
			Boolean toBackup = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
			if(toBackup){
				stateObj.put("checked", true);
			}
			else{
				stateObj.put("checked", false);
			}
			// When HAS_CHILDREN is true, children=true marks the node for lazy expansion. For
			// backup settings calls, the subtree is built immediately and opened when isOpen finds
			// a descendant with a different backup choice. This makes a mixed selection visible
			// without user expansion.
			if((boolean)row.get("HAS_CHILDREN")){
				child.put("children", true);			
				if(isBackupSettingsCall){
					if((isOpen(String.valueOf(domainId), childGuid, dataObject,toBackup))){//put children
						child.put("children",getOUChildren(childGuid,domainId,retriveDeleted,isBackupSettingsCall,dataObject,domainName,false,loginId,false,admpAuthObj));
						stateObj.put("opened", true);
					}

				}

			}else{
				child.put("children", false);
			}
			if(row.get("IS_DELETED").equals(true)){
				attr.put("deleted",true);
			}
			else{
				attr.put("deleted",false);
			}
			child.put("state", stateObj);
			attr.put("first_load", true);
			// li_attr repeats the backup flag as isChecked next to state.checked.
			attr.put("isChecked", toBackup);
			child.put("li_attr",attr);
		}catch(Exception e){
			e.printStackTrace();
		}
		return child;

	}



	/**
	 * Scans preloaded non-deleted rows whose DN ends with this node's DN, which includes the node
	 * itself. It returns true at the first row whose TO_BACKUP differs from toBackup. For example,
	 * a checked node with one unchecked descendant gives true. Any exception, such as a null
	 * DataObject, gives false.
	 */
	private static Boolean isOpen(String domainId,String ouGuid, DataObject dataObject, Boolean toBackup) {
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOUInfo"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","TO_BACKUP"));
			query.addSelectColumn(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("RMPOUInfo","DISTINGUISHED_NAME"),OUManager.getDNFromGuid(domainId, ouGuid),QueryConstants.ENDS_WITH);
			Criteria isDeletedCriteria = new Criteria(Column.getColumn("RMPOUInfo","IS_DELETED"),false,QueryConstants.EQUAL);
			Iterator iterator = dataObject.getRows("RMPOUInfo", criteria.and(isDeletedCriteria));
			// open the node when any non-deleted descendant has a different backup selection
			while(iterator.hasNext()){
				Row row = (Row) iterator.next();
				Boolean toBackupChild = Boolean.parseBoolean(row.get("TO_BACKUP").toString());
				if(toBackup!=toBackupChild){
					return true;
				}
			}
		}catch(Exception e){

		}
		return false;
	}	

}
