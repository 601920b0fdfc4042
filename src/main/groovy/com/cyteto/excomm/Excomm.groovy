/*
 * Runs calendar synchronisation between Projectile and Exchange as one lazily created instance
 * whose constructor immediately attempts a startup. Startup first runs testSystem, which checks
 * the license, reloads the XML configuration, pushes REST settings to resthelper and probes each
 * module's Projectile and Exchange connections, writing results into one shared status object.
 * When checks pass, each module is scheduled with the cron, whose callbacks enqueue full-sync
 * tasks that the worker hands back to perform. perform dispatches by task type to one of four sync
 * methods, each storing a list of SyncResult entries as the task log, and keeps a bounded history
 * of finished tasks.
 */
package com.cyteto.excomm

import com.cyteto.excomm.config.Config
import com.cyteto.excomm.config.ModuleConfig
import com.cyteto.excomm.config.ProjectileConfig
import com.cyteto.excomm.config.ProjectileRestConfig
import com.cyteto.excomm.config.SampleConfig
import com.cyteto.excomm.config.XmlLoader
import com.cyteto.excomm.license.License20170630
import com.cyteto.excomm.rest.ConnectionTest
import com.cyteto.excomm.status.ConfigStatus
import com.cyteto.excomm.status.LicenseStatus
import com.cyteto.excomm.status.ModuleStatus
import com.cyteto.excomm.status.ProjectileStatus
import com.cyteto.excomm.status.Status
import com.cyteto.excomm.sync.exchange.Account
import com.cyteto.excomm.sync.exchange.AccountManager
import com.cyteto.excomm.sync.exchange.ExchangeAppointmentItem
import com.cyteto.excomm.sync.exchange.ExchangeUtils
import com.cyteto.excomm.sync.projectile.CalendarItem
import com.cyteto.excomm.sync.projectile.EmailManager
import com.cyteto.excomm.utils.ExcommUtils
import com.cyteto.excomm.worker.Cron
import com.cyteto.excomm.worker.CronCallback
import com.cyteto.excomm.worker.CronInfo
import com.cyteto.excomm.worker.Task
import com.cyteto.excomm.worker.TaskPerformer
import com.cyteto.excomm.worker.TaskQueue
import com.cyteto.excomm.worker.TaskStatus
import com.cyteto.excomm.worker.TaskType
import com.cyteto.excomm.worker.Worker
import com.cyteto.bsmcommons.Strings
import com.cyteto.resthelper.AppProperties
import com.cyteto.resthelper.Resthelper
import com.cyteto.syncengine.SyncAction
import com.cyteto.syncengine.SyncEngine
import com.cyteto.syncengine.SyncResult
import de.projectile.api.hr.Employee
import de.projectile.api.meta.MetaData
import de.projectile.api.team.CalendarEntry
import de.projectile.restclient.hr.EmployeeManager
import de.projectile.restclient.meta.MetaDataManager
import groovy.transform.PackageScope
import microsoft.exchange.webservices.data.core.service.item.Appointment
import org.apache.log4j.Logger
import org.xml.sax.SAXException

/**
 * Serves as both the performer the worker hands queued tasks to and the callback the cron calls
 * per module, so both background components route through this one instance.
 */
class Excomm implements TaskPerformer, CronCallback {

  private static Logger log = Logger.getLogger( Excomm )

  /**
   * Set true only by a start that scheduled jobs and started the worker, cleared by stop;
   * testSystem copies it into status.running.
   */
  private boolean running = false
  
  /**
   * Replaced wholesale by loadConfig on a successful load; if XmlLoader.load throws, the
   * previously held config stays in place.
   */
  Config config = new Config()
  /**
   * Reused across test runs: testSystem resets this object's fields in place instead of creating a
   * new Status, so holders of this reference see the latest results.
   */
  Status status = new Status()
  
  /**
   * Created lazily by getAccountManager and set to null on every testSystem run, so the next
   * access builds a new manager.
   */
  private AccountManager accountManager
  
  TaskQueue queue = new TaskQueue()
  
  /**
   * Wrapped as synchronized lists so single add and remove calls are serialized; perform caps the
   * finished list at 20 entries.
   */
  List<Task> finishedTasks = Collections.synchronizedList( [] )
  List<Task> executingTasks = Collections.synchronizedList( [] )
  
  private Worker worker = null
  /**
   * Receives this instance as its callback, so scheduled module runs come back through call.
   */
  Cron cron = new Cron( this )

  License20170630 license = new License20170630()
  
  /**
   * SYSTEM is created when this nested class is first initialised, which is the first getInstance
   * call, and JVM class initialisation guarantees a single instance.
   */
  private static class Singleton {
    public static final Excomm SYSTEM = new Excomm()
  }
  
  protected Excomm() {
    // Constructing the instance runs the full system test; jobs and worker start only if autostart
    // is configured.
    start( true )
  }
  
  static Excomm getInstance() {
    return Singleton.SYSTEM
  }
  
  /**
   * Each failure type maps to its own ConfigStatus and appends the exception message; an exception
   * from initResthelper lands in the same handlers, so status.config can be non-OK although config
   * was already replaced.
   */
  private void loadConfig() {
    try {
      config = XmlLoader.load()
      initResthelper()
      status.config = ConfigStatus.OK
    }
    catch( FileNotFoundException ex ) {
      status.config = ConfigStatus.FILE_NOT_FOUND
      status.messages.add( ex.message )
      // Only a missing file also triggers creation of a sample configuration.
      SampleConfig.createSample()
    }
    catch( IOException ex ) {
      status.config = ConfigStatus.CANNOT_READ_FROM_FILE
      status.messages.add( ex.message )
    }
    catch( SAXException ex ) {
      status.config = ConfigStatus.XML_ERROR
      status.messages.add( ex.message )
    }
    catch( Exception ex ) {
      status.config = ConfigStatus.OTHER_ERROR
      status.messages.add( ex.message )
    }
  }
  
  private void scheduleJobs() {
    
    // Clearing first keeps rescheduling from stacking duplicate schedules when start is called
    // again after stop.
    cron.clear()
    
    config.modules.each{ cron.schedule( it ) }
  }
  
  /**
   * Stops the cronjobs and the worker. 
   */
  synchronized void stop() {
    log.info( "stopping" )
    // The cron is cleared before the worker stops; the worker object itself is kept for a later
    // start.
    cron.clear()
    
    if ( worker != null ) {
      worker.stop()
    }
    
    running = false
    log.info( "stopped" )
  }
  
  /**
   * Initial startup is when the app is started, manual start/stop is always allowed 
   */
  synchronized void start( boolean initialStartup ) {
    
    if ( running ) {
      log.fatal( "Cannot start, reason: already running." )
      return
    }

    // This local shadows the status field but is the same object, since testSystem returns the
    // field.
    Status status = testSystem()
    if ( !status.ok() ) {
      log.fatal( "Cannot start system. Reason: " + status )
      return
    }
    
    // On the constructor's initial startup, jobs run only with autostart enabled; a manual start
    // passes false and always proceeds. With autostart off the test still runs but running stays
    // false.
    if ( !initialStartup || config.isAutostart() ) {
      log.info( "starting cronjobs" )
      scheduleJobs()
      
      // The worker is created once and reused across stop and start cycles.
      if ( worker == null ) {
        worker = new Worker( queue, this )
      }
      worker.start()
      
      running = true
    }
    log.info( "system started" )
  }
  
  /**
   * The config is loaded even when the license is invalid, so config and resthelper settings are
   * refreshed before the early return. Any exception is printed and swallowed, returning whatever
   * partial status was set.
   */
  synchronized Status testSystem() {

    try {
      
      status.running = running
      status.config = ConfigStatus.UNTESTED
      status.modules.clear()
      status.messages.clear()
      
      accountManager = null
      
      testLicense( status )
      
      loadConfig()
      if ( status.license != LicenseStatus.VALID ) {
        return status
      }
      
      // An empty module list overrides even a successful config load, which is why this check
      // precedes the OK check.
      if ( config.modules.size() == 0 ) {
        status.config = ConfigStatus.NO_MODULE_DEFINED
        return status
      }
      if ( status.config != ConfigStatus.OK ) {
        return status
      }
      
      // Reached only with a valid license, at least one module and a loaded config; both checks
      // write into per-module entries from status.getModule.
      testProjectile( status )
      testExchange( status )
    }
    
    catch( Exception ex ) {
      ex.printStackTrace()
    }
    
    return status
  }
  
  /**
   * Runs three stages in order, start page, remote API, then employee access, and returns at the
   * first failing stage, leaving moduleStatus.projectile as that stage set it.
   */
  @PackageScope
  final void testProjectile( Status status, ModuleStatus moduleStatus, ModuleConfig moduleConfig ) {
    
    ProjectileRestConfig restConfig = config.projectileRest
    ProjectileConfig projectileConfig = moduleConfig.projectile
    
    URL baseUrl = new URL( restConfig.baseUrl )
    String testUrl = baseUrl.protocol + "://" + baseUrl.host + ":" + baseUrl.port + "/projectile/start"
    ConnectionTest.test( moduleStatus, testUrl, null, null, null )
    if ( moduleStatus.projectile != ProjectileStatus.OK ) {
      return
    }
    
    //
    // test projectile /remote

    String localUrl = config.localUrl
    if ( !localUrl.endsWith( "/" ) ) {
      localUrl = localUrl + "/"
    }
    localUrl = localUrl + "remote/api/json/" + projectileConfig.clientId + "/calendarentries/dummy"
    
    URI testUri = URI.create( localUrl )
    
    LinkedHashMap headers = [:]
    // This stage authenticates with the module's Projectile user and password and sends the reload
    // header; the first stage sent neither.
    headers.put( Resthelper.HTTP_HEADER_RELOAD, "true" )
    
    ConnectionTest.test( moduleStatus, testUri, projectileConfig.user, projectileConfig.password, headers )
    if ( moduleStatus.projectile != ProjectileStatus.OK ) {
      return
    }
    
    //
    // try to load all employee data
    
    ExecutionContext context = createExecutionContext( null, moduleConfig )

    // The context was built with a null email, so it is not bound to one account; an empty
    // employee list is reported as missing access.
    EmployeeManager employeeManager = context.getEmployeeManager()
    List<Employee> employees = employeeManager.findAll()
    if ( employees.size() == 0 ) {
      moduleStatus.projectile = ProjectileStatus.NO_ACCESS_TO_EMPLOYEES
      return
    }

    MetaDataManager metaDataManager = context.getMetaDataManager()

    
    // Stops at the first employee with a non-empty email or a readable Email field; the metadata
    // lookup runs only for employees whose email is empty.
    boolean anyEmailsAvailable = employees.any { Employee employee ->
      if ( !Strings.isEmpty( employee.email ) ) {
        return true
      }
      MetaData metaData = metaDataManager.getEntityFieldMeta( "employees", employee.id, "Email" )
      metaData.readable
    }
    
    // Reuses NO_ACCESS_TO_EMPLOYEES, so an empty employee list and unreadable emails report the
    // same status.
    if ( !anyEmailsAvailable ) {
      moduleStatus.projectile = ProjectileStatus.NO_ACCESS_TO_EMPLOYEES
    }
  }
  
  private void testLicense( Status status ) {
    if ( license.isValid() ) {
      status.license = LicenseStatus.VALID
    }
    else {
      status.license = LicenseStatus.INVALID
    }
  }
  
  /**
   * Every module is tested even after an earlier one failed, each writing only its own entry.
   */
  private void testExchange( Status status ) {
    config.modules.each { ModuleConfig module ->
      ModuleStatus moduleStatus = status.getModule( module.name )
      ExchangeUtils.testConnection( module, moduleStatus )
  
    }
  }
  
  private void testProjectile( Status status ) {
    config.modules.each { ModuleConfig module ->
      ModuleStatus moduleStatus = status.getModule( module.name )
      testProjectile( status, moduleStatus, module )
    }
  }
  
  boolean running() {
    running
  }
  
  /**
   * Properties live at resthelper beside the XML config file; each setter is called only when the
   * stored value differs from the config.
   */
  private void initResthelper() {
    def configFileFolder = XmlLoader.getFile().getParentFile()
    
    AppProperties resthelperConfig = new AppProperties( 
      new File( configFileFolder, "resthelper" ), "Excomm" )
    
    if ( resthelperConfig.applicationKey != config.projectileRest.applicationKey ) {
      resthelperConfig.setApplicationKey( config.projectileRest.applicationKey )
    }
    if ( resthelperConfig.restURL != config.projectileRest.baseUrl ) {
      resthelperConfig.setRestURL( config.projectileRest.baseUrl )
    }
  }
  
  /**
   * Fails fast with a RuntimeException instead of building a context for an unknown module name.
   */
  ExecutionContext createExecutionContext( String email, String moduleName ) {
    ModuleConfig module = config.findModule( moduleName )
    if ( module == null ) {
      throw new RuntimeException( "Module ${moduleName} not found." )
    }
    return new ExecutionContext( this, module, email )
  }
  
  ExecutionContext createExecutionContext( String email, ModuleConfig module ) {
    return new ExecutionContext( this, module, email )
  }

  synchronized AccountManager getAccountManager() {
    // Built on first use after each testSystem reset; the second argument is 10 * 60 * 1000, which
    // is 600000.
    if ( accountManager == null ) {
      accountManager = new AccountManager( this, 10 * 60 * 1000  )
    }
    accountManager
  }

  @Override
  void perform( Task task ) {
    
    // Tracked as executing during dispatch, then moved to the finished list; a type matching no
    // branch below, or a sync that throws, still ends FINISHED with its log untouched.
    executingTasks.add( task )

    try {
      if ( task.type == TaskType.SyncProjectile ) {
        syncProjectile( task )
      }
      else if ( task.type == TaskType.SyncExchange ) {
        syncExchange( task )
      }
      else if ( task.type == TaskType.SyncProjectileItem ) {
        syncProjectileItem( task )
      }
      else if ( task.type == TaskType.SyncExchangeItem ) {
        syncExchangeItem( task )
      }
    }
    catch ( Exception ex ) {
      log.error( "Task " + task + " failed", ex )
    }
    
    executingTasks.remove( task )
    task.status = TaskStatus.FINISHED
    task.finished = System.currentTimeMillis()
    finishedTasks.add( task )
    
    // limit list of finished jobs to 20 entries
    while ( finishedTasks.size() > 20 ) {
      finishedTasks.remove( 0 )
    }
    
    // The license is rechecked after every task, so expiry during operation stops cron and worker
    // once the current task is done.
    if ( !license.isValid() ) {
      stop()
    }
  }

  /**
   * For each valid account of the module, resolves its employee through the account email, skips
   * unknown or inactive employees, and passes each of that employee's calendar entries to syncWest
   * of a context bound to the account.
   */
  void syncProjectile( Task task ) {
    
    def log = []
    ExecutionContext allContext = createExecutionContext( null, task.module)
    EmailManager emailManager = allContext.getEmailManager()
    EmployeeManager employeeManager = allContext.getEmployeeManager()

    getAccountManager().getValidAccounts( task.module ).each { Account account ->
      
      // check if employee is still active:
      String employeeId = emailManager.getEmployeeForEmail( account.email )
      Employee employee = employeeManager.get( employeeId )
      if ( employee == null || !employee.active ) {
        // Returning from the each closure skips only this account; the remaining accounts are
        // still processed.
        return
      }
      
      ExecutionContext context = createExecutionContext( account.email, task.module )
      SyncEngine syncEngine = context.getSyncEngine()
      
      // Exceptions are caught per entry: a failing entry does not stop the others and adds one
      // ERROR_EAST result with the message to the log.
      ExcommUtils.getCalendarEntries( employee.id, context, config.findModule( task.module ) ).each { CalendarEntry calendarEntry ->
         
        try {
          log.add( syncEngine.syncWest( new CalendarItem( calendarEntry ) ) )
        }
        catch ( Exception ex ) {
          println ex 
          log.add( new SyncResult( SyncAction.ERROR_EAST, ex.getMessage() ) )
        }
      }
    }
    task.log = log
  }
  
  /**
   * Unlike syncProjectile, the try wraps an account's whole appointment loop, so one failure ends
   * that account's remaining appointments and records a single ERROR_EAST result with the message.
   */
  void syncExchange( Task task ) {
    
    def log = []
    
    getAccountManager().getValidAccounts( task.module ).each { Account account ->
      ExecutionContext context = createExecutionContext( account.email, task.module )
      SyncEngine syncEngine = context.getSyncEngine()
      
      try {
        ExcommUtils.getAppointments( context, context.getModuleConfig() ).each { Appointment appointment ->
          ExchangeUtils.loadFully( appointment )
          log.add( syncEngine.syncEast( new ExchangeAppointmentItem( appointment ) ) )
        }
      }
      catch ( Exception ex ) {
        println ex
        log.add( new SyncResult( SyncAction.ERROR_EAST, ex.getMessage() ) )
      }
    }
    task.log = log
  }
  
  
  void syncProjectileItem( Task task ) {
    
    def log = []
    
    // Only calendar entries are handled; any other item type yields one
    // ERROR_UNSUPPORTED_ITEM_TYPE result with the item id and a message.
    if ( task.itemType == ItemType.CalendarEntry ) {
      
      ExecutionContext allContext = createExecutionContext( null, task.module)
      CalendarEntry calendarEntry = allContext.getCalendarEntryManager().get( task.itemId )
      if ( calendarEntry == null ) {
        log.add( new SyncResult( SyncAction.ERROR_ITEM_NOT_FOUND, task.itemId ) )
      }
      else {
        // find the account for the calendarEntry:
        EmployeeManager employeeManager = allContext.getEmployeeManager()
        // The entry is synced under the account found for it; without one the result is
        // NO_ACCOUNT_FOUND_FOR_ITEM and no sync runs.
        String account = ExchangeUtils.findAccount( calendarEntry, task.module, employeeManager, getAccountManager() )
        if ( account == null ) {
          log.add( new SyncResult( SyncAction.NO_ACCOUNT_FOUND_FOR_ITEM, task.itemId ) )
        }
        else {
          ExecutionContext context = createExecutionContext( account, task.module )
          SyncEngine sync = context.getSyncEngine()
          SyncResult syncResult = sync.syncWest( new CalendarItem( calendarEntry ) )
          log.add( syncResult )
        }
      }
    }
    else {
      SyncResult syncResult = new SyncResult( SyncAction.ERROR_UNSUPPORTED_ITEM_TYPE, task.itemId )
      syncResult.message = "Unsupported item type " + task.itemType
      log.add( syncResult )
    }
    
    task.log = log
  }
  
  void syncExchangeItem( Task task ) {
    
    def log = []
    
    if ( task.itemType == ItemType.CalendarEntry ) {
      // The context here has a null email, unlike syncProjectileItem, which binds its sync context
      // to the account it found.
      ExecutionContext context = createExecutionContext( null, task.module )
      SyncEngine sync = context.getSyncEngine()
      
      Appointment appointment = context.getAppointmentManager().get( task.itemId )
      if ( appointment == null ) {
        log.add( new SyncResult( SyncAction.ERROR_ITEM_NOT_FOUND, task.itemId ) )
      }
      else {
        SyncResult syncResult = sync.syncEast( new ExchangeAppointmentItem( appointment ) )
        log.add( syncResult )
      }
    }
    else {      
      // This result carries the item type as text, where syncProjectileItem records the item id.
      SyncResult syncResult = new SyncResult( SyncAction.ERROR_UNSUPPORTED_ITEM_TYPE, "" + task.itemType )
      syncResult.message = "Unsupported item type " + task.itemType
      log.add( syncResult )
    }
    
    task.log = log
  }
  
  
  @Override
  void call( String module ) {
    // Each cron run for a module enqueues two tasks, the Projectile pass first and the Exchange
    // pass second.
    queue.addTask( new Task( module, TaskType.SyncProjectile, null, null ) )
    queue.addTask( new Task( module, TaskType.SyncExchange, null, null ) )
  }
  
  /**
   * Delegates to the cron for the schedule information of one module.
   */
  CronInfo calculateCronInfo(ModuleConfig module) {
    cron.calculateInfo( module )
  }
}
