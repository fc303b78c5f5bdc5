/*
 * Waits for a failed sender thread to end, then starts the same sender again with a fresh
 * connection and thread.
 */
package org.pelnolor.apm.agent.dc;

class SenderRestarter extends Thread {
    final AsyncZeromqSender sender;
    SenderRestarter(AsyncZeromqSender sender) { this.sender = sender; }
    @Override
    public void run() {
        try {
            sender.senderThread.join();
        } catch (InterruptedException e) {
            Thread.interrupted();
        }
        sender.start();
    }
}
