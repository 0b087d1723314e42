// Stand-in for the kafka-clients class of this name, which lacks the max array length setter:
// only the members that this project calls.
package org.apache.kafka.common.protocol;

public final class MessageUtil {
    private static volatile int maxArrayLength = Integer.MAX_VALUE;

    private MessageUtil() {
    }

    public static void setMaxArrayLength(int length) {
        maxArrayLength = length;
    }

    public static int getMaxArrayLength() {
        return maxArrayLength;
    }
}
