/*
 * Runnable that sets StaticConfig.isInit to false and then calls StaticConfig.init(null).
 */
package com.eltevel.utils.staticconf;

import org.apache.log4j.Logger;

/**
 * 重新加载类
 *
 **/
class Reloader implements Runnable {

    private static final Logger logger = Logger.getLogger(Reloader.class);

    public void run() {
        StaticConfig.isInit = false;
        StaticConfig.init(null);
    }
}
