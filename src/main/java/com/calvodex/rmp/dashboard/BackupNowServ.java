/*
 * POST endpoint that starts an on-demand backup and replies with JSON. It first checks the
 * InstantBackup subscription and replies with status -1 if it is missing. It then parses the "req"
 * JSON and replies with status 0 if the domain's status is 0. Otherwise it resolves the login name
 * for the current integration mode, registers the repository nodes if needed, and calls
 * BackupInitiator.doBackup. The reply reports either the new operation id or who started a backup
 * that is already running.
 */
package com.calvodex.rmp.dashboard;

import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.es.node.ESNodeDetails;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class BackupNowServ extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    startBackup(request, response);
  }

  public static void startBackup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try {
      response.setContentType("application/json;charset=utf-8");
      LogWriter.backup.info("from startBackup");
      JSONObject resp = new JSONObject();
      if (!SubscriptionModel.checkSubscription(FunctionalityModel.InstantBackup))
      {
        resp.put("status", -1);
      }
      else {
        JSONObject reqParams = new JSONObject(request.getParameter("req"));
        Long domainId = reqParams.getLong("domainId");
        // Defaults to 0. The backup is full only when this equals BackupType.Fullbackup's ordinal.
        int backupType = 0;
        if (reqParams.has("backupType")) {
          backupType = (int)reqParams.getLong("backupType");
        }
        if (DomainSettings.getDomainStatus(domainId) == 0) {

          // This is the only path that prints its reply before the common print at the end.
          resp.put("status", 0);
          resp.put("domainId", domainId);
          response.getWriter().print(resp);
          return;
        }
        LogWriter.backup.info("Backup now requested for " + domainId);
        long operationId = -1L;
        HttpSession session = request.getSession();
        String loginName = null;
        LogWriter.backup.info("from session");
        if ((GeneralUtil.isRMPIntegratedToADMP()) || (GeneralUtil.isRMPIntegratedToADAP()))
        {
          // In integrated mode the name comes from the "username" session attribute, and from the
          // authenticated principal when that attribute is absent.
          loginName = (String)session.getAttribute("username");
          if (loginName == null)
            loginName = request.getUserPrincipal().getName();
        }
        else
        {
          loginName = (String)session.getAttribute("LOGIN_NAME");
        }

        LogWriter.backup.info("from backupnowser");
        // Node objects are registered before the backup, because doBackup runs against these
        // repositories.
        if (!RepositoryCollectionManager.getCollectionManager().areRepositoriesRegistered())
        {
          ESNodeDetails.registerAllNodeObjects();
        }

        OperationInfo operationInfo = BackupInitiator.doBackup(domainId, loginName, backupType == BackupType.Fullbackup.ordinal());

        // There are three outcomes. A returned operation gives its id. A null result with no
        // status entry for the domain gives -2. A null result with an entry keeps -1 and adds the
        // running backup's initiator.
        if (operationInfo != null) {
          operationId = operationInfo.operationId;
        }
        else if (BackupInitiator.backupStatus.get(domainId) == null)
          operationId = -2L;
        else {
          resp.put("initiator", BackupInitiator.backupStatus.get(domainId).initiator);
        }

        LogWriter.backup.info("from resp.put");
        resp.put("domainId", domainId);
        // tempId is echoed back unchanged. If it is absent, the exception is logged and no reply
        // is printed.
        resp.put("tempId", reqParams.get("tempId"));
        resp.put("operationId", operationId);
      }
      response.getWriter().print(resp);
    } catch (Exception e) { LogWriter.backup.severe(LogWriter.getStackTrace(e)); }
  }
}
