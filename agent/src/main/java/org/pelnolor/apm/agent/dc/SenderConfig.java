/*
 * Declares three parameterless methods: two return pointcut strings, one fetches switches.
 */
package org.pelnolor.apm.agent.dc;

public interface SenderConfig {
    String fetchCustomerPointcut();
    void fetchSwitches();
    String requestCustomerPointcut();

}
