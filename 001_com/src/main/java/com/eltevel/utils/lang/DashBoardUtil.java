/*
 * Reports a daily value to a dashboard by building a GET URL from a prefix chosen once at class
 * load and returning the response body.
 */
package com.eltevel.utils.lang;

import java.io.IOException;

/**
 * dashboard相关接口工具
 */
public class DashBoardUtil {
    static boolean isTestEnv = true;
    static String biUriPrifix = null;

    static {
        // The environment is checked once, so a later change does not switch the target.
        isTestEnv = TudouUtil.isTestEnv();
        if (isTestEnv) {
            biUriPrifix = "http://dashboard.corp.example:9080/webserv/input.do";
        } else {
            biUriPrifix = "http://bi-app.example/dashboard/webserv/input.do";
        }
    }

    /**
     * 向dashboard上报某日某项的数值
     */
    public static String reporetDailyInputValue( String date, String itemName, int value ) throws IOException {

        StringBuilder sb = new StringBuilder();
        // itemName and date are put into the query as given, with no encoding step here.
        sb.append( biUriPrifix ).append( "?itemName=" ).append( itemName );
        sb.append( "&date=" ).append( date ).append( "&value=" ).append( value );

        String uri = sb.toString();

        HttpClient client = new HttpClient();
        client.setUrl( uri );
        String res = client.get();

        return res;
    }
}
