/*
 * Lazily builds one shared ConfLoad with all-null arguments and offers static access to it and its
 * parameter lookup.
 */
package com.eltevel.utils.conf;

import org.apache.log4j.Logger;

public class ConfLoadDefault {

    private static final Logger log = Logger.getLogger(ConfLoadDefault.class);

    /**
     * The JVM initializes this nested class once, on first use by getInstance, so the ConfLoad is
     * built then and reused afterwards.
     */
    private static final class holder {
        private static final ConfLoad confLoad = ConfLoad.getInstance(null, null, null, null);
    }

    public static ConfLoad getInstance() {
        return holder.confLoad;
    }

    public static void main(String[] args) {
        System.out.println(getInstance().getParams());
    }

    public static String getParam(String name) {
        return getInstance().getParam(name);
    }
}
