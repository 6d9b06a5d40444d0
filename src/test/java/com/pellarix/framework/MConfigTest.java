/*
 * Checks that a config interface obtained from M maps each @config key to a value of the
 * registered ConfigData and converts it to the declared return type, whether the value is stored
 * as JSON text or as a nested map, with null for keys that are not present. Clearing the caller's
 * map after registering shows the proxy does not read from it.
 */
package com.pellarix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pellarix.framework.config.annotation.config;
import com.pellarix.framework.config.delegate.ConfigData;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MConfigTest {

    /**
     * Its fields are private yet read directly by the test, being nested in the test class; their
     * names must match the JSON and map keys url and hosts.
     */
    public static class Entry {
        private String url;
        private List<String> hosts;
    }

    public interface TestConfig {
        @config("asText")
        Entry fromText();

        @config("asMap")
        Entry fromMap();

        @config("absent")
        Entry absent();
    }

    @Test
    public void proxyConvertsTextAndMapValuesAndGivesNullForAbsentKeys() {
        Map<String, Object> nested = new HashMap<>();
        nested.put("url", "http://127.0.0.1:18770");
        nested.put("hosts", List.of("a", "b"));
        Map<String, Object> data = new HashMap<>();
        data.put("asText", "{\"url\":\"http://text\",\"hosts\":[\"c\"]}");
        data.put("asMap", nested);
        ConfigData configData = new ConfigData();
        configData.setConfigData(data);
        M.getInstance().registerConfigData(configData);
        // the caller refills its own map later: the registered copy stays
        data.clear();

        TestConfig config = M.getInstance().getConfig(TestConfig.class);
        assertNotNull(config);
        assertEquals("http://text", config.fromText().url);
        assertEquals(List.of("c"), config.fromText().hosts);
        assertEquals("http://127.0.0.1:18770", config.fromMap().url);
        assertEquals(List.of("a", "b"), config.fromMap().hosts);
        assertNull(config.absent());
    }
}
