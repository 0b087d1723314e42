// Stand-in for the broker's quota coordinator: keeps the state it is set to.
package kafka.coordinator.quota

class QuotaCoordinator {
  @volatile var active = false
  @volatile var brokerReportMinUsageMode = false

  def setActive(active: Boolean): Unit = this.active = active
  def setBrokerReportMinUsageMode(enabled: Boolean): Unit = brokerReportMinUsageMode = enabled
}
