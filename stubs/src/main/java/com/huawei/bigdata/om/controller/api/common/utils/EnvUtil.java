package com.huawei.bigdata.om.controller.api.common.utils;

/**
 * Stand-in for the cluster management service's environment helper, which no registry serves.
 */
public final class EnvUtil {
    /**
     * System property naming the service's temporary folder.
     */
    public static final String OMS_TEMP_PATH = "oms.temp.path";

    private EnvUtil() {
    }

    /**
     * The service's temporary folder: the system property oms.temp.path, java.io.tmpdir when unset.
     */
    public static String getOmsTempPath() {
        return System.getProperty(OMS_TEMP_PATH, System.getProperty("java.io.tmpdir"));
    }
}
