/*
 * Parses aspect XML with SAX in two forms: parseString reads customer pointcut text through
 * AspectXmlHandler, and parseStream reads offline-aop.xml through OfflineAopHandler. Each call
 * creates its own factory, parser and handler, so the shared instance keeps no parse state between
 * calls. Any parse error is wrapped in AgentRuntimeException, and the input stream is closed
 * either way.
 */
package org.pelnolor.apm.agent.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class AspectXmlParser {
    static final AgentLogger LOG = LoggerFactory.getLogger( AspectXmlParser.class );

    public static AspectXmlParser getInstance() {
        return ParserHolder.INSTANCE;
    }

    public Set parseString( String xml )
            throws AgentRuntimeException {
        // Converts with the platform default charset. A null xml throws NullPointerException here,
        // outside the try, so it is not wrapped.
        InputStream input = new ByteArrayInputStream( xml.getBytes() );

        try {
            AspectXmlHandler handler = new AspectXmlHandler( this );
            SAXParserFactory factory = SAXParserFactory.newInstance();
            disableExternalEntities( factory );
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse( input, handler );
            // Returns the handler's own set; elements the handler rejected are simply absent from
            // it.
            return handler.getPointcuts();
        } catch( Exception e ) {
            throw new AgentRuntimeException( "Parse Aspect XML failed.", e );
        } finally {
            if( input != null )
                try {
                    input.close();
                } catch( IOException e ) {
                }
        }
    }

    public Set parseStream( InputStream input )
            throws AgentRuntimeException {
        try {
            OfflineAopHandler handler = new OfflineAopHandler( this );
            SAXParserFactory factory = SAXParserFactory.newInstance();
            disableExternalEntities( factory );
            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse( input, handler );
            return handler.getPointcuts();
        } catch( Exception e ) {
            throw new AgentRuntimeException( "Parse offline-aop.xml failed.", e );
        } finally {
            // This also closes the caller's stream, so the caller cannot reuse it after this call.
            if( input != null )
                try {
                    input.close();
                } catch( IOException e ) {
                }
        }
    }

    // turn off external entity and DTD loading where the parser supports it
    private static void disableExternalEntities( SAXParserFactory factory ) {
        // One try covers all three settings, so when one is unsupported the settings after it are
        // not applied.
        try {
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        } catch( Exception e ) {
            // feature not supported by this parser; keep its defaults
        }
    }
}
