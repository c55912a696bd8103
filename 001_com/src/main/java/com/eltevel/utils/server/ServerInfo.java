/*
 * Reports how long the server has run, as an HTML-ready Chinese text line built from the
 * construction time of each instance and the current clock.
 */
package com.eltevel.utils.server;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerInfo {
    static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Date startTime = new Date();

    String serverName;

    public ServerInfo(String serverName) {
        this.serverName = serverName;
    }

    public String getRunInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("运行信息<br/>");
        // The shared static SimpleDateFormat is cloned before formatting because that class keeps
        // mutable state and is not thread-safe.
        sb.append("启动时间：").append(((SimpleDateFormat) sdf2.clone()).format(startTime));
        long l = new Date().getTime() - startTime.getTime();
        long l1 = (l / 1000) / 60; //运行分钟数
        // Whole minutes are split into hours and leftover minutes, so 125 minutes gives "2小时 5分".
        sb.append(" 已经运行了:").append(l1 / 60).append("小时 ").append(l1 % 60).append("分");

        return sb.toString();
    }

}
