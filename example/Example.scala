// The caller's part of each job: the broker's dynamic config handling, its list-offsets path and a
// reader of catalog events. Run with no arguments, it runs each job once and prints what came back.
package example

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch

import com.google.protobuf.Timestamp
import io.confluent.kafka.storage.tier.TierUnfetchedTimestampAndOffset
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata
import io.confluent.protobuf.events.catalog.v1._
import kafka.server.{KafkaBroker, QuotaFactory}
import kafka.server.KafkaConfig._
import kafka.server.QuotaFactory.QuotaManagers
import kafka.tier.fetcher.{PendingOffsetForTimestamp, TierFetcher}
import kafka.tier.store.LocalTierObjectStore
import org.apache.kafka.common.compress.Compression
import org.apache.kafka.common.config.{ConfigException, TopicConfig}
import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.protocol.MessageUtil
import org.apache.kafka.common.record.{MemoryRecords, SimpleRecord}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.common.{TopicPartition, Uuid}
import org.apache.kafka.storage.internals.log.{LogConfig, LogSegment}

import scala.jdk.CollectionConverters._

/**
 * Runs three independent demos; BaseOffset and Partitions fix the shape of the segment that
 * writeSegment, tierSegment and tieredLookups share.
 */
object Example {
  /**
   * This is the segment's base offset and also the base offset recorded in each tiered object's
   * metadata, so the ten batches cover offsets 100 to 149.
   */
  val BaseOffset = 100L
  /**
   * Both partitions are tiered from the same segment files, so they hold identical records.
   */
  val Partitions: Seq[TopicPartition] = Seq(new TopicPartition("events", 0), new TopicPartition("events", 1))

  /** The timestamp of the record at offset BaseOffset + i. */
  def timestampOf(i: Int): Long = 1000L + 10L * i

  /** Writes one closed segment of 10 batches of 5 records in dir, with several entries in both indexes. */
  def writeSegment(dir: File): LogSegment = {
    dir.mkdirs()
    // A small index interval makes a segment this size add several entries to the offset and time
    // indexes rather than few or none.
    val config = new LogConfig(java.util.Map.of(TopicConfig.INDEX_INTERVAL_BYTES_CONFIG, "150"))
    val segment = LogSegment.open(dir, BaseOffset, config, Time.SYSTEM, 0, false)
    // first takes the values 0, 5, ..., 45, giving ten batches of five records each.
    for (first <- 0 until 50 by 5) {
      // Record i gets timestamp 1000 + 10i, so offsets and timestamps rise together: offset 123
      // carries 1230.
      val records = (first until first + 5).map(i => new SimpleRecord(timestampOf(i), s"value-$i".getBytes))
      // append takes the batch's largest offset first: for first = 5 the batch starts at 105 and
      // the largest offset is 109.
      segment.append(BaseOffset + first + 4, MemoryRecords.withRecords(BaseOffset + first, Compression.NONE, records: _*))
    }
    // Marking the segment inactive trims the preallocated index files to the entries written, and
    // flush then puts everything on disk before the files are copied into the store.
    segment.onBecomeInactiveSegment()
    segment.flush()
    segment
  }

  /** Puts the segment in the store as the tiered object of each partition. */
  def tierSegment(store: LocalTierObjectStore, segment: LogSegment): java.util.Map[TopicPartition, ObjectMetadata] =
    // Each partition gets its own ObjectMetadata with a fresh random id, but every partition
    // shares the same log, offset index and time index files.
    Partitions.map { tp =>
      val metadata = new ObjectMetadata(tp, Uuid.randomUuid(), BaseOffset)
      store.putSegment(metadata, segment.log.file.toPath, segment.offsetIndexFile.toPath, segment.timeIndexFile.toPath)
      tp -> metadata
    }.toMap.asJava

  /** Looks up targetTimestamp in each partition's object and waits until the fetcher is done. */
  def lookup(fetcher: TierFetcher, objects: java.util.Map[TopicPartition, ObjectMetadata], objectSize: Int,
             targetTimestamp: Long): PendingOffsetForTimestamp = {
    // The latch starts at one count per object and the callback counts it down, so await returns
    // only after the callback has run objects.size times.
    val done = new CountDownLatch(objects.size)
    val timestamps = objects.asScala.map { case (tp, metadata) =>
      tp -> new TierUnfetchedTimestampAndOffset(targetTimestamp, metadata, objectSize, 1024 * 1024)
    }
    // asJava only wraps the Scala map, and the HashMap makes a separate mutable Java copy of it.
    val pending = fetcher.fetchOffsetForTimestamp(new java.util.HashMap(timestamps.asJava), _ => done.countDown())
    // This waits with no timeout, so if the callback runs fewer times than there are objects, the
    // demo stops here.
    done.await()
    pending
  }

  /**
   * Each job builds its own state, so the three calls share nothing.
   */
  def main(args: Array[String]): Unit = {
    catalogEvent()
    tieredLookups()
    dynamicConfigs()
  }

  private def catalogEvent(): Unit = {
    // This returns a Plugin.Builder, not a built message; addPlugins builds it when it is added.
    // setClass_ is the setter protobuf generates for a field named class.
    def plugin(name: String, pluginType: PluginType.Type) = Plugin.newBuilder().setClass_(s"org.example.$name")
      .setVersion("1.0.0").setPluginType(pluginType).setDisplayName(name).setDocumentationUrl(s"https://docs.example.org/$name")
      .addConfigDefinitions(PluginConfigDefinition.newBuilder().setName("topics"))
    // Serialising and parsing back shows that every field set here survives the wire format.
    val bytes = HybridPluginMetadata.newBuilder().setConnectClusterId("connect-cluster-1")
      .addPlugins(plugin("FileSource", PluginType.Type.SOURCE)).addPlugins(plugin("FileSink", PluginType.Type.SINK))
      .setEventTime(Timestamp.newBuilder().setSeconds(1765000000L)).build().toByteArray
    // The result is read through the OrBuilder interface, which both built messages and builders
    // implement.
    val view: HybridPluginMetadataOrBuilder = HybridPluginMetadata.parseFrom(bytes)
    println(s"catalog event: ${bytes.length} bytes, cluster ${view.getConnectClusterId}, " +
      s"event time ${view.getEventTime.getSeconds}s, ${view.getPluginsCount} plugins")
    // The plugins come back in the order they were added: FileSource, then FileSink.
    view.getPluginsOrBuilderList.asScala.foreach { p: PluginOrBuilder =>
      println(s"  ${p.getPluginType} ${p.getClass_} ${p.getVersion} '${p.getDisplayName}' configs " +
        s"${p.getConfigDefinitionsList.asScala.map(_.getName).mkString(",")} docs ${p.getDocumentationUrl}")
    }
  }

  /**
   * Writes one segment to a fresh temp directory and tiers it for both partitions. Two fetchers,
   * with parallelism 1 and then 2, are each asked for the same three target timestamps.
   */
  private def tieredLookups(): Unit = {
    val dir = Files.createTempDirectory("tier-example")
    val segment = writeSegment(dir.resolve("log").toFile)
    val store = new LocalTierObjectStore(dir)
    val objects = tierSegment(store, segment)
    // This prints offsets 100 to 149 and timestamps 1000 to 1490.
    println(s"tiered segment: offsets $BaseOffset to ${BaseOffset + 49}, timestamps ${timestampOf(0)} to ${timestampOf(49)}")
    for (parallelism <- Seq(1, 2)) {
      val fetcher = new TierFetcher(store, new Metrics(), Time.SYSTEM, 1, parallelism)
      // The target 0 lies before the first timestamp, 1000. timestampOf(23) - 5 = 1225 falls
      // between offset 122 (1220) and offset 123 (1230). timestampOf(49) + 1 = 1491 lies past the
      // last timestamp, 1490.
      for (target <- Seq(0L, timestampOf(23) - 5, timestampOf(49) + 1)) {
        val results = lookup(fetcher, objects, segment.size, target).results().asScala
        // A partition missing from the results prints as none instead of throwing.
        val offsets = Partitions.map(tp => s"$tp=${results.get(tp).map(_.offset.toString).getOrElse("none")}")
        println(s"  parallelism $parallelism, timestamp $target: ${offsets.mkString(" ")}")
      }
      // Each fetcher is closed before the next is built; the store serves both and is closed last.
      fetcher.close()
    }
    store.close()
  }

  private def dynamicConfigs(): Unit = {
    // The broker starts with the max throttle at 30000, so the later update to 10000 is a real
    // change.
    val broker = new KafkaBroker(Map(ClientQuotaMaxThrottleTimeMsProp -> "30000").asJava)
    // One update touches every reconfigurable group: the quota keys, the checkpoint checksum, the
    // array length, min usage mode and both regional client keys.
    broker.updateConfig(Map(BrokerLimitProducerBytesPerSecondProp -> "1048576", ClientQuotaMaxThrottleTimeMsProp -> "10000",
      LeaderEpochCheckpointFileChecksumEnabledProp -> "true", MessageMaxArrayLengthProp -> "5000",
      BrokerReportMinUsageModeEnableProp -> "true", DynamicQuotaEnabledProp -> "true",
      RegionalMetadataClientTimeoutMsProp -> "5000", BrokerSessionUuidProp -> Uuid.randomUuid().toString).asJava)
    // The state is captured as text so it can be compared after the refused update.
    val updated = describe(broker)
    println(s"dynamic config update applied:\n$updated")
    // KafkaConfig parses -1 for this long key without complaint, since no validator is defined, so
    // the ConfigException comes from the update's validation step.
    try broker.updateConfig(Map(BrokerLimitConsumerBytesPerSecondProp -> "-1").asJava)
    catch {
      case e: ConfigException => println(s"negative broker limit refused: ${e.getMessage}")
    }
    // This prints true only if every value describe reports is still what the first update set.
    println(s"after the refused update, nothing changed: ${describe(broker) == updated}")
  }

  /**
   * The get calls on quotaCoordinatorOpt and regionalMetadataClient throw if the broker lacks that
   * part. The regional line shows None until the client has been reconfigured.
   */
  private def describe(broker: KafkaBroker): String = {
    val m = broker.quotaManagers
    val coordinator = broker.quotaCoordinatorOpt.get
    s"""  produce manager: max throttle ${m.produce.maxThrottleTimeMs}, broker limit ${m.produce.defaultBrokerLimit}
       |  broker limits by type: ${QuotaManagers.brokerQuotaLimitByType}
       |  dynamic quota: reporting ${QuotaFactory.quotaConsumptionReportingEnabled}, callback ${m.clientQuotaCallback.dynamicQuotaEnabled}, coordinator ${coordinator.active}
       |  min usage mode: coordinator ${coordinator.brokerReportMinUsageMode}, reporter ${m.clientQuotaMetricsReporter.brokerReportingMinUsageMode}
       |  checkpoint checksum: ${broker.checkpointFileConfig.checksumProtection}, logs ${broker.logManager.allLogs.map(_.leaderEpochCache.checksumProtection)}
       |  message.max.array.length: ${MessageUtil.getMaxArrayLength}
       |  regional client timeout: ${broker.regionalMetadataClient.get.reconfiguredWith.map(_.regionalMetadataClientTimeoutMs)}""".stripMargin
  }
}
