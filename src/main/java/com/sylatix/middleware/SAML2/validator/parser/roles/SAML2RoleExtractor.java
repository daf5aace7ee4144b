/*
 * Gathers the values of one named attribute, matched without regard to case, from an assertion's
 * first attribute statement as an ordered list of role names.
 */
package com.sylatix.middleware.SAML2.validator.parser.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;

public class SAML2RoleExtractor {
    private Logger logger = Logger.getLogger(SAML2RoleExtractor.class.getName());
    private final String groupAttribute;

    /**
     * Constructs a helper class that locates roles from the collection of SAML Attributes
     * @param groupAttribute This is the attribute that contains a list of group memberships.
     */
    public SAML2RoleExtractor(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    public List<String> extract(Assertion assertion) {
        ArrayList<String> roles = new ArrayList<>();
        logger.finer("Identifying groups by locating " + groupAttribute + " attribute");

        // No attribute statements means an empty list; statements after the first are never
        // inspected.
        if (assertion.getAttributeStatements().size() == 0) {
            return roles;
        }

        for (Attribute attr : assertion.getAttributeStatements().get(0).getAttributes()) {
            logger.finest("Inspecting attribute: " + attr.getName());
            // Every attribute that matches adds its values, so names such as "Groups" and "groups"
            // are merged in document order; a null groupAttribute never matches.
            if(attr.getName().equalsIgnoreCase(groupAttribute)) {
                logger.finest("  Extracting group memberships");
                for (XMLObject xmlObject : attr.getAttributeValues()) {
                    // The cast assumes every value is an XSString; any other value type makes
                    // extract throw ClassCastException.
                    XSString val = (XSString) xmlObject;
                    logger.finest("    Group identified: " + val.getValue());
                    roles.add(val.getValue());
                }
            }
        }

        return roles;
    }
}
