/*
 * Checks that a plugin metadata event built with the protobuf builders reads back the same through
 * a parsed copy and through the builder itself. It also checks how an unknown enum number and
 * unset lists behave.
 */
package io.confluent.protobuf.events.catalog.v1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Timestamp;

import java.util.List;

import org.junit.jupiter.api.Test;

class HybridPluginMetadataTest {

    @Test
    void eventIsReadBackThroughTheViewsOfMessageAndBuilder() throws Exception {
        HybridPluginMetadata.Builder builder = HybridPluginMetadata.newBuilder().setConnectClusterId("connect-1")
                .addPlugins(Plugin.newBuilder().setClass_("a.Source").setPluginType(PluginType.Type.SOURCE)
                        .addConfigDefinitions(PluginConfigDefinition.newBuilder().setName("file")))
                .addPlugins(Plugin.newBuilder().setClass_("a.Sink").setVersion("2.0").setPluginType(PluginType.Type.SINK)
                        .setDisplayName("Sink").setDocumentationUrl("https://docs.example.org/sink"))
                .setEventTime(Timestamp.newBuilder().setSeconds(42));
        // The parsed copy tests the serialization round trip, and the builder tests reading before
        // build; both share the OrBuilder interface.
        for (HybridPluginMetadataOrBuilder view
                : List.of(HybridPluginMetadata.parseFrom(builder.build().toByteArray()), builder)) {
            assertEquals("connect-1", view.getConnectClusterId());
            assertEquals(42, view.getEventTime().getSeconds());
            assertEquals(2, view.getPluginsCount());
            // Plugins are read once by index and once through the list accessor, so both accessors
            // are covered.
            PluginOrBuilder source = view.getPluginsOrBuilder(0);
            assertEquals(PluginType.Type.SOURCE, source.getPluginType());
            assertEquals("file", source.getConfigDefinitionsOrBuilder(0).getName());
            PluginOrBuilder sink = view.getPluginsOrBuilderList().get(1);
            assertEquals(List.of("a.Sink", "2.0", "Sink", "https://docs.example.org/sink", PluginType.Type.SINK),
                    List.of(sink.getClass_(), sink.getVersion(), sink.getDisplayName(), sink.getDocumentationUrl(),
                            sink.getPluginType()));
        }
    }

    @Test
    void unknownTypeKeepsItsNumberAndUnsetListsAreEmpty() throws Exception {
        // 7 is not a defined PluginType.Type; after the round trip the number is kept and the enum
        // getter gives UNRECOGNIZED.
        PluginOrBuilder plugin = Plugin.parseFrom(Plugin.newBuilder().setPluginTypeValue(7).build().toByteArray());
        assertEquals(7, plugin.getPluginTypeValue());
        assertEquals(PluginType.Type.UNRECOGNIZED, plugin.getPluginType());
        assertTrue(plugin.getConfigDefinitionsList().isEmpty());
        // Unset repeated fields read as empty lists, not null.
        assertTrue(HybridPluginMetadata.getDefaultInstance().getPluginsList().isEmpty());
    }
}
