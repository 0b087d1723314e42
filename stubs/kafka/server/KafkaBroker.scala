// Stand-in for the broker: holds the parts that the dynamic configs update, as plain classes that
// keep what they are told, and applies a config update the way the broker's dynamic config
// handling does.
package kafka.server

import kafka.coordinator.quota.QuotaCoordinator
import kafka.server.QuotaFactory.QuotaManagers

import scala.jdk.CollectionConverters._

class CheckpointFileConfig(@volatile var checksumProtection: Boolean) {
  def setChecksumProtection(enabled: Boolean): Unit = checksumProtection = enabled
}

class LeaderEpochCache {
  @volatile var checksumProtection: Option[Boolean] = None
  def handleCheckpointFileConfigChange(config: CheckpointFileConfig): Unit = checksumProtection = Some(config.checksumProtection)
}

class Log(val name: String) {
  val leaderEpochCache = new LeaderEpochCache
}

class LogManager(val allLogs: Seq[Log])

class RegionalMetadataClient {
  @volatile var reconfiguredWith: Option[KafkaConfig] = None
  def reconfigure(config: KafkaConfig): Unit = reconfiguredWith = Some(config)
}

class KafkaBroker(props: java.util.Map[String, _]) {
  @volatile var config: KafkaConfig = new KafkaConfig(props)

  val checkpointFileConfig = new CheckpointFileConfig(config.confluentConfig.leaderEpochCheckpointFileChecksumEnabled)
  val logManager = new LogManager(Seq(new Log("topic-0"), new Log("topic-1")))
  val quotaManagers = new QuotaManagers
  val quotaCoordinatorOpt: Option[QuotaCoordinator] = Some(new QuotaCoordinator)
  val regionalMetadataClient: Option[RegionalMetadataClient] = Some(new RegionalMetadataClient)

  val reconfigurables: Seq[BrokerReconfigurable] = Seq(
    new DynamicQuotaConfig(quotaManagers, quotaCoordinatorOpt),
    new DynamicLeaderEpochCheckpointFileConfig(this),
    new DynamicMessageMaxArrayLengthConfig(config),
    new DynamicMinUsageReportingEnableConfig(this),
    new DynamicRegionalMetadataClientConfig(this))

  /** Applies the changed properties; a ConfigException from any validation leaves everything as it was. */
  def updateConfig(changes: java.util.Map[String, _]): Unit = synchronized {
    val newProps = config.originals()
    newProps.putAll(changes)
    val newConfig = new KafkaConfig(newProps)
    val affected = reconfigurables.filter(r => changes.keySet.asScala.exists(r.reconfigurableConfigs.contains))
    affected.foreach(_.validateReconfiguration(newConfig))
    affected.foreach(_.reconfigure(config, newConfig))
    config = newConfig
  }
}
