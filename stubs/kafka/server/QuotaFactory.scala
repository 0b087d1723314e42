// Stand-in for the broker's client quota managers, their metrics reporter and the quota callback
// plugin: plain classes that keep the values they are given.
package kafka.server

import java.util.concurrent.ConcurrentHashMap

import org.apache.kafka.common.internals.Plugin
import org.apache.kafka.server.quota.ClientQuotaType

object QuotaFactory {
  @volatile var quotaConsumptionReportingEnabled = false

  def updateQuotaConsumptionReportingEnabled(enabled: Boolean): Unit = quotaConsumptionReportingEnabled = enabled

  class ClientQuotaManager {
    @volatile var maxThrottleTimeMs: Option[Long] = None
    @volatile var maxThrottleTimeInResponseMs: Option[Long] = None
    @volatile var defaultBrokerLimit: Option[Long] = None

    def updateClientQuotaMaxThrottleTimeMs(ms: Long): Unit = maxThrottleTimeMs = Some(ms)
    def updateClientQuotaMaxThrottleTimeInResponseMs(ms: Long): Unit = maxThrottleTimeInResponseMs = Some(ms)
    def updateDefaultBrokerLimit(limit: Long): Unit = defaultBrokerLimit = Some(limit)
  }

  class ClientQuotaMetricsReporter {
    @volatile var brokerReportingMinUsageMode = false
    def updateBrokerReportingMinUsageMode(enabled: Boolean): Unit = brokerReportingMinUsageMode = enabled
  }

  class ClientQuotaCallback {
    @volatile var dynamicQuotaEnabled = false
    def enableDynamicQuota(enabled: Boolean): Unit = dynamicQuotaEnabled = enabled
  }

  class QuotaManagers {
    val fetch, produce, request, requestRate = new ClientQuotaManager
    val clientQuotaMetricsReporter = new ClientQuotaMetricsReporter
    val clientQuotaCallback = new ClientQuotaCallback
    private val callbackPlugin = Plugin.wrapInstance(clientQuotaCallback, null, "client.quota.callback.class")

    /**
     * Always gives a present Optional wrapping the one callback in this stub, unlike the broker's
     * QuotaManagers, whose Optional is empty when no client quota callback class is configured.
     */
    def clientQuotaCallbackPlugin(): java.util.Optional[Plugin[ClientQuotaCallback]] = java.util.Optional.of(callbackPlugin)
  }

  object QuotaManagers {
    val brokerQuotaLimitByType = new ConcurrentHashMap[ClientQuotaType, Long]()

    def setBrokerQuotaLimitByType(quotaType: ClientQuotaType, limit: Long): Unit = brokerQuotaLimitByType.put(quotaType, limit)
  }
}
