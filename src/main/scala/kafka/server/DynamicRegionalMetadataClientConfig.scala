/*
 * Forwards a new broker config to the regional metadata client, if the broker has one. Validation
 * accepts any value.
 */
package kafka.server

class DynamicRegionalMetadataClientConfig(server: KafkaBroker) extends BrokerReconfigurable {
  override def reconfigurableConfigs: java.util.Set[String] =
    org.apache.kafka.server.config.DynamicBrokerConfig.DynamicRegionalMetadataClientConfig.RECONFIGURABLE_CONFIGS

  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {}

  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {
    // With a null broker session UUID, the client is not called at all.
    if (newConfig.brokerSessionUuid != null) {
      server.regionalMetadataClient.foreach(_.reconfigure(newConfig))
    }
  }
}
