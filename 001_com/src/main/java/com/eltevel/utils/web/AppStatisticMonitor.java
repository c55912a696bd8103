/*
 * Counts requests per app over sixty-second windows and raises alerts. The scheduler swaps in a
 * fresh counter map at the end of each window, and checkSchedule sums the old map. It compares
 * each app against the shared per-app limits and the total against threshold, then emails an alert
 * at most once every five minutes. check() counts a request and, for an app with a limit, reports
 * whether this window has gone over it.
 */
package com.eltevel.utils.web;

import com.eltevel.utils.lang.EmailUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 访问统计数据中，如果超过预设阀值，则发出告警邮件，并可针对指定的app做访问限制
 * 
 * 
 */
public class AppStatisticMonitor {
	private static final Logger logger = Logger.getLogger(AppStatisticMonitor.class);

	/**
	 * Shared by every instance. Filled from app_access_limit.properties on each construction and
	 * by addControl. A negative limit leaves the app unlimited.
	 */
	private static ConcurrentHashMap<String, Integer> limitedApps = new ConcurrentHashMap<String, Integer>();

    public  static final int DEFAULT_CHECK_PERIOD = 60; // xx秒检测一次

    private String mailService;
    private String monitorMailList;
    private long emailSendInterval;
    /**
     * 告警阀值（请求总次数）
     */
    private int threshold;
    /**
     * 上次发送告警邮件的时间戳
     * */
    private long period_time = 0;
    
    /**
     * Replaced whole each cycle instead of cleared, so counting goes on in a new map while the old
     * one is summed.
     */
    private ConcurrentHashMap<String, AtomicInteger> accessMap = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Left empty if the lookup fails. It is put in front of the alert subject.
     */
    private static String hostName = "";

    static {
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException unhex) {
        }
    }

    public AppStatisticMonitor(int threshold, String monitorMailList, String mailService) {
        this.threshold = threshold;
        this.monitorMailList = monitorMailList;
        this.mailService = mailService;
        // Five minutes in milliseconds.
        this.emailSendInterval = 5 * 60 * 1000;

        loadLimitedApps();

        // 定期检查
        ScheduledExecutorService scheduledService = Executors.newScheduledThreadPool(1);
        // Every instance starts its own single-thread scheduler. The first check comes sixty
        // seconds after construction. Exceptions are logged so that later runs are not cancelled.
        scheduledService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    checkSchedule();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }, DEFAULT_CHECK_PERIOD, DEFAULT_CHECK_PERIOD, TimeUnit.SECONDS);
    }

    private void loadLimitedApps() {
        Properties prop = new Properties();
        try {
            // A missing file makes load fail. The error is logged and the loop below then finds no
            // entries.
            prop.load(Thread.currentThread().getContextClassLoader().getResourceAsStream("app_access_limit.properties"));
        } catch (Exception e) {
        	logger.error("loadLimitedApps error!!!", e);
        }

        for (Map.Entry<Object, Object> me : prop.entrySet()) {
            try {
                String app = (String) me.getKey();
                String num = (String) me.getValue();
                // Values that are not integers are skipped. File entries overwrite earlier
                // addControl values for the same app.
                limitedApps.put(app, Integer.valueOf(num));
            } catch (Exception e) {
            }
        }
        if (logger.isInfoEnabled()) {
			logger.info("AppStatisticMonitor init  loadLimitedApps = " + limitedApps);
		}
    }

    private void checkSchedule() {
        ConcurrentHashMap<String, AtomicInteger> oldAccessMap = this.accessMap;
        this.accessMap = new ConcurrentHashMap<String, AtomicInteger>();

        int totalAccess = 0;
        int sendMailType = SendMailType.NO_MAIL.getValue();
        logger.info("AppStatisticMonitor===========================");
        for (Map.Entry<String, AtomicInteger> me : oldAccessMap.entrySet()) {
            int num = me.getValue() == null ? 0 : me.getValue().get();
            Integer limint = limitedApps.get(me.getKey());

            totalAccess += num;

            // Only the first app over its limit sets the flag. Later ones change nothing.
            if ((sendMailType == SendMailType.NO_MAIL.getValue())
					&& (limint != null)
					&& (limint.intValue() >= 0)
					&& (num > limint.intValue())) {
                sendMailType |= SendMailType.APP_LIMIT.getValue(); // 单个APP访问量超限）
            }

			logger.info("AppStatisticMonitor: app=" + me.getKey() + "; reqnum="
					+ me.getValue());
        }

        // 整体是否超限
        if (totalAccess > threshold) {
            // The two flags combine with OR. An app over its limit (1) and a total over threshold
            // (2) give 3, TOTAL_APP_LIMIT.
            sendMailType |= SendMailType.TOTAL_LIMITED.getValue(); // 总访问量超限
        }

        SendMailType sendType = SendMailType.toObj(sendMailType);
        // 两次发邮件的间隔要大于N秒        
        if ((sendType.getValue() > 0)&& (System.currentTimeMillis() - period_time >= emailSendInterval)) { // 发送报警邮件
            period_time = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append("每分钟访问量：总调用量=").append(totalAccess).append("，阀值=")
                    .append(threshold).append(", app访问量：")
                    .append(oldAccessMap);

            try {
                if (StringUtils.isNotEmpty(monitorMailList)) {
                    EmailUtil.sendEmail(monitorMailList, null, 
							"service@mail.example", hostName+ sendType.getDesc(), 
							sb.toString(),
                            "22",
                            mailService,
                            true);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
			// This is logged whenever an alert is due, even when no recipients are set.
			logger.error("AppStatisticMonitor accesses"
					+ " more than threshold : " + sb.toString());
            
        }
        oldAccessMap.clear();
        oldAccessMap = null;
    }

    public boolean check(String app) {
        Integer limit = limitedApps.get(app);
        // With a limit of 10, the eleventh call in a window returns true. Calls go on being
        // counted after the limit is passed.
        if ((limit != null) && (limit.intValue() >= 0))
            return limit.intValue() < addOne(app);
        // Apps with no limit are still counted, so they add to the window total but are never
        // refused.
        addOne(app);
        return false;
    }

    private int addOne(String tag) {
        // computeIfAbsent is atomic per key on ConcurrentHashMap, so simultaneous first requests
        // share one counter.
        AtomicInteger val = accessMap.computeIfAbsent(tag, k -> new AtomicInteger(0));
        return val.incrementAndGet();
    }

    /**
     * Changes the static map, so it applies to every monitor. It stays in place until the
     * properties file is loaded again.
     */
    public static void addControl(String appName, int limitNum) {
        limitedApps.put(appName, Integer.valueOf(limitNum));
    }
    
    /**
     * 发送邮件类型
     * 
     */
    static enum SendMailType {
        NO_MAIL(0,"无警告"),
        APP_LIMIT(1,"app请求次数超限"),
        TOTAL_LIMITED(2,"请求总量超限"),
        TOTAL_APP_LIMIT(3,"请求总量、app请求次数超限");
        
        private int value;
        private String desc;
        private SendMailType(int v, String desc){
            this.value = v;
            this.desc = desc;
        }
        
        /**
         * 对象转换
         * 
         * @param value
         * @return
         */
        public static SendMailType toObj(int value) {
            for (SendMailType type: SendMailType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            // A value outside 0-3 gives NO_MAIL, so no alert is sent.
            return NO_MAIL;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }
}
