/*
 * Adapts the elnetor Config to the Configuration interface and adds access to the raw elnetor
 * destination, the login context and the session pool. A null config makes each getter return
 * null, except getDestination.
 */
package com.evmefen.wa.render;

import com.evmefen.wa.util.LoginContext;
import com.evmefen.wa.util.SessionPool;

import elnetor.Config;

import org.apache.log4j.Logger;

public class ConfigurationImpl implements Configuration {
	static final Logger log = Logger.getLogger("config");
	
	Config config;
	
    public ConfigurationImpl(Config config) {
    	this.config = config;
    }
    
    public String getWebTypesDbPath() {
    	if(config != null) return config.getWebTypesDbPath();
    	return null;
    }

    public Destination getDestination(String destName) {
    	// Returns a DestinationImpl in both branches, even with a null config, so callers get its
    	// empty defaults instead of null.
    	if(config != null) return new DestinationImpl(config.getDestination(destName));
    	return new DestinationImpl(null);
    }
    
    public elnetor.Destination getElnetorDestination(String destName) {
    	if(config != null) return config.getDestination(destName);
    	return null;
    }
    
    public LoginContext getLoginContext() {
    	if(config != null) return config.getLoginContext();
    	return null;
    }
    
    public SessionPool getSessionPool() {
    	if(config != null) return config.getSessionPool();
    	return null;
    }
}
