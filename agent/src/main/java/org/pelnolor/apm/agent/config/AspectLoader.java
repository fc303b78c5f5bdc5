/*
 * Builds the agent's aspect registry once, in a fixed order. It adds a business advice chosen by
 * the configured id index, then every allowed built-in aspect definition, then the aspects listed
 * in offline-aop.xml, and last the customer pointcut fetched from the sender provider. load runs
 * these steps, and getCustomerPointcut returns the fetched pointcut XML. Callers reach the single
 * shared instance through getInstance.
 */
package org.pelnolor.apm.agent.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.pelnolor.apm.agent.dc.SenderFactory;
import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinition;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AnnotationAspect;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AspectRegistry;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.CompositeExpression;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class AspectLoader {
    private static final AgentLogger LOG = LoggerFactory.getLogger( AspectLoader.class );
    
    private static final AspectLoader INSTANCE = new AspectLoader();

    /**
     * Set to true only after every step of load finishes. If any step throws, it stays false and a
     * later load call runs the whole sequence again.
     */
    private volatile boolean initialized = false;

    /**
     * Raw customer pointcut XML from the provider. It is null when the provider returned none or
     * load has not completed.
     */
    private volatile String customerPointcut = null;
    
    
    public void load() throws FileNotFoundException, AgentRuntimeException {
        if( !initialized ) {
            // Index 0 picks the return-value advice and any positive index picks the argument
            // advice; a negative index registers neither. Both target the configured class and
            // method with the parameter pattern (..).
            if( AgentConfig.getIdIndex() == 0 ) {
                AspectDefinition bra = new AspectDefinition( "org.pelnolor.apm.agent.common.BusinessReturnAdvice" );
                bra.setPointcut( new CompositeExpression( "*", "*", AgentConfig.getClassName(),AgentConfig.getMethodName(), "(..)" ) );
                AspectDefinitionRegistry.register( bra );
            } else if ( AgentConfig.getIdIndex() > 0 ) {
                AspectDefinition bra = new AspectDefinition( "org.pelnolor.apm.agent.common.BusinessArgAdvice" );
                bra.setPointcut( new CompositeExpression( "*", "*", AgentConfig.getClassName(),AgentConfig.getMethodName(), "(..)" ) );
                AspectDefinitionRegistry.register( bra );
            }
            // register the allowed built-in aspects
            Collection<AspectDefinition> allAspects = AspectDefinitionRegistry.getAllAspects();
            // Only definitions that pass isAllowed reach the pointcut registry, including the
            // business advice just registered when it is allowed.
            for( AspectDefinition aspect : allAspects ) {
                if( AspectDefinitionRegistry.isAllowed( aspect.getName() ) ) {
                    AspectRegistry.addAnnotationAspect( aspect.getName(), aspect.getPointcut() );
                }
            }
            
            // load customer advice from offline-aop.xml
            Set<org.pelnolor.apm.agent.api.AspectDefinition> pointcuts = AspectXmlParser.getInstance().parseStream( ConfigSource.open("offline-aop.xml") );
            if( pointcuts == null || pointcuts.isEmpty() ) {
                LOG.info( "No customer pointcut-advice is configed in offline-aop.xml" );
            } else {
                for( org.pelnolor.apm.agent.api.AspectDefinition offline : pointcuts ) {
                    // parseStream uses OfflineAopHandler, whose entries are AnnotationAspect
                    // instances, so this cast holds for its results.
                    AspectRegistry.addOfflineAspect((AnnotationAspect) offline );
                }
            }
            
            // load customer advice from the sender provider
            SenderFactory.init();
            // SenderFactory.init must run first because loadCustomerPointcut asks SenderFactory
            // for its provider.
            this.customerPointcut = loadCustomerPointcut();
            
            initialized = true;
        }
    }
    
    public String getCustomerPointcut() {
        return customerPointcut;
    }

    private String loadCustomerPointcut() throws AgentRuntimeException {
        String customerPointcut = SenderFactory.getProvider().fetchCustomerPointcut();
        if( customerPointcut == null ) {
            LOG.warn( "No customer pointcut-advice is configed." );
        } else {
            LOG.info( "New customer pointcut-advice is detected." + customerPointcut );
            // set customer interceptor
            AspectRegistry.setCustomerAspects( AspectXmlParser.getInstance().parseString( customerPointcut ) );
            // persist customer advice
            try {
                // The backup runs only after the aspects were installed. An IOException is only
                // logged, and the pointcut is still returned.
                ConfigSource.backupCustomerPointCut( customerPointcut );
            } catch( IOException e ) {
                LOG.error( "Backup Customer pointcut-advice failed.", e );
            }
        }
        return customerPointcut;
        
    }

    public static AspectLoader getInstance() {
        return INSTANCE;
    }

}
