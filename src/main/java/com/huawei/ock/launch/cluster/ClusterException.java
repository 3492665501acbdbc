package com.huawei.ock.launch.cluster;

/**
 * Runtime exception for cluster launch errors
 */
public class ClusterException extends RuntimeException {
    private static final long serialVersionUID = 3722027186935227779L;

    /**
     * Unchecked, so it passes main's catch, which lists only checked types.
     */
    public  ClusterException(String msg) {
        super(msg);
    }
}
