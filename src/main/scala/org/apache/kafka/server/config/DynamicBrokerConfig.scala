/*
 * Lists the config keys each broker reconfigurable reads. An update is handed only to the parts
 * whose set holds one of the changed keys. Set.of makes each set immutable and would throw at
 * initialisation if a key were listed twice.
 */
package org.apache.kafka.server.config

import kafka.server.KafkaConfig._

/** The config keys that each broker reconfigurable reads. */
object DynamicBrokerConfig {
  /**
   * There are six keys: the enable flag, both throttle caps and the three broker-wide limits, so a
   * change to any of them reaches the whole quota group.
   */
  object DynamicQuotaConfig {
    val RECONFIGURABLE_CONFIGS: java.util.Set[String] = java.util.Set.of(DynamicQuotaEnabledProp,
      ClientQuotaMaxThrottleTimeMsProp, ClientQuotaMaxThrottleTimeInResponseMsProp, BrokerLimitProducerBytesPerSecondProp,
      BrokerLimitConsumerBytesPerSecondProp, BrokerLimitRequestPerSecondProp)
  }
  object DynamicLeaderEpochCheckpointFileConfig {
    val RECONFIGURABLE_CONFIGS: java.util.Set[String] = java.util.Set.of(LeaderEpochCheckpointFileChecksumEnabledProp)
  }
  object DynamicMessageMaxArrayLengthConfig {
    val RECONFIGURABLE_CONFIGS: java.util.Set[String] = java.util.Set.of(MessageMaxArrayLengthProp)
  }
  object DynamicMinUsageReportingEnableConfig {
    val RECONFIGURABLE_CONFIGS: java.util.Set[String] = java.util.Set.of(BrokerReportMinUsageModeEnableProp)
  }
  object DynamicRegionalMetadataClientConfig {
    val RECONFIGURABLE_CONFIGS: java.util.Set[String] = java.util.Set.of(BrokerSessionUuidProp, RegionalMetadataClientTimeoutMsProp)
  }
}
