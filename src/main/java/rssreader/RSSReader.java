/*
 * Boots the application by parsing command-line flags into static settings and opening the
 * database under the config directory. It then starts a daily DataCleaner and a periodic scheduler
 * that queues one RSSUpdater per stored feed on a fixed thread pool, and finally serves the web
 * app with Jetty behind a gzip handler. Servlets reach the database, icon path and executor
 * through the public static fields set here, and the server starts only after all of them are
 * assigned. An unparsable numeric flag, a database error or a server start failure each exit with
 * their own status code. A shutdown hook stops the server and executors, then closes the database.
 */
package rssreader;

import Log.Log_2;

import args.Args;

import data.DataCleaner;
import data.Rss;
import data.SQLJETHelper;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.tmatesoft.sqljet.core.SqlJetException;

import utils.FS;

public class RSSReader {
    /**
     * Holds the parsed arguments; consulted again when choosing the web resource base.
     */
    private static Args argv;
    //Default values
    private final static String PATH_DB = "data.db";
    /**
     * Both file names resolve against configDir; for example, config /srv/rss gives
     * /srv/rss/data.db and /srv/rss/icons.
     */
    private final static String PATH_ICONS = "icons";
    //Default port
    private static int HTTPPort = 80;
    //Default update period
    private static long period = 15;
    //Default thread number
    private static int nThread = 1;
    //Keeps the last {keepLastFeeds} posts from a rss
    public static int keepLastFeeds = 20000;
    //Config Directory
    public static String configDir = "./";
    //Files
    private static Path db;
    /**
     * Read by IconsHandler to locate cached icons; assigned before the server starts.
     */
    public static Path icons;
    /**
     * Shared by the servlets, the update scheduler and the shutdown hook; null until the database
     * opens.
     */
    public static SQLJETHelper dataManager;
    /**
     * Pool of nThread threads running RSSUpdater jobs, queued both by the periodic scheduler and
     * by AddRss.
     */
    public static ExecutorService executor;
    private static Server server;
   
    public static void main(String[] args) {
        System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");
        Log_2.i("Starting RSSReader Server ...");
        //Parse command line args
        argv = new Args(args);
        
        // v is checked after d, so when both flags are given the verbose level 5 wins.
        if (argv.has("d")) {Log_2.setDebugMode(4);}
        Log_2.d("Debug level");
        if (argv.has("v")) {Log_2.setDebugMode(5);}
        Log_2.v("Verbose level");
        
        //Get the port to use
        if (argv.has("p")) {
            Integer p = argv.getInt("p");
            // A p value that getInt cannot turn into an Integer ends startup with status 1.
            if (p != null) {HTTPPort = p;} else {Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Invalid port {0}", argv.get("p")); System.exit(1); }
        }

        //Config directory
        if (argv.has("config") && FS.isDir(argv.get("config"))) {
            RSSReader.configDir = argv.get("config");
        }
        RSSReader.db = Paths.get(RSSReader.configDir, RSSReader.PATH_DB);
        RSSReader.icons = Paths.get(RSSReader.configDir, PATH_ICONS);

        Log_2.d("Database : " + RSSReader.db.toString());
        Log_2.d("Icons directory : " + RSSReader.icons.toString());
        // The icons directory is created up front so IconsHandler can write downloaded icons into
        // it.
        FS.mkdirs(RSSReader.icons.toFile().getAbsolutePath());

        //Get the update period to use
        if (argv.has("t")) {
            Long t = argv.getLong("t");
            // The period is in minutes and is converted to milliseconds when the update scheduler
            // is set up.
            if (t != null) {period = t;} else { Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error reading period setting"); System.exit(5);}
        }
        
        //Get the max number of posts to keep
        if (argv.has("rt")) {
            Integer rt = argv.getInt("rt");
            if (rt != null) {RSSReader.keepLastFeeds = rt;} else { Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error reading k setting"); System.exit(6);}
        }
        
        //Get the number of threads to use
        if (argv.has("nt")) {
            Integer nt = argv.getInt("nt");
            if (nt != null) {RSSReader.nThread = nt;} else { Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error reading nt setting"); System.exit(7);}
        }
        
        //Init the dataManager
        Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "Initializing DB");
        try {
            // Everything after this depends on dataManager, so a failure exits with status 8
            // before any pool or scheduler exists.
            RSSReader.dataManager = new SQLJETHelper(RSSReader.db);
        } catch (SqlJetException ex) {
            Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error initializing DB", ex);
            System.exit(8);
        }
        
        //Init the executor
        RSSReader.executor = Executors.newFixedThreadPool(nThread);
        
        //Run the database cleaner once a day
        Log_2.i("Running cleaner");
        ScheduledExecutorService removeSchedule = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 runs the cleaner immediately, then once every day.
        removeSchedule.scheduleAtFixedRate(new DataCleaner(), 0, 1, TimeUnit.DAYS);
        
        //Schedule the RSS updates every {period} minutes
        Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "Running Schedulers");
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Each tick reads the current feed list, so feeds added or deleted since the last tick are
        // picked up. With the default period of 15 the interval is 15*60*1000 = 900000 ms. Updates
        // run on the executor, so at most nThread feeds update at once.
        scheduler.scheduleAtFixedRate(new Runnable() {@Override public void run() {for (Rss rss : RSSReader.dataManager.getRsss()) {RSSReader.executor.execute(new RSSUpdater(rss));}}}, 0, period*60*1000, TimeUnit.MILLISECONDS);

        //Http server
        Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "Starting HTTPServer on port {0}", HTTPPort);
        try {
            server = new Server(new InetSocketAddress(HTTPPort));
            final WebAppContext context = new WebAppContext();
            context.setContextPath("/");
            //Read from jar or read from files?
            if (argv.has("d")) {
                context.setResourceBase("src/webroot");
                context.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
            }
            else{
                context.setResourceBase(RSSReader.class.getClassLoader().getResource("webroot").toExternalForm());
            }
            // AnnotationConfiguration lets Jetty discover the @WebServlet classes. The include-jar
            // pattern .* below makes every container jar eligible for that scan.
            context.setConfigurations(new Configuration[]{
               new AnnotationConfiguration(), new WebInfConfiguration(),
               new WebXmlConfiguration()});
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*");
            GzipHandler gzipHandler= new GzipHandler();
            // The gzip handler wraps the whole web context, so every response passes through it.
            gzipHandler.setHandler(context);
            server.setHandler(gzipHandler);
            server.start();
        } catch (Exception ex) {
            Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error running HTTP server", ex);
            System.exit(3);
        }
        Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "Attaching shutdown hook");
        // The server stops first so no new requests queue work, then the pool and both schedulers
        // are shut down. The hook waits up to one minute each for the update pool and the cleaner
        // before closing the database.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "Shutting down ...");
                try {
                    RSSReader.server.stop();
                } catch (Exception ex) {
                    Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error stoping HTTP server", ex);
                }
                RSSReader.executor.shutdown();
                scheduler.shutdown();
                removeSchedule.shutdown();
                try {
                    RSSReader.executor.awaitTermination(1, TimeUnit.MINUTES);
                    removeSchedule.awaitTermination(1, TimeUnit.MINUTES);
                    // The database closes only if both waits return without interruption; an
                    // InterruptedException skips close and is logged.
                    RSSReader.dataManager.close();
                } catch (SqlJetException | InterruptedException ex) {
                    Logger.getLogger(RSSReader.class.getName()).log(Level.SEVERE, "Error closing database", ex);
                }
                Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "RSSReader stopped");
            }
        });
        // main returns here, and the server and executor threads started above keep the process
        // running.
        Logger.getLogger(RSSReader.class.getName()).log(Level.INFO, "RSSReader Server started");
    }
}
