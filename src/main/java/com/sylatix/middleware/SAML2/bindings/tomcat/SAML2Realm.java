package com.sylatix.middleware.SAML2.bindings.tomcat;

import com.sylatix.middleware.SAML2.SAML2User;
import com.sylatix.middleware.SAML2.bindings.SAML2AuthCache;

import java.security.Principal;
import java.util.Hashtable;
import java.util.Set;

import javax.management.MBeanRegistration;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.Wrapper;
import org.apache.catalina.realm.RealmBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Tomcat realm that serves principals and roles from a SAML2AuthCache; it never holds passwords,
 * so only callers that already hold a cached user can be authenticated through it.
 */
public class SAML2Realm  extends RealmBase implements Lifecycle, Realm, MBeanRegistration {

    private SAML2AuthCache cache = null;

    /**
     * Filled by the attribute setters before init and handed to the cache in initInternal, so
     * changing an option after init has no effect on the running cache.
     */
    private Hashtable<String, Object> options = new Hashtable<String, Object>();

    /**
     * The Log to which we report.
     */
    private final Log log = LogFactory.getLog(getClass());


    /**
     * The cache is built here from the current options; every other method uses cache without a
     * null check, so none may run before init.
     */
    public void initInternal() throws LifecycleException {
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder("Initializing SAML2AuthCache with ").append(options.toString()).toString());
        }       
        cache = new SAML2AuthCache(options);
        super.initInternal();
    }

    public void startInternal() throws LifecycleException {
        if (log.isTraceEnabled()) {
            log.trace("Starting the SAML2AuthCache cleanup thread");
        }
        // Start the cache before the base realm so the realm never reports started while its cache
        // is not running.
        cache.start();
        super.startInternal();
    }

    public void stopInternal() throws LifecycleException {
        if (log.isTraceEnabled()) {
            log.trace("Stoping the SAML2AuthCache cleanup thread");
        }
        cache.stop();
        super.stopInternal();
    }

    
    protected String getName() {
        return getClass().getName();
    }


    /**
     * Returns null - we do not return passwords since we don't have them.
     */
    protected String getPassword(String username) {
        if (log.isTraceEnabled()) {
            log.trace("Returning null password");
        }
        return null;
    }


    /**
     * Returns null when the name is not in the cache; the user object itself is the Principal.
     */
    protected Principal getPrincipal(String username) {
        SAML2User user = cache.get(username);
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder("Request for Princaipl made. Returning ").append((user==null?user:user.getName()+" principal object")).toString());
        }
        return user;
    }


    /**
     * Looks the role up by name in the cache rather than on the principal, so the result follows
     * the cache's current contents; a null principal throws here.
     */
    public boolean hasRole(Wrapper wrapper, Principal principal, String role) {
        boolean result = cache.isUserInRole(principal.getName(), role);
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder("Request to see if ").append(principal.getName()).append(" is in ").append(role).append(". Result: ").append((result?"true":"false")).toString());
        }
        return result;
    }


    protected SAML2AuthCache getCache() {
        return (cache);
    }


    /** 
    * Set the internal cleanup thread enabled flag
    * @param enable if <b>true</b> enable the cleanup thread, otherwise disable it
    *
    */
    public void setEnableCleanupThread(boolean enable) {
        options.put("enableCleanupThread", new Boolean(enable));
    }


    /** 
    * Get the internal cleanup thread enabled flag
    * @return <b>true</b> if the thread is enabled, otherwise <b>false</b>
    *
    */
    public boolean getEnableCleanupThread() {
        Boolean val = (Boolean)options.get("enableCleanupThread");
        if (val != null) {
            return val.booleanValue();
        } else {
            return false;
        }
    }


    /**
    * Set the internal cleanup thread interval; values of zero or less are ignored
    * @param interval - the thread wakeup interval
    *
    */
    public void setCleanupThreadInterval(long interval) {
        // Non-positive values leave any previously set interval in place instead of clearing it.
        if (interval <= 0) {
            return;
        }
        
        options.put("cleanupThreadInterval", new Long(interval));
    }


    /**
    * Get the internal cleanup thread interval
    * @return the thread wakeup interval, or -1 if not set
    *
    */
    public long getCleanupThreadInterval() {
        Long val = (Long)options.get("cleanupThreadInterval");
        if (val != null) {
            return val.longValue();
        } else {
            // -1 means no interval was set, so the cache chooses its own.
            return -1;
        }
    }


    public void setLogEvictions(boolean enable) {
        options.put("logEvictions", new Boolean(enable));
    }


    public boolean getLogEvictions() {
        Boolean val = (Boolean)options.get("logEvictions");
        if (val != null) {
            return val.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Snapshot of the names cached at this moment; it does not change if the cache does later.
     */
    public String[] getUsers(){
        Set<String> list = getCache().getUsers();
        return list.toArray(new String[list.size()]);

    }
}
