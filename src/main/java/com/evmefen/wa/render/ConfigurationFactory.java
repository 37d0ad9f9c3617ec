/*
 * Builds a new ConfigurationImpl on each call, wrapping the last Config recorded by
 * PublishServletBase.
 */
package com.evmefen.wa.render;

import elnetor.PublishServletBase;

public class ConfigurationFactory {
	public static Configuration create() {
		return new ConfigurationImpl(PublishServletBase.getLastConfig());
	}
}
