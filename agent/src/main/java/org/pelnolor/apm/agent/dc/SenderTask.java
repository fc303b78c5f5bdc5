/*
 * Runnable that runs the sender's send loop on the sender thread.
 */
package org.pelnolor.apm.agent.dc;

class SenderTask implements Runnable {
    final AsyncZeromqSender sender;
    SenderTask(AsyncZeromqSender sender) { this.sender = sender; }
    @Override
    public void run() { sender.runSendLoop(); }
}
