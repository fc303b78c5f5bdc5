/*
 * Checked exception whose message-and-cause constructor puts a fixed label before the message; the
 * no-argument form has no message.
 */
package org.pelnolor.apm.agent.exception;

/** Class.transform时发生异常 */
public class TransformClassException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransformClassException(){
        super();
    }

    public TransformClassException(String message, Throwable e){
        super("TransformClass Exception :" + message, e);
    }
}
