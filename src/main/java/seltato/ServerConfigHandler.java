/*
 * Serves a server-configuration resource. On read, it builds one map from the requested sections:
 * licence counts, JVM and host details, certificate validity checks, log level, mail settings and
 * short configuration checks. On update, it dispatches on the update parameter to mail settings,
 * log level or an init-script import. collectData walks the sections in a fixed order; a section
 * requested alone replaces result and returns early, otherwise each section map is merged into
 * result and common data is added last. Each section first asks authChecker for a named permission
 * and most also check access to the current organization, throwing RestException with status 403
 * on refusal. getTemplate renders whatever result holds into one of three HTML pages, so it
 * depends on the data having been collected first.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import welroren.log.bo.SecPKILogLevel;
import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.PushNotiSettings;
import welroren.workflow.bo.WorkflowHistory;

/**
 * All request state used here (result, settingsByKey, authChecker, messages and the parameter and
 * section helpers) is inherited from the base classes; this class adds no instance fields.
 */
public class ServerConfigHandler extends ServerConfigBase {

  /**
   * Only hands the web handler context to the base class.
   */
  public ServerConfigHandler(SecSignWebHandler context)
  { super(context);
  }

  /**
   * Returned by getSectionNames as the sections this page accepts; collectData handles all eight,
   * though it visits propertycheck before licencecheck.
   */
  private final static String[] SECTION_NAMES={"licence", "serverinfo", "licencecheck", "propertycheck", "certificatescheck", "loglevel", "mailconfig", "mailconfigcheck"};

  /**
   * implements the loading/retrieving of data of this resource/page.
   * The result must be stored in the field result of the base class.
   *
   * @param requestContext The current request context.
   * @param con database connection.
  **/
  @Override
  protected void collectData(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
  { if (isDisabled()) throw accessDenied();
    // A log download overrides every section: the map holding the file resource becomes the whole
    // result and no common data is added.
    if (hasParameter("download-logfile"))
    { result=downloadLogFile(requestContext, con);
      return;
    }
    // Licence alone also merges the server information into the licence map, so any key present in
    // both ends up with the server-info value.
    if (isSectionRequested("licence"))
    { Map<String, Object> tmp=licenceInfoData(requestContext, con);
      // This is the only section whose sole-section branch merges a second section before
      // returning.
      if (isOnlySection("licence"))
      { result=tmp;
        //add also the below section (server information)...
        result.putAll(serverInfo(requestContext, con));
        return;
      } else result.putAll(tmp);
    }
    // Same pattern as the sections below: when this is the only section requested, its map
    // replaces result and the method returns, so the common data at the end is skipped; serverInfo
    // already starts from that common data.
    if (isSectionRequested("serverinfo"))
    { Map<String, Object> tmp=serverInfo(requestContext, con);
      if (isOnlySection("serverinfo"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // propertycheck is answered by pushNotificationData, which performs no permission check of its
    // own.
    if (isSectionRequested("propertycheck"))
    { Map<String, Object> tmp=pushNotificationData(requestContext, con);
      if (isOnlySection("propertycheck"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // The licence check reuses cached licence counts when they exist, so it can return figures
    // from an earlier refresh.
    if (isSectionRequested("licencecheck"))
    { Map<String, Object> tmp=licenceCheck(requestContext, con);
      if (isOnlySection("licencecheck"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // Certificate problems are collected into the map rather than thrown, so the section succeeds
    // even when certificates are invalid.
    if (isSectionRequested("certificatescheck"))
    { Map<String, Object> tmp=certificatesCheck(requestContext, con);
      if (isOnlySection("certificatescheck"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // Log file details inside this section depend on a second permission checked in logLevelData.
    if (isSectionRequested("loglevel"))
    { Map<String, Object> tmp=logLevelData(requestContext, con);
      if (isOnlySection("loglevel"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // Returns every mail key, null where unset, so the client can fill a complete form.
    if (isSectionRequested("mailconfig"))
    { Map<String, Object> tmp=mailConfigData(requestContext, con);
      if (isOnlySection("mailconfig"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // The last section visited; when it is requested alone, common data is not added.
    if (isSectionRequested("mailconfigcheck"))
    { Map<String, Object> tmp=mailConfigCheck(requestContext,con);
      if (isOnlySection("mailconfigcheck"))
      { result=tmp;
        return;
      }
      result.putAll(tmp);
    }
    // Reached only when no requested section was the sole one; common data is merged last, so it
    // overrides same-named keys from the sections.
    result.putAll(loadCommonData(requestContext, con));
  }

  /**
   * implements the updating of data of this resource/page.
   * The result must be stored in the field result of the base class.
   *
   * @param requestContext The current request context.
   * @param con database connection.
  **/
  @Override
  protected void updateData(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
  { result=updateDispatch(requestContext,con);
  }

  // -----------------------------------------------------
  // download log file
  // -----------------------------------------------------

  private final Map<String,Object> downloadLogFile(RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to get server log file.", 403);
    // A second guard after the permission check: the caller must also have access to the
    // organization in scope.
    Long monitorGID=getOrganizationId();
    if(!requestContext.isAllowed(monitorGID, con)) throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to get server log file.", 403);
    // The logfile parameter is optional; blank selects the current log file, any other value is
    // taken as a name inside the log directory.
    String name=getParameter(new String[]{"logfile"});
    String path;
    Log log=Log.getInstance();
    Path logFilePath;
    // The current log file path comes from the logger, and the download name is its last path
    // element, e.g. a path ending in server.log gives server.log.
    if(StringUtils.isBlank(name))
    { path=log.getLogFilePath();
      logFilePath=Paths.get(path);
      name=logFilePath!=null?logFilePath.getFileName().toString():FileNameUtils.getFileName(path);
    } else
    { path=log.getLogDir().getAbsolutePath()+"/"+name;
      // The name is appended after a slash, so a value such as ../other.txt would climb out of the
      // directory; normalizing removes the .. step, the result no longer starts with the log
      // directory, and the request fails with 400.
      logFilePath=Paths.get(path);
      // only files inside the log directory may be downloaded
      if(!logFilePath.normalize().startsWith(log.getLogDir().getAbsoluteFile().toPath().normalize())) throw new RestException("Invalid log file name.", 400);
    }
    // Suffix test on the name: names ending in .gz, .zip or .gzip are sent as they are; every
    // other file is flagged to be zipped.
    boolean isCompressed=FileNameUtils.hasAnySuffix(name, ".gz", ".zip", ".gzip");
    try
    { long size = Files.size(logFilePath);
      // The stream opened here is handed to the resource and is not closed in this method, so
      // closing is left to whoever consumes the resource.
      LogFileResource resource=new LogFileResource(new FileInputStream(path), size, "UTF-8", name, null);
      if(!isCompressed) resource.setZipped(true);
      //
      Map<String, Object> result=new HashMap<>();
      // The zip flag mirrors setZipped, telling the client whether the payload was compressed for
      // transfer.
      result.put("logfile", resource);
      result.put("zip", !isCompressed);
      return result;
    } catch (Exception ex) { throw restException("Could not download log file", ex); }
  }

  // -----------------------------------------------------
  // mail config
  // -----------------------------------------------------

  private final Map<String,Object> mailConfigData(RequestContext requestContext, Connection con) throws RestException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to get mail server configuration details.", 403);
    // Values come from settingsByKey, where each entry is a field map holding at least enabled and
    // value.
    Map<String,Object> data=new HashMap<>();
    // Fixed key list; every key appears in the result even when it has no stored setting.
    String[] keys={ "secappserver.mail.admin.to",
                    "secappserver.mail.admin.from",
                    "secappserver.mail.admin.provider",
                    "secappserver.mail.admin.provider.auth.username",
                    "secappserver.mail.admin.provider.auth.password",
                    "secappserver.mail.admin.provider.tls",
                    "secappserver.mail.admin.provider.starttls",
                    "secappserver.mail.admin.provider.plaintextonly",
                    "secappserver.startup.sendadminemail",
                    "secappserver.mail.admin.senderroremail",
                    "secappserver.mail.admin.minimuminterval",
                    "secappserver.mail.admin.ocsperrorminimuminterval"
    };
    Map<String, Object> flds;
    Object val;
    // The enabled flag is compared with equals against a boxed Integer 1, so only an Integer value
    // of 1 counts as enabled.
    Integer one=1;
    for(String key : keys)
    { flds=settingsByKey.get(key);
      // A missing entry and a disabled entry both give null, e.g. a stored value true with enabled
      // 0 is reported as null.
      if((flds!=null)&&(one.equals(flds.get("enabled")))) val=flds.get("value");
      else val=null;
      // The two tri-state flags are encoded as 1 for true, 0 for false and 2 when unset or
      // disabled, the same codes updateMailConfig parses back.
      if(key.equals("secappserver.mail.admin.provider.starttls"))
      { if(val!=null) val=(toBoolean(val)?1:0);
        else val=2;
      }
      if(key.equals("secappserver.mail.admin.provider.plaintextonly"))
      { if(val!=null) val=(toBoolean(val)?1:0);
        else val=2;
      }
      // Every other key keeps its raw stored value, or null.
      data.put(key, val);
    }
    return data;
  }

  // -----------------------------------------------------
  // log level
  // -----------------------------------------------------

  private final Map<String,Object> logLevelData(RequestContext requestContext, Connection con) throws SQLException, RestException, ServiceException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to get server configuration loglevel details.", 403);
    // Organization access is required in addition to the permission above.
    Long monitorGID=getOrganizationId();
    if(!requestContext.isAllowed(monitorGID, con))
    { throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to get server configuration loglevel details.", 403);
    }
    Map<String,Object> data=new HashMap<>();

    // Levels are loaded for this server id only; when no row exists, both levels are reported as
    // null.
    SecPKILogLevel dbLevel=requestContext.loadLogLevel(con, requestContext.getServerId());

    data.put("loglevel", dbLevel==null?null:dbLevel.getLogLevel());
    data.put("jdbcloglevel", dbLevel==null?null:dbLevel.getJdbcLogLevel());

    // Log file details are added only for callers who may also download log files, using the
    // permission downloadLogFile checks.
    if(authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", requestContext, con))
    { Log log=Log.getInstance();
      Path logFilePath=Paths.get(log.getLogFilePath());
      try
      { data.put("logfilename", log.getLogFilePath());
        // A failure to read the size is logged and reported as -1 instead of failing the section.
        data.put("logfilesize", Files.size(logFilePath));
      } catch (IOException ex)
      { Log.logException(ex);
        data.put("logfilesize", -1L);
      }
      // The file list is gathered only while file logging is active, so without it the logfiles
      // key is absent.
      boolean enabled=requestContext.getConfig().isLogFileActive();
      data.put("filelogactive", enabled);
      if(enabled)
      { String prefix=FileNameUtils.getBaseName(requestContext.getConfig().getLogFilename());
        String[] names;
        names=log.getLogDir().list((File dir,String name) -> { return name.startsWith(prefix); });
        // File.list returns null when the directory cannot be read, and that null is passed on.
        // Otherwise the names are sorted as strings, so server.log.10 comes before server.log.2.
        if(null==names) data.put("logfiles", null); else
        { Arrays.sort(names);
          data.put("logfiles", Arrays.asList(names));
        }
      }
    }

    return data;
  }

  // -----------------------------------------------------
  // info/licence
  // -----------------------------------------------------

  private final Map<String,Object> licenceInfo(boolean refresh, RequestContext requestContext, Connection con) throws RestException, SQLException
  { if(!refresh)
    { if(authChecker.hasCache("licenseInfo")) return (Map<String, Object>) authChecker.getCache("licenseInfo");
    }
    // Without refresh, a cached map from authChecker is returned as it is; with refresh, or with
    // nothing cached, the counts are collected anew and the cache is replaced at the end.
    LicenceOptions licenceOptions=new LicenceOptions();
    LicenceInfoCollector licenceInfoCollector=new LicenceInfoCollector(requestContext, null);
    LicenceInfo licenceInfo;
    // Any collector failure becomes a RestException carrying the cause message.
    try
    { licenceInfo=licenceInfoCollector.collect(con, licenceOptions);
    } catch (Exception ex) { throw new RestException("Could not get licence information: "+ex.getMessage(), ex); }

    Map<String,Object> data=new HashMap<>();
    data.put("totalaccounts", licenceInfo.getTotalAccounts());
    // A null available count means no limit and is reported as the text unlimited, so this value
    // is either a number or a string.
    data.put("availableaccounts", licenceInfo.getAvailableAccounts()==null?"unlimited":licenceInfo.getAvailableAccounts());
    data.put("mobileaccounts", licenceInfo.getMobileAccounts());
    data.put("smartcardaccounts", licenceInfo.getSmartcardAccounts());
    data.put("pinaccounts", licenceInfo.getPinAccounts());

    data.put("externaluser", licenceInfo.getExternalUser());
    data.put("activeexternaluser", licenceInfo.getActiveExternalUser());

    data.put("siganddochash", licenceInfo.getSigAndDocHash());
    data.put("verifiedsigs", licenceInfo.getVerifiedSigs());
    data.put("numpagesofverifiedsigs", licenceInfo.getNumPagesOfVerifiedSigs());
    data.put("verifiedemailsigs", licenceInfo.getVerifiedEmailSigs());
    data.put("createdsimplesigs", licenceInfo.getCreatedSimpleSigs());
    data.put("createdadvancedsigs", licenceInfo.getCreatedAdvancedSigs());

    data.put("rmtidentifications", licenceInfo.getRmtIdentifications());
    data.put("eididentifications", licenceInfo.getEidIdentifications());

    data.put("createdadvancedsealsigs", licenceInfo.getCreatedAdvancedSealSigs());

    data.put("createdqualifiedsealidsigs", licenceInfo.getCreatedQualifiedSealIdSigs());
    data.put("createdqualifiedsigs", licenceInfo.getCreatedQualifiedSigs());
    data.put("createdqualifiedsealsigs", licenceInfo.getCreatedQualifiedSealSigs());

    // The local total sums the five advanced and qualified local counters and leaves simple
    // signatures out, e.g. 3 advanced, 1 advanced seal, 0 qualified seal id, 2 qualified and 4
    // qualified seal give 10.
    data.put("createdlocalsigs", licenceInfo.getCreatedAdvancedSigs()
                                +licenceInfo.getCreatedAdvancedSealSigs()
                                +licenceInfo.getCreatedQualifiedSealIdSigs()
                                +licenceInfo.getCreatedQualifiedSigs()
                                +licenceInfo.getCreatedQualifiedSealSigs());

    data.put("createdsimplermtsigs", licenceInfo.getCreatedSimpleRmtSigs());
    data.put("createdadvancedrmtsigs", licenceInfo.getCreatedAdvancedRmtSigs());
    data.put("createdqualifiedrmtsigs", licenceInfo.getCreatedQualifiedRmtSigs());
    data.put("createdqualifiedrmtsealsigs", licenceInfo.getCreatedQualifiedRmtSealSigs());

    // The remote total sums all four remote counters and, unlike the local total, includes simple
    // remote signatures.
    data.put("createdremotesigs", licenceInfo.getCreatedSimpleRmtSigs()
                                +licenceInfo.getCreatedAdvancedRmtSigs()
                                +licenceInfo.getCreatedQualifiedRmtSigs()
                                +licenceInfo.getCreatedQualifiedRmtSealSigs());

    data.put("createdemailsigs", licenceInfo.getCreatedEmailSigs());

    data.put("secrouterlogins", licenceInfo.getSecRouterLogins());
    data.put("secsignidlogins", licenceInfo.getSecSignIdLogins());
    data.put("passwordlogins", licenceInfo.getPasswordLogins());
    data.put("fidologins", licenceInfo.getFidoLogins());
    data.put("totplogins", licenceInfo.getTotpLogins());
    data.put("mailotplogins", licenceInfo.getMailOtpLogins());

    data.put("sms", licenceInfo.getSms());

    data.put("deactivateddeletedids", licenceInfo.getDeactivatedDeletedIds());

    Licence li=requestContext.getLicence();
    // Stored as Long because licenceCheck casts this value back to Long; the two must stay in
    // step.
    data.put("allowedusers", (long) li.getAllowedUsers());
    data.put("allowedexternaluser", li.getAllowedExternalUsers());
    // Formatted with the JVM default locale and time zone; an unknown start is sent as an empty
    // string.
    DateFormat df=DateFormat.getDateTimeInstance();
    Date dt=licenceInfo.getCountYearStart();
    data.put("countyearstart", null==dt?"":df.format(dt));

    // Workflow figures are added only when the licence enables workflows, so these keys may be
    // absent from the map.
    if(requestContext.getLicence().isWorkflowEnabled())
    { Long gid=getOrganizationId();
      // Each figure below uses a fresh filter object, so no criterion carries over between
      // queries; all are limited to the organization in scope.
      PortfolioStatusRepository repository=new PortfolioStatusRepository(requestContext, null);
      WorkflowHistory workflow;
      //Num of Workflows started.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      workflow.setStatusId(2L);
      data.put("numofworkflowsstarted", repository.count(workflow, con));

      //Num of Workflows finished.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      workflow.setStatusId(3L);
      data.put("numofworkflowsfinished", repository.count(workflow, con));

      //Signaturportal Date from.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      // Ascending creation order with limit 1 fetches the oldest entry; an empty result leaves the
      // date null.
      workflow.setOrderBy("dateCreated ASC");
      workflow.setLimit(1L);
      Date dateFrom=null;
      List wfs=repository.find(workflow, con);
      if(!wfs.isEmpty()) dateFrom=((WorkflowHistory)wfs.get(0)).getDateCreated();
      data.put("signaturportaldatefrom", dateFrom);

      //Num of Siganatures total.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      workflow.setStatusId(20L);
      // The action type ids of one rule list are joined into a single pattern for the action type
      // column; the three signature counts differ only in which list is joined, and a pattern
      // failure aborts the whole section.
      try { workflow.setQbePattern("wflActionTypeId", Types.VARCHAR, ArrayUtil.join(ActionTypeRules.SIGN_ALL)); }
      catch (DatabaseException ex) { throw restException("Cannot set QBE pattern for wflActionTypeId", ex); }
      data.put("numofsigtotal", repository.count(workflow, con));

      //Num of Siganatures Remote.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      workflow.setStatusId(20L);
      try { workflow.setQbePattern("wflActionTypeId", Types.VARCHAR, ArrayUtil.join(ActionTypeRules.SIGN_REMOTE)); }
      catch (DatabaseException ex) { throw restException("Cannot set QBE pattern for wflActionTypeId", ex); }
      data.put("numofsigremote", repository.count(workflow, con));

      //Num of Siganatures Local.
      workflow=new WorkflowHistory();
      workflow.setOrganizationId(gid);
      workflow.setStatusId(20L);
      try { workflow.setQbePattern("wflActionTypeId", Types.VARCHAR, ArrayUtil.join(ActionTypeRules.SIGN_LOCAL)); }
      catch (DatabaseException ex) { throw restException("Cannot set QBE pattern for wflActionTypeId", ex); }
      data.put("numofsiglocal", repository.count(workflow, con));
    }
    //
    authChecker.putCache("licenseInfo", data);
    return data;
  }

  // -----------------------------------------------------
  // server info
  // -----------------------------------------------------

  private final Map<String,Object> serverInfo(RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to get server info.", 403);
    // Organization access is required in addition to the permission above.
    Long monitorGID=getOrganizationId();
    if(!requestContext.isAllowed(monitorGID, con))
    { throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to get server info.", 403);
    }
    //
    Map<String,Object> data=loadCommonData(requestContext, con);
    // The map starts from the common data, which is why collectData can return it alone without
    // adding common data again.
    RequestContext.refreshSnapshot();

    data.put("serverid", (long)requestContext.getServerId());

    // JVM and OS identification is read from system properties; an unset property is stored as
    // null.
    data.put("java.vm.vendor", System.getProperty("java.vm.vendor"));
    data.put("java.vm.name", System.getProperty("java.vm.name"));
    data.put("java.vm.version", System.getProperty("java.vm.version"));
    data.put("java.runtime.version", System.getProperty("java.runtime.version"));
    data.put("java.vm.specification.vendor", System.getProperty("java.vm.specification.vendor"));
    data.put("os.name", System.getProperty("os.name"));
    data.put("os.arch", System.getProperty("os.arch"));
    data.put("os.version", System.getProperty("os.version"));

    // user.dir is the working directory the JVM was started in.
    data.put("serverroot", System.getProperty("user.dir"));
    Log log=Log.getInstance();
    data.put("logdir", log.getLogDir().getAbsolutePath());
    data.put("logfile", log.getLogFilePath());

    Runtime r=Runtime.getRuntime();
    data.put("freemem", r.freeMemory());
    // The mb variants divide by 1,000,000 and truncate, so they are decimal megabytes, e.g.
    // 2,147,483,648 bytes gives 2147.
    data.put("freememmb", r.freeMemory()/1000000);
    data.put("totalmem", r.totalMemory());
    data.put("totalmemmb", r.totalMemory()/1000000);
    data.put("maxmem", r.maxMemory());
    data.put("maxmemmb", r.maxMemory()/1000000);
    data.put("numofcpus", r.availableProcessors());

    OperatingSystemMXBean osBean=ManagementFactory.getOperatingSystemMXBean();
    // The processor count is read again through the management bean; getSystemLoadAverage returns
    // a negative value on platforms that provide no load average.
    data.put("numofcpus2", osBean.getAvailableProcessors());
    data.put("systemloadavg", osBean.getSystemLoadAverage());

    try
    { InetAddress ia=InetAddress.getLocalHost();
      data.put("hostname", ia.getHostName());
      data.put("hostaddress", ia.getHostAddress());
    } catch (UnknownHostException ex) { Log.logException(ex); data.put("hostname", null); data.put("hostaddress", null); }

    // One entry per server socket known to the registry; bound and open are sent as 1 or 0 rather
    // than booleans.
    List<Map> ports=new ArrayList<>(ServerSocketRegistry.count());
    Iterator<ServerSocket> it=ServerSocketRegistry.sockets();
    Map<String,Object> port;
    ServerSocket i;
    while(it.hasNext())
    { i=it.next();
      port=new HashMap<>();
      port.put("thread", ServerSocketRegistry.getThread(i));
      port.put("servername", ServerSocketRegistry.getServerName(i));
      // The address is the InetAddress object itself, and getLocalPort gives -1 for an unbound
      // socket.
      port.put("address", i.getInetAddress());
      port.put("port", i.getLocalPort());
      port.put("bound", i.isBound()?1:0);
      port.put("open", i.isClosed()?0:1);
      ports.add(port);
    }
    data.put("openports", ports);

    // One entry per file system root; File reports 0 for a size it cannot determine.
    File[] roots=File.listRoots();
    List<Map<String,Object>> rootList=new ArrayList<>(roots.length);
    Map<String,Object> fields;
    for (File root:roots)
    { fields=new HashMap<>();
      fields.put("root", root.getAbsolutePath());
      fields.put("totalspace", root.getTotalSpace());
      fields.put("totalspacemb", root.getTotalSpace()/1000000);
      fields.put("freespace", root.getFreeSpace());
      fields.put("freespacemb", root.getFreeSpace()/1000000);
      fields.put("usablespace", root.getUsableSpace());
      fields.put("usablespacemb", root.getUsableSpace()/1000000);
      rootList.add(fields);
    }
    data.put("fileroots", rootList);

    Properties properties=System.getProperties();
    HashMap<String,Object> sysProps=new HashMap<>();
    // Keys go through String.valueOf because Properties can hold non-string keys; values are
    // copied as they are.
    properties.forEach((k,v) -> sysProps.put(String.valueOf(k), v));
    data.put("systemproperties", sysProps);

    ConnectionPool pool;
    List<Map<String,Object>> dbconns=new ArrayList<>(16);
    // Walks every connection of every registered pool; each row carries the name of its pool.
    Iterator<ConnectionPool> pit=ConnectionPoolRegistry.getInstance().poolIterator();
    while(pit.hasNext())
    { pool=pit.next();
      Iterator<ManagedConnection> conit=pool.connectionIterator();
      while(conit.hasNext())
      { ManagedConnection conn=conit.next();
        fields=new HashMap<>();
        fields.put("pool", pool.getPoolName());
        fields.put("identifier", conn.getIdentifier());
        fields.put("age", conn.getAge());
        fields.put("createdtime", conn.getCreatedTime());
        fields.put("fetchtime", conn.getFetchTime());
        fields.put("thread", conn.getThreadName());
        // A JDBC metadata or catalog call on a closed connection throws SQLException, so a closed
        // connection gets a marker instead.
        if(conn.isClosed())
        { fields.put("metadata", "isClosed");
          fields.put("catalog", null);
        } else
        { fields.put("metadata", conn.getMetaData());
          fields.put("catalog", conn.getCatalog());
        }
        dbconns.add(fields);
      }
    }
    data.put("dbconns", dbconns);

    ThreadMXBean threadDump;
    threadDump=ManagementFactory.getThreadMXBean();
    //
    ThreadGroup s=Thread.currentThread().getThreadGroup();
    data.put("numofthreads", (long) s.activeCount());
    // activeCount is an estimate: enumerate may fill fewer slots, leaving nulls that are skipped
    // below, or drop threads that no longer fit.
    Thread threads[]=new Thread[s.activeCount()];
    s.enumerate(threads);
    List<Map<String,Object>> th=new ArrayList<>(threads.length);
    ThreadGroup tg;
    for(Thread t : threads)
    { if(t==null) continue;
      fields=new HashMap<>();
      fields.put("id", t.getId());
      fields.put("name", t.getName());
      fields.put("daemon", t.isDaemon()?1:0);
      fields.put("priority", t.getPriority());
      fields.put("state", String.valueOf(t.getState()));
      tg=t.getThreadGroup();
      if(tg!=null) fields.put("groupname", tg.getName());
      else fields.put("groupname", "---");
      //
      ThreadInfo info=threadDump.getThreadInfo(t.getId());
      // A thread that ended after enumeration has no ThreadInfo and is dropped from the list,
      // although its basic fields were already gathered.
      if(info==null) continue;
      fields.put("waitingon", info.getLockInfo());
      // Waited and blocked times are -1 unless thread contention monitoring is enabled in the JVM.
      fields.put("waittime", info.getWaitedTime());
      fields.put("blockedtime", info.getBlockedTime());
      // Times come in nanoseconds and are divided by 1,000,000 as floats, giving milliseconds,
      // e.g. 2,500,000 ns gives 2.5; the value -1 for unsupported CPU time becomes -1.0E-6.
      fields.put("usertime", threadDump.getThreadUserTime(t.getId())/1000000f);
      fields.put("cputime", threadDump.getThreadCpuTime(t.getId())/1000000f);
      th.add(fields);
    }

    // Deadlock ids are only written to the debug log and are not returned; both calls give null
    // when no thread is deadlocked, which Arrays.toString prints as null.
    long[] deadLockedThreads=threadDump.findDeadlockedThreads();
    long[] monitorDeadLockedThreads=threadDump.findMonitorDeadlockedThreads();

    Log.logDebug("deadLockedThreads: "+Arrays.toString(deadLockedThreads));
    Log.logDebug("monitorDeadLockedThreads: "+Arrays.toString(monitorDeadLockedThreads));
    data.put("threads", th);

    return data;
  }

  private final Map<String,Object> licenceInfoData(RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.Licence.getLicenceInfo", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to get licence info.", 403);
    Long monitorGID=getOrganizationId();
    if(!requestContext.isAllowed(monitorGID, con))
    { throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to get licence info.", 403);
    }
    // This section always refreshes the counts, which also renews the cache that licenceCheck
    // reads. Every failure inside, including the RestException from the certificate read, is
    // rewrapped with status 500.
    try
    { Map<String,Object> data=licenceInfo(true, requestContext, con);
      //
      String tlsCert=requestContext.getConfig().getTlsCertValue(0,0);
      // The value at chain 0, entry 0 is read as a file path, and the raw file bytes go into the
      // map; no date is parsed here.
      if(tlsCert!=null)
      { try
        { byte[] tlsData=FileReader.readBytes(tlsCert);
          if(tlsData!=null) data.put("tlscertificate", tlsData);
        } catch (IOException ex) { throw new RestException("Could not read TLS certificate to get expiration date: "+ex.getMessage(), ex); }
      }

      // The licence is included in its toString form.
      data.put("licensefile", requestContext.getLicence().toString());
      return data;
    } catch (Exception ex) { throw new RestException(ex.getMessage(), 500, ex); }
  }

  // -----------------------------------------------------
  // push notification
  // -----------------------------------------------------

  private static Map<String,Object> pushNotificationData(RequestContext requestContext, Connection con)
  { ConfigProperties config=requestContext.getConfig();
    // LinkedHashMap keeps insertion order; at most one entry is added, keyed by the property
    // pattern, with the value pushnotification.
    Map<String,Object> checks=new LinkedHashMap<>();
    String property;
    // A configured APS certificate or a configured APS key is enough for the entry to be reported.
    if((config.getApsCertificate()!=null) || (config.getApsKey()!=null))
    { property="secappserver.mobile.aps.*";
      checks.put(property, "pushnotification");
    }
    return checks;
  }

  // -----------------------------------------------------
  // mail config check
  // -----------------------------------------------------

  private final Map<String,Object> mailConfigCheck(RequestContext requestContext,Connection con) throws RestException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to check mail configuration info.", 403);
    Map<String,Object> checks=new HashMap<>();
    SmtpHostPort mailServer=requestContext.getConfig().getMailHostPort();
    // The configured host name is reported unless there is no mail host or the host equals this
    // literal; in either case the map stays empty.
    if((mailServer!=null)&&(!"mail.your-mail-domain-here.com".equals(mailServer.getHostName()))) checks.put("mailserver", mailServer.getHostName());
    return checks;
  }

  // -----------------------------------------------------
  // licence check
  // -----------------------------------------------------

  private final Map<String,Object> licenceCheck(RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.Licence.getLicenceInfo", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to check licence info.", 403);
    Map<String,Object> checks=new HashMap<>();
    Long monitorGID=getOrganizationId();
    // Without organization access this check returns an empty map instead of throwing.
    if(!requestContext.isAllowed(monitorGID, con)) return checks;
    // Uses cached counts when present, so the values can be as old as the last licence refresh.
    Map<String,Object> data=licenceInfo(false, requestContext, con);
    if(data==null) throw new RestException("Could not read license information.");
    Long allowedusers=(Long)data.get("allowedusers");
    // The cast requires licenceInfo to store the total as an Integer; any other boxed type throws
    // ClassCastException here.
    Integer totalaccounts=(Integer)data.get("totalaccounts");
    checks.put("allowedusers", allowedusers);
    checks.put("totalaccounts", totalaccounts);
    return checks;
  }

  // -----------------------------------------------------
  // certficates check
  // -----------------------------------------------------

  private final Map<String,Object> certificatesCheck(RequestContext requestContext, Connection con) throws RestException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to check certificates.", 403);
    Map<String,Object> checks=new HashMap<>();
    //
    ConfigProperties config=requestContext.getConfig();
    String property, certfile;
    // One reference time is used for every certificate checked in this call.
    Date today=new Date();
    CertificateParser cert;
    CertificateKeystore certKeystore;
    //Check the TLS Server Section configuration
    int listNum;
    // TLS chains are numbered from 0 with no upper bound, and the scan stops at the first index
    // without a certificate file, e.g. with chains 0, 1 and 3 configured only 0 and 1 are checked.
    for(listNum=0; ; listNum++)
    { if(null==config.getTlsCertFile(listNum)) break;
      property="secappserver.tls.server."+listNum+".keyfilename";
      // A failure on one chain is recorded under that chain's keyfilename property, and the loop
      // continues with the next chain.
      try
      { certKeystore=new CertificateKeystore(new IndexedKeyProvider(config, listNum), config.getTlsCertFile(listNum), null, config.getTlsKeyFile(listNum));
        cert=certKeystore.getCertificate();
        checkCertificateValidity(cert, today, config.getTlsCertFile(listNum), property, checks, null);
      } catch (Exception ex)
      { Map<String,Object> info=new HashMap<>();
        info.put("error", ex.getMessage());
        info.put("property", property);
        info.put("cert", config.getTlsCertFile(listNum));
        checks.put(property, info);
      }
    }
    // After the loop, listNum equals the number of chains scanned.
    Log.logInfo("Static TLS server certificate chain configuration finished with "+listNum+" chains.");

    //Check the PushNotification configuration
    try { 
     // Push certificates come from the organization's stored settings, not from files; any
     // exception in this block is recorded under one combined entry, and later certificates in the
     // block are then skipped.
     PushNotiSettings settings=new PushNotiSettingsDao(requestContext, getServiceFactory()).findByOrgId(getOrganizationId(), con);
     byte[] apnsCertData=settings.getApnsCertificate(); String apnsCertPassword=settings.getApnsCertificatePassword();
     // A certificate is checked only when both its data and its password are present; the entry
     // key and the push label are the same short platform name.
     if((apnsCertData!=null)&&(apnsCertPassword!=null))
     { property="iOS";
       certfile=property;
       cert=parseCertificate(apnsCertData, apnsCertPassword);
       checkCertificateValidity(cert, today, null, certfile, checks, property);
     }
     byte[] macApnsCertData=settings.getMacApnsCertificate(); String macApnsCertPassword=settings.getMacApnsCertificatePassword();
     if((macApnsCertData!=null)&&(macApnsCertPassword!=null))
     { property="Mac";
       certfile=property;
       cert=parseCertificate(macApnsCertData, macApnsCertPassword);
       checkCertificateValidity(cert, today, null, certfile, checks, property);
     }
    } catch (Exception ex)
    { Map<String,Object> info=new HashMap<>();
      info.put("error", ex.getMessage());
      checks.put("ApplePushCerts", info);
    }
    //Check the SignatureApi client certificate.
    property="secappserver.mobile.signature.api.certfilename";
    certfile=config.getSignatureApiCertFile();
    // With no certificate file configured, the key file is checked instead and the reported
    // property switches to keyfilename; with neither set, nothing is recorded. A certificate file
    // is parsed without a password.
    try {
      if(certfile==null)
      { if(config.getSignatureApiKeyFile()!=null)
        { property="secappserver.mobile.signature.api.keyfilename";
          certKeystore=new CertificateKeystore(new CertFileKeyProvider(config), config.getSignatureApiKeyFile(), null, config.getSignatureApiKeyPassword());
          cert=certKeystore.getCertificate();
          checkCertificateValidity(cert, today, config.getSignatureApiKeyFile(), property, checks, null);
        }
      } else
      { cert=parseCertificate(FileReader.readBytes(certfile), null);
        checkCertificateValidity(cert, today, certfile, property, checks, null);
      }
    } catch (Exception ex) 
    { Map<String,Object> info=new HashMap<>();
      // The error entry carries whichever property was being checked, while certfile stays the
      // certificate-file setting, which is null on the key-file path.
      info.put("error", ex.getMessage());
      info.put("property", property);
      info.put("cert", certfile);
      checks.put(property, info);
    }
    //
    return checks;
  }

  /**
   * Returns null for null data. Without a password, the bytes are parsed as a single certificate.
   * With a password, they are read as a password-protected container and the first certificate is
   * returned, or the first auth certificate when the plain list is null. A non-null but empty
   * plain list fails without trying the auth certificates.
   */
  private static CertificateParser parseCertificate(byte[] cert, String pwd) throws RestException, ServiceException, IOException, ParseException, CipherKeyException
  { if(cert==null) return null;
    if(pwd==null) return new CertificateParser(cert);
    
    PbeKeyDerivation dkd=new PbeKeyDerivation(new ByteArrayInputStream(cert), pwd);
    CertificateParser[] certs=dkd.getCertificates();
    // Auth certificates are consulted only when the plain list is null.
    if(certs==null)
    { certs=dkd.getAuthCertificates();
      if(certs==null || certs.length<1) throw new RestException("Did not find a certificate (auth) in pkcs12 container");
      return certs[0];
    }
    if(certs.length<1) throw new RestException("Did not find a certificate in pkcs12 container");
    return certs[0];
  }

  /**
   * Supplies names for one TLS chain, whose index is fixed at construction; entry i maps to a
   * certificate property name and to the value configured for that chain and entry.
   */
  private static class IndexedKeyProvider implements CertOptionsProvider 
  { private int index;
    private ConfigProperties configProperties;

    private IndexedKeyProvider(ConfigProperties config, int idx)
    { configProperties=config;
      index=idx;
    }

    /**
     * Returns a property name built from the chain index and entry, not a file path.
     */
    @Override
    public String getCertFileName(int i)
    { return ConfigProperties.tlsCertPropertyName(index,i);
    }

    /**
     * Returns the configured value for this chain index and entry i.
     */
    @Override
    public String getKeyFileName(int i)
    { return configProperties.getTlsCertValue(index, i);
    }
  }

  /**
   * Provides a single entry, index 0, taken from the signature API settings; every other index
   * yields null.
   */
  private static class CertFileKeyProvider implements CertOptionsProvider
  { private ConfigProperties configProperties;

    private CertFileKeyProvider(ConfigProperties config)
    { configProperties=config;
    }

    /**
     * Entry 0 names the signature API certificate property.
     */
    @Override
    public String getCertFileName(int i)
    { if(i==0) return "secappserver.mobile.signature.api.certfilename";
      return null;
    }

    /**
     * Entry 0 returns the configured signature API certificate file.
     */
    @Override
    public String getKeyFileName(int i)
    { if(i==0) return configProperties.getSignatureApiCertFile();
      return null;
    }
  }

  /**
   * Records at most one entry under the property key: not valid yet, expired, or expiring within
   * three months. A certificate that is currently valid with more than three months left adds
   * nothing, and a null certificate is ignored.
   */
  private static void checkCertificateValidity(CertificateParser cert, Date today, String certfile, String property, Map<String,Object> checks, String pushNoti)
  { if(cert==null) return;
    // A null map is replaced only locally, so any entry written to it is lost; every caller in
    // this class passes a map.
    if(checks==null) checks=new HashMap<>();
    Map<String,Object> props;
    // Dates are written in the JVM default zone with a numeric offset, such as +0100, after the
    // seconds.
    SimpleDateFormat isoDateTimeFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    Date validFrom=cert.getNotBefore();
    Date validUntil=cert.getNotAfter();
    // The checks run in this order and the first match returns, so an expired certificate never
    // also gets a warning.
    if(today.before(validFrom))
    { props=new HashMap<>();
      props.put("validNotBefore", isoDateTimeFormat.format(validFrom));
      props.put("validNotAfter", isoDateTimeFormat.format(validUntil));
      props.put("error", "not valid yet");
      // Push entries carry the platform label instead of the property and file fields.
      if(pushNoti!=null) props.put("pushnotification", pushNoti);
      else
      { props.put("property", property);
        props.put("cert", certfile);
      }
      checks.put(property, props);
      return;
    }
    // Expired entries use the key expired instead of error, so clients tell the cases apart by
    // which key is present.
    if(today.after(validUntil))
    { props=new HashMap<>();
      props.put("validNotBefore", isoDateTimeFormat.format(validFrom));
      props.put("validNotAfter", isoDateTimeFormat.format(validUntil));
      props.put("expired", "expired");
      if(pushNoti!=null) props.put("pushnotification", pushNoti);
      else
      { props.put("property", property);
        props.put("cert", certfile);
      }
      checks.put(property, props);
      return;
    }
    GregorianCalendar gc=new GregorianCalendar();
    gc.setTime(today);
    // Adds three calendar months; a day past the end of the target month is clamped to that
    // month's last day, e.g. the 31st can land on the 30th.
    gc.add(GregorianCalendar.MONTH, 3);
    // A warning is recorded when the certificate expires before that point.
    if(gc.getTime().after(validUntil))
    { props=new HashMap<>();
      props.put("validNotBefore", isoDateTimeFormat.format(validFrom));
      props.put("validNotAfter", isoDateTimeFormat.format(validUntil));
      props.put("warn", "warn");
      if(pushNoti!=null) props.put("pushnotification", pushNoti);
      else
      { props.put("property", property);
        props.put("cert", certfile);
      }
      checks.put(property, props);
    }
  }

  // -----------------------------------------------------
  // Update dispatch
  // -----------------------------------------------------

  private final Map<String,Object> updateDispatch(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
  { String section=getParameter(new String[] {"update"}).toLowerCase();
    // The section name is lower-cased before matching, so MailConfig and mailconfig both select
    // the mail update; unknown names raise the base class's unknown-section exception.
    switch(section)
    { case "mailconfig":
        return updateMailConfig(requestContext, con);
      case "loglevel":
        return updateLogLevel(requestContext, con);
      // Both script names lead to the same import.
      case "initscript":
      case "configscript":
        return importInitScript(requestContext, con);
      default:
        throw createUnknownSectionException();
    }
  }

  // -----------------------------------------------------
  // initScript
  // -----------------------------------------------------

  private final Map<String,Object> importInitScript(RequestContext requestContext, Connection con) throws RestException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to read in a config/init script for the server configuration.", 403);
    // The organization check is inside the try, but its RestException is rethrown unchanged by the
    // first catch; every other failure is logged and becomes status 400.
    try
    { Long monitorGID=getOrganizationId();
      if(!requestContext.isAllowed(monitorGID, con)) throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to read in a config/init script for the server configuration.", 403);
      Map<String,Object> results=new HashMap<>();
      List<ConfigScriptLine> configScript=new ArrayList<>();
      ConfigScriptLine config;
      String line;
      String job=getParameter(new String[]{"initscript"});
      // A missing or empty script returns an empty map without touching the database.
      if((job==null)||(job.isEmpty())) return results;
      ByteArrayInputStream bis=new ByteArrayInputStream(job.getBytes(StandardCharsets.UTF_8));
      // Lines are trimmed, and blank lines and lines starting with # are skipped; each remaining
      // line becomes one command marked as not yet applied.
      while(null!=(line=StreamCopier.readLine(bis)))
      { line=line.trim();
        if( line.startsWith("#") || line.isEmpty()) continue;
        config=new ConfigScriptLine();
        config.setCommand(line);
        config.setApplied(false);
        configScript.add(config);
      }
      // A script made only of comments and blank lines also returns an empty map.
      if(configScript.isEmpty()) return results;
      Long userGID=getOrganizationId();
      ConfigScriptImporter configScriptImporter=new ConfigScriptImporter(getServiceFactory());
      // The results are read back from the same line objects after the import.
      configScriptImporter.importScripts(configScript, userGID, con);
      //
      List<Map<String,Object>> entries=new ArrayList<>();
      Map<String,Object> resultEntry;
      // Each line that is not ok adds its command and status to the report, so the error count
      // equals the number of failed lines.
      for(ConfigScriptLine id : configScript)
      { if(!id.isOk())
        { resultEntry=new HashMap<>();
          resultEntry.put("task", id.getCommand());
          resultEntry.put("status", id.getStatus());
          entries.add(resultEntry);
        }
        // Lines naming a user group clear cached permissions for that group's members, resolved
        // within the organization in scope.
        if(id.getUserGroup()!=null)
        { UserGroupService userGroups=new UserGroupService(requestContext, getServiceFactory());
          try
          { clearPermissionCache(userGroups.getMemberIds(userGroups.resolveGroup(id.getUserGroup(), userGID, con), con));
          } catch (ServiceException ex)
          { Log.logException(ex, "Cannot clear permission cache entries for user group members: "+ex.getMessage());
            // When the members cannot be resolved, the failure is logged and the clear call is
            // made with null instead.
            clearPermissionCache((Long[])null);
          }
        }
      }
      // With no failures the map stays empty, so an empty result means every line reported ok.
      if(!entries.isEmpty())
      { results.put("error", entries.size());
        results.put("tasks", entries);
      }
      return results;
    } catch (RestException ex)
    { throw ex;
    } catch (Exception ex)
    { Log.logException(ex);
      throw new RestException("Cannot import uploaded init script", 400, ex);
    }
  }

  // -----------------------------------------------------
  // log level
  // -----------------------------------------------------

  private final Map<String,Object> updateLogLevel(RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to update the loglevel configuration.", 403);
    Long monitorGID=getOrganizationId();
    if(!requestContext.isAllowed(monitorGID, con))
    { throw new RestException("User '"+authChecker.getUserName()+"' of org "+monitorGID+" is not allowed to update the loglevel configuration.", 403);
    }
    SecPKILogLevel newLevel=new SecPKILogLevel();
    // Both levels must be present and numeric; Integer.valueOf throws NumberFormatException
    // otherwise, and that exception is not converted to a RestException here.
    newLevel.setLogLevel(Integer.valueOf(getParameter(new String[] {"loglevel"})));
    newLevel.setJdbcLogLevel(Integer.valueOf(getParameter(new String[] {"jdbcloglevel"})));
    // The new level is marked as read from the database and tied to this server's id.
    newLevel.setReadFromDatabase(true);
    newLevel.setServerId(Long.valueOf(requestContext.getServerId()));
    try
    { LogLevelDao dao = new LogLevelDao(requestContext, getServiceFactory());
      // Inserts a row when none exists for this server; otherwise updates the row matched by
      // server id and requires exactly one changed row.
      if(requestContext.loadLogLevel(con, requestContext.getServerId())==null)
      { dao.save(newLevel, con);
      } else
      { // has to be the same server-ID.
        SecPKILogLevel current = new SecPKILogLevel();
        current.setServerId(Long.valueOf(requestContext.getServerId()));
        // The second object is the match filter and carries only the server id.
        long affected=dao.update(newLevel, current, con);
        if(1L!=affected) throw new RestException("The loglevel update in the database has changed " + affected + " rows instead of 1.", 500);
      }
      // The running level is switched only after the database write has succeeded.
      requestContext.setLogLevel(newLevel);
    } catch(DatabaseException ex)
    { Log.logException(ex, "Cannot update loglevel in database: "+ex.getMessage());
      throw restException("Cannot update loglevel in database", ex);
    }
    // Success returns an empty map.
    return new HashMap<String,Object>();
  }

  // -----------------------------------------------------
  // mail config
  // -----------------------------------------------------

  private final Map<String,Object> updateMailConfig(RequestContext requestContext, Connection con) throws RestException
  { if(!authChecker.isAllowed("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", requestContext, con)) throw new RestException("User '"+authChecker.getUserName()+"' is not allowed to update the mail server configuration.", 403);
    // Parameters are mapped onto the same setting keys mailConfigData reads; a key with the
    // enabled_ prefix set to 0 marks that setting as disabled.
    Map<String,Object> newConfig=new HashMap<>();
    newConfig.put("secappserver.mail.admin.to", getParameter(new String[] {"generalto"}));
    newConfig.put("secappserver.mail.admin.from", getParameter(new String[] {"generalfrom"}));
    String provider=getParameter(new String[] {"provider"});
    // Provider is the only required field; missing to and from addresses are stored as null.
    if(provider==null) throw new RestException("Mail provider is null.", 400);
    newConfig.put("secappserver.mail.admin.provider", provider);
    String authname=getParameter(new String[] {"authusername"});
    newConfig.put("secappserver.mail.admin.provider.auth.username", authname);
    // A missing username or password is stored as null and also disabled.
    if(authname==null) newConfig.put("enabled_secappserver.mail.admin.provider.auth.username", 0);
    String authpassword=getParameter(new String[] {"authpassword"});
    newConfig.put("secappserver.mail.admin.provider.auth.password", authpassword);
    if(authpassword==null) newConfig.put("enabled_secappserver.mail.admin.provider.auth.password", 0);
    // Boolean.valueOf gives true only for the text true in any letter case; any other value, null
    // included, gives false.
    newConfig.put("secappserver.mail.admin.provider.tls", toBoolean(Boolean.valueOf(getParameter(new String[] {"tls"}))));
    // Tri-state code as produced by mailConfigData: 2 stores false and disables the setting, 1
    // stores true, and any other number stores false. A missing or non-numeric value throws
    // NumberFormatException.
    int starttls=Integer.parseInt(getParameter(new String[] {"starttls"}));
    if(starttls==2)
    { newConfig.put("secappserver.mail.admin.provider.starttls", false);
      newConfig.put("enabled_secappserver.mail.admin.provider.starttls", 0);
    } else if(starttls==1)
    { newConfig.put("secappserver.mail.admin.provider.starttls", true);
    } else
    { newConfig.put("secappserver.mail.admin.provider.starttls", false);
    }
    // Same tri-state handling as starttls.
    int plaintextonly=Integer.parseInt(getParameter(new String[] {"plaintextonly"}));
    if(plaintextonly==2)
    { newConfig.put("secappserver.mail.admin.provider.plaintextonly", false);
      newConfig.put("enabled_secappserver.mail.admin.provider.plaintextonly", 0);
    } else if(plaintextonly==1)
    { newConfig.put("secappserver.mail.admin.provider.plaintextonly", true);
    } else
    { newConfig.put("secappserver.mail.admin.provider.plaintextonly", false);
    }
    // Both flags follow the same Boolean.valueOf rule as tls.
    newConfig.put("secappserver.startup.sendadminemail", Boolean.valueOf(getParameter(new String[] {"sendadminemailatstartup"})));
    newConfig.put("secappserver.mail.admin.senderroremail", Boolean.valueOf(getParameter(new String[] {"senderroremail"})));
    String minInterval=getParameter(new String[]{"minimuminterval"});
    // A present interval must parse as an integer or the request fails with 400, e.g. 60 is stored
    // as 60 and abc is rejected; an absent interval disables the setting.
    if(minInterval!=null)
    { try
      { Integer interval=Integer.valueOf(minInterval);
        newConfig.put("secappserver.mail.admin.minimuminterval", interval);
      } catch (NumberFormatException ex)
      { throw new RestException("The value of minimum interval to send emails is not a number: "+ex.getMessage(), 400);
      }
    } else 
    { newConfig.put("enabled_secappserver.mail.admin.minimuminterval", 0);
    }
    String ocspMinInterval=getParameter(new String[]{"ocsperrorminimuminterval"});
    if(ocspMinInterval!=null)
    { try
      { Integer interval=Integer.valueOf(ocspMinInterval);
        newConfig.put("secappserver.mail.admin.ocsperrorminimuminterval", interval);
      } catch (NumberFormatException ex)
      { throw new RestException("The value of minimum interval to send emails for ocsp erros is not a number: "+ex.getMessage(), 400);
      }
    } else 
    { newConfig.put("enabled_secappserver.mail.admin.ocsperrorminimuminterval", 0);
    }
    
    //save mail config
    Map<String,Object> map=saveMailConfig(newConfig, requestContext, con);
    // A null or empty save result is returned without a success message.
    if(map==null || map.isEmpty()) return map;

    // Otherwise the message with this key is queued before returning.
    messages.addMessage(message("51012407"));
    return map;
  }

  // -----------------------------------------------------
  // Template method
  // -----------------------------------------------------

  @Override
  public StringBuilder getTemplate()
  { if(isOnlySection("licence")) return buildLicencePage();
    // The page choice mirrors collectData: licence alone and server info alone each get their own
    // page, anything else gets the checks page.
    if(isOnlySection("serverinfo")) return buildServerInfoPage();
    return buildChecksPage();
  }

  /**
   * Return the section names of this pages sections.
   * @return The names of the pages sections.
  **/
  @Override
  protected String[] getSectionNames()
  { return SECTION_NAMES;
  }

  /**
   * The checks page is the checks template followed by the dialog and details templates.
   */
  private final StringBuilder buildChecksPage()
  { StringBuilder html=loadTemplate("pattern/pattern_serverconfig_checks.html");
    html.append(loadTemplate("pattern/pattern_serverconfig_idprofileconf_dialog.html"));
    html.append(loadTemplate("pattern/pattern_serverconfig_4eyesconf_dialog.html"));
    html.append(loadTemplate("pattern/pattern_serverconfig_userconfig_dialog.html"));
    html.append(loadTemplate("pattern/pattern_serverconfig_details.html"));
    // The whole result is appended as JSON for the page script.
    StringUtils.appendText(html, toJsonString(result));
    return html;
  }

  private final StringBuilder buildLicencePage()
  { StringBuilder html=loadTemplate("pattern/pattern_serverconfig_licenseinfo.html");
    StringUtils.appendText(html, toJsonString(result));
    return html;
  }

  private final StringBuilder buildServerInfoPage()
  { StringBuilder html=loadTemplate("pattern/pattern_serverconfig_serverinfo.html");
    // Besides the JSON, placeholders are filled with rendered tables; each key cast here is filled
    // by serverInfo, so this page needs the result built by the server-info section.
    StringUtils.appendText(html, toJsonString(result));
    //
    Map<String,String> placeholders=new HashMap<>();
    // The casts expect the list and map shapes serverInfo builds; a missing key passes null to the
    // renderer.
    placeholders.put("%filerootlist%", renderList((List<Map<String,Object>>)result.get("fileroots") , "serverinfo_fileroots", true).toString());
    placeholders.put("%threadlist%", renderList((List<Map<String,Object>>)result.get("threads") , "serverinfo_threads", true).toString());
    placeholders.put("%opendbconnlist%", renderList((List<Map<String,Object>>)result.get("dbconns") , "serverinfo_dbconn", true).toString());
    placeholders.put("%serversocketlist%", renderList((List<Map<String,Object>>)result.get("openports") , "serverinfo_serversocket", true).toString());
    placeholders.put("%systempropertieslist%", renderMap((Map<String,Object>)result.get("systemproperties") , "serverinfo_systemprops", true).toString());
    // The placeholders are replaced in the assembled page in place.
    StringUtils.replacePlaceholders(html, placeholders, false);
    return html;
  }

}
