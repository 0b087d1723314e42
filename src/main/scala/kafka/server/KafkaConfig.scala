/*
 * Declares the broker settings that dynamic config handling reads, with their types and defaults,
 * and parses a property map into typed fields. configDef is built once in the companion and shared
 * by every KafkaConfig. Each instance hands its props to AbstractConfig, which type-checks them
 * and fills in defaults at construction; the vals then read those parsed values. Instances are not
 * mutated: an update builds a new KafkaConfig from the merged properties.
 */
package kafka.server

import org.apache.kafka.common.config.ConfigDef.{Importance, Type}
import org.apache.kafka.common.config.{AbstractConfig, ConfigDef}

object KafkaConfig {
  val MessageMaxArrayLengthProp = "message.max.array.length"
  val ClientQuotaMaxThrottleTimeMsProp = "client.quota.max.throttle.time.ms"
  val ClientQuotaMaxThrottleTimeInResponseMsProp = "client.quota.max.throttle.time.in.response.ms"
  val BrokerSessionUuidProp = "broker.session.uuid"
  val RegionalMetadataClientTimeoutMsProp = "confluent.regional.metadata.client.timeout.ms"
  val LeaderEpochCheckpointFileChecksumEnabledProp = "confluent.leader.epoch.checkpoint.checksum.enabled"
  val BrokerReportMinUsageModeEnableProp = "confluent.broker.report.min.usage.mode.enable"
  val DynamicQuotaEnabledProp = "confluent.dynamic.quota.enabled"
  val BrokerLimitProducerBytesPerSecondProp = "confluent.broker.limit.producer.bytes.per.second"
  val BrokerLimitConsumerBytesPerSecondProp = "confluent.broker.limit.consumer.bytes.per.second"
  val BrokerLimitRequestPerSecondProp = "confluent.broker.limit.request.per.second"

  /**
   * None of these keys has a validator, so parsing accepts -1 for any long key. A value of the
   * wrong type, such as "abc" for a LONG, makes construction throw ConfigException.
   */
  val configDef: ConfigDef = new ConfigDef()
    .define(MessageMaxArrayLengthProp, Type.INT, Int.MaxValue, Importance.LOW, "Largest array length a message may declare.")
    .define(ClientQuotaMaxThrottleTimeMsProp, Type.LONG, 30000L, Importance.LOW, "Longest client throttle time.")
    .define(ClientQuotaMaxThrottleTimeInResponseMsProp, Type.LONG, 30000L, Importance.LOW, "Longest throttle time in a response.")
    .define(BrokerSessionUuidProp, Type.STRING, null, Importance.LOW, "The broker session UUID.")
    .define(RegionalMetadataClientTimeoutMsProp, Type.INT, 30000, Importance.LOW, "Regional metadata client timeout.")
    .define(LeaderEpochCheckpointFileChecksumEnabledProp, Type.BOOLEAN, false, Importance.LOW, "Checksum leader epoch checkpoint files.")
    .define(BrokerReportMinUsageModeEnableProp, Type.BOOLEAN, false, Importance.LOW, "Report min quota usage.")
    .define(DynamicQuotaEnabledProp, Type.BOOLEAN, false, Importance.LOW, "Dynamic quotas.")
    .define(BrokerLimitProducerBytesPerSecondProp, Type.LONG, Long.MaxValue, Importance.LOW, "Broker-wide produce limit.")
    .define(BrokerLimitConsumerBytesPerSecondProp, Type.LONG, Long.MaxValue, Importance.LOW, "Broker-wide fetch limit.")
    .define(BrokerLimitRequestPerSecondProp, Type.LONG, Long.MaxValue, Importance.LOW, "Broker-wide request rate limit.")
}

/**
 * The false argument tells AbstractConfig not to log the parsed values. Keys that are not in
 * configDef are kept in originals() and carried into later updates.
 */
class KafkaConfig(props: java.util.Map[_, _]) extends AbstractConfig(KafkaConfig.configDef, props, false) {
  import KafkaConfig._

  val messageMaxArrayLength: Int = getInt(MessageMaxArrayLengthProp)
  val clientQuotaMaxThrottleTimeMs: Long = getLong(ClientQuotaMaxThrottleTimeMsProp)
  val clientQuotaMaxThrottleTimeInResponseMs: Long = getLong(ClientQuotaMaxThrottleTimeInResponseMsProp)
  val brokerSessionUuid: String = getString(BrokerSessionUuidProp)
  val regionalMetadataClientTimeoutMs: Int = getInt(RegionalMetadataClientTimeoutMsProp)

  /**
   * The vals of a nested object are read on its first access, not at construction, but they come
   * from values already parsed, so the result is the same.
   */
  object confluentConfig {
    val leaderEpochCheckpointFileChecksumEnabled: Boolean = getBoolean(LeaderEpochCheckpointFileChecksumEnabledProp)
    val enableBrokerReportMinUsageMode: Boolean = getBoolean(BrokerReportMinUsageModeEnableProp)
    val dynamicQuotaEnabled: Boolean = getBoolean(DynamicQuotaEnabledProp)
    val brokerLimitProducerConfig: Long = getLong(BrokerLimitProducerBytesPerSecondProp)
    val brokerLimitConsumerConfig: Long = getLong(BrokerLimitConsumerBytesPerSecondProp)
    val brokerLimitRequestRateConfig: Long = getLong(BrokerLimitRequestPerSecondProp)
  }
}
