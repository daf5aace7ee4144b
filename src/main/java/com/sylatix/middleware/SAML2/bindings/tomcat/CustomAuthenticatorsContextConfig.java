/*
 * Extends Tomcat's ContextConfig so that a context can use authenticators named in properties
 * files outside the server's own configuration. At construction it reads a directory path from a
 * system property, and each ".properties" file in that directory yields one authenticator, keyed
 * by the file name without its extension. Each file's class is loaded, optionally from its own
 * class directory, then instantiated, and handed the file's properties through a setOptions
 * method. Everything that loads is passed to the inherited custom-authenticator map in one call.
 * The inherited authenticator setup is then logged at trace level.
 */
package com.sylatix.middleware.SAML2.bindings.tomcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.Authenticator;
import org.apache.catalina.startup.ContextConfig;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.ExceptionUtils;

/** 
 * Encapsulates all our logic into being able to configure custom authenticators
 * in Tomcat within our own code
 */
public class CustomAuthenticatorsContextConfig extends ContextConfig {

	/**
	 * Only the constructor reads this, so calling setPath afterwards changes what getPath returns
	 * but loads nothing.
	 */
	private String path = null;

	public static final String SYSTEM_PROPERTY =
            "com.sylatix.middleware.SAML2.bindings.tomcat.customAuthenticatorsDirectory";
    
    private final Log log = LogFactory.getLog(this.getClass());
    

	public CustomAuthenticatorsContextConfig() {
		if (path == null) {
			if (log.isDebugEnabled()) {
			    log.debug("Detecting if custom authenticators were requested by checking " +
                        "System property '" + SYSTEM_PROPERTY + "'...");
            }
			// If the property is unset, path stays null and the constructor loads nothing.
			path = System.getProperty(SYSTEM_PROPERTY);
		}
		
		if (path != null) {
            if (log.isInfoEnabled()) {
                log.info("Loading custom authenticators from " + path);
            }
			// Loading runs during construction, before Tomcat calls any of the configuration hooks
			// such as authenticatorConfig.
			loadAndApplyProperties(path);
		} else {
			if (log.isDebugEnabled()) {
                log.debug("No custom authenticators were requested. Stepping aside.");
            }
			return;
		}
	}
	
	/**
	 * Loads our custom authenticators from the properties files in the directory indicated
	 * by path so that we can eventually pass them up to the super class for processing
	 */
	private void loadAndApplyProperties(String path) {
		// Collects results locally so that the inherited map is set once, at the end, and only if
		// at least one authenticator loaded.
		HashMap<String, Authenticator> newAuthenticators = new HashMap<String, Authenticator>();
		
        try {
        	
            File propsDir = new File(path);
            if (!propsDir.exists()) {
            	log.warn("Custom Authenticators path does not exist: " + path);
            	return;
            }
            
            // The file order is not sorted, so if two files gave the same key, the later one would
            // replace the earlier entry.
            for (File fileEntry : propsDir.listFiles()) {
        		if (fileEntry.isFile() && fileEntry.getName().endsWith(".properties")) {
        			if (log.isInfoEnabled()) {
                        log.info("Loading the properties file " + fileEntry.getAbsolutePath()
                                + " to identify custom Authenticators");
                    }
        			
        			// Starts as this class's own loader, and a separate loader may replace it for
        			// each file below.
        			ClassLoader loader = this.getClass().getClassLoader();
        			FileInputStream input   = new FileInputStream(fileEntry.getAbsolutePath());
                    Properties incoming = new Properties();
                    incoming.load(input);
                    input.close();
                    
                    // The key is everything before the last dot, so "SAML2.properties" gives
                    // "SAML2" and "a.b.properties" gives "a.b".
                    String authMethod = fileEntry.getName().substring(0, fileEntry.getName().lastIndexOf("."));
                    String className = incoming.getProperty("className");
                    String classDirectory = incoming.getProperty("classDirectory");
                    
                    if (className == null) {
                    	log.warn("A custom Authenticator was defined in " + fileEntry.getAbsolutePath()
                    			+ " but no className was specified. Ignoring it.");
                    	continue;
                    }
                    
                    // Without classDirectory, the class must be visible to this class's own
                    // loader.
                    if (classDirectory != null) {
                    	try {
                    		
                    		if (!new File(classDirectory).exists()) {
                    			log.warn("The class directory " + classDirectory + " defined in " +
                    		        fileEntry.getAbsolutePath() + " does not exist!");
                    			continue;
                    		}
                    		
							URL dir = new File(classDirectory).toURI().toURL();
                            if (log.isDebugEnabled()) {
                                log.debug("  Adding classloader with " + dir + " as classpath for " +
                                            authMethod);
                            }
							// The new loader's parent is the previous one, so classes in
							// classDirectory are added on top of the ones this class can already
							// see.
							loader = new URLClassLoader(new URL[] {dir}, loader);
						} catch (MalformedURLException e) {
							log.warn("The custom Authenticator defined in " + fileEntry.getAbsolutePath() +
									" specified a class directory that was not valid: " + e.getMessage() +
									". Ignoring it.");
							continue;
						}
                    }
                    
                    // Otherwise, we're good to go!
                    Hashtable<String, Object> options = new Hashtable<String, Object>();

                    // First parse out the properties so that we can copy them into our new options object for later
                    Enumeration<?> e = incoming.propertyNames();
                    // Every property is copied, including className and classDirectory, and all
                    // values stay Strings.
                    while (e.hasMoreElements()) {
                    	String name = (String) e.nextElement();
                    	String value = incoming.getProperty(name);
                    	options.put(name, value);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Loading authenticator class for method " + authMethod + ": " + className);
                    }
                    try {
                    	
                    	// Passing true runs the class's static initializers now, so their failures
                    	// are caught below like any other load error.
                    	Class<?> authenticatorClass = Class.forName(className, true, loader);
                    	// This needs a public no-argument constructor, and the cast fails if the
                    	// class does not implement Authenticator.
                    	Authenticator authenticator = (Authenticator) authenticatorClass.newInstance();
                    	
                    	// The authenticator is registered before setOptions is tried, so it stays
                    	// registered even if every setOptions attempt fails.
                    	newAuthenticators.put(authMethod, authenticator);
                    	
                    	// Pass the Properties/Map object into the setOptions method on our authenticator
                    	if (options.size() > 0) {
                    		// First look for the Map method...
                    		Method setOptionsMethod = null;
                    		
                    		// Since className was present, options holds at least that entry, so
                    		// this block runs for every class that loads.
                    		try {
                    			// getDeclaredMethod sees only methods declared on this exact
                    			// class, not inherited ones. If the lookup succeeds but invoke
                    			// throws, the failure is logged and the Properties form is tried.
                    			setOptionsMethod = authenticatorClass.getDeclaredMethod("setOptions", Map.class);
                    			setOptionsMethod.invoke(authenticator, options);
                        		if (log.isDebugEnabled()) {
                        			log.debug("Invoked setOptions with the Map parameter");
                        		}
                    		} catch (Throwable t) {
                    			// setOptionsMethod is non-null here only when the lookup succeeded
                    			// and invoke threw.
                    			if (setOptionsMethod != null) {
                    				log.warn("Failed to invoke setOptions on " + className + " with the Map parameter", t);
                    				setOptionsMethod = null;
                    			}
                    		}
                    		
                    		if (setOptionsMethod == null) {
                    			// If the Map method doesn't exist, then look for the Properties method
                        		try {
                        			// incoming.getClass() is Properties, so this looks for a
                        			// setOptions(Properties) declared on the class itself.
                        			setOptionsMethod = authenticatorClass.getDeclaredMethod("setOptions", incoming.getClass());
                        			setOptionsMethod.invoke(authenticator, incoming);
                                	if (log.isDebugEnabled()) {
    	                            	log.debug("Invoked setOptions with the Properties parameter");
    	                            }
                        		} catch (Throwable t) {}
                    		}
                    		
                    		// This warns only when neither form was found or invoked. A Properties
                    		// method that is found but throws gives no warning, because its
                    		// failure is swallowed above.
                    		if (setOptionsMethod == null) {
                    			log.warn("Cannot invoke setOptions method on " +
                    					className + " with a Map or Properties object because it does not exist. " +
                    					"Continuing without invocation of this method.");
                    		}
                    	}
                    } catch (Throwable t) {
                        // Tomcat's helper rethrows fatal errors such as VirtualMachineError before
                        // the failure is logged.
                        ExceptionUtils.handleThrowable(t);
                        log.error("Failed to load custom authenticator class " +
                                "for " + authMethod + " auth method: " +
                                className, t);
                        // This is the inherited ContextConfig flag for a failed configuration. The
                        // loop still continues with the remaining files.
                        ok = false;
                    }
        		}
            }
            
        } catch (IOException ex) {
            // An IOException ends the loop for all remaining files, but authenticators loaded
            // before it are still applied below.
            ExceptionUtils.handleThrowable(ex);
            log.error("Failed to load custom authenticator configuration from directory " +
                    path, ex);
            ok = false;
        }
        
        // Last thing we do is set these guys into our data structure for later
        if (newAuthenticators.size() > 0) {
        	if (log.isDebugEnabled()) {
        		log.debug("Set up " + newAuthenticators.size() + " custom authenticators");
        	}
        	// This replaces the inherited customAuthenticators map with the one built here.
        	setCustomAuthenticators(newAuthenticators);
        	logAuthenticators();
        }
	}
	
	/**
	 * The inherited configuration runs first, so the log shows the authenticators as Tomcat set
	 * them up.
	 */
	protected void authenticatorConfig() {
		super.authenticatorConfig();
		logAuthenticators();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Does nothing unless trace logging is on. It prints only the keys of the inherited built-in
	 * and custom authenticator collections.
	 */
	public void logAuthenticators() {
		if (!log.isTraceEnabled()) {
            return;
        }
		if (this.authenticators != null) {
			log.trace("built-in authenticators:");
			Enumeration<?> e = this.authenticators.keys();
			while (e.hasMoreElements()) {
				log.trace("  " + e.nextElement().toString());
			}
		} else {
			// A null built-in table means the inherited authenticator definitions were never
			// loaded.
			log.trace("NO built-in authenticators detected. Something horrible has happened!");
		}
		
		if (this.customAuthenticators != null) {
			log.trace("custom authenticators:");
			Iterator<?> i = this.customAuthenticators.keySet().iterator();
			while (i.hasNext()) {
				log.trace("  " + i.next().toString());
			}
		} else {
			log.trace("NO custom authenticators");
		}
	}
}
