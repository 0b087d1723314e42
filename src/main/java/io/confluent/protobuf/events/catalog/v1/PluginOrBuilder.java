package io.confluent.protobuf.events.catalog.v1;

/**
 * getClass_ and getClass_Bytes end in an underscore because getClass would clash with
 * Object.getClass(). getPluginTypeValue returns the raw wire number even when it matches no
 * PluginType.Type constant, so callers can keep values that getPluginType cannot name. The list
 * accessors return an empty list when nothing is set.
 */
public interface PluginOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * Plugin class
   * </pre>
   *
   * @return The class.
   */
  java.lang.String getClass_();
  /**
   * <pre>
   * Plugin class
   * </pre>
   *
   * @return The bytes for class.
   */
  com.google.protobuf.ByteString
      getClass_Bytes();

  /**
   * <pre>
   * Plugin version
   * </pre>
   *
   * @return The version.
   */
  java.lang.String getVersion();
  /**
   * <pre>
   * Plugin version
   * </pre>
   *
   * @return The bytes for version.
   */
  com.google.protobuf.ByteString
      getVersionBytes();

  /**
   * <pre>
   * Plugin type
   * </pre>
   *
   * @return The enum numeric value on the wire for pluginType.
   */
  int getPluginTypeValue();
  /**
   * <pre>
   * Plugin type
   * </pre>
   *
   * @return The pluginType.
   */
  PluginType.Type getPluginType();

  /**
   * <pre>
   * Plugin display name
   * </pre>
   *
   * @return The displayName.
   */
  java.lang.String getDisplayName();
  /**
   * <pre>
   * Plugin display name
   * </pre>
   *
   * @return The bytes for displayName.
   */
  com.google.protobuf.ByteString
      getDisplayNameBytes();

  /**
   * <pre>
   * List of config definitions for the plugin
   * </pre>
   */
  java.util.List<PluginConfigDefinition> 
      getConfigDefinitionsList();
  /**
   * <pre>
   * List of config definitions for the plugin
   * </pre>
   */
  PluginConfigDefinition getConfigDefinitions(int index);
  /**
   * <pre>
   * List of config definitions for the plugin
   * </pre>
   */
  int getConfigDefinitionsCount();
  /**
   * <pre>
   * List of config definitions for the plugin
   * </pre>
   */
  java.util.List<? extends PluginConfigDefinitionOrBuilder> 
      getConfigDefinitionsOrBuilderList();
  /**
   * <pre>
   * List of config definitions for the plugin
   * </pre>
   */
  PluginConfigDefinitionOrBuilder getConfigDefinitionsOrBuilder(
      int index);

  /**
   * <pre>
   * Documentation URL for the plugin
   * </pre>
   *
   * @return The documentationUrl.
   */
  java.lang.String getDocumentationUrl();
  /**
   * <pre>
   * Documentation URL for the plugin
   * </pre>
   *
   * @return The bytes for documentationUrl.
   */
  com.google.protobuf.ByteString
      getDocumentationUrlBytes();
}
