package io.confluent.protobuf.events.catalog.v1;

/**
 * Read-only accessors shared by the message and its builder, so callers can read either one
 * without building a copy.
 */
public interface HybridPluginMetadataOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * The Connect Cluster ID
   * </pre>
   *
   * @return The connectClusterId.
   */
  java.lang.String getConnectClusterId();
  /**
   * <pre>
   * The Connect Cluster ID
   * </pre>
   *
   * @return The bytes for connectClusterId.
   */
  com.google.protobuf.ByteString
      getConnectClusterIdBytes();

  /**
   * Repeated plugins field. Index-based getters throw for an index outside 0 to getPluginsCount()
   * - 1.
   */
  java.util.List<Plugin> 
      getPluginsList();
  Plugin getPlugins(int index);
  int getPluginsCount();
  java.util.List<? extends PluginOrBuilder> 
      getPluginsOrBuilderList();
  PluginOrBuilder getPluginsOrBuilder(
      int index);

  /**
   * <pre>
   * The timestamp when the event was created
   * </pre>
   *
   * @return Whether the eventTime field is set.
   */
  boolean hasEventTime();
  /**
   * <pre>
   * The timestamp when the event was created
   * </pre>
   *
   * @return The eventTime.
   */
  com.google.protobuf.Timestamp getEventTime();
  /**
   * <pre>
   * The timestamp when the event was created
   * </pre>
   */
  com.google.protobuf.TimestampOrBuilder getEventTimeOrBuilder();
}
