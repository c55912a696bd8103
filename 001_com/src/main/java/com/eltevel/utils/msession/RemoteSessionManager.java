/*
 * Static access to memcached that stores each session as a Map under its session id. initOnce
 * builds the shared SockIOPool from serverList and expireDateStr, so their setters take effect
 * only if called before it succeeds. getSession and saveSession write with expire_date, which
 * resets the expiry on every load or save. startSession ties this to the cookie in the same way
 * the filter does.
 */
package com.eltevel.utils.msession;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;
import com.eltevel.utils.lang.JavaUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class RemoteSessionManager {
    private static final Logger logger = Logger.getLogger(RemoteSessionManager.class);
    private static SockIOPool pool = null;
    private static Date expire_date = null;
    /**
     * Set only after the pool starts successfully, so a failed initOnce is tried again on the next
     * call.
     */
    private static boolean inited=false;

    //server's address, like 192.168.1.144:11211
    private static String serverList = "192.168.1.144:11211";
    //session expire time in minutes
    private static String expireDateStr = "30";

    /**
     * get the exist session from cookie;
     * if no session exists, then create one
     * @param request
     * @param response
     * @param cookieName
     */
    public static HttpSession startSession(HttpServletRequest request,HttpServletResponse response,String cookieName) {
        // Both an empty id and an id with no stored map get a new UUID, and getSession stores an
        // empty map under it right away.
        String sid = CookieUtils.getSessionIdFromCookie(request,cookieName);
        if ("".equals(sid)) {
            JavaUtil.debugPrint("cookie isn't exist");
            sid = UUID.randomUUID().toString();
            getSession(sid);
        } else if (!sessionExists(sid)) {
            sid = UUID.randomUUID().toString();
            getSession(sid);
        }
        CookieUtils.deleteOtherSessionId(request, response, cookieName);
        CookieUtils.addEffectiveSessionId(request, response, sid, cookieName);
        // The decorator holds only the id and loads the map from memcached on first attribute
        // access.
        return new HttpSessionDecorator(sid, request.getSession());
    }

    public static void setExpireDateStr(String expireDateStr) {
        RemoteSessionManager.expireDateStr = expireDateStr;
    }

    /**
     * Being synchronized and checking inited means concurrent calls from the filter and
     * GlobalSession start the pool only once.
     */
    public static synchronized void initOnce(){
        if (!inited) {
            try {
                // Converts minutes to milliseconds: the default "30" gives 30 * 1000 * 60 =
                // 1,800,000. The 1000L keeps the product in long arithmetic. A non-numeric value
                // throws into the catch below.
                expire_date = new Date(Integer.parseInt(expireDateStr) * 1000L * 60);
                logger.info("expire_date is ... " + expire_date.toString());
                String[] server_ = serverList.split(",");
                pool = SockIOPool.getInstance();

                //memcache servers
                //每台服务器用逗号分隔
                pool.setServers(server_);
                /**
                 * true  使用全部的服务器服务并且具备故障转移功能
                 * false  不使用全部的服务器服务
                 */
                pool.setFailover(true);
                /**
                 * 初始化池中每台服务器的连接数量
                 */
                pool.setInitConn(10);
                /**
                 * 最小保持连接数量
                 */
                pool.setMinConn(5);
                /**
                 * 最大可以容纳连接数量
                 */
                pool.setMaxConn(1000);
                /**
                 * Nagle算法，当socket设置为true时，socket不需要更多的包而发送数据，用于提高虚拟机小包传输效率
                 */
                pool.setNagle(false);
                /**
                 * socket超时时间，也就是总设置的时间，单位为毫秒，默认3秒钟
                 */
                pool.setSocketTO(3000);
                pool.setAliveCheck(true);
                //这儿使用默认的配置--少数几项进行修改，来初始化内存缓冲池
                pool.initialize();

                inited=true;
            } catch (Exception e) {
                // Failures are printed, not rethrown, and inited stays false.
                e.printStackTrace();
            }
        }
    }
    private RemoteSessionManager() {
    }

    //get the session by session id
    public static Map<String,Object> getSession(String sessionId) {
        MemCachedClient mc = getMemCachedClient();
        Map <String,Object>map = (Map)mc.get(sessionId);
        if (map == null) {
            map = new HashMap<String,Object>();
            // A missing entry becomes an empty map that is stored at once, so the id passes later
            // sessionExists checks.
            mc.set(sessionId, map, expire_date);
        } else {
            // Replacing the stored map with itself resets its expiry on each load.
            mc.replace(sessionId, map, expire_date);
        }
        return map;
    }

    //save the session
    public static void saveSession(String sessionId, Map<String,Object> map) {
        MemCachedClient mc = getMemCachedClient();
        // Uses set for a missing key and replace for an existing one. Either way the whole map
        // overwrites the stored value and the expiry is reset.
        if((Map)mc.get(sessionId) == null)
            mc.set(sessionId, map, expire_date);
        else {
            mc.replace(sessionId,map,expire_date);
        }
    }

    private static boolean sessionExists(String sessionId) {
        return sessionId != null && getMemCachedClient().get(sessionId) != null;
    }

    //remove the session
    public static void removeSession(String sessionId) {
        MemCachedClient mc = getMemCachedClient();
        logger.info("begin remove session...");
        mc.delete(sessionId);
        logger.info("after delete session...");
    }

    //get memcached cluster client
    private static MemCachedClient getMemCachedClient() {
        //获取memcached客户端
        // com.whalin 3.0.2 不压缩存储的数据 (setCompressEnable/setCompressThreshold 不再支持)
        MemCachedClient mc = new MemCachedClient();
        // Each call makes a new client object, and its sockets come from the pool that initOnce
        // configured.
        return mc;
    }

    public static String getServerList() {
        return serverList;
    }

    public static void setServerList(String serverList) {
        RemoteSessionManager.serverList = serverList;
    }
}
