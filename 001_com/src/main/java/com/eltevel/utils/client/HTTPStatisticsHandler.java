/*
 * Builds per-host HTTP statistics reports for one service from data held by HTTPStatisticsTool.
 * Each getter fetches the service's host set, then wraps each host's counter for a single
 * statistic type in a StatisticsReport. The two getters differ only in that type.
 */
package com.eltevel.utils.client;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class HTTPStatisticsHandler{
    /**
     * Keys every lookup into HTTPStatisticsTool, so changing it through the setter redirects later
     * calls to another service.
     */
    private String serviceName = "";

    public HTTPStatisticsHandler(String serviceName){
        this.serviceName = serviceName;
    }

    public List<StatisticsReport> getErrorStatistics(){
        Set<String> hosts = HTTPStatisticsTool.getHTTPHosts(serviceName);
        if(CollectionUtils.isEmpty(hosts)){
            // A null or empty host set yields null rather than an empty list, so callers must
            // null-check.
            return null;
        }
        List<StatisticsReport> returnValue = new LinkedList<StatisticsReport>();
        for(String host:hosts){
            StatisticsReport report = new StatisticsReport();
            report.setStatisticsName(HTTPStatisticsTool.ERROR_TYPE);
            report.setRemoteAddr(host);
            // The counter is looked up per host when this method runs.
            report.setCounter(HTTPStatisticsTool.getHTTPCallStatisticsInfo(serviceName, HTTPStatisticsTool.ERROR_TYPE, host));
            returnValue.add(report);
        }
        return returnValue;
    }

    public List<StatisticsReport> getCallStatistics(){
        Set<String> hosts = HTTPStatisticsTool.getHTTPHosts(serviceName);
        if(CollectionUtils.isEmpty(hosts)){
            // Same null-on-no-hosts rule as the error path.
            return null;
        }
        List<StatisticsReport> returnValue = new LinkedList<StatisticsReport>();
        for(String host:hosts){
            StatisticsReport report = new StatisticsReport();
            report.setStatisticsName(HTTPStatisticsTool.NORMAL_TYPE);
            report.setRemoteAddr(host);
            report.setCounter(HTTPStatisticsTool.getHTTPCallStatisticsInfo(serviceName, HTTPStatisticsTool.NORMAL_TYPE, host));
            returnValue.add(report);
        }
        return returnValue;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
