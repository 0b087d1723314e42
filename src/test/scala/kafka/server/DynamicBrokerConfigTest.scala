/*
 * Checks that a config update reaches each part that reads the changed keys. It applies updates
 * through KafkaBroker.updateConfig and then reads back the values the parts were set to. A refused
 * update must change nothing, not even its valid keys, and an update whose values equal the
 * current ones must leave the parts unset.
 */
package kafka.server

import kafka.server.KafkaConfig._
import kafka.server.QuotaFactory.QuotaManagers
import org.apache.kafka.common.config.ConfigException
import org.apache.kafka.common.protocol.MessageUtil
import org.apache.kafka.server.quota.ClientQuotaType._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DynamicBrokerConfigTest {
  /**
   * JUnit creates a new instance for each test method, so every test starts from a fresh broker
   * whose max throttle is 30000.
   */
  private val broker = new KafkaBroker(Map(ClientQuotaMaxThrottleTimeMsProp -> "30000").asJava)
  private val m = broker.quotaManagers
  private val coordinator = broker.quotaCoordinatorOpt.get

  private def update(changes: (String, Any)*): Unit = broker.updateConfig(changes.toMap.asJava)

  @Test
  def quotaUpdateReachesEveryQuotaPart(): Unit = {
    update(DynamicQuotaEnabledProp -> "true", ClientQuotaMaxThrottleTimeMsProp -> "1000",
      ClientQuotaMaxThrottleTimeInResponseMsProp -> "500", BrokerLimitProducerBytesPerSecondProp -> "100",
      BrokerLimitConsumerBytesPerSecondProp -> "200", BrokerLimitRequestPerSecondProp -> "0")
    assertTrue(QuotaFactory.quotaConsumptionReportingEnabled && m.clientQuotaCallback.dynamicQuotaEnabled && coordinator.active)
    // The request manager is left out here because it never receives the max throttle; the next
    // lines check this.
    Seq(m.fetch, m.produce, m.requestRate).foreach(q => assertEquals(Some(1000L), q.maxThrottleTimeMs))
    Seq(m.fetch, m.produce, m.requestRate, m.request).foreach(q => assertEquals(Some(500L), q.maxThrottleTimeInResponseMs))
    assertEquals(None, m.request.maxThrottleTimeMs)
    // Zero is accepted as a limit; only negative values are refused.
    assertEquals(Seq(Some(100L), Some(200L), Some(0L)), Seq(m.produce, m.fetch, m.requestRate).map(_.defaultBrokerLimit))
    assertEquals(Map(PRODUCE -> 100L, FETCH -> 200L, REQUEST -> 0L), QuotaManagers.brokerQuotaLimitByType.asScala)
  }

  @Test
  def unchangedValuesLeaveTheirPartsUntouched(): Unit = {
    // Every value equals the current one: 30000 was set at construction and false is the default.
    // The assertion therefore passes only if parts are updated on changed values, not merely on
    // the keys being present.
    update(ClientQuotaMaxThrottleTimeMsProp -> "30000", DynamicQuotaEnabledProp -> "false",
      LeaderEpochCheckpointFileChecksumEnabledProp -> "false")
    assertEquals((None, false, None), (m.fetch.maxThrottleTimeMs, coordinator.active,
      broker.logManager.allLogs.head.leaderEpochCache.checksumProtection))
  }

  @Test
  def negativeValuesAreRefusedAndNothingChanges(): Unit = {
    for (key <- Seq(ClientQuotaMaxThrottleTimeMsProp, BrokerLimitProducerBytesPerSecondProp,
      BrokerLimitConsumerBytesPerSecondProp, BrokerLimitRequestPerSecondProp)) {
      // Each -1 comes with a valid enable flag. After the refusal, neither the config nor the
      // coordinator shows the flag, so the valid key was dropped too.
      assertThrows(classOf[ConfigException], () => update(key -> "-1", DynamicQuotaEnabledProp -> "true"))
      assertFalse(broker.config.confluentConfig.dynamicQuotaEnabled || coordinator.active)
    }
  }

  @Test
  def checksumFlagReachesCheckpointConfigAndEveryLog(): Unit = {
    update(LeaderEpochCheckpointFileChecksumEnabledProp -> "true")
    assertTrue(broker.checkpointFileConfig.checksumProtection)
    broker.logManager.allLogs.foreach(log => assertEquals(Some(true), log.leaderEpochCache.checksumProtection))
  }

  // scalac's test classpath has no set order, so the stand-in's getter is reached at run time.
  private def maxArrayLength = classOf[MessageUtil].getMethod("getMaxArrayLength").invoke(null)

  @Test
  def maxArrayLengthHoldsFromConstructionAndOnUpdate(): Unit = {
    // The length lives behind a static method, so the value checked is JVM-wide. 77 shows that
    // construction alone sets it.
    val started = new KafkaBroker(Map(MessageMaxArrayLengthProp -> "77").asJava)
    assertEquals(77, maxArrayLength)
    started.updateConfig(Map(MessageMaxArrayLengthProp -> "88").asJava)
    assertEquals(88, maxArrayLength)
  }

  @Test
  def minUsageModeReachesCoordinatorAndReporter(): Unit = {
    update(BrokerReportMinUsageModeEnableProp -> "true")
    assertTrue(coordinator.brokerReportMinUsageMode && m.clientQuotaMetricsReporter.brokerReportingMinUsageMode)
  }

  @Test
  def regionalClientIsReconfiguredOnlyWithASessionUuid(): Unit = {
    // A timeout with no session UUID leaves the client unconfigured.
    update(RegionalMetadataClientTimeoutMsProp -> "5000")
    assertEquals(None, broker.regionalMetadataClient.get.reconfiguredWith)
    // The config passed to the client still holds 5000 from the earlier update, because each
    // update starts from the previous originals.
    update(BrokerSessionUuidProp -> "session-1")
    assertEquals(Some(5000), broker.regionalMetadataClient.get.reconfiguredWith.map(_.regionalMetadataClientTimeoutMs))
  }
}
