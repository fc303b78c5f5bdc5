/*
 * Keeps the process-wide aspect definitions and turns method matches into numbered interceptors.
 * Annotation and offline aspects build up in one list, while customer aspects live in a set that
 * setCustomerAspects replaces whole. hasAspectFor gives a class-name check, and registerAdvice
 * tests the full method signature against every aspect. registerAdvice wraps the matching advice
 * in one interceptor and stores it in an array slot whose index it returns. getInterceptor reads
 * that slot back, so the id it takes must be one that registerAdvice returned.
 */
package org.pelnolor.apm.agent.instrument.aspect.pointcut;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelnolor.apm.agent.api.AspectDefinition;
import org.pelnolor.apm.agent.api.Interceptor;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.exception.AgentException;
import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectEntry;
import org.pelnolor.apm.agent.instrument.aspect.advice.MultiAdvicesInterceptor;
import org.pelnolor.apm.agent.instrument.aspect.advice.SingleInterceptor;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 代理切面的管理器. 提供的功能包括:
 * 1. 判断指定的方法是否存在配置好的Aspect
 * 2. 根据指定的方法创建对应的拦截器.
 */
public class AspectRegistry {
    
    private static final AgentLogger logger = LoggerFactory.getLogger(AspectRegistry.class);
    
    /**
     * 128 × 1024 = 131072 slots, so ids run from 0 to 131071, and a slot is never handed out
     * twice.
     */
    private static final int MAX_INTERCEPTORS = 1024 /* K */ * 128;
    
    /**
     * This is a plain ArrayList: addAnnotationAspect and addOfflineAspect append to it, and
     * lookups iterate it without locking.
     */
    private static List annotationAspects = new ArrayList();
    /**
     * It is volatile so that a replacement set installed by setCustomerAspects is seen by other
     * threads, and the copy-on-write set lets iteration go on while it is read.
     */
    private static volatile Set customerAspects = new CopyOnWriteArraySet();
    
    /**
     * Slot i holds the interceptor whose id is i. Slots never filled stay null.
     */
    private static Interceptor[] interceptors = new Interceptor[MAX_INTERCEPTORS];
    /**
     * Hands out slot ids atomically, so concurrent registrations never receive the same slot.
     */
    private static final AtomicInteger nextSlot = new AtomicInteger(0);
    
    /**
     * 尝试对指定的方法注册拦截器.
     * <p>
     * 注意, 当前版本没有支持插拔Aspect的功能. 已经注册的Interceptor不能重注册了.
     * <p>
     * @param classLoader - 方法所在类已加载到的ClassLoader.
     * @param method      - 方法信息.
     * @return 如果成功则返回拦截器的ID, 该ID可以传入字节码, 用于运行时发现需要被拦截的方法对应对拦截器.
     *         没有拦截器的情况下, 返回-1作为ID.
     */
    public static int registerAdvice(ClassLoader classLoader, 
            MethodSignature method) {
        try {
            // Annotation and offline aspects are collected first and customer aspects after them,
            // so the advice list keeps that order.
            List advices = new ArrayList();
            
            Iterator itr = annotationAspects.iterator();
            while (itr.hasNext()) {
                // Every entry is an AnnotationAspect, since both methods that add to this list
                // insert only that type.
                AspectDefinition aspect = (AnnotationAspect) itr.next();
                // Matching here uses the whole method signature, unlike hasAspectFor, which checks
                // only the class name.
                if (aspect.getRule().getMatcher().matchesSignature(method)) {
                    // Each match loads its advice class through the method's class loader. A load
                    // failure raises AgentRuntimeException, which ends the whole registration with
                    // -1.
                    advices.add(aspect.loadAspect(classLoader));
                }
            }
            
            itr = customerAspects.iterator();
            while (itr.hasNext()) {
                AspectDefinition aspect = (AspectDefinition) itr.next();
                if (aspect.getRule().getMatcher().matchesSignature(method)) {
                    advices.add(aspect.loadAspect(classLoader));
                }
            }
            
            if (advices.size() > 0) {
                Interceptor interceptor = null;
                // A single advice is wrapped directly in a SingleInterceptor, while two or more go
                // together into a MultiAdvicesInterceptor.
                if (advices.size() == 1) {
                    interceptor = new SingleInterceptor(method, (AspectEntry) advices.get(0));
                } else {
                    interceptor = new MultiAdvicesInterceptor(method, advices);
                }
                
                // The counter goes up even when the array is full, so after the limit every later
                // call also lands here and returns -1.
                int slot = nextSlot.getAndIncrement();
                if (slot >= MAX_INTERCEPTORS) {
                    logger.error("Ignore to add interceptor for method "
                            + method.getDescription()
                            + ". Reason: Interceptor Array is full.");
                    // The interceptor built above is dropped, and the caller sees the same -1 as
                    // when nothing matched.
                    return -1;
                } else {
                    interceptors[slot] = interceptor;
                }
                return slot;
            } else {
                return -1;
            }
        } catch (AgentRuntimeException re) {
            // Runtime failures are logged as errors and checked AgentException as warnings. Both
            // return -1, the same id as for no match.
            logger.error("Regist Advice failed.", re);
            return -1;
        } catch (AgentException ae) {
            logger.warn("Regist Advice failed.", ae);
            return -1;
        }
    }
    
    /**
     * 取得指定ID的拦截器.
     * <p>
     * @param interceptorId - 拦截器ID, 通常在字节码修改的过程中所获得.
     * @return 指定ID的拦截器
     */
    public static Interceptor getInterceptor(int interceptorId) {
        // There is no range check, so -1 or an id past the array throws
        // ArrayIndexOutOfBoundsException, and an id never filled returns null.
        return interceptors[interceptorId];
    }
    
    /**
     * 添加一个基于注解来定义的切点对象.
     * <p>
     * 当同一方法被同一声明匹配, 最终切点匹配的结果将是多个.
     * <p>
     * @param className           - 拦截器样机的类全名
     * @param compositeExpression - 组合好的切点表达式
     */
    public static void addAnnotationAspect(String className, CompositeExpression compositeExpression) {
        // Each call appends, so adding the same class and expression twice gives two entries, and
        // a matching method receives that advice twice.
        annotationAspects
                .add(new AnnotationAspect(className, compositeExpression));
        // The guard keeps the expression text from being built when debug logging is off.
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("Regist annotation aspect..., ClassName:{}, Expression:{}", 
                    className, compositeExpression.getName());
        }
    }
    
    /**
     * 添加离线的Aspect.
     * <p>
     * 当同一方法被同一声明匹配, 最终切点匹配的结果将是多个.
     * <p>
     * @param offlineAspect - 某一条OfflineAspect对象之实例.
     */
    public static void addOfflineAspect(AnnotationAspect offlineAspect) {
        // Goes into the same list as annotation aspects, so it is matched and ordered together
        // with them.
        annotationAspects.add(offlineAspect);
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("Regist offline aspect..., ClassName:{}, Expression:{}", 
                    offlineAspect.getClassName(),
                    offlineAspect.getRule().getName());
        }
    }
    
    /**
     * 通过Javaagent安装的控制台的客制化的Aspect设置.
     * <p>
     * 当同一方法被同一声明匹配, 最终切点匹配的结果将是单个.
     * <p>
     * @param newAspects - 客制化的切点定义列表.
     */
    public static void setCustomerAspects(Set newAspects) {
        // 注意，当前版本并不对客制化的差异进行比较
        // The new set replaces the old one whole, so concurrent lookups see one or the other.
        customerAspects = new CopyOnWriteArraySet(newAspects);
        
        // This loop only logs, and it walks the argument, not the field.
        Iterator itr = newAspects.iterator();
        while (itr.hasNext()) {
            // Each element must be an AspectDefinition or this cast throws ClassCastException, and
            // by then the new set is already installed.
            AspectDefinition aspect = (AspectDefinition) itr.next();
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Regist customer aspect..., Expression:{}, ClassName:{}", 
                        aspect.getRule().getName(), aspect.getClassName());
            }
        }
        
    }
    
    /**
     * Returns true at the first aspect whose matcher accepts the class name, checking annotation
     * aspects before customer ones. Returns false when neither group matches, including when both
     * are empty.
     */
    public static boolean hasAspectFor(String className) {
        // 先在注解的切点中检查
        Iterator itr = annotationAspects.iterator();
        while (itr.hasNext()) {
            AspectDefinition aspect = (AspectDefinition) itr.next();
            if (aspect.getRule().getMatcher().matchesName(className)) {
                return true;
            }
        }
        // 再在客制的切点中检查
        itr = customerAspects.iterator();
        while (itr.hasNext()) {
            AspectDefinition aspect = (AspectDefinition) itr.next();
            if (aspect.getRule().getMatcher().matchesName(className)) {
                return true;
            }
        }
        return false;
    }
    
}
