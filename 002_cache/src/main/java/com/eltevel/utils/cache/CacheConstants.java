package com.eltevel.utils.cache;

public class CacheConstants {
    //settings for init SockIOPool 
    public static final int initialConnections = 100;
    public static final int minSpareConnections = 20;
    public static final int maxSpareConnections = 300;
    public static final long maxIdleTime = 1000 * 60 * 30; // 30 minutes
    public static final long maxBusyTime = 1000 * 60 * 5; // 5 minutes
    public static final long maintThreadSleep = 1000 * 5; // 5 seconds

    public static final int socketTimeOut = 3000; // 3 seconds to block on reads
    public static final int socketConnectTO = 3000; // 3 seconds to block on initial connections
    public static final boolean failover = false; // turn off auto-failover in event of server down
    public static final boolean nagleAlg = false; // turn off Nagle's algorithm on all sockets in pool
    public static final boolean aliveCheck = true; // enable health check of socket on checkout

    public static final int CACHE_CENTER_TYPE_NONE = 1;//不配置缓存中心
    public static final int CACHE_CENTER_TYPE_LOCAL = 2;//本地缓存中心
    public static final int CACHE_CENTER_TYPE_ALL = 3;//完全使用缓存中心

    public static final String MEMCACHE_NULL_VALUE = "__null__"; //服务器缓存的空值是用特别表示,解决还原时NULL值的还原
}
