/*
 * Builds JDBC connection pools from a properties file and sends standard output and error to a
 * file that is rolled over daily. getAppHome finds the application's base directory,
 * fastGetDataSource and getDataSource load the properties, and createDBSource reads each pool
 * setting under a key prefix through getPropString, then checks the pool with one test connection.
 * initSystemOutFile opens the stream held in the two static fields, and destroySystemOutFile
 * closes it, so it belongs after initSystemOutFile.
 */
package com.eltevel.utils.lang;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class AppGlobalUtil {

    private static FileOutputStream outFos;
    private static PrintStream outPrintStream;

    static Logger logger = Logger.getLogger( AppGlobalUtil.class );

    /**
     * Example: appName "crm" looks up the environment variable CRM_HOME; if it is unset or empty
     * the result is "/home/crm". A null appName throws at toUpperCase.
     */
    public static String getAppHome( String appName ) {
        String key = appName.toUpperCase() + "_HOME";
        JavaUtil.debugPrint( "check env " + key );
        String val = System.getenv( key );
        if ( val != null && val.length() > 0 ) {
            return val;
        } else {
            return "/home/" + appName.toLowerCase();
        }
    }


    /**
     * The file is always <home>/conf/jdbc.properties, and key is the property prefix handed to
     * createDBSource, so a null result means the test connection failed.
     */
    public static DataSource fastGetDataSource( String appName, String key ) throws IOException, PropertyVetoException {

        String baseDir = getAppHome( appName );
        String filePath = baseDir + "/conf/jdbc.properties";

        JavaUtil.debugPrint( "load " + filePath );
        Properties prop = PropertyUtil.loadFromFile( filePath );
        // only the keys are printed, the values contain the database password
        JavaUtil.debugPrint( "keys " + prop.stringPropertyNames() );

        return createDBSource( prop, key );
    }

    /**
     * Works like fastGetDataSource but takes the properties file path directly instead of deriving
     * it from the application home.
     */
    public static DataSource getDataSource( String filePath, String key ) throws IOException, PropertyVetoException {

        JavaUtil.debugPrint( "load " + filePath );
        Properties prop = PropertyUtil.loadFromFile( filePath );
        // only the keys are printed, the values contain the database password
        JavaUtil.debugPrint( "keys " + prop.stringPropertyNames() );

        return createDBSource( prop, key );
    }


    /**
     * Builds a DBCP pool without opening a test connection. Every key read here must be present,
     * or getPropString throws, and the four size and time keys must parse as int, or
     * NumberFormatException is thrown; maxIdleTime feeds maxIdle and checkoutTimeout feeds
     * maxWait.
     */
    public static DataSource createApacheDBSource( Properties prop, String keyPrefix ) throws PropertyVetoException {

        BasicDataSource ds = new BasicDataSource();

        ds.setDriverClassName( getPropString( prop, keyPrefix + ".driver" ) );
        ds.setUrl( getPropString( prop, keyPrefix + ".jdbc.url" ) );
        ds.setUsername( getPropString( prop, keyPrefix + ".jdbc.username" ) );
        ds.setPassword( getPropString( prop, keyPrefix + ".jdbc.password" ) );

        ds.setInitialSize( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.initialPoolSize" ) ) );
        ds.setMaxActive( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.maxPoolSize" ) ) );
        ds.setMaxIdle( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.maxIdleTime" ) ) );
        ds.setMaxWait( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.checkoutTimeout" ) ) );


        return ds;
    }


    /**
     * Example: prefix "main" reads main.driver, main.jdbc.url, main.jdbc.username and so on. A
     * missing or non-numeric key throws, but a failed test connection returns null instead of
     * throwing, so callers must check for null.
     */
    public static ComboPooledDataSource createDBSource( Properties prop, String keyPrefix ) throws PropertyVetoException {
        ComboPooledDataSource ds = new ComboPooledDataSource();

        ds.setDriverClass( getPropString( prop, keyPrefix + ".driver" ) );
        ds.setJdbcUrl( getPropString( prop, keyPrefix + ".jdbc.url" ) );
        ds.setUser( getPropString( prop, keyPrefix + ".jdbc.username" ) );
        ds.setPassword( getPropString( prop, keyPrefix + ".jdbc.password" ) );


        ds.setInitialPoolSize( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.initialPoolSize" ) ) );
        ds.setMinPoolSize( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.minPoolSize" ) ) );
        ds.setMaxPoolSize( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.maxPoolSize" ) ) );
        ds.setAcquireIncrement( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.acquireIncrement" ) ) );

        ds.setMaxIdleTime( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.maxIdleTime" ) ) );
        ds.setCheckoutTimeout( Integer.parseInt( getPropString( prop, keyPrefix + ".jdbc.checkoutTimeout" ) ) );

        logger.info( "start test dataSource (" + keyPrefix + ")" );
        Connection con = null;
        try {
            // Opening and closing one connection makes bad settings fail here instead of at first
            // use.
            con = ds.getConnection();
            logger.info( "con(" + keyPrefix + "):" + con );
            con.close();
        } catch ( Exception e ) {
            logger.error( "datasource error " + keyPrefix, e );
            // The pool is closed before returning null so the resources it has already acquired
            // are released.
            ds.close();
            return null;
        }
        logger.info( "complete test dataSource -->" + keyPrefix );

        return ds;
    }

    /**
     * Trimming keeps trailing spaces in the file from breaking Integer.parseInt or the driver
     * class name. A missing key throws NullPointerException naming that key.
     */
    public static String getPropString( Properties prop, String key ) {
        String rs = prop.getProperty( key );
        if ( rs == null ) {
            throw new NullPointerException( key + " is null" );
        }
        return rs.trim();
    }


    /**
     * If the existing file was last modified on an earlier day, it is renamed to outFileName plus
     * "." plus that day in yyyy-MM-dd form before a new file is opened. The result of renameTo is
     * not checked.
     */
    public static void initSystemOutFile( String outFileName ) throws IOException {

        SimpleDateFormat dayDateFormater = new SimpleDateFormat( "yyyy-MM-dd" );

        String today = dayDateFormater.format( new Date() );

        File file = new File( outFileName );
        if ( file.exists() ) {
            long lastDate = file.lastModified();
            Date date = new Date();
            date.setTime( lastDate );

            String fileTime = dayDateFormater.format( date );

            // move the output of a previous day aside
            if ( !today.equals( fileTime ) ) {
                file.renameTo( new File( outFileName + "." + fileTime ) );
            }
        }

        // Append mode keeps earlier output when the process restarts on the same day.
        outFos = new FileOutputStream( outFileName, true );
        outPrintStream = new PrintStream( outFos );

        JavaUtil.debugPrint( "Global:set System out begin" + outFileName );

        // Both streams share one PrintStream, so errors and normal output interleave in the same
        // file.
        System.setErr( outPrintStream );
        System.setOut( outPrintStream );
        System.out.println( "Global:set System out end" );
    }

    /**
     * Close failures are logged rather than thrown, even though the method declares IOException.
     */
    public static void destroySystemOutFile() throws IOException {
        try {
            if ( outPrintStream != null ) {
                outPrintStream.close();
            }
            if ( outPrintStream != null ) {
                outFos.close();
            }
        } catch ( IOException e ) {
            logger.error( "outPs.close", e );
        }
    }

}
