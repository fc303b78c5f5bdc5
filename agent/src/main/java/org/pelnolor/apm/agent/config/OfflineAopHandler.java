/*
 * SAX handler for offline-aop.xml that turns each aspect element naming a known advice class into
 * an AnnotationAspect. The aspect's pointcut is built from the element's matchClass, matchMethod
 * and matchParam attributes. AspectXmlParser.parseStream returns the collected set, and
 * AspectLoader registers it as offline aspects.
 */
package org.pelnolor.apm.agent.config;

import java.util.HashSet;
import java.util.Set;

import org.pelnolor.apm.agent.hierarchy.AgentConstants;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AnnotationAspect;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.CompositeExpression;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OfflineAopHandler extends DefaultHandler {
    private Set pointcuts = new HashSet();

    final AspectXmlParser parser;

    OfflineAopHandler( AspectXmlParser parser ) {
        super();
        this.parser = parser;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attrs ) throws SAXException {
        if( attrs != null && "aspect".equals( qName ) ) {
            try {
                String adviceClass = attrs.getValue( attrs.getIndex( "adviceClass" ) );
                
                // Advice classes not in AgentConstants.ADVICE_CLASS_NAMES are logged and dropped.
                if( AgentConstants.ADVICE_CLASS_NAMES.contains( adviceClass ) ) {
                    String matchClass = attrs.getValue( attrs.getIndex( "matchClass" ) );
                    String matchMethod = attrs.getValue( attrs.getIndex( "matchMethod" ) );
                    String matchParam = attrs.getValue( attrs.getIndex( "matchParam" ) );
                    // An element missing any of the three match attributes is skipped without a
                    // log entry. getIndex returns -1 for an absent attribute, and getValue of -1
                    // gives null.
                    if( adviceClass != null && matchClass != null && matchMethod != null && matchParam != null ) {
                        pointcuts.add( new AnnotationAspect( adviceClass, new CompositeExpression( "*", "*", matchClass, matchMethod, matchParam ) ) );
                    }
                } else {
                    AspectXmlParser.LOG.error( "Unexpected adviceClass " + adviceClass + " in offline-aop.xml." );
                }
            } catch( Throwable e ) {
                AspectXmlParser.LOG.error( "Parse offline-aop.xml failed.", e );
            }
        }
        super.startElement( uri, localName, qName, attrs );
    }

    public Set getPointcuts() {
        return pointcuts;
    }
}
