/*
 * Applies runtime changes to whether leader epoch checkpoint files use checksum protection.
 * Validation accepts any value. On reconfigure, the old and new flags are compared: if they
 * differ, the broker's checkpoint file config is updated first and then every log's leader epoch
 * cache is told about it; if they match, the change is only logged.
 */
package kafka.server

import kafka.utils.Logging

class DynamicLeaderEpochCheckpointFileConfig(server: KafkaBroker) extends BrokerReconfigurable with Logging {

  override def reconfigurableConfigs: java.util.Set[String] =
    org.apache.kafka.server.config.DynamicBrokerConfig.DynamicLeaderEpochCheckpointFileConfig.RECONFIGURABLE_CONFIGS

  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {}

  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {

    val oldConfluentConfig = oldConfig.confluentConfig
    val newConfluentConfig = newConfig.confluentConfig
    if (oldConfluentConfig.leaderEpochCheckpointFileChecksumEnabled != newConfluentConfig.leaderEpochCheckpointFileChecksumEnabled) {
      info(s"Reconfigure broker config confluent.leader.epoch.checkpoint.checksum.enabled from ${oldConfluentConfig.leaderEpochCheckpointFileChecksumEnabled} "
        + s"to ${newConfluentConfig.leaderEpochCheckpointFileChecksumEnabled}")
      server.checkpointFileConfig.setChecksumProtection(
        newConfluentConfig.leaderEpochCheckpointFileChecksumEnabled)

      // This runs after setChecksumProtection, so each cache receives the checkpoint file config
      // after it already carries the new flag.
      server.logManager.allLogs.foreach(log => log.leaderEpochCache.handleCheckpointFileConfigChange(server.checkpointFileConfig))
    } else {
      info(s"Skipping reconfiguration as new value for confluent.leader.epoch.checkpoint.checksum.enabled is same as old config: newConfig.leaderEpochCheckPointFileVersion=${newConfluentConfig.leaderEpochCheckpointFileChecksumEnabled}")
    }
  }
}
