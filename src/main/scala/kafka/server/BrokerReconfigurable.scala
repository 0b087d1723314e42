package kafka.server

/**
  * A broker part whose configs can be changed while the broker runs. The broker hands an update
  * to each part whose reconfigurableConfigs holds a changed key: first validateReconfiguration,
  * which refuses the update with a ConfigException, then reconfigure.
  */
trait BrokerReconfigurable {
  def reconfigurableConfigs: java.util.Set[String]
  def validateReconfiguration(newConfig: KafkaConfig): Unit
  def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit
}
