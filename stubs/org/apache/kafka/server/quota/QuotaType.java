// Stand-in for the kafka-server-common enum of this name, which lacks REQUEST_RATE: only the
// members that this project calls.
package org.apache.kafka.server.quota;

public enum QuotaType {
    FETCH, PRODUCE, REQUEST_RATE;

    public static ClientQuotaType toClientQuotaType(QuotaType quotaType) {
        switch (quotaType) {
            case FETCH:
                return ClientQuotaType.FETCH;
            case PRODUCE:
                return ClientQuotaType.PRODUCE;
            default:
                // kafka-clients has no request rate type; REQUEST is the nearest.
                return ClientQuotaType.REQUEST;
        }
    }
}
