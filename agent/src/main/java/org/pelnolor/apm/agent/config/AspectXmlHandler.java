/*
 * SAX handler that turns each aspect element's pointcut and adviceClass attributes into an
 * OfflineAspect. It collects them in a set that AspectXmlParser.parseString returns after the
 * parse.
 */
package org.pelnolor.apm.agent.config;

import java.util.HashSet;
import java.util.Set;

import org.pelnolor.apm.agent.exception.PointcutSyntaxException;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.OfflineAspect;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class AspectXmlHandler extends DefaultHandler {
    private Set pointcuts = new HashSet();

    final AspectXmlParser parser;

    AspectXmlHandler( AspectXmlParser parser ) {
        super();
        this.parser = parser;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attrs ) throws SAXException {
        // Matches the raw qualified name, so a prefixed element such as x:aspect is ignored. A
        // pointcut that fails its syntax check is logged and only that element is skipped.
        if( attrs != null && "aspect".equals( qName ) ) {
            try {
                pointcuts.add( new OfflineAspect( attrs.getValue( attrs.getIndex( "pointcut" ) ), attrs.getValue( attrs.getIndex( "adviceClass" ) ) ) );
            } catch( PointcutSyntaxException e ) {
                AspectXmlParser.LOG.error( "Parse aspect failed.", e );
            }
        }
        super.startElement( uri, localName, qName, attrs );
    }

    public Set getPointcuts() {
        return pointcuts;
    }
}
