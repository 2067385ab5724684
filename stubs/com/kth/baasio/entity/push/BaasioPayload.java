/*
 * Stand-in for the baas.io SDK's push payload, which no registry serves: the "alert" text, and
 * every other field as a JsonNode.
 */
package com.kth.baasio.entity.push;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

public class BaasioPayload {
	private String alert;
	private final Map<String, JsonNode> properties = new HashMap<String, JsonNode>();

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	/** The field of that name, or null when the payload has none. */
	public JsonNode getProperty(String name) {
		return properties.get(name);
	}

	@JsonAnySetter
	public void setProperty(String name, JsonNode value) {
		properties.put(name, value);
	}
}
