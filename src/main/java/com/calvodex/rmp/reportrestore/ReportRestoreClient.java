/*
 * Serves the restore-audit JSON endpoints from one servlet. Each request is routed by its exact
 * URI to a static ReportRestoreServer method, which takes the JSON from the "req" parameter; the
 * JSONObject it returns is printed as the response body. doPost hands off to doGet, so both verbs
 * behave the same. The session supplies the login id from ADAP_SESSION_LOGIN_ID. For save,
 * initiate and reject it also supplies the Credential stored under CREDENTIAL, whose login name
 * and id are copied into the parameters before the server call.
 */
package com.calvodex.rmp.reportrestore;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

@SuppressWarnings({ "unchecked"})
public class ReportRestoreClient extends HttpServlet
{
    public static Logger logger = LogWriter.recovery;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // The content type is set before any branch, so every printed body goes out as UTF-8
            // JSON, including the empty object sent for an unmatched URI.
            resp.setContentType("application/json;charset=utf-8");
            HttpSession session = req.getSession();
            Long sessionLoginId = (Long) session.getAttribute("ADAP_SESSION_LOGIN_ID");
            JSONObject result = new JSONObject();
            JSONObject param;
            // URIs are compared with equals, so a trailing slash or a context path prefix makes no
            // branch match, and the response is just {}.
            if (req.getRequestURI().equals("/restoreAudit/getActiveOperationsCount"))
            {
                param = new JSONObject(req.getParameter("req"));
                result = ReportRestoreServer.getActiveOperationsCount(param);
            }
            else if(req.getRequestURI().equals("/restoreAudit/CredentialStatus"))
            {
                // Only this branch URL-decodes the parameter before parsing; the others hand the
                // raw parameter straight to the JSON parser.
                param = new JSONObject(URLDecoder.decode(req.getParameter("req"),"utf-8"));
                result = ReportRestoreServer.checkCredentialStatus(param);
            }
            else if(req.getRequestURI().equals("/restoreAudit/save")){
                param = new JSONObject(req.getParameter("req"));
                // The caller's identity comes from the session credential, and put overwrites any
                // loginName or loginID the client sent in the request JSON.
                param.put("loginName", ((Credential) req.getSession().getAttribute("CREDENTIAL")).getLoginName());
                param.put("loginID", ((Credential) req.getSession().getAttribute("CREDENTIAL")).getLoginId());
                result = ReportRestoreServer.storeRestoreRequest(param, sessionLoginId);
            }
            else if(req.getRequestURI().equals("/restoreAudit/getoperationInfo"))
            {
                param = new JSONObject(req.getParameter("req"));
                result = ReportRestoreServer.getReportRestoreOperationInfo(param, sessionLoginId);
            }
            else if (req.getRequestURI().equals("/restoreAudit/getObjectDetails"))
            {
                param = new JSONObject(req.getParameter("req"));
                result = ReportRestoreServer.getObjectDetails(param, sessionLoginId);
            }
            else if (req.getRequestURI().equals("/restoreAudit/initiateRestore"))
            {
                param = new JSONObject(req.getParameter("req"));
                param.put("loginName", ((Credential)req.getSession().getAttribute("CREDENTIAL")).getLoginName());
                Long loginId = ((Credential)req.getSession().getAttribute("CREDENTIAL")).getLoginId();
                param.put("loginID", loginId);
                // The request name is looked up from REQUEST_ID so the audit entry below can carry
                // it; if REQUEST_ID is missing, getLong throws here, the outer catch takes over
                // and no restore starts.
                param.put("AuditRequestName", ReportRestoreServer.getRequestName(param.getLong("REQUEST_ID")));


                // Audit recording sits in its own try, so a failure there is only printed and the
                // restore below still starts.
                try{
                    JSONObject auditObject = new JSONObject();
                    auditObject.put("TEHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                    auditObject.put("LOGIN_ID", loginId);
                    auditObject.put("MODULE_ID", RMPAuditHandler.ACTIVE_DIRECTORY);
                    auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_RECOVERY);
                    auditObject.put("ACTIVITY_OBJECT", param.getString("DOMAIN_NAME"));
                    auditObject.put("ACTIVITY_TYPE_ID", RMPAuditHandler.RMP_AD_AUDIT_RESTORE);
                    auditObject.put("REQUEST_NAME", param.optString("AuditRequestName"));
                    auditObject.put("STATUS", "Initiated");
                    RMPAuditHandler.fillAuditDetails(auditObject, false);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // The response carries only a success message and reads no status from
                // initiateReportRestore, so success here means the call returned without throwing.
                ReportRestoreServer.initiateReportRestore(param);
                result.put("successMsg", "restore Initiated successfully");
            } else if(req.getRequestURI().equals("/restoreAudit/rejectRequest"))
            {
                // This branch catches its own errors, so the client always gets an isSuccess flag,
                // false on any exception, instead of an empty body.
                try
                {
                    param = new JSONObject(req.getParameter("req"));
                    param.put("loginName", ((Credential) req.getSession().getAttribute("CREDENTIAL")).getLoginName());
                    param.put("loginID", ((Credential) req.getSession().getAttribute("CREDENTIAL")).getLoginId());
                    boolean isSuccess = ReportRestoreServer.rejectRequest(param, sessionLoginId);
                    result.put("isSuccess",isSuccess);
                    if(isSuccess)
                        result.put("successMsg", "Restore Request Rejected successfully");
                }
                catch (Exception excep)
                {
                    excep.printStackTrace();
                    result.put("isSuccess",false);
                }
            }
            resp.getWriter().print(result.toString());
        }
        catch (Exception exception)
        {
            // Any exception outside the reject branch ends here: it is logged and printed, and
            // nothing is written to the response.
            LogWriter.recovery.severe("ReportRestoreClient.doGet() " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }
}
