// Stands in for com.obretor.stat.api.StatProvider of the obretor statistics plugin
// (stat_plugin.jar). PushUtil only checks that the class loads.
package com.obretor.stat.api;

public class StatProvider {
}
