/*
 * Keeps MessageUtil's static maximum array length in step with message.max.array.length, both at
 * construction and on each reconfigure.
 */
package kafka.server

import kafka.utils.Logging
import org.apache.kafka.common.protocol.MessageUtil

class DynamicMessageMaxArrayLengthConfig(initialConfig: KafkaConfig) extends BrokerReconfigurable with Logging {

  // Applied in the constructor so the limit is in force before any reconfigure call.
  MessageUtil.setMaxArrayLength(initialConfig.messageMaxArrayLength)

  override def reconfigurableConfigs: java.util.Set[String] =
    org.apache.kafka.server.config.DynamicBrokerConfig.DynamicMessageMaxArrayLengthConfig.RECONFIGURABLE_CONFIGS
  override def validateReconfiguration(newConfig: KafkaConfig): Unit = {}
  override def reconfigure(oldConfig: KafkaConfig, newConfig: KafkaConfig): Unit = {
    // No old/new comparison is made, so the value is set again even when it is unchanged.
    MessageUtil.setMaxArrayLength(newConfig.messageMaxArrayLength)
    info(s"Updated message.max.array.length from ${oldConfig.messageMaxArrayLength} " +
      s"to ${newConfig.messageMaxArrayLength}")
  }
}
