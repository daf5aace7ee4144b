/*
 * Turns the attributes of an assertion's first attribute statement into a map from each attribute
 * name to its text values. Each value must be an XSString, whose value is read, or an XSAny, whose
 * text content is read.
 */
package com.sylatix.middleware.SAML2.validator.parser.attributes;

import com.sylatix.middleware.SAML2.validator.SAML2ValidatorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;

public class SAML2AttributeExtractor {
    private Logger logger = Logger.getLogger(SAML2AttributeExtractor.class.getName());

    public Map<String,String[]> extract(Assertion assertion) throws SAML2ValidatorException {
        HashMap<String,String[]> attrs = new HashMap<>();
        logger.finer("Extracting attributes from Assertion");
        // An assertion with no attribute statements yields an empty map, and only statement 0 is
        // read, so attributes in any later statement never appear.
        if(assertion.getAttributeStatements().size()==0) return attrs;
        for (Attribute attr : assertion.getAttributeStatements().get(0).getAttributes()) {
            ArrayList<String> vals = new ArrayList<>();
            logger.finest("  Adding attribute: " + attr.getName());
            for(XMLObject xmlObject : attr.getAttributeValues()) {
                if (xmlObject instanceof XSString) {
                    XSString val = (XSString) xmlObject;
                    logger.finest("    " + val.getValue());
                    vals.add(val.getValue());
                } else if (xmlObject instanceof XSAny) {
                    XSAny xsImpl = (XSAny) xmlObject;
                    logger.finest("    " + xsImpl.getTextContent());
                    vals.add(xsImpl.getTextContent());
                } else {
                    // Any other value type aborts the whole extraction, so the caller gets no
                    // partial map.
                    throw new SAML2ValidatorException("Can't process xml objects other than XSString and XSAny.");
                }
            }
            // A repeated attribute name overwrites the earlier entry, so only the last one's
            // values survive.
            attrs.put(attr.getName(), vals.toArray(new String[]{}));
        }
        return attrs;
    }
}
