/*
 * Resolves reflective handles to methods of integration classes, named by GeneralUtil integration
 * parameters, once when this class is first initialized, and stores them in public static fields
 * for other code to invoke. The ADMP or ADAP integration flag decides which handles are looked up.
 * Each lookup has its own try block, so a missing class or method leaves only that field null and
 * the rest continue. Fields whose mode does not match or whose parameter is blank also stay null,
 * so callers must check for null before invoking.
 */
package com.calvodex.rmp.util;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class Reflector {
    /**
     * Each handle defaults to null and is assigned at most once during static initialization.
     * getInstance and adapCustomViewAPIinstance hold objects returned by static getInstance calls,
     * not Method handles.
     */
    public static Method domainDelegationMethod = null;
    public static Method oUDelegationMethod = null;
    public static Method groupDelegationMethod = null;
    public static Method directUserMethod = null;
    public static Method appendGroupMethod = null;
    public static Method licenseMgr = null;
    public static Method sysParamMethod = null;
    public static Method excludeOuDelegationMethod = null;
    public static Method adapFormatDateMethod = null;
    public static Method adapGetColumnListMethod = null;
    public static Method adapDomainDetailsMethod = null;
    public static Object adapCustomViewAPIinstance = null;
    public static Method getRestClientMethod = null;
    public static Method getHighLevelRestClientMethod = null;
    public static Method getHighLevelRestClientForRetryMethod = null;
    public static Object getInstance = null;

    static{
            try {
                // ADMP is tested first, so if both flags were true only the ADMP branch runs.
                String domainDelegationClassname = GeneralUtil.getIntegrationParam("DOMAIN_DELEGATION", null);
                if (GeneralUtil.isRMPIntegratedToADMP()) {
                    if (StringUtils.isNotBlank(domainDelegationClassname)){
                        Class<?> domainDelegationClass = Class.forName(domainDelegationClassname); 
                        // getMethod matches parameter types exactly, so the target must declare a
                        // Long parameter. A method taking primitive long would not be found, and
                        // the field would stay null.
                        Class<?>[] argTypes = new Class[]{Long.class};
                        domainDelegationMethod = domainDelegationClass.getMethod("getHDTConfiguredDomainList", argTypes);
                    }
                } else if (GeneralUtil.isRMPIntegratedToADAP() && StringUtils.isNotBlank(domainDelegationClassname)) {
                    Class<?> domainDelegationClass = Class.forName(domainDelegationClassname); 
                    Class<?>[] argTypes = new Class[]{Long.class};
                    Class<?>[] argTypes2 = new Class[]{Long.class,String.class,String.class};
                    // getDeclaredMethod finds a method of any access, but only one declared on
                    // that class itself, and setAccessible lets later invoke calls bypass its
                    // modifier. Here oUDelegationMethod holds getOUDelegationDetails(Long, String,
                    // String), while in ADMP mode the next block stores getOUList(String, Long) in
                    // the same field, so its signature depends on the mode.
                    oUDelegationMethod = domainDelegationClass.getDeclaredMethod("getOUDelegationDetails",argTypes2);
                    oUDelegationMethod.setAccessible(true);
                    domainDelegationMethod = domainDelegationClass.getMethod("getDelegatedDomain", argTypes);

                    
                }
                
            } catch (Exception e) {
                // A failure in the ADAP OU lookup also skips the getDelegatedDomain lookup after
                // it.
                e.printStackTrace();
            }
            try{
                String oUDelegationClassname = GeneralUtil.getIntegrationParam("OU_DELEGATION", null);
                if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(oUDelegationClassname)){
                    Class<?> oUDelegationClass = Class.forName(oUDelegationClassname); 
                    Class<?>[] argTypes = new Class<?>[]{String.class,Long.class};
                    oUDelegationMethod = oUDelegationClass.getMethod("getOUList", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String groupDelegationClassname = GeneralUtil.getIntegrationParam("GROUP_DELEGATION", null);
                if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(groupDelegationClassname)){ 
                    Class<?> groupDelegationClass = Class.forName(groupDelegationClassname); 
                    Class<?>[] argTypes = new Class<?>[]{String.class,Long.class,String.class,String.class};
                    groupDelegationMethod = groupDelegationClass.getMethod("getDelegatedGroupList", argTypes);

                    Class<?>[] appendGrpArgTypes = new Class<?>[]{Long.class,Boolean.class};
                    // Both handles come from one class in one try block, so a missing
                    // getDelegatedGroupList also leaves appendGroupMethod null.
                    appendGroupMethod = groupDelegationClass.getMethod("getUserConfigProps",appendGrpArgTypes);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String directUserClassName = GeneralUtil.getIntegrationParam("DIRECT_USER", null);
                if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(directUserClassName)){ 
                    Class<?> directUserClass = Class.forName(directUserClassName); 
                    Class<?>[] argTypes = new Class<?>[]{Long.class};
                    directUserMethod = directUserClass.getMethod("isDirectUser", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
            String licenseClassName = GeneralUtil.getIntegrationParam("LICENSE_MGR", null);
            if (GeneralUtil.isRMPIntegratedToADMP()) { 
                if (StringUtils.isNotBlank(licenseClassName)){
                Class<?> licenseClass = Class.forName(licenseClassName); 
                Class<?>[] argTypes = new Class<?>[]{};
                // invoke(null) works only for a static getInstance, and its result is kept in
                // getInstance. The ADAP branch looks up only the setRMPLicense handle, so
                // getInstance stays null there.
                getInstance = licenseClass.getMethod("getInstance", argTypes).invoke(null);
                Class<?>[] licArgTypes = new Class<?>[]{};
                 licenseMgr = licenseClass.getMethod("setRMPLicense", licArgTypes);
                }
            } else if (GeneralUtil.isRMPIntegratedToADAP() && StringUtils.isNotBlank(licenseClassName)) {
                Class<?> licenseClass = Class.forName(licenseClassName); 
                Class<?>[] licArgTypes = new Class<?>[]{};
                licenseMgr = licenseClass.getMethod("setRMPLicense", licArgTypes);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String adapAPIClassname = GeneralUtil.getIntegrationParam("ADAP_TIMEUTIL", null);
                if (GeneralUtil.isRMPIntegratedToADAP() && StringUtils.isNotBlank(adapAPIClassname)){ 
                    Class<?> adapAPIClass = Class.forName(adapAPIClassname); 
                    Class<?>[] argTypes = new Class<?>[]{Long.class};
                    adapFormatDateMethod = adapAPIClass.getMethod("formatDate", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String adapAPIClassname = GeneralUtil.getIntegrationParam("ADAP_DOMAIN_HANDLER", null);
                if (GeneralUtil.isRMPIntegratedToADAP() && StringUtils.isNotBlank(adapAPIClassname)){ 
                    Class<?> adapAPIClass = Class.forName(adapAPIClassname); 
                    Class<?>[] argTypes = new Class<?>[]{String.class};
                    adapDomainDetailsMethod = adapAPIClass.getMethod("getDomainDetailswithDCList", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String adapAPIClassname = GeneralUtil.getIntegrationParam("ADAP_REPORT_COLUMNLIST", null);
                if (GeneralUtil.isRMPIntegratedToADAP() && StringUtils.isNotBlank(adapAPIClassname)){ 
                    Class<?> adapAPIClass = Class.forName(adapAPIClassname); 
                    Class<?>[] argTypes = new Class<?>[]{};
                    // A static getInstance is invoked once and its result is stored next to the
                    // getColumnList(Long) handle taken from the same class.
                    adapCustomViewAPIinstance = adapAPIClass.getMethod("getInstance", argTypes).invoke(null);
                    argTypes = new Class<?>[]{Long.class};
                    adapGetColumnListMethod = adapAPIClass.getMethod("getColumnList", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String sysParamClassName = GeneralUtil.getIntegrationParam("SYS_PARAM", null);
                // Taken in either integration mode.
                if ((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) && StringUtils.isNotBlank(sysParamClassName)) { 
                    Class<?> sysParamClass = Class.forName(sysParamClassName); 
                    Class<?>[] argTypes = new Class<?>[]{String.class};
                    sysParamMethod = sysParamClass.getMethod("getSyMParameter", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // Reuses the OU_DELEGATION class name, and the ADMP_AUTH_OBJECT class must also
                // load because it is the third parameter type of the method looked up.
                String excludeOuClassName = GeneralUtil.getIntegrationParam("OU_DELEGATION", null);
                String admpAuthObjClassName = GeneralUtil.getIntegrationParam("ADMP_AUTH_OBJECT", null);
                if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(excludeOuClassName) && StringUtils.isNotBlank(admpAuthObjClassName)) { 
                    Class<?> excludeOuClass = Class.forName(excludeOuClassName);
                    Class<?> admpAuthObjClass = Class.forName(admpAuthObjClassName);
                    Class<?>[] argTypes = new Class<?>[]{String.class,Long.class,admpAuthObjClass};
                    excludeOuDelegationMethod = excludeOuClass.getMethod("getDelegatedOUAndExcludeMapForAction", argTypes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                String esUtilClassName = GeneralUtil.getIntegrationParam("GET_REST_CLIENT", null);
                if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(esUtilClassName)) { 
                    Class<?> esUtilClass = Class.forName(esUtilClassName);
                    Class<?>[] argTypes = new Class<?>[]{};
                    getRestClientMethod = esUtilClass.getMethod("getRestClient", argTypes);
                    getHighLevelRestClientMethod =esUtilClass.getMethod("getRestHighLevelClient", argTypes);
                    // The retry variant takes a boxed Integer, matched exactly like the Long
                    // parameters above.
                    Class<?>[] argTypesForRetry = new Class<?>[]{Integer.class};
                    getHighLevelRestClientForRetryMethod =esUtilClass.getMethod("getRestHighLevelClientForRetry",argTypesForRetry);
                }
            }catch(Exception excep){
                excep.printStackTrace();
            }
    }
}
