/*
 * Validates and applies runtime changes to client quota settings. validateReconfiguration rejects
 * negative values for the max throttle time and the three broker limits with a ConfigException
 * before anything is applied. reconfigure compares each setting between the old and new config and
 * pushes only the ones that changed. Each changed value goes to the matching per-type quota
 * managers, and each broker limit is also recorded through the static
 * QuotaManagers.setBrokerQuotaLimitByType, keyed by client quota type.
 */
package kafka.server

import kafka.coordinator.quota.QuotaCoordinator
import kafka.server.QuotaFactory.QuotaManagers
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.server.quota.QuotaType

import scala.jdk.javaapi.OptionConverters

/**
  * Dynamic quota config updater.
  *
  * @param quotaManagers             Container for client quota managers
  * @param quotaCoordinatorOpt       Optional quota coordinator
  */
class DynamicQuotaConfig(quotaManagers: QuotaManagers,
                         quotaCoordinatorOpt: Option[QuotaCoordinator]) extends BrokerReconfigurable {

  override def reconfigurableConfigs: java.util.Set[String] =
    org.apache.kafka.server.config.DynamicBrokerConfig.DynamicQuotaConfig.RECONFIGURABLE_CONFIGS

  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {
    // Only strictly negative values fail, so 0 passes and -1 throws. The response throttle cap is
    // not checked here.
    if (newConfig.clientQuotaMaxThrottleTimeMs < 0) {
      throw new ConfigException("Updating client quota throttle time requires " +
        "'client.quota.max.throttle.time.ms' to be non negative")
    }
    if (newConfig.confluentConfig.brokerLimitProducerConfig < 0) {
      throw new ConfigException("Updating broker bandwidth throttle config require " +
        "'confluent.broker.limit.producer.bytes.per.second' to be non negative")
    }
    if (newConfig.confluentConfig.brokerLimitConsumerConfig < 0) {
      throw new ConfigException("Updating broker bandwidth throttle config require " +
        "'confluent.broker.limit.consumer.bytes.per.second' to be non negative")
    }
    if (newConfig.confluentConfig.brokerLimitRequestRateConfig < 0) {
      throw new ConfigException("Updating broker request rate throttle config require " +
        "'confluent.broker.limit.request.per.second' to be non negative")
    }
  }

  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {
    // enable/disable quota consumption stats based on the config
    val newQuotaEnabled = newConfig.confluentConfig.dynamicQuotaEnabled
    val oldQuotaEnabled = oldConfig.confluentConfig.dynamicQuotaEnabled
    // A flip of the flag fans out to three places: consumption reporting, the callback plugin and
    // the coordinator. The last two are skipped when the plugin or the coordinator is absent.
    if (newQuotaEnabled != oldQuotaEnabled) {
      QuotaFactory.updateQuotaConsumptionReportingEnabled(newConfig.confluentConfig.dynamicQuotaEnabled)
      // also update this config for the callback
      OptionConverters.toScala(quotaManagers.clientQuotaCallbackPlugin())
        .foreach(_.get.enableDynamicQuota(newConfig.confluentConfig.dynamicQuotaEnabled))
      // activate/deactivate the quota coordinator based on config
      quotaCoordinatorOpt.foreach(_.setActive(newConfig.confluentConfig.dynamicQuotaEnabled))
    }

    val newMaxThrottle = newConfig.clientQuotaMaxThrottleTimeMs
    val oldMaxThrottle = oldConfig.clientQuotaMaxThrottleTimeMs
    // The cap is pushed to the fetch, produce and request rate managers.
    if (newMaxThrottle != oldMaxThrottle) {
      quotaManagers.fetch.updateClientQuotaMaxThrottleTimeMs(newConfig.clientQuotaMaxThrottleTimeMs)
      quotaManagers.produce.updateClientQuotaMaxThrottleTimeMs(newConfig.clientQuotaMaxThrottleTimeMs)
      quotaManagers.requestRate.updateClientQuotaMaxThrottleTimeMs(newConfig.clientQuotaMaxThrottleTimeMs)
    }

    val newResponseThrottle = newConfig.clientQuotaMaxThrottleTimeInResponseMs
    val oldResponseThrottle = oldConfig.clientQuotaMaxThrottleTimeInResponseMs
    // The response cap also goes to quotaManagers.request, making four managers in all.
    if (newResponseThrottle != oldResponseThrottle) {
      quotaManagers.fetch.updateClientQuotaMaxThrottleTimeInResponseMs(newConfig.clientQuotaMaxThrottleTimeInResponseMs)
      quotaManagers.produce.updateClientQuotaMaxThrottleTimeInResponseMs(newConfig.clientQuotaMaxThrottleTimeInResponseMs)
      quotaManagers.requestRate.updateClientQuotaMaxThrottleTimeInResponseMs(newConfig.clientQuotaMaxThrottleTimeInResponseMs)
      quotaManagers.request.updateClientQuotaMaxThrottleTimeInResponseMs(newConfig.clientQuotaMaxThrottleTimeInResponseMs)
    }

    val newProducerLimit = newConfig.confluentConfig.brokerLimitProducerConfig
    val oldProducerLimit = oldConfig.confluentConfig.brokerLimitProducerConfig
    // Each broker limit is handled the same way. For example, a producer limit going from 100 to
    // 200 calls produce.updateDefaultBrokerLimit(200) and stores 200 under the client quota type
    // for PRODUCE, while the fetch and request rate paths are not touched.
    if (newProducerLimit != oldProducerLimit) {
      quotaManagers.produce.updateDefaultBrokerLimit(newConfig.confluentConfig.brokerLimitProducerConfig)
      // QuotaType is converted to its client quota type because the static setter is keyed by that
      // type.
      QuotaManagers.setBrokerQuotaLimitByType(QuotaType.toClientQuotaType(QuotaType.PRODUCE), newConfig.confluentConfig.brokerLimitProducerConfig)
    }
    val newConsumerLimit = newConfig.confluentConfig.brokerLimitConsumerConfig
    val oldConsumerLimit = oldConfig.confluentConfig.brokerLimitConsumerConfig
    if (newConsumerLimit != oldConsumerLimit) {
      quotaManagers.fetch.updateDefaultBrokerLimit(newConfig.confluentConfig.brokerLimitConsumerConfig)
      QuotaManagers.setBrokerQuotaLimitByType(QuotaType.toClientQuotaType(QuotaType.FETCH), newConfig.confluentConfig.brokerLimitConsumerConfig)
    }
    val newRequestRateLimit = newConfig.confluentConfig.brokerLimitRequestRateConfig
    val oldRequestRateLimit = oldConfig.confluentConfig.brokerLimitRequestRateConfig
    if (newRequestRateLimit != oldRequestRateLimit) {
      quotaManagers.requestRate.updateDefaultBrokerLimit(newConfig.confluentConfig.brokerLimitRequestRateConfig)
      QuotaManagers.setBrokerQuotaLimitByType(QuotaType.toClientQuotaType(QuotaType.REQUEST_RATE), newConfig.confluentConfig.brokerLimitRequestRateConfig)
    }
  }
}
