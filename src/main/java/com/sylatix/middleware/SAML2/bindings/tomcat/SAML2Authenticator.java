package com.sylatix.middleware.SAML2.bindings.tomcat;

import com.sylatix.middleware.SAML2.SAML2User;
import com.sylatix.middleware.SAML2.Utils;
import com.sylatix.middleware.SAML2.bindings.AuthMethod;
import com.sylatix.middleware.SAML2.bindings.SAML2AuthCache;
import com.sylatix.middleware.SAML2.validator.SAML2Validator;
import com.sylatix.middleware.SAML2.validator.SAML2ValidatorBuilder;
import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;
import com.sylatix.middleware.SAML2.validator.SAML2ValidatorResult;

import java.io.IOException;
import java.security.Principal;
import java.util.Map;

import javax.management.MBeanRegistration;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Authenticator;
import org.apache.catalina.Contained;
import org.apache.catalina.Container;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SAML2Authenticator extends AuthenticatorBase
		implements Authenticator, Contained, Lifecycle, Valve, MBeanRegistration {

	private SAML2Validator validator = null;
	private Map<String, Object> options = null;
	private String headerName = "Authorization"; // Default to the Authorization header
	private boolean alwaysGenerateSession = false; // Default to letting request dispatcher alone
	private boolean disableCache = false;
	
	private SAML2AuthCache cache = null;
	
	private final Log log = LogFactory.getLog(this.getClass());

    public boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
    	if (log.isTraceEnabled()) {
    		log.trace("Authenticating a request");
    	}
    	
    	if (log.isTraceEnabled()) {
    		log.trace("Checking to see if session ID (null is OK) has been authenticated before: " + request.getRequestedSessionId());
    	}

		if (disableCache) {
			if (log.isDebugEnabled()) {
				log.debug("Ignoring Tomcat cache and forcing reauthentication");
			}

			// With caching disabled, a null principal is registered, which clears any earlier
			// login before the header is checked again.
			register(request, response, null, AuthMethod.SAML2_AUTH, null, null);
		} else {
			if (checkForCachedAuthentication(request, response, false)) {
				if (log.isDebugEnabled()) {
					log.debug("Request has cached authentication. Performing additional inspection.");
				}

				Principal principal = request.getPrincipal();
				// A cached principal from another authenticator is accepted as is, without any
				// expiry check.
				if (!(principal instanceof SAML2User)) {
					return true;
				}

				if (log.isDebugEnabled()) {
					log.debug("This user is already authenticated as a SAML2User - checking cached Principal");
				}

				SAML2User user = (SAML2User) principal;
				// A cached SAML2User is only trusted while its assertion window is open.
				if (user.isValid()) {
					if (log.isTraceEnabled()) {
						log.trace("Currently authenticated user is valid from " + user.getNotBefore() +
								" until " + user.getNotAfter() + ". " +
								"Returning early without processing SAML assertion");
					}

					return true;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Currently authenticated user is NOT still valid. Processing SAML assertion");
					}

					// Clears the expired principal, so a failure below cannot leave the old
					// identity in place.
					register(request, response, null, AuthMethod.SAML2_AUTH, null, null);
				}
			} else if (request.getRequestedSessionId() != null) {
				if (log.isTraceEnabled()) {
					log.trace("Tomcat does not think " + request.getRequestedSessionId() + " has been authenticated before. " +
							"Attempting SAML2 auth.");
				}
			}
		}
    	
    	String headerVal = Utils.extractAssertion(request.getHeader(headerName));

    	if (headerVal == null) {
    		if (log.isDebugEnabled()) {
    			log.debug("Request did not have a " + headerName + " header name. Rejecting.");
    		}
    		// A missing or unparsable header gets a 401, and processing stops with false.
    		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No " + headerName + " HTTP header presented");
    		return false;
    	}

    	if (log.isTraceEnabled()) {
    		// The assertion is a bearer credential, so only its length is logged
    		log.trace("Parsed header of length " + headerVal.length());
    	}
    	
    	// Perform the actual logic of authenticating the request by validating the assertion
    	SAML2ValidatorResult result;
		try {
			result = validator.validate(headerVal);
			
			if (log.isTraceEnabled()) {
				log.trace("Successful authentication attempt");
				log.trace("Adding user to cache: " + result.getPrincipal().toString());
			}

            // The cache is only shared when a SAML2Realm was found in startInternal.
            if (cache != null) {
				cache.addToCache(result.getPrincipal());
            }
		} catch (SAML2ValidatorException e) {
			// The validator's message is sent back in the 401 body.
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Failed to validate SAML assertion: " + e.getMessage());
			return false;
		}

     	// Optionally force a session to be created for every authenticated request
     	if (alwaysGenerateSession) {
     		// Creating the session before register lets Tomcat keep the principal in it.
     		request.getSessionInternal(true);
     	}

     	// Log this user in
		register(request, response, result.getPrincipal(), AuthMethod.SAML2_AUTH, null, null);
    	
    	return true;
    }
    
    /**
     * Validate input and initialize our validator, ensuring that all the components we
     * need are available!
     */
    @Override
    protected void startInternal() throws LifecycleException {
    	if (log.isDebugEnabled()) {
    		log.debug("Initializing SAML2Validator for SAML2Authenticator");
    	}
    	
    	if (options == null) {
    		throw new LifecycleException("No options passed or set");
    	}

    	// Settings this authenticator uses are removed from options so only validator settings
    	// reach the builder.
    	String tmp = (String) options.remove("headerName");
    	if (tmp != null) {
    		headerName = tmp;
    	}

    	if (options.get("alwaysGenerateSession") != null) {
    		// Any value other than "true" (ignoring case) turns the flag off. A non-String value
    		// would throw a ClassCastException.
    		alwaysGenerateSession = "true".equalsIgnoreCase((String) options.remove("alwaysGenerateSession"));
    	}

		if (options.get("disableCache") != null) {
			disableCache = "true".equalsIgnoreCase((String) options.remove("disableCache"));
		}

    	if (log.isDebugEnabled()) {
    		log.debug("Options passed are: " + options.toString());
    	}
    	
    	// Remove the className parameter before attempting to build our validator.
    	// The className has already been identified / used back in the CustomAuthenticatorsContextConfig
    	// class. At this point the object has already been instantiated so we just need to make
    	// sure the parameter doesn't get passed into the SAML2ValidatorBuilder.
    	options.remove("className");
    	// Must come after the removals above; leftover keys are passed to the builder.
    	validator = SAML2ValidatorBuilder.getInstance().build(options);
    	   	
	    if (!validator.isInitialized()) {
	    	throw new LifecycleException(validator.getInitException());
	    }
	    
	    // Locate the SAML2Realm in the container hierarchy and share its cache
	    if (log.isTraceEnabled()) {
	    	log.trace("Attempting to locate SAML2Realm in hierarchy");
	    }
	    // Walks from the context up to its parents and stops at the nearest SAML2Realm, the one
	    // Tomcat authorizes this context against.
	    for (Container context = this.context; context != null; context = context.getParent()) {
	    	Realm realm = context.getRealm();
	    	if (realm != null && (realm instanceof SAML2Realm)) {
	    	   	SAML2Realm samlRealm = (SAML2Realm) realm;
                this.cache = samlRealm.getCache();
                if (log.isDebugEnabled()) {
                    log.debug("Located SAML2Realm and obtained a handle to cache");
                }
                break;
	    	}
	    }
	    if (cache == null) {
	    	log.warn("It would appear no SAML2Realm is configured in this container. " +
	    			"Role mapping from the SAML assertion will not work");
	    }

		// The AuthenticatorBase must be started as well
	    super.startInternal();
    }

	protected String getAuthMethod() {
		return AuthMethod.SAML2_AUTH;
	}

	public String getInfo() {
		return "SAML2Authenticator";
	}
	
	/**
	 * Used by the CustomAuthenticatorsContextConfig to pass configuration
	 * to us for loading the SAML2 validator
	 * 
	 * @param options The options from the configuration file for this SAML2 authenticator
	 */
	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}
}
