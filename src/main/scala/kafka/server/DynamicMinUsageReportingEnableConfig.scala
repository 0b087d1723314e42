/*
 * Reacts to changes of the min usage reporting flag. Validation accepts any value. Nothing is
 * touched when the old and new flags are equal.
 */
package kafka.server

/**
  * Updates the broker's min usage reporting mode on the quota coordinator
  * and the client quota metrics reporter.
  */
class DynamicMinUsageReportingEnableConfig(server: KafkaBroker) extends BrokerReconfigurable {

  override def reconfigurableConfigs: java.util.Set[String] =
    org.apache.kafka.server.config.DynamicBrokerConfig.DynamicMinUsageReportingEnableConfig.RECONFIGURABLE_CONFIGS

  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {}

  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {
    val newEnabled = newConfig.confluentConfig.enableBrokerReportMinUsageMode
    val oldEnabled = oldConfig.confluentConfig.enableBrokerReportMinUsageMode
    if (newEnabled != oldEnabled) {
      // With no quota coordinator present, only the metrics reporter below is updated.
      server.quotaCoordinatorOpt.foreach(_.setBrokerReportMinUsageMode(newConfig.confluentConfig.enableBrokerReportMinUsageMode))
      server.quotaManagers.clientQuotaMetricsReporter.updateBrokerReportingMinUsageMode(
        newConfig.confluentConfig.enableBrokerReportMinUsageMode)
    }
  }
}
