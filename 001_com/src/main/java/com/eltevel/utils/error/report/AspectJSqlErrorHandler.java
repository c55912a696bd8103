/*
 * Times every method call on Spring's iBATIS SqlMapClientTemplate and reports failed and slow
 * calls through ToodouErrorTool. queryTimeout wraps each call with a stopwatch. It files a
 * warn-level "sqltimeout" report when the call runs for at least sqlExeTimeOut milliseconds.
 * afterSqlException files an error-level "sql" report when the call throws. Both label the report
 * with the JDBC URL that getDataSourceUrl extracts from the template's data source.
 */
package com.eltevel.utils.error.report;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang.time.StopWatch;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AspectJSqlErrorHandler {
    
    /**
     * Threshold in milliseconds, inclusive; it is static, so setSqlExeTimeOut changes it for every
     * instance at once.
     */
    private static long sqlExeTimeOut = 500;
    @Pointcut("execution(* org.springframework.orm.ibatis.SqlMapClientTemplate.*(..))")
    public void queryPointCut() {
    }

    /**
     * 对sql执行时间进行监控
     */
    @Around("queryPointCut()")
    public Object queryTimeout(ProceedingJoinPoint pjp) throws Throwable {

        Object target = pjp.getTarget();
        String methodName = pjp.getSignature().getName();
        Object[] args = pjp.getArgs();
		if (args.length > 0) {
			if (args[0] instanceof String) {
				// A leading String argument is taken as the statement name, so queryForList called
				// with "getUser" is reported as "<queryForList>getUser".
				methodName = "<" + methodName + ">" + args[0];
			}
		}
        
        String dbName = getDataSourceUrl(target);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Object execObj = null;
        try {
            execObj = pjp.proceed(pjp.getArgs());
            return execObj;
        } finally {
            stopWatch.stop();
            long executeTime = stopWatch.getTime();
            // This check runs in finally, so a call that throws is still timed and may be reported
            // here as well as by afterSqlException.
            if (executeTime >= sqlExeTimeOut) {
            	String argsSizeStr = null;
            	// A single numeric argument is appended to the count, e.g. one argument 42 gives
            	// "1:42"; otherwise only the count, such as "2", is sent.
            	if (args.length == 1 && pjp.getArgs()[0] instanceof Number){
            		argsSizeStr = String.valueOf(args.length) + ":" + pjp.getArgs()[0];
            	} else {
            		argsSizeStr = String.valueOf(args.length);
            	}
				ToodouErrorTool.reportExecuteTimeOut("sqltimeout", dbName,
						(int) executeTime,  new String[] {"method:" + methodName, "argsize:" + argsSizeStr });
            }
        }
    }

	/**
	 * Returns the JDBC URL of a c3p0 pool, either direct or wrapped in one
	 * TransactionAwareDataSourceProxy, or of a DriverManagerDataSource wrapped in such a proxy;
	 * any other target or data source yields an empty string.
	 */
	private String getDataSourceUrl(Object target) {
		String dbName = "";
        if (target instanceof SqlMapClientTemplate) {
            SqlMapClientTemplate template = (SqlMapClientTemplate) target;
			DataSource ds = template.getDataSource();
			ComboPooledDataSource cpds = null;
			if (ds instanceof ComboPooledDataSource) {
				cpds = (ComboPooledDataSource) ds;
			} else if (ds instanceof TransactionAwareDataSourceProxy) {
				DataSource targetDs = ((TransactionAwareDataSourceProxy) ds).getTargetDataSource();
				if (targetDs instanceof ComboPooledDataSource) {
					cpds = (ComboPooledDataSource) targetDs;
				} else if (targetDs instanceof DriverManagerDataSource) {
					dbName= ((DriverManagerDataSource) targetDs).getUrl();
				}
			}
			if (cpds != null) {
				dbName = cpds.getJdbcUrl();
			}
		}
		return dbName;
	}

    @AfterThrowing(pointcut = "execution(* org.springframework.orm.ibatis.SqlMapClientTemplate.*(..))", throwing = "ex")
    public void afterSqlException(JoinPoint jp, Throwable ex) {
        Object target = jp.getTarget();
        String dbName = getDataSourceUrl(target);

        String methodName = jp.getSignature().getName();
        Object[] args = jp.getArgs();
        if (args != null && args.length > 0) {
        	// the first argument is not always a statement name (e.g. a callback)
        	ToodouErrorTool.reportError("sql", dbName, ex, methodName,
					(args[0] == null || args[0] instanceof String) ? (String) args[0] : String.valueOf(args[0]));
        } else {
        	// Methods called without arguments are reported with the method name alone.
        	ToodouErrorTool.reportError("sql", dbName, ex, methodName);
        }

    }

	/**
	 * @return the sqlExeTimeOut
	 */
	public static long getSqlExeTimeOut() {
		return sqlExeTimeOut;
	}

	/**
	 * @param sqlExeTimeOut
	 *            the sqlExeTimeOut to set
	 */
	public static void setSqlExeTimeOut(long sqlExeTimeOut) {
		AspectJSqlErrorHandler.sqlExeTimeOut = sqlExeTimeOut;
	}

}
