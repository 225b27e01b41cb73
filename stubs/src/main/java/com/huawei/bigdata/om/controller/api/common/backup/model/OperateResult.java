package com.huawei.bigdata.om.controller.api.common.backup.model;

/**
 * Stand-in for the result that the cluster management service takes back from a backup plug-in,
 * which no registry serves.
 */
public class OperateResult {
    /**
     * Whether the operation succeeded.
     */
    public enum ResultCode {
        SUCCESS,
        FAILURE
    }

    private ResultCode errorCode;

    private String result;

    private String detailInfo;

    public ResultCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResultCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }
}
